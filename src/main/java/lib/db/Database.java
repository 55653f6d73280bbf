/*
 * Opens JDBC connections either from YBoxConfig or from a named set registered by
 * loadDriverFromCFG, and wraps each in a proxy implementing JDCConnection so callers can ask which
 * database class it talks to. The class comes from the URL prefix: jtds and sqlserver URLs are SQL
 * Server, anything else PostgreSQL. insertAndGetLastId uses that class to choose how a new row's
 * id is read. The close helpers accept null and log, rather than throw, SQLExceptions, so they fit
 * in finally blocks.
 */
package lib.db;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import lib.YBoxConfig;
import lib.db.pool.JDCConnection;

/**
 * JDBC connections. The default one is configured by the keys db_url, db_user and db_password
 * (cmldb.conf); further named ones are registered from a file with the same keys.
 */
public final class Database {

	public static final int DB_PGSQL = 1;
	public static final int DB_MSSQL = 2;

	private static Log slog = LogFactory.getLog(Database.class);
	/**
	 * A later loadDriverFromCFG with the same name replaces the earlier entry; the concurrent map
	 * lets registration and connecting run on different threads.
	 */
	private static final Map<String, Properties> named = new ConcurrentHashMap<String, Properties>();

	private Database() {
	}

	public static Connection getDBConnection() throws SQLException {
		return connect(YBoxConfig.getProperty("db_url"), YBoxConfig.getProperty("db_user"), YBoxConfig.getProperty("db_password"));
	}

	public static Connection getDBConnection(String name) throws SQLException {
		Properties p = named.get(name);
		// A name that was never registered, or whose file failed to load, fails here rather than
		// at registration.
		if (p == null) {
			throw new SQLException("Database connection " + name + " is not configured");
		}
		return connect(p.getProperty("db_url"), p.getProperty("db_user"), p.getProperty("db_password"));
	}

	/**
	 * Registers the connection that the given file configures under the name. A file that cannot be
	 * read is logged and leaves the name unregistered.
	 */
	public static void loadDriverFromCFG(String cfgFile, String name) {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(cfgFile)) {
			p.load(in);
			// Reached only after a complete load, so a half-read file is never registered.
			named.put(name, p);
		} catch (IOException e) {
			slog.error("Cannot load database configuration " + cfgFile, e);
		}
	}

	public static int getDBClass() {
		return dbClass(YBoxConfig.getProperty("db_url"));
	}

	private static int dbClass(String url) {
		// Null or any other prefix, e.g. jdbc:postgresql:, counts as PostgreSQL, so getDBClass
		// returns DB_PGSQL when no db_url is configured.
		if (url != null && (url.startsWith("jdbc:jtds:") || url.startsWith("jdbc:sqlserver:"))) {
			return DB_MSSQL;
		}
		return DB_PGSQL;
	}

	private static Connection connect(String url, String user, String password) throws SQLException {
		if (url == null) {
			throw new SQLException("Database URL (db_url) is not configured");
		}
		// Each call opens a new connection and this class keeps no pool, so every caller must
		// close what it gets, e.g. with closeDBConnection.
		final Connection con = DriverManager.getConnection(url, user, password);
		final int dbClass = dbClass(url);
		// The proxy implements only JDCConnection and so Connection, so it can be cast to either
		// but not to the driver's own classes.
		return (Connection) Proxy.newProxyInstance(JDCConnection.class.getClassLoader(), new Class<?>[] { JDCConnection.class },
				(proxy, method, args) -> {
					// The proxy answers this itself because the driver's connection has no such
					// method; dbClass is computed once per connection.
					if ("getDbClass".equals(method.getName())) {
						return dbClass;
					}
					try {
						return method.invoke(con, args);
					} catch (InvocationTargetException e) {
						// Unwraps the reflection layer so callers see the driver's own
						// SQLException, not an InvocationTargetException.
						throw e.getCause();
					}
				});
	}

	/**
	 * Runs the insert and returns the id it created: the generated key for SQL Server, the current
	 * value of the sequence otherwise.
	 */
	public static long insertAndGetLastId(int dbClass, PreparedStatement ps, String sequence) throws SQLException {
		// The insert runs before either lookup; on the SQL Server path ps must have been prepared
		// to return generated keys.
		ps.executeUpdate();
		ResultSet rs = null;
		Statement st = null;
		try {
			if (dbClass == DB_MSSQL) {
				rs = ps.getGeneratedKeys();
			} else {
				st = ps.getConnection().createStatement();
				// currval reads the value the sequence last gave in this session, so it must run
				// on ps's own connection, as it does here.
				rs = st.executeQuery("select currval('" + sequence + "')");
			}
			// An empty result becomes an SQLException instead of an id of 0.
			if (!rs.next()) {
				throw new SQLException("No id returned for the inserted row");
			}
			return rs.getLong(1);
		} finally {
			// st stays null on the SQL Server path; the close helpers skip null.
			closeResultSet(rs);
			closeStatement(st);
		}
	}

	public static void closeDBConnection(Connection con) {
		if (con != null) {
			try {
				con.close();
			} catch (SQLException e) {
				slog.warn("Unable to close connection", e);
			}
		}
	}

	public static void closeStatement(Statement st) {
		if (st != null) {
			try {
				st.close();
			} catch (SQLException e) {
				slog.warn("Unable to close statement", e);
			}
		}
	}

	public static void closePreparedStatement(PreparedStatement ps) {
		closeStatement(ps);
	}

	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
				slog.warn("Unable to close result set", e);
			}
		}
	}
}
