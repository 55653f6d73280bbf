/*
 * Organisational unit as read from LDAP: a plain OrgUnit that also carries the entry's LdapName,
 * its external id and a map of extra attributes, exposed through the LdapObject accessors.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import java.util.Map;

import javax.naming.ldap.LdapName;

import lib.user.OrgUnit;

/**
 * An organisational unit read from LDAP. It adds the entry's DN, external id and extra attributes
 * to OrgUnit.
 */
public class LdapOU extends OrgUnit implements LdapObject
{

	private static final long serialVersionUID = 1L;

	/**
	 * Public, and only additionalAttributes has a setter, so readers assign ldapName and ldapExtId
	 * directly.
	 */
	public LdapName ldapName;
	public String ldapExtId;
	public Map<String, String> additionalAttributes;

	@Override
	public LdapName getLdapName()
	{
		return ldapName;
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

	public String toString()
	{
		// getNumber yields the same value as getOu, since OrgUnit stores the number in ou.
		return "LdapOU(id=" + getId() + ", name=" + getName() + ", number=" + getNumber() + ", ldapName=" + ldapName + ", ldapExtId=" + ldapExtId + ", additionalAttributes=" + additionalAttributes + ")";
	}
}
