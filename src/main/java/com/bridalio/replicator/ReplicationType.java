package com.bridalio.replicator;

/**
 * The kinds of LDAP replication run.
 */
public enum ReplicationType {
	FULL("Full"),
	DIFFERENTIAL("Differential"),
	SYNC("Sync"),
	TEST("Test");

	private final String name;

	private ReplicationType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
