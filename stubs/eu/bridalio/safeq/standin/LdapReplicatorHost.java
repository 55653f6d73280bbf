/*
 * Stand-in for the server's part in an LDAP replication, which the server itself does when it
 * starts one: it loads the configuration folder as the other mains do, runs LdapReplicator and
 * logs what the listener hears. Start: LdapReplicatorHost <FULL|DIFFERENTIAL|SYNC|TEST> <configDir>
 * [login=<login>|card=<card>] (the key selects the user of a SYNC run).
 */
package eu.bridalio.safeq.standin;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;
import eu.bridalio.safeq.dbtools.ldapreplicator.LdapReplicator;
import eu.bridalio.safeq.dbtools.ldapreplicator.ReplicationListener;

import java.util.List;
import java.util.Map;

import com.bridalio.replicator.ReplicationType;

import lib.YBoxConfig;
import lib.dbconf.ConfigurationImpl;
import lib.dbconf.DatabaseConfigStorage;
import lib.dbconf.FileConfigStorage;
import lib.user.UserInfo;

import org.apache.log4j.BasicConfigurator;

public final class LdapReplicatorHost {

	private static Log slog = LogFactory.getLog(LdapReplicatorHost.class);

	private LdapReplicatorHost() {
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		if (args.length < 2) {
			slog.error("Arguments: <FULL|DIFFERENTIAL|SYNC|TEST> <configDir> [login=<login>|card=<card>]");
			return;
		}
		ReplicationType type = ReplicationType.valueOf(args[0]);
		YBoxConfig.setHandlerObject(new ConfigurationImpl());
		YBoxConfig.getHandlerObject().populate(new FileConfigStorage(new String[] { args[1] + "/cmldb.conf", args[1] + "/startup.conf" }));
		YBoxConfig.getHandlerObject().populate(new DatabaseConfigStorage());

		LdapReplicator replicator = new LdapReplicator(type, args[1], new ReplicationListener() {
			@Override
			public void onStart() {
				slog.info("Replication started");
			}

			@Override
			public void onChange(String change, String entity, String info) {
				slog.info("Change: " + change + " " + entity + " - " + info);
			}

			@Override
			public void onEnd() {
				slog.info("Replication finished");
			}

			@Override
			public void onError(String message) {
				slog.error("Replication failed: " + message);
			}
		});
		if (type == ReplicationType.TEST) {
			for (Map.Entry<String, List<UserInfo>> source : replicator.test().entrySet()) {
				System.out.println("Source " + source.getKey() + ":");
				for (UserInfo entry : source.getValue()) {
					System.out.println("  " + entry);
				}
			}
			return;
		}
		if (type == ReplicationType.SYNC && args.length > 2) {
			replicator.setFilter(args[2].startsWith("login="), args[2].substring(args[2].indexOf('=') + 1));
		}
		replicator.run();
	}
}
