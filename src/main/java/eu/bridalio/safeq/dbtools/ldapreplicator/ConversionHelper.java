/*
 * Copies LDAP-side user, group and org unit objects into new UserInfo, GroupInfo and OrgUnit
 * instances. A shared helper copies the common UserInfo fields, and each converter then adds the
 * external id, plus the description for groups.
 */
package eu.bridalio.safeq.dbtools.ldapreplicator;

import lib.user.GroupInfo;
import lib.user.OrgUnit;
import lib.user.UserInfo;

public class ConversionHelper {

	public static UserInfo toUserInfo(LdapUser src) {
		UserInfo user = new UserInfo();
		set(src, user);
		user.setExtId(src.getLdapExtId());
		return user;
	}

	public static GroupInfo toGroupInfo(LdapGroup src) {
		GroupInfo group = new GroupInfo();
		set(src, group);
		group.setExtId(src.getLdapExtId());
		group.setDescript(src.getDescript());
		return group;
	}

	public static OrgUnit toOU(LdapOU src) {
		OrgUnit ou = new OrgUnit();
		set(src, ou);
		ou.setExtId(src.getLdapExtId());
		return ou;
	}

	/**
	 * Copies only the id, names, email, home directory, login and OU; other fields keep the new
	 * object's defaults.
	 */
	private static void set(UserInfo src, UserInfo dst) {
		dst.setId(src.getId());
		dst.setName(src.getName());
		dst.setSurname(src.getSurname());
		dst.setEmail(src.getEmail());
		dst.setHomedir(src.getHomedir());
		dst.setLogin(src.getLogin());
		dst.setOu(src.getOu());
	}


}
