package lib.user;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The server's user manager, bound in RMI as YBoxUsersRemote.
 */
public interface UserManagerRemote extends Remote {

	/** An active user: one not flagged 0x10000. */
	UserInfo getUserById(long id) throws RemoteException;

	/**
	 * @param activeOnly false also finds a user flagged 0x10000
	 */
	UserInfo getUserById(long id, boolean activeOnly) throws RemoteException;

	/** An active user; the login is matched case-insensitively. */
	UserInfo getUserByLogin(String login) throws RemoteException;

	UserInfo getUserByLogin(String login, boolean activeOnly) throws RemoteException;

	UserInfo getUserByCard(String card) throws RemoteException;

	/**
	 * Inserts the user when its id is 0, updates it otherwise. With setPassword 1 the password is
	 * stored too. Returns the user's id, 0 when nothing was saved.
	 */
	long updateUser(UserInfo user, String password, int setPassword) throws RemoteException;

	String[] getAliases(long userId) throws RemoteException;

	boolean addUserAlias(String alias, long userId) throws RemoteException;

	boolean addReplicatedUserAlias(String alias, long userId) throws RemoteException;

	boolean deleteUserAlias(String alias, long userId) throws RemoteException;

	OrgUnit getOrganisationalUnitByNumber(long number, boolean activeOnly) throws RemoteException;

	/**
	 * Inserts the unit when its id is 0, updates it otherwise. With checkUnique a unit whose number
	 * another unit holds is not saved. Returns the unit; its id stays 0 when it was not saved.
	 */
	OrgUnit updateOrganisationalUnit(OrgUnit ou, boolean checkUnique) throws RemoteException;

	/** The name is matched case-insensitively. */
	GroupInfo getGroupByName(String name) throws RemoteException;

	/**
	 * Inserts or updates the group; members, when given, are added to it. Returns null when nothing
	 * was saved.
	 */
	GroupInfo updateGroup(GroupInfo group, long[] members) throws RemoteException;

	long[] getGroupsFor(UserInfo user) throws RemoteException;

	boolean addReplicatedUserToGroup(long groupId, long userId) throws RemoteException;

	boolean deleteUserFromGroup(long groupId, long userId) throws RemoteException;

	String[] getCards(long userId) throws RemoteException;

	/** source, when given, is stored as the card's origin. */
	boolean addReplicatedUserCard(String card, long userId, String source) throws RemoteException;

	boolean deleteUserCard(String card, long userId) throws RemoteException;

	/** Returns the form in which the card is stored. */
	String convertCardNo(String card) throws RemoteException;
}
