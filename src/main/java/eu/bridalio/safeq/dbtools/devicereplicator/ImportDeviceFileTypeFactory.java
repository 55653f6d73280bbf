/*
 * Picks a parser for an import file by comparing the end of its absolute path with each supported
 * type's extension and building the parser for the first match. A file with no matching extension
 * raises DeviceReplicationException, so the caller can skip that file.
 */
package eu.bridalio.safeq.dbtools.devicereplicator;

import eu.bridalio.safeq.dbtools.devicereplicator.parsers.AbstractParser;
import eu.bridalio.safeq.dbtools.devicereplicator.parsers.CSVFileParser;

import java.io.File;
import java.nio.charset.Charset;

public final class ImportDeviceFileTypeFactory {

	private ImportDeviceFileTypeFactory() {

	}

	public static AbstractParser createFileParser(File file, Charset charset)
			throws DeviceReplicationException {
		ImportDeviceFileType ext = getFileExtension(file);
		switch (ext) {
			case CSV:
				return new CSVFileParser(file, charset);
			default:
				throw new IllegalStateException("Parser for this file is not implemented yet");
		}
	}

	private static ImportDeviceFileType getFileExtension(File file)
			throws DeviceReplicationException {
		for (ImportDeviceFileType type : ImportDeviceFileType.values()) {
			// The match is case-sensitive, so devices.CSV is not recognised.
			if (file.getAbsolutePath().endsWith(type.getDotExtension())) {
				return type;
			}
		}
		throw new DeviceReplicationException("Input file is not supported (path: " + file + "). File is skipped.");

	}
}
