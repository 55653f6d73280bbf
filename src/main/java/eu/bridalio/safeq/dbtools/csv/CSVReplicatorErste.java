/*
 * Replicates users from CSV like its parent CSVReplicator, but resolves each user differently.
 * With a numeric ID it tries the users table by external ID first and falls back to the login
 * name; without one it goes straight to the login name. main loads startup.conf, then cmldb.conf,
 * then database-held configuration, and only then runs the replicator.
 */
package eu.bridalio.safeq.dbtools.csv;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.Map;

import lib.YBoxConfig;
import lib.db.SQLExecutor;
import lib.user.UserInfo;

public class CSVReplicatorErste extends CSVReplicator {

	@Override
	protected UserInfo loadUser(long uid, String userStr) throws RemoteException {
		// uid only selects the strategy: -1 means no numeric ID, and its value is never used as a
		// lookup key.
		UserInfo user;
		
		// no numeric user ID given
		if(uid == -1) {
			// try login name
			user = umr.getUserByLogin(userStr);
		}
		else {
			// try external ID first
			user = getUserByExtId(userStr);
			// getUserByExtId returns a UserInfo even when nothing matches, leaving id at 0, so id
			// 0 means not found.
			if(user == null || user.getId() == 0) {
				// try login name second
				user = umr.getUserByLogin(userStr);
			}
		}
		return user;
	}
	
	private UserInfo getUserByExtId(String extId) {
    	// ui is final so the anonymous row handler can set its id; if no row arrives, it is
    	// returned as constructed.
    	final UserInfo ui = new UserInfo();
    	try {
    		// Rows with bit 65536 of flag set are excluded; if the handler runs for several rows,
    		// the last id wins.
    		SQLExecutor.query("SELECT id FROM users WHERE ext_id = ? AND (flag & ? = 0)", new Object[] {extId, 65536},
    			new SQLExecutor.RowHandler() {
					@Override
					public void handle(Map values, Object[] userdata) {
						ui.setId((Long)values.get("id"));
					}
				});
    	}
    	catch(SQLException e) {
    		// The error is only logged, so the caller sees "not found" and falls back to the login
    		// name.
    		log(e);
    	}
		return ui;
	}
	
	/**
	 * Entry point of the this part of the app
	 */
	public static void main(String args[]) {

		org.apache.log4j.BasicConfigurator.configure();

		if(args.length != 1) {
			log("Missing start arguments! (first: configDir)", 400000);
			return;
		}

		try {
			YBoxConfig.setHandlerObject(new lib.dbconf.ConfigurationImpl());
			YBoxConfig.getHandlerObject().populate(new lib.dbconf.FileConfigStorage(
				new String[] {
					args[0] + "/" + "startup.conf",
					args[0] + "/" + "cmldb.conf"
				}));
			// Database-held configuration is read after both files have been loaded.
			YBoxConfig.getHandlerObject().populate(new lib.dbconf.DatabaseConfigStorage());
		}
		catch(lib.dbconf.ConfigurationException e) {
			log(e);
			return;
		}

		log("---- CSV Replicator starting...");

		// create new app instance
		(new CSVReplicatorErste()).run();
	}
}
