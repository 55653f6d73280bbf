/*
 * Shared view of replicated users and groups: distinguished name, external id and extra attribute
 * values keyed by attribute name.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import java.util.Map;

import javax.naming.ldap.LdapName;

public interface LdapObject
{

	public LdapName getLdapName();
	
	public String getLdapExtId();
		
	public Map<String, String> getAdditionalAttributes();
	
	public void setAdditionalAttributes(Map<String, String> additionalAttributes);
	
}
