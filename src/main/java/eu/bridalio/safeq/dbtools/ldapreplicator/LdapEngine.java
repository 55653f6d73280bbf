/*
 * Holds one LDAP server's connection settings and runs paged searches and attribute modifications
 * against it through JNDI. Call setServer before any search or modify. Each public search or
 * modify opens its own InitialLdapContext through createInitialContext and closes it afterwards. A
 * search walks the pages with the paged-results control and passes each entry to a SearchHandler.
 * When the search fails with a NamingException it sleeps, reconnects and retries, and it throws
 * LdapReplicatorException once the configured count is used up. TEST replication reads a single
 * page of five entries, and the differential hooks here are inert defaults that subclasses
 * override.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import com.sun.net.ssl.internal.ssl.Provider;
import com.bridalio.replicator.ReplicationType;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;

import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.PagedResultsControl;
import javax.naming.ldap.PagedResultsResponseControl;

import lib.YBoxConfig;
import lib.YBoxUtils;
import lib.user.ldap.ssl.LDAPSSLSocketFactory;

public class LdapEngine {

	protected Log log = LogFactory.getLog(LdapEngine.class);
	
	protected String url;
	protected String user;
	protected String pass;
	protected String dir;
	protected List<String> binaryAttributes;
	/**
	 * Page size used in TEST replication, where only this first page is ever read.
	 */
	private final int TEST_MODE_SIZE = 5;
	
	protected ReplicationType type; 
	
	public LdapEngine(ReplicationType type) {
		this.type = type;
		binaryAttributes = new ArrayList<String>();
	}
	
	public void setServer(String url, String user, String pass, String dir) 
	{
		this.url = url;
		this.user = user;
		this.pass = pass;
		this.dir = dir;
	}
	
	public void clearBinaryAttributes(){
		binaryAttributes.clear();
	}
	public void addBinaryAttribute(String binaryAttribute){
		binaryAttributes.add(binaryAttribute);
	}
	
    /**
     * The base engine has no differential support, so it logs an error and returns -1. A subclass
     * that overrides it must also override addDifferentialFilter.
     */
    protected long getHighestCommittedUSN() throws NamingException
    {
        log.error("Differential replication is not supported.");
        return -1;
    }
    
    protected String addDifferentialFilter(String filter, long usn)
    {
    	return filter;
    }
    
    /**
     * Searches the base directory given to setServer.
     */
    protected void ldapSearch(String filter, List<String> attributes, boolean subTreeScope, int pageSize, SearchHandler handler) throws Exception
	{
		ldapSearch(filter, attributes, subTreeScope, pageSize, dir, handler);
	}
    
    /**
     * Opens a context for this one search and closes it in finally, even when the search or a
     * handler throws.
     */
    protected void ldapSearch(String filter, List<String> attributes, boolean subTreeScope, int pageSize, String searchDir, SearchHandler handler) throws Exception
	{
		InitialLdapContext ctx = null;
		try
		{
			ctx = createInitialContext();
			ldapSearch(ctx, filter, attributes, subTreeScope, pageSize, handler, searchDir);
		}
		finally
		{
			if ( ctx != null ) ctx.close();
		}
	}

	protected void ldapSearch(InitialLdapContext ctx, String filter, List<String> attributes, boolean subTreeScope, int pageSize, SearchHandler handler, String searchDir) throws Exception
	{
		LdapName dir = new LdapName(searchDir);
		// Null before the first page and after a page whose response carries no cookie. A non-null
		// value makes the loop ask for the next page, continuing from that cookie.
		byte[] pagedCookie = null;
		int page = 0;
		int objectCount = 0;
		int failedResults = 0;

		log.debug("LDAP search STARTED in dir " + this.dir);
		log.debug("LDAP filter is: " + filter);
		log.debug("Requested LDAP attributes: " + (attributes != null ? attributes : "<all>"));
		log.debug("LDAP search scope: " + (subTreeScope ? "subtree" : "one-level"));
		log.debug("LDAP page size: " + pageSize);

		do
		{
			// For example, page 2 with pageSize 100 logs "Loading 200-300 LDAP items".
			log.debug("Loading " + (pageSize > 0 ? ("" + page * pageSize + "-" + ((page + 1) * pageSize)) : "all") + " LDAP items");

			List<Control> requestControls = new ArrayList<Control>();
			// TEST mode always asks for a first page of five and ignores pageSize and the cookie.
			// Outside TEST mode, a pageSize of 0 or less sends no control, so the server answers
			// in one pass.
			if(type == ReplicationType.TEST){
				requestControls.add(new PagedResultsControl(TEST_MODE_SIZE, true));
			} else if (pageSize > 0) {
				PagedResultsControl prc = pagedCookie != null ? 
						new PagedResultsControl(pageSize, pagedCookie, true) : new PagedResultsControl(pageSize, true);
				requestControls.add(prc);
			}
			// The controls must be on the context before search() so they go with this request.
			if ( requestControls.size() > 0 ) ctx.setRequestControls(requestControls.toArray(new Control[requestControls.size()]));

			SearchControls sc = new SearchControls();
			sc.setSearchScope(subTreeScope ? SearchControls.SUBTREE_SCOPE : SearchControls.ONELEVEL_SCOPE);
			sc.setReturningAttributes(attributes == null ? null : attributes.toArray(new String[attributes.size()]));
			int maxCriticalAttempts = YBoxConfig.getIntProperty("ldap-replicator-reconnect-attempts", 3);
			// attempt starts at -1, so the first try is #0. Each NamingException from the search
			// or enumeration sleeps, then reconnects before the next try, and a failure on try
			// #maxCriticalAttempts throws. With the default of 3, that is one search plus up to
			// three reconnects.
			int attempt = -1;
			boolean reconnect = false;
			while(attempt <= maxCriticalAttempts){
				attempt++;
				try{
					if(reconnect){
						log.info("Reconnecting current LDAP context, attempt #" + attempt + " of " + maxCriticalAttempts);
						ctx.reconnect(null);
						reconnect = false;
					}
					// A retry reruns the whole page, so entries already passed to the handler
					// before the failure can be passed to it again.
					NamingEnumeration<SearchResult> en = ctx.search(dir, filter, sc);
					handler.setSearchName(dir);
					while (en.hasMoreElements())
					{
						SearchResult sr = en.nextElement();

						objectCount++;
						try
						{
							handler.setSearchResult(sr);
							handler.handleSearch();
						}
						catch (NamingException ne)
						{
							log.error("Error while processing search result (" + sr + ")", ne);
							failedResults++;
						}
					}
					break;
				}catch(NamingException ne){
					if(attempt >= maxCriticalAttempts){
						String msg = "Number of attempts to reconnect LDAP server exceeded the configured value, the replication will be terminated (attempt #" + attempt + ").";
						log.error(msg);
						throw new LdapReplicatorException(msg, ne);
					}
					long delay = YBoxConfig.getLongProperty("ldapReconnectionDelay", 5000);
					log.error("Error while getting search results, reconnecting the LDAP context in " + delay + "ms. Error message: " + ne.getMessage());
					YBoxUtils.doSleep(delay);
					reconnect = true;
				}
			}
			
			// The response controls of the last successful search carry the cookie for the next
			// page.
			Control[] responseControls = ctx.getResponseControls();
			if (responseControls != null)
			{
				for(int i = 0; i < responseControls.length; i++)
				{
					Control responseControl = responseControls[i];
					if (responseControl instanceof PagedResultsResponseControl)
					{
						PagedResultsResponseControl prrc = (PagedResultsResponseControl)responseControl;
						pagedCookie = prrc.getCookie();
					}
				}
			}
			page++;
			// Clearing the cookie in TEST mode ends the loop after one page.
			if(type == ReplicationType.TEST){
				pagedCookie = null;
			}
		}
		while (pagedCookie != null);

		log.debug("Total count of returned objects: " + objectCount);
		log.debug("Total failed objects: " + failedResults);
		log.debug("LDAP search FINISHED");
	}
	
	/**
	 * Wraps the single value in a one-element list and uses the map form.
	 */
	public void ldapModify(LdapName name, String attName, Object attValue) throws Exception
	{
		List<Object> attValues = new ArrayList<Object>();
		attValues.add(attValue);
		ldapModify(name, attName, attValues);
	}
	
	public void ldapModify(LdapName name, String attName, Object[] attValues) throws Exception
	{
		ldapModify(name, attName, Arrays.asList(attValues));
	}

	public void ldapModify(LdapName name, String attName, List<Object> attValues) throws Exception
	{
		Map<String, List<Object>> values = new HashMap<String, List<Object>>();
		values.put(attName, attValues);
		ldapModify(name, values);
	}
	
	/**
	 * Every ldapModify overload ends here; it opens its own context and closes it afterwards.
	 */
	public void ldapModify(LdapName name, Map<String, List<Object>> values) throws Exception
	{
		InitialLdapContext ctx = null;
		try
		{
			ctx = createInitialContext();
			ldapModify(ctx, name, values);
		}
		finally
		{
			if ( ctx != null ) ctx.close();
		}
	}

	/**
	 * Builds one modification per map entry and applies all of them in a single modifyAttributes
	 * call. A null or empty value list removes the attribute; otherwise the listed values replace
	 * the existing ones. For example, {"mail": []} removes mail, while {"mail": ["a","b"]} leaves
	 * exactly those two values.
	 */
	protected void ldapModify(InitialLdapContext ctx, LdapName name, Map<String, List<Object>> values) throws Exception
	{
		ModificationItem[] mis = new ModificationItem[values.size()];
		int index = 0;
		for ( String attName : values.keySet() )
		{
			List<Object> attValues = values.get(attName);
			Attribute attribute = new BasicAttribute(attName);
			if ( attValues != null )
			{
				for ( Object value : attValues ) attribute.add(value);
			}
			ModificationItem mi = new ModificationItem(attValues == null || attValues.isEmpty() ? DirContext.REMOVE_ATTRIBUTE : DirContext.REPLACE_ATTRIBUTE, attribute);
			mis[index++] = mi;
		}
		ctx.modifyAttributes(name, mis);
	}
		
	/**
	 * Reads url, so setServer must come first. Credentials are sent only when both user and pass
	 * are set. The binary attribute names are passed space-joined so that JNDI returns those
	 * values as byte[], which SearchHandler turns into hex. One ldap_timeout value, in
	 * milliseconds, sets both the connect and the read timeout. The pool maxsize is set as a
	 * JVM-wide system property, so it applies to every pooled LDAP connection in the process.
	 */
	protected InitialLdapContext createInitialContext() throws NamingException
	{
		Hashtable<Object,Object> env = new Hashtable<Object,Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, url);
        if ( user != null && pass != null )
        {
			env.put(Context.SECURITY_PRINCIPAL, user);
			env.put(Context.SECURITY_CREDENTIALS, pass);
        }
        
		if ( binaryAttributes != null ) env.put("java.naming.ldap.attributes.binary", join(binaryAttributes, " "));
		
		env.put("com.sun.jndi.ldap.connect.pool", "true");
		String ldapTimeout = YBoxConfig.getProperty("ldap_timeout", "5000");
		env.put("com.sun.jndi.ldap.connect.timeout", ldapTimeout);
		env.put("com.sun.jndi.ldap.read.timeout",ldapTimeout);
		String maxPoolSize = YBoxConfig.getProperty("ldap_max_pool_size", "100");
		System.setProperty("com.sun.jndi.ldap.connect.pool.maxsize", maxPoolSize);
		    
		
		// Only an "ldaps:" prefix written all in lower case or all in upper case switches to SSL
		// through LDAPSSLSocketFactory, with referrals ignored.
		if ( url.startsWith("ldaps:") || url.startsWith("LDAPS:") )
		{
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
		    Security.addProvider(new Provider());
		    env.put("java.naming.ldap.factory.socket", LDAPSSLSocketFactory.class.getName());
		    env.put(Context.SECURITY_PROTOCOL, "ssl");	
		    env.put(Context.REFERRAL, "ignore");
		}

        return new InitialLdapContext(env, null);		
	}
	 
	/**
	 * Returns null for a null list; for example, ["a","b"] with " " gives "a b".
	 */
	private String join(List<String> segments, String separator)
	{
		if (segments == null) return null;       
		StringBuffer sb = new StringBuffer();
		Iterator<String> iter = segments.iterator();
		for (int i = 0; iter.hasNext(); i++)
		{
			String segment = iter.next();
			if (i > 0) sb.append(separator);
			sb.append(segment);
		}
		return sb.toString();
	}
}
