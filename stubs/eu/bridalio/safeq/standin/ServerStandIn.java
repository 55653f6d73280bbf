/*
 * Stand-in for the print-management server, of which these tools use only the RMI services: it
 * serves //localhost:20224/YBoxUsersRemote (UserManagerStandIn) and //localhost:20222/SafeQRemote
 * (SafeQRemoteStandIn) on the database of the configuration folder. Start: ServerStandIn <configDir>
 */
package eu.bridalio.safeq.standin;

import eu.bridalio.commons.logging.Log;
import eu.bridalio.commons.logging.LogFactory;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import lib.YBoxConfig;
import lib.dbconf.ConfigurationImpl;
import lib.dbconf.DatabaseConfigStorage;
import lib.dbconf.FileConfigStorage;

import org.apache.log4j.BasicConfigurator;

public final class ServerStandIn {

	private static Log slog = LogFactory.getLog(ServerStandIn.class);

	private ServerStandIn() {
	}

	/** Exports the services on loopback; the configuration must be loaded before. */
	public static void start() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		Registry users = LocateRegistry.createRegistry(20224);
		users.rebind("YBoxUsersRemote", new UserManagerStandIn());
		slog.info("Serving //localhost:20224/YBoxUsersRemote");
		SafeQRemoteStandIn.createTables();
		Registry devices = LocateRegistry.createRegistry(20222);
		devices.rebind("SafeQRemote", new SafeQRemoteStandIn());
		slog.info("Serving //localhost:20222/SafeQRemote");
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		if (args.length != 1) {
			slog.error("Missing argument: configDir");
			return;
		}
		YBoxConfig.setHandlerObject(new ConfigurationImpl());
		YBoxConfig.getHandlerObject().populate(new FileConfigStorage(new String[] { args[0] + "/cmldb.conf", args[0] + "/startup.conf" }));
		YBoxConfig.getHandlerObject().populate(new DatabaseConfigStorage());
		start();
	}
}
