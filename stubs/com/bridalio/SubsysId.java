/*
 * Stand-in for the server core's subsystem ids, which these tools only pass on when they
 * initialise the core.
 */
package com.bridalio;

public enum SubsysId {
	CSV_DEVICE_REPLICATOR;
}
