/*
 * Stand-in for the server's user manager (YBoxUsersRemote), which the CSV user import calls over
 * RMI. It works on the tables users, users_cards, users_groups and users_aliases through lib.db.
 * Served by ServerStandIn.
 */
package eu.bridalio.safeq.standin;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lib.db.Database;
import lib.db.SQLExecutor;
import lib.user.GroupInfo;
import lib.user.OrgUnit;
import lib.user.UserInfo;
import lib.user.UserManagerRemote;

public class UserManagerStandIn extends UnicastRemoteObject implements UserManagerRemote {

	private static final long serialVersionUID = 1L;
	private static final String USERS_ONLY = " AND (flag & 49152) = 0";
	private static final String ACTIVE = " AND (flag & 65536) = 0";

	public UserManagerStandIn() throws RemoteException {
		super();
	}

	interface Work<T> {
		T run() throws Exception;
	}

	/** Runs a call; a failure reaches the caller as a RemoteException. */
	static <T> T call(Work<T> work) throws RemoteException {
		try {
			return work.run();
		} catch (Exception e) {
			throw new RemoteException(e.getMessage(), e);
		}
	}

	private static <T extends UserInfo> T load(final T ui, String where, Object... params) throws SQLException {
		final boolean[] found = { false };
		SQLExecutor.query("SELECT * FROM users WHERE " + where + " ORDER BY (flag & 65536), id LIMIT 1", params, new SQLExecutor.RowHandler() {
			@Override
			public void handle(Map row, Object[] userdata) {
				ui.setId((Long) row.get("id"));
				ui.setLogin((String) row.get("login"));
				ui.setName((String) row.get("name"));
				ui.setSurname((String) row.get("surname"));
				ui.setEmail((String) row.get("email"));
				ui.setHomedir((String) row.get("homedir"));
				ui.setOu((Long) row.get("ou_id"));
				ui.setFlag((Integer) row.get("flag"));
				ui.setExtId((String) row.get("ext_id"));
				ui.setExtName((String) row.get("ext_name"));
				ui.setSign((String) row.get("sign"));
				ui.setReplicated((Integer) row.get("replicated"));
				ui.setPasswd((String) row.get("passwd"));
				if (ui instanceof GroupInfo) {
					((GroupInfo) ui).setDescript((String) row.get("descript"));
				}
				found[0] = true;
			}
		});
		return found[0] ? ui : null;
	}

	/** Inserts the row when the id is 0, updates it otherwise; returns the id, 0 when no row was saved. */
	private static long save(UserInfo ui, String descript, String password) throws Exception {
		List<Object> params = new ArrayList<Object>();
		for (Object value : new Object[] { ui.getLogin(), ui.getName(), ui.getSurname(), ui.getEmail(), ui.getHomedir(), ui.getOu(), ui.getFlag(),
				ui.getExtId(), ui.getExtName(), ui.getSign(), ui.getReplicated(), descript }) {
			params.add(value);
		}
		String columns = "login, name, surname, email, homedir, ou_id, flag, ext_id, ext_name, sign, replicated, descript";
		if (password != null) {
			columns += ", passwd";
			params.add(md5(password));
		}
		if (ui.getId() != 0) {
			params.add(ui.getId());
			String set = columns.replace(",", " = ?,") + " = ?";
			return SQLExecutor.execute("UPDATE users SET " + set + " WHERE id = ?", params.toArray()) > 0 ? ui.getId() : 0;
		}
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = Database.getDBConnection();
			ps = con.prepareStatement("INSERT INTO users (" + columns + ") VALUES (" + "?, ".repeat(params.size() - 1) + "?)");
			for (int i = 0; i < params.size(); i++) {
				ps.setObject(i + 1, params.get(i));
			}
			long id = Database.insertAndGetLastId(Database.getDBClass(), ps, "users_id_seq");
			ui.setId(id);
			return id;
		} finally {
			Database.closeStatement(ps);
			Database.closeDBConnection(con);
		}
	}

	private static String[] strings(String sql, Object... params) throws SQLException {
		final List<String> values = new ArrayList<String>();
		SQLExecutor.query(sql, params, new SQLExecutor.RowHandler() {
			@Override
			public void handle(Map row, Object[] userdata) {
				values.add(String.valueOf(row.values().iterator().next()));
			}
		});
		return values.toArray(new String[values.size()]);
	}

	private static String md5(String text) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	@Override
	public UserInfo getUserById(long id) throws RemoteException {
		return getUserById(id, true);
	}

	@Override
	public UserInfo getUserById(final long id, final boolean activeOnly) throws RemoteException {
		return call(() -> load(new UserInfo(), "id = ?" + USERS_ONLY + (activeOnly ? ACTIVE : ""), id));
	}

	@Override
	public UserInfo getUserByLogin(String login) throws RemoteException {
		return getUserByLogin(login, true);
	}

	@Override
	public UserInfo getUserByLogin(final String login, final boolean activeOnly) throws RemoteException {
		return call(() -> load(new UserInfo(), "lower(login) = lower(?)" + USERS_ONLY + (activeOnly ? ACTIVE : ""), login));
	}

	@Override
	public UserInfo getUserByCard(final String card) throws RemoteException {
		return call(() -> load(new UserInfo(), "id IN (SELECT user_id FROM users_cards WHERE card = ?)", card));
	}

	@Override
	public long updateUser(final UserInfo user, final String password, final int setPassword) throws RemoteException {
		return call(() -> save(user, null, setPassword == 1 ? password : null));
	}

	@Override
	public String[] getAliases(final long userId) throws RemoteException {
		return call(() -> strings("SELECT alias FROM users_aliases WHERE user_id = ? ORDER BY id", userId));
	}

	/** Aliases are stored in lower case; one that another user holds is refused. */
	private static boolean addAlias(String alias, long userId, int replicated) throws SQLException {
		alias = alias.toLowerCase();
		if (strings("SELECT user_id FROM users_aliases WHERE alias = ? AND user_id <> ?", alias, userId).length > 0) {
			return false;
		}
		if (SQLExecutor.execute("UPDATE users_aliases SET replicated_alias = ? WHERE alias = ? AND user_id = ?", new Object[] { replicated, alias, userId }) > 0) {
			return true;
		}
		return SQLExecutor.execute("INSERT INTO users_aliases (user_id, alias, replicated_alias) VALUES (?, ?, ?)", new Object[] { userId, alias, replicated }) > 0;
	}

	@Override
	public boolean addUserAlias(final String alias, final long userId) throws RemoteException {
		return call(() -> addAlias(alias, userId, UserInfo.REPL_NONE));
	}

	@Override
	public boolean addReplicatedUserAlias(final String alias, final long userId) throws RemoteException {
		return call(() -> addAlias(alias, userId, UserInfo.REPL_YES));
	}

	@Override
	public boolean deleteUserAlias(final String alias, final long userId) throws RemoteException {
		return call(() -> SQLExecutor.execute("DELETE FROM users_aliases WHERE alias = ? AND user_id = ?", new Object[] { alias.toLowerCase(), userId }) > 0);
	}

	@Override
	public OrgUnit getOrganisationalUnitByNumber(final long number, final boolean activeOnly) throws RemoteException {
		return call(() -> load(new OrgUnit(), "ou_id = ? AND (flag & 16384) <> 0" + (activeOnly ? ACTIVE : ""), number));
	}

	@Override
	public OrgUnit updateOrganisationalUnit(final OrgUnit ou, final boolean checkUnique) throws RemoteException {
		return call(() -> {
			if (checkUnique && load(new OrgUnit(), "ou_id = ? AND (flag & 16384) <> 0 AND id <> ?", ou.getNumber(), ou.getId()) != null) {
				return ou;
			}
			save(ou, null, null);
			return ou;
		});
	}

	@Override
	public GroupInfo getGroupByName(final String name) throws RemoteException {
		return call(() -> load(new GroupInfo(), "lower(login) = lower(?) AND (flag & 32768) <> 0", name));
	}

	@Override
	public GroupInfo updateGroup(final GroupInfo group, final long[] members) throws RemoteException {
		return call(() -> {
			if (save(group, group.getDescript(), null) == 0) {
				return null;
			}
			for (long member : members != null ? members : new long[0]) {
				addReplicatedUserToGroup(group.getId(), member);
			}
			return group;
		});
	}

	@Override
	public long[] getGroupsFor(final UserInfo user) throws RemoteException {
		String[] ids = call(() -> strings("SELECT group_id FROM users_groups WHERE user_id = ?", user.getId()));
		long[] groups = new long[ids.length];
		for (int i = 0; i < ids.length; i++) {
			groups[i] = Long.parseLong(ids[i]);
		}
		return groups;
	}

	@Override
	public boolean addReplicatedUserToGroup(final long groupId, final long userId) throws RemoteException {
		return call(() -> SQLExecutor.execute("INSERT INTO users_groups (user_id, group_id, replicated_group) VALUES (?, ?, ?)",
				new Object[] { userId, groupId, UserInfo.REPL_YES }) > 0);
	}

	@Override
	public boolean deleteUserFromGroup(final long groupId, final long userId) throws RemoteException {
		return call(() -> SQLExecutor.execute("DELETE FROM users_groups WHERE user_id = ? AND group_id = ?", new Object[] { userId, groupId }) > 0);
	}

	@Override
	public String[] getCards(final long userId) throws RemoteException {
		return call(() -> strings("SELECT card FROM users_cards WHERE user_id = ? ORDER BY id", userId));
	}

	/** A card that another user holds is refused. */
	@Override
	public boolean addReplicatedUserCard(final String card, final long userId, final String source) throws RemoteException {
		return call(() -> strings("SELECT user_id FROM users_cards WHERE card = ?", card).length == 0
				&& SQLExecutor.execute("INSERT INTO users_cards (user_id, card, replicated_card, replicated_card_from) VALUES (?, ?, ?, ?)",
						new Object[] { userId, card, UserInfo.REPL_YES, source }) > 0);
	}

	@Override
	public boolean deleteUserCard(final String card, final long userId) throws RemoteException {
		return call(() -> SQLExecutor.execute("DELETE FROM users_cards WHERE card = ? AND user_id = ?", new Object[] { card, userId }) > 0);
	}

	/** A PIN card (PIN followed by the PIN) is stored as the md5 code of the PIN; other cards as read. */
	@Override
	public String convertCardNo(final String card) throws RemoteException {
		return card.startsWith("PIN") ? call(() -> md5(card.substring("PIN".length()))) : card;
	}
}
