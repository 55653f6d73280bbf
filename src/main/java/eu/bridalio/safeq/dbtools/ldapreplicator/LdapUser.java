/*
 * User record read from the directory. It extends UserInfo with the user's distinguished name,
 * external id, memberOf values, card and alias lists, extra named attributes and primary group id.
 * Its name, id and extra attributes are exposed through LdapObject.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;

import lib.user.UserInfo;

public class LdapUser extends UserInfo implements LdapObject
{

	public LdapName ldapName;
	public String ldapExtId;
	public List<String> ldapMemberOf;
	public List<String> ldapCards;
	public List<String> ldapAliases;
	public Map<String, String> additionalAttributes;
	/**
	 * Stays 0 until setPrimaryGroupId is called.
	 */
	private long primaryGroupId;



	private static final long serialVersionUID = -4332279949418403654L;

	@Override
	public LdapName getLdapName()
	{
		return ldapName;
	}

	/**
	 * Throws NullPointerException while ldapName is unset.
	 */
	public String getExtName()
	{
		return ldapName.toString();
	}

	@Override
	public String getLdapExtId()
	{
		return ldapExtId;
	}

	@Override
	public Map<String, String> getAdditionalAttributes()
	{
		return additionalAttributes;
	}
	
	@Override
	public void setAdditionalAttributes(Map<String, String> additionalAttributes)
	{
		this.additionalAttributes = additionalAttributes;
	}
	
	/**
	 * Trims, then parses as a long, so " 513 " becomes 513. Null input throws NullPointerException
	 * and non-numeric text throws NumberFormatException.
	 */
	public void setPrimaryGroupId(String id){
		this.primaryGroupId = Long.parseLong(id.trim());
	}
	
	public long getPrimaryGroupId(){
		return primaryGroupId;
	}
	
	public String toString()
	{
		return "LdapUser(id=" + getId() + ", login=" + getLogin() + ", name=" + getName() + ", surname=" + getSurname() + ", email=" + getEmail() + ", home=" + getHomedir() + ", ou=" + getOu() + ", ldapName=" + ldapName + ", ldapExtId=" + getLdapExtId() + ", ldapMemberOfs=" + ldapMemberOf + ", ldapCards=" + ldapCards + ", ldapAliases=" + ldapAliases + ", additionalAttributes=" + additionalAttributes + ")";
	}


}
