/*
 * Loads a properties file into memory on construction and writes the whole in-memory set back with
 * savePropertyFile.
 */
package lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * A properties file: its content is read when it exists, changes are written by savePropertyFile.
 */
public class PropertyFile {

	private final File file;
	private final Properties properties = new Properties();

	public PropertyFile(String path) {
		this.file = new File(path);
		// A missing path, or a directory, starts with an empty set; the first savePropertyFile
		// then creates the file.
		if (file.isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				// Read errors become unchecked, so the constructor declares no IOException.
				throw new IllegalStateException("Cannot read " + file, e);
			}
		}
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperty(String key, String value) {
		properties.setProperty(key, value);
	}

	public void savePropertyFile() throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			// Rewrites the entire file from the in-memory set, so comments and key order of the
			// old file are not kept.
			properties.store(out, null);
		}
	}
}
