/*
 * Command-line tool that creates a database, checks whether it exists and which SafeQ version it
 * holds, or runs an SQL file or command. DBToolMain parses the arguments and loads the JDBC
 * driver. DBToolQueries connects and runs the queries, and main maps each outcome to an ERR_ code.
 * Apart from the no-argument usage path, every path ends in exit, which prints the code and uses
 * it as the process exit status.
 */
package eu.bridalio.safeq.dbtools.db;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Scanner;

/**
 * Class builds database or checks the database integrity
 *
 */
public class DBBuilder {


	/**
	 * Process exit codes; the usage text in main repeats them, so a change here must be mirrored
	 * there.
	 */
	public static final int ERR_OK = 0;
	public static final int ERR_IO = 1;
	public static final int ERR_BADDRIVER = 2;
	public static final int ERR_BAD_SQL_SOURCE = 3;
	public static final int ERR_DBACCESS = 4;
	public static final int ERR_NOT_EMPTY = 5;
	public static final int ERR_NOT_VALID = 6;
	public static final int ERR_SQL_ERROR = 7;
	public static final int ERR_IS_EMPTY = 8;
	public static final int ERR_IS_SAFEQ4 = 9;
	public static final int ERR_IS_SAFEQ36 = 10;
	public static final int ERR_IS_SAFEQ_OTHER = 11;

	/**
	 * Runs main with a fixed RUN_SQLFILE argument set against PostgreSQL, with a one-second login
	 * timeout; main ends in System.exit, so this never returns.
	 */
	public static void TESTmain(String[] args) {

		DriverManager.setLoginTimeout(1);
		main(new String[] {
			"type=PGSQL",
			"user=postgres",
			"pass=postgres",
			"ip=10.0.11.67",
			"database=SAFEQDB4",
			"action=RUN_SQLFILE",
			"port=5432",
			"c:\\Documents\\! BridaLio Source Code\\safeq_3000aura\\src\\cmldb\\src\\enterprise.PG.1.sql"
		});
	}

	/**
	 *
	 * Entry point of the this part of the tools
	 */
	public static void main(String[] args) {

		// With no arguments main prints usage and returns without calling exit.
		if(args.length == 0) {
			System.out.println("Usage: DBBuilder type=<MSSQL|PGSQL|ORACLE> user=<user> pass=<pass> ip=<db_ip> [port=<db_port>] database=<db_name> [pipe=true|instance=<instance>] [domain=<domain>] action=<action> [resultFile=<fileName>] [<sqlFileName>|<sqlCommand>]");
			System.out.println("Actions: CREATE -- creates new empty DB");
			System.out.println("         TEST_EMPTY -- tests that the DB exists and is EMPTY");
			System.out.println("         TEST_SQ36 -- tests that the DB exists and is SafeQ 3.6");
			System.out.println("         TEST_SQ4 -- tests that the DB exists and is SafeQ 4.0");
			System.out.println("         TEST_DB -- tests whether the DB exists and what SafeQ version, if any, it was used by");
			System.out.println("         RUN_SQLFILE -- executes named sql file");
			System.out.println("         RUN_SQLCMD -- executes sql command");
			System.out.println("Return codes: ");
			System.out.println("         0 -- operation ended OK");
			System.out.println("         1 -- error while writing result file");
			System.out.println("         2 -- invalid configuration or missing JDBC driver (see log)");
			System.out.println("         4 -- unable to access database (see log)");
			System.out.println("         5 -- database is not empty (see log)");
			System.out.println("         6 -- database is not empty and not valid (see log)");
			System.out.println("         7 -- SQL query failed (see log)");
			System.out.println("         3 -- SQL file is invalid (see log)");
			System.out.println("         8 -- the database seems to be empty (for TEST_DB)");
			System.out.println("         10 -- the database seems to be SafeQ 3.6 (for TEST_DB)");
			System.out.println("         9 -- the database seems to be SafeQ 4 (for TEST_DB)");
			System.out.println("         11 -- the database seems to be other SafeQ (for TEST_DB)");
			return;
		}

		// create new app
		// parse configuration
		DBToolMain dbTool = null;
		// Only IllegalStateException is caught; an unknown type= or action= value makes
		// Enum.valueOf throw IllegalArgumentException, which leaves main uncaught.
		try {
			dbTool = new DBToolMain(args);
			// try to build driver
			dbTool.buildDriver();
		}
		catch(IllegalStateException e) {
			// invalid configuration
			System.out.println("ERROR: "+e.getMessage());
			// exit stops the process here, so the code below never sees a null dbTool or an
			// unloaded driver.
			exit(DBBuilder.ERR_BADDRIVER);
		}

		DBToolQueries dbQuery = new DBToolQueries(dbTool);

		// Parse action
		switch(dbTool.getAction()) {
			case CREATE:

				// connect to the server
		        try {
					// false builds a URL without the target database: "/postgres" for PGSQL and
					// "/" otherwise.
					dbQuery.doConnect(false);
				}
		        catch(SQLException e) {
		        	// unable to connect to the database
		        	System.out.println("ERROR: "+e.getMessage());
		        	exit(DBBuilder.ERR_DBACCESS);
				}

		        try {
		        	// create database action
		        	dbQuery.doCreateAction();
		        }
		        catch(SQLException e) {
		        	System.out.println("ERROR: "+e.getMessage());
		        	exit(DBBuilder.ERR_SQL_ERROR);
		        }
				break;

			case TEST_EMPTY:
			case TEST_SQ36:
			case TEST_SQ4:
			case TEST_DB:

		        try {
					// A server-level connect is tried first so that an unreachable server (2) can
					// be told apart from a missing database (4).
					dbQuery.doConnect(false);
				}
		        catch(SQLException e) {
		        	// unable to connect to the server
		        	System.out.println("ERROR (connecting to server without specifying the database): "+e.getMessage());
		        	exit(DBBuilder.ERR_BADDRIVER);
				}

		        try {
					dbQuery.doConnect(true);
				}
		        catch(SQLException e) {
		        	// unable to connect to the database
		        	System.out.println("ERROR (connecting to the database): "+e.getMessage());
		        	exit(DBBuilder.ERR_DBACCESS);
				}

		        try {

		        	// test action
		        	String version = dbQuery.doVersionCheck();

		        	System.out.println("Database is on version " + version);

		        	// Any completed version query counts as non-empty for TEST_EMPTY, even when
		        	// version is null; only an SQLException below lets it pass.
		        	if(dbTool.getAction() == DBAction.TEST_EMPTY) {
		        		// test whether DB is empty
		        		exit(DBBuilder.ERR_NOT_EMPTY);
		        	}
		        	// The prefixes are tested in order, so version "A;2" skips "3;6" and exits
		        	// with ERR_IS_SAFEQ4 (9).
		        	if(dbTool.getAction() == DBAction.TEST_DB) {
		        		// test what DB it is
		        		if(version == null)
		        			exit(DBBuilder.ERR_IS_EMPTY); // EMPTY
		        		else if(version.startsWith("3;6"))
		        			exit(DBBuilder.ERR_IS_SAFEQ36);
		        		else if(version.startsWith("A;"))
		        			exit(DBBuilder.ERR_IS_SAFEQ4);
		        		else
		        			exit(DBBuilder.ERR_IS_SAFEQ_OTHER);
		        	}

		        	// A TEST_SQ36 or TEST_SQ4 with a matching prefix passes all three branches,
		        	// breaks and ends with ERR_OK.
		        	if(version == null) {
		        		// DB NOT VALID
			        	exit(DBBuilder.ERR_NOT_VALID);
		        	}
		        	else if(dbTool.getAction() == DBAction.TEST_SQ36 && !version.startsWith("3;6")) {
		        		exit(DBBuilder.ERR_NOT_VALID);
		        	}
		        	else if(dbTool.getAction() == DBAction.TEST_SQ4 && !version.startsWith("A;")) {
		        		exit(DBBuilder.ERR_NOT_VALID);
		        	}

		        }
		        catch(SQLException e) {
		        	// not valid database...
		        	System.out.println("Database is definitely not SafeQ DB " + e.getMessage());

		        	// For TEST_EMPTY a failed version query means success and falls through to
		        	// ERR_OK; all other tests exit with ERR_IS_EMPTY (8).
		        	if(dbTool.getAction() != DBAction.TEST_EMPTY)
		        		exit(DBBuilder.ERR_IS_EMPTY);
		        }
		        break;

			case RUN_SQLFILE:
			case RUN_SQLCMD:

		        try {
					// The RUN actions connect straight to the named database, with no server-level
					// step.
					dbQuery.doConnect(true);
				}
		        catch(SQLException e) {
		        	// unable to connect to the database
		        	System.out.println("ERROR: "+e.getMessage());
		        	exit(DBBuilder.ERR_DBACCESS);
				}

		        // run the sql command or file
		        try {

		        	String sql = null;

		        	// For RUN_SQLCMD the leftover argument is used as the SQL text and is passed
		        	// on unchanged, even if it is null.
		        	if(dbTool.getAction() == DBAction.RUN_SQLCMD)
		        		sql = dbTool.getSqlFileOrCmd();
		        	else {
			        	// read the whole SQL file
			        	if(dbTool.getSqlFileOrCmd() == null)
			        		throw new FileNotFoundException("Not specified SQL file name!");

			        	// A missing file throws FileNotFoundException, which, like the
			        	// missing-name case above, maps to ERR_BAD_SQL_SOURCE (3).
			        	Scanner scan = new Scanner(new File(dbTool.getSqlFileOrCmd()), "utf-8");
			        	// The "\\Z" delimiter makes next() return the whole file as one token; an empty
			        	// file gives an empty command.
			        	scan.useDelimiter("\\Z");
			        	sql = scan.hasNext() ? scan.next() : "";
			        	scan.close();
		        	}

		        	// do perform sql queries
		        	dbQuery.doSQLAction(sql);

		        }
		        catch(FileNotFoundException ex) {
		        	System.out.println("ERROR: "+ex.getMessage());
		        	exit(DBBuilder.ERR_BAD_SQL_SOURCE);
		        }
		        catch(SQLException ex) {
		        	System.out.println("ERROR: "+ex.getMessage());
		        	exit(DBBuilder.ERR_SQL_ERROR);
		        }
		        catch(IOException ex) {
		        	// IOException must be caught after its subclass FileNotFoundException; any
		        	// remaining I/O failure maps to ERR_IO (1).
		        	System.out.println("ERROR: "+ex.getMessage());
		        	exit(DBBuilder.ERR_IO);
		        }
				break;
		}

		// Reached only when no branch exited earlier, for example a finished CREATE or RUN, or a
		// passed TEST_SQ36, TEST_SQ4 or TEST_EMPTY.
		exit(DBBuilder.ERR_OK);
	}

	/**
	 * exit never returns, so each call in main ends the process at that point.
	 */
	private static void exit(int code) {
    	System.out.println("Error code: "+code);
    	System.exit(code);
	}
}
