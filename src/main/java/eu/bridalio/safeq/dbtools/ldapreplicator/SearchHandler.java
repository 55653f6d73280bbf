/*
 * Base for the per-entry callbacks of LdapEngine's search. The engine calls setSearchName once per
 * search try, then for each entry calls setSearchResult followed by handleSearch. Subclasses
 * implement handleSearch and read the current entry through the protected getters. The fields sr,
 * attributes and name are overwritten for every entry, so values that must outlive one call have
 * to be copied. Attribute values come back as strings, with byte[] values turned into
 * colon-separated hex.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapName;

public abstract class SearchHandler {

    
    private Log log = LogFactory.getLog(this.getClass());

	protected SearchResult sr;
	protected Attributes attributes;
	protected LdapName name;
	protected LdapName searchName;

	/**
	 * Works out the entry's full name. If the name starts or ends with a double quote, every quote
	 * is removed, and doubled backslashes collapse to one. A relative name is appended to a copy
	 * of searchName, so "cn=Ann" under "ou=People,dc=ex" becomes "cn=Ann,ou=People,dc=ex". A name
	 * that still fails to parse is logged and rethrown with a "!!!" prefix, which LdapEngine
	 * counts as a failed entry.
	 */
	public void setSearchResult(SearchResult sr) throws NamingException
	{
		this.sr = sr;
		this.attributes = this.sr.getAttributes();
		String tempName = this.sr.getName();		
		if(tempName.startsWith("\"")){
			tempName = tempName.replaceAll("\"", "");
		}
		if(tempName.endsWith("\"")){
			tempName = tempName.replaceAll("\"", "");
		}
		tempName = tempName.replaceAll("\\\\\\\\", "\\\\");
		LdapName srName = null;
		try{
			srName  = new LdapName(tempName);
		}catch(NamingException ne){
            log.error("Name=[" + tempName + "]::{" + sr.getName().length() + ";" + tempName.length() + "}", ne);
			throw new NamingException("!!!" + ne.getExplanation());
		}
		if ( this.sr.isRelative() )
		{
			this.name = new LdapName(searchName.getRdns());
			this.name.addAll(srName);
		}
		else
		{
			this.name = srName;
		}
	}

	protected LdapName getName()
	{
		return name;
	}

	public void setSearchName(LdapName searchName) {
		this.searchName = searchName;
	}
	
	private String convertValue(Object value)
	{
		if ( value == null ) return null;
		if ( value instanceof String ) return (String)value;
		if ( value instanceof byte[] ) return bytesToString((byte[])value);
		return String.valueOf(value);
	}

	/**
	 * Returns only the first value, or null when the name is null or the attribute is absent.
	 */
	protected String getAttributeValue(String name) throws NamingException
	{
		if ( name == null ) return null;
		Attribute attribute = attributes.get(name);
		return attribute != null ? convertValue(attribute.get()) : null;
	}

	/**
	 * Returns every value in order. It returns null when the attribute is absent, as opposed to an
	 * empty list.
	 */
	protected List<String> getAttributeValues(String name) throws NamingException
	{
		if ( name == null ) return null;
		Attribute attribute = attributes.get(name);
		if ( attribute == null ) return null;
		int count = attribute.size();
		List<String> ret = new ArrayList<String>();
		for ( int i = 0; i < count; i++ ) ret.add(convertValue(attribute.get(i)));
		return ret;
	}

	/**
	 * Concatenates the values of all named attributes and skips absent ones. A null list throws
	 * NullPointerException.
	 */
	protected List<String> getAttributesValues(List<String> names) throws NamingException
	{
		List<String> ret = new ArrayList<String>();
		for ( Iterator<String> iter = names.iterator(); iter.hasNext(); )
		{
			String name = iter.next();
			List<String> values = getAttributeValues(name);
			if ( values == null ) continue;
			ret.addAll(values);
		}
		return ret;
	}
	
	/**
	 * Maps each present attribute to its first value. A null list gives an empty map, and null
	 * names or absent attributes are skipped.
	 */
	protected Map<String, String> getAttributesValuesAsMap(List<String> names) throws NamingException
	{
		Map<String, String> ret = new HashMap<String, String>();
		if ( names == null ) return ret;
		for ( Iterator<String> iter = names.iterator(); iter.hasNext(); )
		{
			String name = iter.next();
			if ( name == null ) continue;
			String value = getAttributeValue(name);
			if ( value == null ) continue;
			ret.put(name, value);
		}
		return ret;
		
	}
	
	/**
	 * Each byte becomes two lower-case hex digits joined by colons, so {0x0A, 0xFF} gives "0a:ff".
	 */
	public String bytesToString(byte[] bytes)
	{
		StringBuffer sb = new StringBuffer();
		for ( int i = 0; i < bytes.length; i++ )
		{
			byte b = bytes[i];
			if ( i > 0 ) sb.append(':');
			String hex = Integer.toHexString(b & 0xFF);
			while ( hex.length() < 2 ) hex = "0" + hex;
			sb.append(hex);
		}
		return sb.toString();
	}
	
	public abstract void handleSearch() throws NamingException;
	
}
