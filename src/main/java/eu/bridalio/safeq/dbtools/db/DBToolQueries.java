/*
 * Runs administrative SQL (creating a database, reading the stored version, executing arbitrary
 * statements) on a connection from DBToolMain. doConnect must be called first to set the shared
 * connection. Each action method closes that connection when it finishes, whether it succeeds or
 * fails, so another doConnect is needed before the next action.
 */
package eu.bridalio.safeq.dbtools.db;

import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;

public class DBToolQueries {
	private DBToolMain dbTool = null;
	private Connection con = null;
	
	public DBToolQueries(DBToolMain tool){
		dbTool = tool;
	}
	
	/**
	 * Replaces the stored connection without closing any earlier one.
	 */
	public void doConnect(boolean withDatabase) throws SQLException {
		log("DB: Connecting to " + dbTool.getURL(withDatabase));
		con = dbTool.getConnection(withDatabase);
	}
	
	/*
		Creates new database with name given by db property, database connection should be without db selection.
	*/
	public void doCreateAction() throws SQLException {
		try {
			String query = null;
			switch(dbTool.getType()) {
				case PGSQL:
					query = "CREATE DATABASE \"" + dbTool.getDBName() + "\" WITH ENCODING='UTF8'";
					break;
				case MSSQL:
					query = "CREATE DATABASE \"" + dbTool.getDBName() + "\"";
					break;
			}
			log("DB: Trying to create database");
			PreparedStatement st = con.prepareStatement(query);
			st.executeUpdate();
			st.close();
			log("DB: Done");
		} 
		finally {
			// Closing in finally releases the connection even when CREATE DATABASE fails.
			if(con != null)
				con.close();
		}
	}
	
	static void log(String s){
			System.out.println(System.currentTimeMillis() + ": " + s);
	}
	
	public String doVersionCheck() throws SQLException {
		String version = null;
		try {
			PreparedStatement st = con.prepareStatement("select version from smartq_validator order by id desc");
			ResultSet rs = st.executeQuery();
			// Rows are ordered by descending id, so this reads the newest row; if the table is
			// empty, null is returned.
			if(rs.next()) {
				version = rs.getString("version");
			}
			rs.close();
			st.close();
			log("DB: Done");
		} 
		finally {
			if(con != null)
				con.close();
		}
		return version;
	}
	
	public void doSQLAction(String sql) throws SQLException, IOException {
		PreparedStatement st = con.prepareStatement(sql);
		try {
			// With a result file set, the statement runs as a query and only column 1 of the first
			// row is written. No rows or a null value leaves an empty file.
			if(dbTool.getResultFile() != null) {
				ResultSet rs = st.executeQuery();
				FileWriter f = new FileWriter(dbTool.getResultFile());
				if(rs.next()) {
					String result = rs.getString(1);
					if(result != null)
						f.write(result);
				}
				f.close();
				rs.close();
			} else {
				st.execute();
			}
			log("DB: Done");
		} catch (Throwable e) {
			if(st != null) {
				SQLWarning warn = st.getWarnings();
				while(warn != null) {
					log("DB: " + warn);
					warn = warn.getNextWarning();
				}
				st.close();
			}
			if(con != null)
				con.close();
			throw e;
		}
		// The success path repeats the same warning logging and cleanup.
		if(st != null) {
			SQLWarning warn = st.getWarnings();
			while(warn != null) {
				log("DB: " + warn);
				warn = warn.getNextWarning();
			}
			st.close();
		}
		if(con != null)
			con.close();
	}
	
}
