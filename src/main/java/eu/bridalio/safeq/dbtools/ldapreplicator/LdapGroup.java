/*
 * Group record read from the directory. It extends GroupInfo with the group's distinguished name,
 * external id, memberOf values, extra named attributes and primary group token, and exposes the
 * first three of these kinds through LdapObject.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import java.util.List;
import java.util.Map;

import javax.naming.ldap.LdapName;

import lib.user.GroupInfo;

public class LdapGroup extends GroupInfo implements LdapObject
{

	private static final long serialVersionUID = 2731747992000948026L;

	public LdapName ldapName;
	public String ldapExtId;
	public List<String> memberOfs;
	public Map<String, String> additionalAttributes;
	/**
	 * Stays 0 until setPrimaryGroupToken is called.
	 */
	private long primaryGroupToken;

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
	
	public void setMemberOfs(List<String> memberOfs)
	{
		this.memberOfs = memberOfs;
	}
	
	public List<String> getMemberOfs()
	{
		return memberOfs;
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
	public void setPrimaryGroupToken(String token){
		this.primaryGroupToken = Long.parseLong(token.trim());
	}
	
	public long getPrimaryGroupToken(){
		return primaryGroupToken;
	}
	
	public String toString()
	{
		return "LdapGroup(id=" + getId() + ", login=" + getLogin() + ", description=" + getDescript() + ", ldapName=" + ldapName + ", ldapExtId=" + getLdapExtId() + ", memberOfs=" + getMemberOfs() + ", additionalAttributes=" + additionalAttributes + ")";
	}

}
