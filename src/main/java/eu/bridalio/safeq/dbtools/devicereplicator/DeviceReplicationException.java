package eu.bridalio.safeq.dbtools.devicereplicator;

import java.io.IOException;

/**
 * This exception occurs when unrecoverable error (such as CML server communication problem) occur during replication.
 */
public final class DeviceReplicationException extends IOException {

	/**
	 * Keep unchanged so serialized instances of this exception stay compatible.
	 */
	private static final long serialVersionUID = 3599305781076392221L;

	public DeviceReplicationException(final String msg) {
		super(msg);
	}
}
