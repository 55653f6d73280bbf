/*
 * Checked exception for a device row whose data fails validation, such as an unknown template.
 */
package eu.bridalio.safeq.dbtools.devicereplicator;

public final class IncorrectDeviceDataException extends Exception {

	private static final long serialVersionUID = -5965743787183997353L;

	public IncorrectDeviceDataException(String message) {
		super(message);
	}

}
