/*
 * Stand-in for the server core's manager facade: it keeps the manager factory that a tool hands it.
 * The managers themselves live in the server, which these tools reach over RMI.
 */
package eu.bridalio.safeq.core;

import eu.bridalio.safeq.cml.DatabaseManagerFactory;

public final class ManagerFacade {

	private static DatabaseManagerFactory factory;

	private ManagerFacade() {
	}

	public static void init(DatabaseManagerFactory managerFactory) {
		factory = managerFactory;
	}
}
