/*
 * Lists the supported import file types; each derives its extension from its lower-cased name with
 * a dot in front, so CSV gives .csv.
 */
package eu.bridalio.safeq.dbtools.devicereplicator;

public enum ImportDeviceFileType {
	CSV;

	private String dotExtension;

	private ImportDeviceFileType() {
		dotExtension = ".".concat(name().toLowerCase());
	}

	public String getDotExtension() {
		return dotExtension;
	}
}
