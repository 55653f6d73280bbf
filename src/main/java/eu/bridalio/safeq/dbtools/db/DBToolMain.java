/*
 * Holds the settings DBBuilder works from. The constructor parses key=value arguments into fields.
 * buildDriver checks the required ones and loads the JDBC driver for the chosen type, and getURL
 * and getConnection turn the fields into a JDBC URL and a connection. getURL relies on type being
 * set, which buildDriver enforces, so buildDriver must run before any connection is made.
 */
package eu.bridalio.safeq.dbtools.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class DBToolMain {

	/**
	 * Stays null until a type= argument is given; buildDriver rejects null.
	 */
	private DBType type;
	private String database = null;
	private String user = null;
	private String pass = null;
	private String ip = null;
	private String port = null;
	private String sqlFileOrCmd = null;
	private String instance = null;
	private String domain = null;
	private boolean pipe = false;
	private String resultFile = null;

	/**
	 * Used when no action= argument is given.
	 */
	private DBAction action = DBAction.TEST_EMPTY;

	public DBToolMain(String args[]) {

		// parse arguments
		for(String arg : args) {

			String argCode = "";
			String argValue = "";

			// argIndex > 0 requires a non-empty key, so "port=5432" gives code "port" and value
			// "5432", while "=x" or a bare word becomes the whole code.
			int argIndex = arg.indexOf("=");

			if(argIndex > 0 & argIndex < arg.length()) {
				// Keys are lowercased, so "Database=X" matches; values keep their case.
				argCode = arg.substring(0, argIndex).toLowerCase();
				argValue = arg.substring(argIndex + 1);
			}
			else {
				// A bare argument is not lowercased, so only an exact "pipe" matches; any other
				// bare word becomes the SQL file or command.
				argCode = arg;
			}

			if("port".equals(argCode)) {
				if(!"".equals(argValue)) {
					port = argValue;
					log("port '"+ argValue + "'");
				}
			}
			else if("pipe".equals(argCode)) {
				// The value is ignored, so "pipe=false" still enables named pipes.
				pipe = true;
				log("pipe true");
			}
			else if("instance".equals(argCode)) {
				if(!"".equals(argValue)) {
					instance = argValue;
					log("instance '"+ argValue + "'");
				}
			}
			else if("type".equals(argCode)) {
				// Enum.valueOf is case-sensitive and throws IllegalArgumentException for an
				// unknown name.
				type = Enum.valueOf(DBType.class, argValue);
				log("type '"+ argValue + "'");
			}
			else if("user".equals(argCode)) {
				user = argValue;
				log("user '"+ argValue + "'");
			}
			else if("pass".equals(argCode)) {
				pass = argValue;
				log("password '*******'");
			}
			else if("domain".equals(argCode)) {
				if(!"".equals(argValue)) {
					domain = argValue;
					log("domain '"+ argValue + "'");
				}
			}
			else if("database".equals(argCode)) {
				database = argValue;
				log("database '"+ argValue + "'");
			}
			else if("ip".equals(argCode)) {
				ip = argValue;
				log("ip '"+ argValue + "'");
			}
			else if("action".equals(argCode)) {
				action = Enum.valueOf(DBAction.class, argValue);
				log("action '"+ argValue + "'");
			}
			else if("resultfile".equals(argCode)) {
				resultFile = argValue;
				log("resultFile '"+ argValue + "'");
			}
			else {
				// Every unrecognised argument, including an unknown key such as "foo=bar", lands
				// here, and the last one wins.
				sqlFileOrCmd = arg;
				log("sql file or command: " + sqlFileOrCmd);
			}

		} // for arguments
	}

	/**
	 * Port, instance, domain and pipe are optional; the first missing required setting decides the
	 * message.
	 */
	public void buildDriver() {

		// check the database name, user and pass
		if(database == null) {
			throw new IllegalStateException("Database NAME must not be empty!");
		}
		if(user == null) {
			throw new IllegalStateException("Database USER must not be empty!");
		}
		if(pass == null) {
			throw new IllegalStateException("Database PASSWORD must not be empty!");
		}
		if(ip == null) {
			throw new IllegalStateException("Database IP must not be empty!");
		}
		if(type == null) {
			throw new IllegalStateException("Database TYPE must not be empty!");
		}

		// build the driver
		try {

			switch(type) {
				case PGSQL:
					if(domain != null)
						throw new IllegalStateException("Domain not supported with PGSQL!");
					if(instance != null)
						throw new IllegalStateException("Instance name not supported with PGSQL!");
					if(pipe)
						throw new IllegalStateException("Named pipes not supported with PGSQL!");

					// Loading the class registers the driver with DriverManager.
					Class.forName("org.postgresql.Driver").newInstance();
					break;
				case MSSQL:
					Class.forName("net.sourceforge.jtds.jdbc.Driver").newInstance();
					break;
				case ORACLE:
					// ORACLE loads a driver, but getURL has no ORACLE case and throws for it.
					Class.forName( "oracle.jdbc.OracleDriver" ).newInstance();
					break;
			}
		}
		catch(Exception e) {
			// The PGSQL option checks above throw inside this try, so they also surface as "Unable
			// to load JDBC driver", with their own message shown only in this log line.
			log("Unable to load driver: " + e);
			throw new IllegalStateException("Unable to load JDBC driver");
		}

	}

	public String getURL(boolean withDB) {

		String url = null;
		// Example: withDB true and database "SAFEQDB4" give "/SAFEQDB4"; withDB false gives
		// "/postgres" for PGSQL and "/" for MSSQL.
		String dbString = withDB && database != null ? "/" + database : type == DBType.PGSQL ? "/postgres" : "/";
		String portString = port != null ? ":" + port : "";

		switch (type) {
			case PGSQL:
				url = "jdbc:postgresql://" + ip + portString + dbString;
				break;
			case MSSQL:
				String instString = instance != null ? ";instance=" + instance : "";
				String pipeString = pipe ? ";namedPipe=true" : "";
				String domainStrg = domain != null ? ";domain=" + domain : "";
				// appName and ssl=request are always added; instance, namedPipe and domain are
				// added only when set.
				url = "jdbc:jtds:sqlserver://" + ip + portString + dbString + ";appName=SafeQ;ssl=request" + instString + pipeString + domainStrg;
				break;
		}

		if(url == null)
			throw new IllegalStateException("Database URL must not be empty!");
		else
			return url;
	}

	void log(String text) {
		System.out.println(System.currentTimeMillis() + ": " + text);
	}

	public DBAction getAction() {
		return action;
	}

	public String getSqlFileOrCmd() {
		return sqlFileOrCmd;
	}

    /**
     * Every call opens a new connection, which the caller must close.
     */
    public Connection getConnection(boolean toDB) throws SQLException {

    	String url = getURL(toDB);
    	return DriverManager.getConnection(url, user, pass);
    }

	public DBType getType() {
		return type;
	}

	public String getDBName() {
		return database;
	}

	public String getResultFile() {
		return resultFile;
	}


}
