/*
 * Runs a single parameterised statement on a fresh default connection from Database. Params are
 * bound positionally, and the result set, statement and connection are closed in finally whether
 * the call succeeds or throws. query hands each row to a RowHandler as a map; execute returns the
 * update count.
 */
package lib.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs one statement on its own connection from lib.db.Database.
 */
public final class SQLExecutor {

	/**
	 * Receives each row, keyed by lower-case column name, with the JDBC getObject values.
	 */
	public interface RowHandler {
		/**
		 * userdata is the params array the query was run with.
		 */
		void handle(Map row, Object[] userdata);
	}

	private SQLExecutor() {
	}

	public static void query(String sql, Object[] params, RowHandler handler) throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			con = Database.getDBConnection();
			ps = prepare(con, sql, params);
			rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// Lower-cased labels let handlers look up, e.g., conf_key whatever case the
					// database reports; when two labels differ only by case, the later column
					// wins.
					row.put(md.getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				// A new map is built for each row, so a handler may keep it.
				handler.handle(row, params);
			}
		} finally {
			Database.closeResultSet(rs);
			Database.closeStatement(ps);
			Database.closeDBConnection(con);
		}
	}

	/**
	 * Returns the update count.
	 */
	public static int execute(String sql, Object[] params) throws SQLException {
		Connection con = null;
		PreparedStatement ps = null;
		try {
			con = Database.getDBConnection();
			ps = prepare(con, sql, params);
			return ps.executeUpdate();
		} finally {
			Database.closeStatement(ps);
			Database.closeDBConnection(con);
		}
	}

	private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
		PreparedStatement ps = con.prepareStatement(sql);
		if (params != null) {
			// params[0] binds to the first placeholder; a null params array binds nothing.
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
		}
		return ps;
	}
}
