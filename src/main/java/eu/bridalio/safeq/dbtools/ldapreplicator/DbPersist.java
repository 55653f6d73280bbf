package eu.bridalio.safeq.dbtools.ldapreplicator;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lib.YBoxConfig;
import lib.db.Database;
import lib.db.SQLExecutor;
import lib.db.pool.JDCConnection;
import lib.user.GroupInfo;
import lib.user.OrgUnit;
import lib.user.UserInfo;

/**
 * Responsible for communication with database layer.
 */
public class DbPersist {

	private final Log log = LogFactory.getLog(DbPersist.class);
	/**
	 * Used by the static methods, which have no instance logger.
	 */
	private static Log staticLog = LogFactory.getLog(DbPersist.class);
	private static final String SUBSYS = "DbPersist";
	/**
	 * Every relation written, read or deleted here carries this creator value. Relations with
	 * another creator are never seen or removed by this class. The value is also passed to the
	 * repair procedure.
	 */
	private final int userGroupRelationCreator = 123;
	protected LdapReplicator replicator;

	public DbPersist(LdapReplicator replicator) {
		this.replicator = replicator;
	}

	/**
	 * loads UserInfo by given UserId
	 * 
	 * @param id
	 *            - User ID
	 * @return UserInfo of loaded user, or null if not found
	 * @throws SQLException
	 */
	public UserInfo loadUser(long id) throws SQLException {
		return load(id, new UserInfo());
	}

	/**
	 * saves user to database
	 * 
	 * @param source
	 *            - LDAP server configuration settings
	 * @param user
	 *            - user to save
	 * @return Result of the operation (inserted/updated/nothing)
	 * @throws SQLException
	 */
	public PersistResult saveUser(Source source, UserInfo user)
			throws SQLException {
		return save(source, user, replicator.userIdToExtId);
	}

	/**
	 * removes user by calling the repair stored procedure
	 * 
	 * @param userId
	 *            - User ID
	 * @param removeUserCards
	 *            - Has the user cards to be removed?
	 * @throws SQLException
	 */
	public void removeUser(long userId, boolean removeUserCards)
			throws SQLException {
		// delete user
		Connection dbcon = null;
		CallableStatement call = null;
		// Parameters: user id, the creator value, and 1 or 0 for removing the user's cards.
		final String call_sproc = "{call safeq_repair_users_alias_repl(?,?,?)}";
		log.debug("removing user: " + call_sproc + " [" + userId + ","
				+ userGroupRelationCreator + ",removeCards="
				+ removeUserCards + "]");
		try {
			dbcon = Database.getDBConnection();
			call = dbcon.prepareCall(call_sproc);
			call.setLong(1, userId);
			call.setInt(2, userGroupRelationCreator);
			call.setShort(3, (short) (removeUserCards ? 1 : 0));
			call.execute();
		} finally {
			Database.closeStatement(call);
			Database.closeDBConnection(dbcon);
		}
	}

	/**
	 * loads Group from DB
	 * 
	 * @param id
	 *            - Group ID
	 * @return GroupInfo - retrieved GroupInfo
	 * @throws SQLException
	 */
	public GroupInfo loadGroup(long id) throws SQLException {
		return (GroupInfo) load(id, new GroupInfo());
	}

	/**
	 * saves group to DB
	 * 
	 * @param source
	 *            - LDAP server configuration settings
	 * @param group
	 *            - group to save
	 * @return Result of the operation (inserted/updated/nothing)
	 * @throws SQLException
	 */
	public PersistResult saveGroup(Source source, GroupInfo group)
			throws SQLException {
		return save(source, group, replicator.groupIdToExtId);
	}

	/**
	 * removes group from DB
	 * 
	 * @param id
	 *            - GroupId
	 * @param sourceName
	 *            - name of LDAP source server (e.g. srv1)
	 * @return true or false whether the group has been successfully removed
	 * @throws SQLException
	 */
	public boolean removeGroup(long id, String sourceName) throws SQLException {
		return remove(id, sourceName);
	}

	/**
	 * loads OU from DB
	 * 
	 * @param id
	 *            - OU ID
	 * @return OrgUnit
	 * @throws SQLException
	 */
	public OrgUnit loadOU(long id) throws SQLException {
		return (OrgUnit) load(id, new OrgUnit());
	}

	/**
	 * load OU by number (getOu())
	 * 
	 * @param code
	 *            - OU number
	 * @return found OrgUnit, or null if there is none
	 * @throws SQLException
	 */
	public OrgUnit loadOUByNumber(long code) throws SQLException {
		// Matches rows with this ou_id that have all bits of 16384 set. If several rows match, the
		// last one handled wins. Returns null when none match.
		final OrgUnit ou = new OrgUnit();
		final boolean[] ok = { false };
		SQLExecutor
				.query("select * from users where (ou_id = ?) and ((flag & 16384) = 16384)",
						new Object[] { new Long(code) },
						new SQLExecutor.RowHandler() {
							public void handle(Map row, Object[] userdata) {
								ou.setId(((Number) row.get("id")).longValue());
								ou.setExtId((String) row.get("ext_id"));
								ou.setLogin((String) row.get("login"));
								ou.setEmail((String) row.get("email"));
								ou.setName((String) row.get("name"));
								ou.setSurname((String) row.get("surname"));
								ou.setOu(row.containsKey("ou_id") ? ((Number) row
										.get("ou_id")).longValue() : 0);
								ou.setSign((String) row.get("sign"));
								ou.setFlag(row.containsKey("flag") ? ((Number) row
										.get("flag")).intValue() : 0);
								ok[0] = true;
							}
						});
		return ok[0] ? ou : null;
	}

	/**
	 * saves OU to DB
	 * 
	 * @param source
	 *            - LDAP server settings
	 * @param ou
	 *            - OU to save
	 * @return Result of the operation (inserted/updated/nothing)
	 * @throws SQLException
	 */
	public PersistResult saveOU(Source source, OrgUnit ou) throws SQLException {
		return save(source, ou, replicator.ouIdToExtId);
	}

	/**
	 * removes OU form DB
	 * 
	 * @param id
	 *            - OU ID
	 * @param sourceName
	 *            - name of the source server (e.g. srv1)
	 * @return true - actually removed, false - not
	 * @throws SQLException
	 */
	public boolean removeOU(long id, String sourceName) throws SQLException {
		return remove(id, sourceName);
	}

	private PersistResult save(Source source, UserInfo ui,
			BiMap<Long, String> localDbIdToExtId) throws SQLException {

		try {

			final String extId = ui.getExtId();
			Long localDbId;

			/**
			 * Using ExtId to pair User to UserInfo in database
			 */
			localDbId = localDbIdToExtId.getA(extId);

			UserInfo orgui = null; // to be overwritten if found

			// looking if we have it indexed in external data store
			if (localDbId != null) {
				// updating
				orgui = load(localDbId, new UserInfo());

				if (orgui == null) {
					log.writeMessage(
									"Cannot find User/Group/OU by id "
											+ localDbId.longValue(),
									400000, SUBSYS, null);
					// The index points at a row that no longer exists. Resetting to null sends
					// this object down the insert path, and putAB there re-keys the ExtId to the
					// new id.
					localDbId = null;
				}
			}

			/**
			 * If user isn't indexed by ExtId, try to find him using LOGIN
			 */
			else if (source.isCheckLoginIsUnique()
					&& ui instanceof LdapUser) {
				// Aliases are searched only when templateUserLogin is set to a non-blank value.
				boolean isTemplateUserSet = YBoxConfig
						.getProperty("templateUserLogin") != null
						&& !YBoxConfig.getProperty("templateUserLogin").trim()
								.isEmpty();

				List<UserInfo> usersInDB = loadUserIds(ui.getLogin(),
						isTemplateUserSet ? ((LdapUser) ui).ldapAliases : null);
				// The first match is kept. With no match, the fresh UserInfo's id is used, and an
				// id of 0 leads to an insert below.
				UserInfo userInDB = usersInDB.isEmpty() ? new UserInfo()
						: usersInDB.remove(0);

				// mark other dup-login users to be deleted
				for (UserInfo otherUser : usersInDB) {
					deleteUser(otherUser.getId(),
							source.isRemoveUsersCardsWhileDeactivating());
				}

				localDbId = userInDB.getId();

				// non-existing ID finally instructs to insert new user
				if (localDbId != 0) {

					// The duplicate is skipped only if none of these hold: overwrite is enabled,
					// the found row has bit 0x10000, the row was generated automatically, or
					// merging is enabled. Merging wins over overwrite-duplicate-user=false.
					if (!source.isOverwriteDuplicateUser()
							// the found user isn't flagged 0x10000
							&& ((userInDB.getFlag() & 0x10000) != 65536)
							// and he isn't automatically generated one
							&& !userInDB.isAutomaticallyGeneratedUser()
							&& !source.isMergeDuplicateUsers()) {
						log.warn("User with duplicate login was found! " + "login: " + ui.getLogin() + ", id: " + localDbId);
						return PersistResult.NOTHING;
					} else {
						log.warn("User with duplicate login was found and overwritten! " + "login: " + ui.getLogin() + ", id: " + localDbId);
						if (source.isMergeDuplicateUsers()
								&& !source.isOverwriteDuplicateUser()) {
							log.info("Overriding settings: \"overwrite-duplicate-user=false\", as \"mergeDuplicateUsers\" is enabled");
						}
						// the found user is updated with the source data
						// (including its ExtId)
						orgui = new UserInfo();
						orgui.setId(localDbId);
						orgui.setLogin(ui.getLogin());
					}
				}
			}

			// no existing user found (localDbId is null or 0) - insert new one
			if (localDbId == null || localDbId == 0) {
				// remember that Ext ID was received from source
				LdapReplicator.newUserExtIds.add(ui.getExtId());

				// With keepUsersHomefolder set, a new user gets an empty homedir instead of the
				// source value.
				if (source.keepUsersHomefolder) {
					ui.setHomedir("");
				}

				long id = insert(ui);
				localDbId = Long.valueOf(id);
				// Indexes the new id so a later save with the same ExtId takes the update path.
				localDbIdToExtId.putAB(localDbId, extId);
				return PersistResult.INSERTED;
			}

			ui.setId(localDbId);
			correct(ui);

			// Login differs from the stored one for the same Ext-ID - the
			// stored login is added as an alias to the user.
			if (ui instanceof LdapUser
					&& ui.getId() != 0
					&& !ui.getLogin().equals(orgui.getLogin())) {

				log.info("*** Duplicated Ext-ID '" + ui.getId() + "' found! "
						+ "Adding alias or updating login '" + ui.getLogin()
						+ "' to user '" + orgui.getLogin() + "'");

				// orgui is never null here: it was either loaded or built from the login match.
				// The previous login is kept as an alias, stamped with the new sign as its source.
				// A null source login would throw.
				insertAlias(orgui.getId(), orgui.getLogin(), ui.getSign());
			}

			// remember that Ext ID was received from source
			LdapReplicator.newUserExtIds.add(ui.getExtId());

			// Perform UPDATE
			boolean change = false;

			change |= registerChange(ui, "login", orgui.getLogin(),
					ui.getLogin());
			change |= registerChange(ui, "name", orgui.getName(), ui.getName());
			change |= registerChange(ui, "surname", orgui.getSurname(),
					ui.getSurname());
			change |= registerChange(ui, "email", orgui.getEmail(),
					ui.getEmail());
			change |= registerChange(ui, "sign", orgui.getSign(), ui.getSign());
			change |= registerChange(ui, "ext_name", orgui.getExtName(),
					ui.getExtName());

			if (!(ui instanceof LdapOU)) {
				// When a keep option is set, the column is not compared at all, so a difference in
				// it alone never triggers an update.
				if (!source.keepUsersCostCenter) {
					change |= registerChange(ui, "ou",
							Long.valueOf(orgui.getOu()), Long.valueOf(ui.getOu()));
				}
				if (!source.keepUsersHomefolder) {
					change |= registerChange(ui, "homedir",
							orgui.getHomedir(), ui.getHomedir());
				}
			}
			// keep the 0x20000 flag already stored for a group
			if (ui instanceof LdapGroup
					&& (orgui.getFlag() & 0x20000) == 131072) {
				// 0x20000 equals 131072, so the condition is true exactly when the stored group
				// already has that bit. The bit is kept so the flag comparison below does not
				// clear it.
				ui.setFlag(ui.getFlag() | 0x20000);
			}
			change |= registerChange(ui, "flag", Integer.valueOf(orgui.getFlag()),
					Integer.valueOf(ui.getFlag()));

			if (change) {
				// ou_id is left untouched when keepUsersCostCenter is set, or when only existing
				// values are mapped and the source gave ou 0. For example, ou 0 with
				// ouMappingOnlyExistingValue leaves the stored ou_id as it is.
				boolean keepUserCostCenter = source.keepUsersCostCenter
						|| (source.ouMappingOnlyExistingValue && // mapping
																	// only
																	// existing
						ui.getOu() == 0); // LDAP doesn't contain value of
											// CostCenterCode

				update(ui, keepUserCostCenter, source.keepUsersHomefolder);

				// Re-registers id to ExtId, so an ExtId taken over on the login-match path becomes
				// indexed.
				localDbIdToExtId.putAB(Long.valueOf(ui.getId()), ui.getExtId());
				return PersistResult.UPDATED;
			} else {
				// In semi-online mode an unchanged object is still reported as UPDATED.
				return source.isInSemiOnlineMode() ? PersistResult.UPDATED
						: PersistResult.NOTHING;
			}
		} catch (SQLException se) {
			log.writeMessage("Error while saving data to DB: " + se.getMessage(), 400000, SUBSYS, se);
			throw se; // rethrow
		}
	}

	/**
	 * An exact login match is tried first. Aliases, lowercased with null sent as "", are searched
	 * only when that finds nothing. An SQLException is logged and rethrown, so the caller inserts no
	 * duplicate user.
	 */
	private List<UserInfo> loadUserIds(String login, List<String> aliasList) throws SQLException {
		List<UserInfo> users = new ArrayList<UserInfo>();
		Connection conn = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			conn = Database.getDBConnection();
			
			// Try to find user by login field first
			ps = conn.prepareStatement("select id, flag from users where login=?");
			ps.setString(1, login);
			rs = ps.executeQuery();
			if (rs.next()) {
				UserInfo user = new UserInfo();
				user.setId(rs.getLong("id"));
				user.setFlag(rs.getInt("flag"));
				users.add(user);
			}
			
			// Second, if not found, try to find by aliases
			if(users.isEmpty()) {
				if (aliasList != null && !aliasList.isEmpty()) {
					
					// One placeholder per alias, e.g. 3 aliases give "?, ?, ?". The list is
					// non-empty here, so the IN clause is never empty.
					StringBuilder placeholders = new StringBuilder();
					for (int i = 0; i < aliasList.size(); i++) {
						placeholders.append(i == 0 ? "?" : ", ?");
					}
					Database.closeResultSet(rs);
					Database.closeStatement(ps);
					ps = conn.prepareStatement("select id, flag, ext_id from users where login in (" + placeholders + ")");
					for (int i = 0; i < aliasList.size(); i++) {
						String alias = aliasList.get(i);
						ps.setString(i + 1, alias == null ? "" : alias.toLowerCase());
					}
					rs = ps.executeQuery();
					while (rs.next()) {
						UserInfo user = new UserInfo();
						user.setId(rs.getLong("id"));
						user.setFlag(rs.getInt("flag"));
						user.setExtId(rs.getString("ext_id"));
						users.add(user);
					}
				}
			}
				
			return users;
		} catch (SQLException se) {
			log.writeMessage("Cannot load user ID for login '" + login
					+ "' !", 400000, SUBSYS, se);

			throw se;
		} finally {
			Database.closeResultSet(rs);
			Database.closeStatement(ps);
			Database.closeDBConnection(conn);
		}
	}

	/**
	 * Logs SET when the old value is null, CLEAR when the new value is null, and CHANGE otherwise.
	 * Returns true only when the values differ.
	 */
	private boolean registerChange(Object instance, String attribute,
			Object orgValue, Object newValue) {

		if (equals(orgValue, newValue)) {
			return false;
		}

		replicator.logChange(orgValue == null ? "SET" : newValue == null ? "CLEAR" : "CHANGE", "ATTRIBUTE", attribute + ": (" + orgValue + ") => (" + newValue + ") in object " + instance);
		return true;
	}

	/**
	 * Null-safe. Boxed Long and Integer values compare by value, not identity.
	 */
	private static boolean equals(Object a, Object b) {
		if (a == null) {
			return b == null;
		} else {
			return a.equals(b);
		}
	}

	/**
	 * Inserts userinfo to DB. The id attribute of the given UserInfo is
	 * filled with the new user id.
	 * 
	 * @return User ID
	 */
	public long insert(UserInfo ui) throws SQLException {
		// correct() runs first, so the stored login is never longer than 256 characters. The
		// generated id is written back into ui.
		correct(ui);
		long id = insertNew(
						"insert into users (ext_id, ext_name, login, name, surname, email, homedir, ou_id, flag, sign) "
								+ "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[] { ui.getExtId(), ui.getExtName(),
								ui.getLogin(), ui.getName(), ui.getSurname(),
								ui.getEmail(), ui.getHomedir(),
								Long.valueOf(ui.getOu()), ui.getFlag(),
								ui.getSign() }, "users_id_seq");
		ui.setId(id);
		return id;
	}

	/**
	 * Inserts data record to DB.
	 * 
	 * @param insert
	 *            sql prepared statement
	 * @param params
	 *            parameters of statement
	 * @param seq
	 *            name of sequence
	 * @return Id of newly created record
	 */
	private long insertNew(String insert, Object[] params, String seq)
			throws SQLException {
		int dbClass = Database.getDBClass();
		Connection con = null;
		PreparedStatement ps = null;

		try {
			con = Database.getDBConnection();
			// The cast requires a JDCConnection. Only DB_MSSQL connections are prepared with
			// RETURN_GENERATED_KEYS; others get a plain statement, and the sequence name is passed
			// along.
			int cType = ((JDCConnection) con).getDbClass();
			ps = cType == Database.DB_MSSQL ? con.prepareStatement(
					insert, Statement.RETURN_GENERATED_KEYS)
					: con.prepareStatement(insert);
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}

			long id = Database.insertAndGetLastId(dbClass, ps, seq);
			return id;
		} catch (SQLException se) {
			log.writeMessage("Error in insertNew(): ", 400000, SUBSYS, se);

			// The statement and its parameters are logged before rethrowing, so a failed insert
			// can be traced to its values.
			String blog = "insertNew: " + insert + " [";
			for (int i = 0; i < params.length; i++) {
				blog += "; " + params[i];
			}
			log.writeMessage(blog, 400000, SUBSYS, null);

			throw se; // rethrow
		} finally {
			Database.closeStatement(ps);
			Database.closeDBConnection(con);
		}
	}

	/**
	 * Always writes ou_id and never homedir.
	 */
	public void update(UserInfo ui) throws SQLException {
		update(ui, false, true);
	}

	/**
	 * Updates userinfo data to DB
	 * 
	 * @throws SQLException
	 */
	public void update(UserInfo ui, boolean updateWithoutCostCenter,
			boolean updateWithoutHomefolder)
			throws SQLException {

		correct(ui);

		log.debug("update: update users set ext_id=" + ui.getExtId()
				+ ", ext_name=" + ui.getExtName() + ", login="
				+ ui.getLogin() + ", name=" + ui.getName() + ", surname="
				+ ui.getSurname() + ", email=" + ui.getEmail()
				+ ", homedir=" + (updateWithoutHomefolder ? "!SKIPPING!"
							: ui.getHomedir()) + ", sign=" + ui.getSign()
				+ ", ou_id=" + (updateWithoutCostCenter ? "!SKIPPING!"
							: Long.valueOf(ui.getOu())) + ", flag=" + ui.getFlag()
				+ " where (id=" + ui.getId() + ")");

		StringBuffer query = new StringBuffer();
		ArrayList<Object> params = new ArrayList<Object>();

		query.append("update users set ext_id=?, ext_name=?, login=?, name=?, surname=?, email=?, sign=?, flag=?");
		params.add(ui.getExtId());
		params.add(ui.getExtName());
		params.add(ui.getLogin());
		params.add(ui.getName());
		params.add(ui.getSurname());
		params.add(ui.getEmail());
		params.add(ui.getSign());
		params.add(Integer.valueOf(ui.getFlag()));

		if (!updateWithoutCostCenter) {
			query.append(", ou_id=?");
			params.add(Long.valueOf(ui.getOu()));
		}

		if (!updateWithoutHomefolder) {
			query.append(", homedir=?");
			params.add(ui.getHomedir());
		}

		query.append(" where (id=?) ");
		params.add(Long.valueOf(ui.getId()));

		SQLExecutor.execute(query.toString(),
				params.toArray(new Object[params.size()]));
	}

	/**
	 * Fills the object passed in, so the caller keeps its concrete type. Returns null when no row
	 * matches. If a column is absent, ou and flag default to 0.
	 */
	private UserInfo load(long id, final UserInfo ui) throws SQLException {
		final UserInfo result = ui;
		final boolean[] ok = { false };
		SQLExecutor.query("select * from users where id = ?",
				new Object[] { new Long(id) }, new SQLExecutor.RowHandler() {
					public void handle(Map row, Object[] userdata) {
						result.setId(((Number) row.get("id")).longValue());
						result.setExtId((String) row.get("ext_id"));
						result.setExtName((String) row.get("ext_name"));
						result.setLogin((String) row.get("login"));
						result.setEmail((String) row.get("email"));
						result.setHomedir((String) row.get("homedir"));
						result.setName((String) row.get("name"));
						result.setSurname((String) row.get("surname"));
						result.setOu(row.containsKey("ou_id") ? ((Number) row.get("ou_id")).longValue() : 0);
						result.setSign((String) row.get("sign"));
						result.setFlag(row.containsKey("flag") ? ((Number) row.get("flag")).intValue() : 0);
						ok[0] = true;
					}
				});
		return ok[0] ? result : null;
	}

	/**
	 * Sets bit 0x10000 only on a row whose sign equals sourceName and whose bit is still clear.
	 * Returns true only if a row changed, so a repeated call, or one for another source, returns
	 * false.
	 */
	private boolean remove(long id, String sourceName) throws SQLException {
		return SQLExecutor
				.execute(
						"update users set flag = flag | ? where (id=?) and (sign = ?) and (flag & ? = 0)",
						new Object[] { new Integer(65536),
								Long.valueOf(id), sourceName,
								65536 }) > 0;
	}

	/**
	 * Login is cut to 256 characters, and a null login stays null. A group's null description
	 * becomes "".
	 */
	private void correct(final UserInfo ui) {
		ui.setLogin(cut(ui.getLogin(), 256));

		if (ui instanceof GroupInfo) {
			GroupInfo gi = (GroupInfo) ui;
			String descript = gi.getDescript();

			if (descript == null) {
				gi.setDescript("");
			}
		}
	}

	/**
	 * Compares current (old) user-group relations with new ones. If necessary,
	 * inserts and removes relations to database. Only relations created by
	 * the replicator are handled.
	 * 
	 * @param userId
	 *            of user
	 * @param groupIds
	 *            new group ids
	 * @param sourceName
	 *            name of the source the relations are replicated from
	 * @param deleteOldRelations
	 *            Does the removed group-ids result in relation removal?
	 * @throws SQLException
	 */
	public void saveUserGroupRelations(long userId, List<Long> groupIds,
			boolean deleteOldRelations, String sourceName) throws SQLException {

		// A null list counts as empty. With deleteOldRelations set, that removes every relation
		// this class created for the user.
		List<Long> newGroupIds = (groupIds != null ? groupIds
				: new ArrayList<Long>());
		List<Long> orgGroupIds = loadUserGroupRelations(userId);
		Iterator<Long> iter;
		Long groupId;

		// Only relations with this class's creator value are compared. Additions run before
		// removals.
		List<Long> addGroupIds = listDiff(newGroupIds, orgGroupIds);
		if (!addGroupIds.isEmpty()) {
			for (iter = addGroupIds.iterator(); iter.hasNext();) {
				groupId = iter.next();
				replicator.logChange("ADD", "USER-GROUP-RELATION",
						"userId=" + userId + ", groupId=" + groupId);
				insertUserGroupRelation(userId, groupId.longValue(), sourceName);
			}
		}

		if (deleteOldRelations) {
			List<Long> rmGroupIds = listDiff(orgGroupIds, newGroupIds);
			if (!rmGroupIds.isEmpty()) {
				for (iter = rmGroupIds.iterator(); iter.hasNext();) {
					groupId = iter.next();
					replicator.logChange("REMOVE", "USER-GROUP-RELATION", "userId=" + userId + ", groupId=" + groupId);
					// The delete also matches sourceName, so a relation stored from another source
					// is kept even though it is missing from the new list.
					removeUserGroupRelation(userId, groupId.longValue(), sourceName);
				}
			}
		}
	}

	public List<Long> loadUserGroupRelations(long userId) throws SQLException {
		final List<Long> ret = new ArrayList<Long>();
		SQLExecutor
				.query("select group_id from users_groups where (user_id=?) and (creator=?)",
						new Object[] { new Long(userId),
								new Integer(userGroupRelationCreator) },
						new SQLExecutor.RowHandler() {
							public void handle(Map row, Object[] userdata) {
								Number groupId = (Number) row.get("group_id");
								if (groupId != null) {
									ret.add(new Long(groupId.longValue()));
								}
							}
						});
		return ret;
	}

	private void insertUserGroupRelation(long userId, long groupId, String sourceName) throws SQLException {
		SQLExecutor
				.execute(
						"insert into users_groups (user_id, group_id, creator, replicated_users_goups_from) values (?, ?, ?, ?)",
						new Object[] {
								Long.valueOf(userId),
								groupId,
								Integer.valueOf(userGroupRelationCreator),
								sourceName });
	}

	private void removeUserGroupRelation(long userId, long groupId, String sourceName) throws SQLException {
		SQLExecutor
				.execute(
						"delete from users_groups where (user_id=?) and (group_id=?) and (creator=?) and (replicated_users_goups_from=?)",
						new Object[] {
								new Long(userId),
								new Long(groupId),
								Integer.valueOf(userGroupRelationCreator),
								sourceName });
	}

	public void removeUserGroupRelationsByUser(long userId) throws SQLException {
		SQLExecutor
				.execute(
						"delete from users_groups where user_id = ? and creator = ?",
						new Object[] {
								new Long(userId),
								new Integer(
										userGroupRelationCreator) });
	}

	public void removeUserGroupRelationsByGroup(long groupId)
			throws SQLException {
		SQLExecutor
				.execute(
						"delete from users_groups where group_id = ? and creator = ?",
						new Object[] {
								new Long(groupId),
								new Integer(
										userGroupRelationCreator) });
	}

	public void insertCard(long userId, String card, String sourceName,
			boolean checkUserCardUnique) throws SQLException {
		log.debug("Inserting card: userId=" + userId + ", card=" + card
				+ ", source=" + sourceName);
		boolean cardUnique = true;

		if (checkUserCardUnique) {
			Connection con = null;
			PreparedStatement ps = null;
			ResultSet rs = null;

			try {
				con = Database.getDBConnection();
				// Uniqueness is checked only for this user-card pair. The same card on another
				// user is not looked at.
				ps = con.prepareStatement("select id from users_cards where user_id=? and card=?");
				ps.setLong(1, userId);
				ps.setString(2, card);
				rs = ps.executeQuery();
				if (rs.next()) {
					cardUnique = false;
					log.info("User-card pair is already stored in database - skipping inserting card. (userId=" + userId + ", card=" + card + ")");
				}
			} catch (SQLException se) {
				log.error("Unable to check if the user-card pair is unique: ", se);
				throw se;
			} finally {
				Database.closeResultSet(rs);
				Database.closeStatement(ps);
				Database.closeDBConnection(con);
			}
		}

		if (cardUnique) {
			SQLExecutor
					.execute(
							"insert into users_cards (user_id, card, replicated_card_from, replicated_card_flag) values (?,?,?,?)",
							new Object[] { new Long(userId), card, sourceName,
									10 });
		}
	}

	/**
	 * Compares current (old) user aliases with new ones. Inserts new aliases
	 * and updates the source and flag of the kept ones.
	 */
	public void saveAliases(long userId, List<String> aliases, String sourceName)
			throws SQLException {
		// Aliases that are no longer delivered are not removed here. Aliases both stored and
		// delivered are re-stamped with sourceName and flag 10. The comparison is case-sensitive.
		List<String> newAliases = (aliases != null ? aliases : new ArrayList<String>());
		List<String> orgAliases = loadAliases(userId);
		Iterator<String> iter;
		String alias;

		// insert new aliases
		List<String> addAliases = listDiff(newAliases, orgAliases);
		if (!addAliases.isEmpty()) {
			for (iter = addAliases.iterator(); iter.hasNext();) {
				alias = iter.next();
				replicator.logChange("ADD", "ALIAS", "userId=" + userId + ", alias=" + alias);
				insertAlias(userId, alias, sourceName);
			}
		}
		
		// update aliases present both in DB and in source
		List<String> updateAliases = new ArrayList<String>();
		updateAliases.addAll(orgAliases);
		updateAliases.retainAll(newAliases);
		if (!updateAliases.isEmpty()) {
			for (iter = updateAliases.iterator(); iter.hasNext();) {
				alias = iter.next();
				replicator.logChange("UPDATE", "ALIAS", "userId=" + userId
						+ ", alias=" + alias);
				updateAlias(userId, alias, sourceName);
			}
		}
	}

	public List<String> loadAliases(long userId) throws SQLException {
		final List<String> ret = new ArrayList<String>();
		SQLExecutor.query("select alias from users_aliases where user_id = ?",
				new Object[] { new Long(userId) }, new SQLExecutor.RowHandler() {
					public void handle(Map row, Object[] userdata) {
						String alias = (String) row.get("alias");
						if (alias != null) {
							ret.add(alias);
						}
					}
				});
		return ret;
	}

	private void insertAlias(long userId, String alias, String sourceName)
			throws SQLException {
		Connection dbcon = null;
		CallableStatement call = null;
		final String call_sproc = "{call safeq_enh_insupd_usersaliases(?,?,?,?)}";
		log.writeMessage(
						"adding alias: " + call_sproc + " [" + userId + ","
								+ alias + "," + sourceName + "]",
						100000, SUBSYS, null);
		try {
			dbcon = Database.getDBConnection();
			call = dbcon.prepareCall(call_sproc);
			call.setLong(1, userId);
			call.setString(2, alias);
			call.setString(3, sourceName);
			call.setInt(4, 10);
			call.execute();
		} finally {
			Database.closeStatement(call);
			Database.closeDBConnection(dbcon);
		}
	}

	private boolean updateAlias(long userId, String alias, String sourceName) throws SQLException {
		log.writeMessage("Updating alias '" + alias + "' for user #" + userId + " (source:" + sourceName + ")", 100000, SUBSYS, null);
		return SQLExecutor.execute("update users_aliases set replicated_alias_from=?, replicated_alias_flag=? where (user_id=?) and (alias=?) ",
				new Object[] {
						sourceName,
						Integer.valueOf(10),
						Long.valueOf(userId), alias
				}) > 0;
	}

	// returns elements which are in a and not in b
	private <T> List<T> listDiff(Collection<T> a, Collection<T> b) {
		List<T> list = new ArrayList<T>();
		list.addAll(a);
		list.removeAll(b);
		return list;
	}

	/**
	 * Example: a 300-character string becomes its first 256 characters, and a null input stays
	 * null.
	 */
	private static String cut(String s, int maxLength) {
		if (s == null) {
			return null;
		}
		return s.length() <= maxLength ? s : s.substring(0, maxLength);
	}

	/**
	 * Affects aliases stored from sourceName or from "-LDAP-repl-", on the "CLUSTER" connection.
	 */
	public static void updateFlagForAliases(String sourceName, int newFlag)
			throws SQLException {
		staticLog.writeMessage("Updating all aliases: "
				+ "source=" + sourceName + "/-ldap-default-; "
				+ "new flag=" + newFlag, 100000, SUBSYS, null);
		Connection con = null;
		PreparedStatement ps = null;
		final String query = "update users_aliases "
				+ "set replicated_alias_flag=? " + "where "
				+ "(replicated_alias_from=?) or (replicated_alias_from=?) ";
		try {
			con = Database.getDBConnection(LdapReplicator.NO_SYNC_DRIVER_ID);
			ps = con.prepareStatement(query);
			ps.setInt(1, newFlag);
			ps.setString(2, sourceName);
			ps.setString(3, "-LDAP-repl-");
			ps.executeUpdate();
		} finally {
			Database.closeStatement(ps);
			Database.closeDBConnection(con);
		}
	}

	/**
	 * SQLException is logged and swallowed.
	 */
	public static void deleteAliasesByFlag(int flag) {
		staticLog.writeMessage("Removing all aliases with flag #" + flag, 100000, SUBSYS, null);
		Connection con = null;
		PreparedStatement ps = null;
		final String query = "delete from users_aliases where (replicated_alias_flag=?)";
		try {
			con = Database.getDBConnection();
			ps = con.prepareStatement(query);
			ps.setInt(1, flag);
			ps.executeUpdate();
		} catch (SQLException se) {
			staticLog.writeMessage("Unable to delete aliases! [flag=" + flag + "]", 400000, SUBSYS, se);
		} finally {
			Database.closeStatement(ps);
			Database.closeDBConnection(con);
		}
	}

	/**
	 * Sets flag to exactly 0x10000, replacing all other bits, whereas remove ORs the bit in.
	 * Errors are logged and not thrown, so a failed delete does not stop the caller.
	 */
	public static void deleteUser(long userId, boolean removeCards) {
		staticLog.debug("Deleting user with id: " + userId);
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = Database.getDBConnection();
			ps = con.prepareStatement("UPDATE users SET flag = ? WHERE id = ?");
			ps.setInt(1, 65536);
			ps.setLong(2, userId);
			ps.executeUpdate();

			if (removeCards) {
				Database.closeStatement(ps);
				ps = con.prepareStatement("delete from users_cards where user_id = ?");
				ps.setLong(1, userId);
				ps.executeUpdate();
			}

		} catch (SQLException e) {
			staticLog.error("Unable to delete user: id=" + userId
					+ ", removeCards=" + removeCards, e);
		} finally {
			Database.closeStatement(ps);
			Database.closeDBConnection(con);
		}
	}

	/**
	 * Only cards with replicated_card_flag 10 are loaded. The map is keyed by card string, so for
	 * a duplicated card the last row wins, and null cards are skipped.
	 */
	public Map<String, LdapReplicator.DbCard> loadCards() throws SQLException {
		final Map<String, LdapReplicator.DbCard> ret = new HashMap<String, LdapReplicator.DbCard>();
		SQLExecutor
				.query("select id, user_id, card from users_cards where replicated_card_flag = ?",
						new Object[] { new Integer(10) },
						new SQLExecutor.RowHandler() {
							public void handle(Map row, Object[] userdata) {
								long id = ((Long) row.get("id")).longValue();
								long userId = ((Long) row.get("user_id"))
										.longValue();
								String card = (String) row.get("card");
								if (card != null) {
									ret.put(card, replicator.new DbCard(id, userId, card));
								}
							}
						});
		return ret;
	}

	/**
	 * Ids are appended to the statement text. For example, cards 5 and 9 give "IN (0, 5, 9)".
	 * Errors are logged and not thrown.
	 */
	public void removeCards(Collection<LdapReplicator.DbCard> cards) throws SQLException {
		StringBuilder sb = new StringBuilder("DELETE FROM users_cards WHERE id IN (");
		sb.append("0"); // placeholder so the list is never empty

		// prepare removing list of ID
		for (LdapReplicator.DbCard card : cards) {
			sb.append(", ");
			sb.append(card.getId());
		}
		sb.append(")");

		staticLog.writeMessage("Removing all remaining cards: " + cards.size(), 100000, SUBSYS, null);

		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = Database.getDBConnection();
			ps = con.prepareStatement(sb.toString());
			ps.executeUpdate();
		} catch (SQLException se) {
			staticLog.writeMessage("Unable to delete cards!", 400000, SUBSYS, se);
		} finally {
			Database.closeStatement(ps);
			Database.closeDBConnection(con);
		}
	}
}
