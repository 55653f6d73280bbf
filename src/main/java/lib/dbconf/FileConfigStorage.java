package lib.dbconf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Properties files, read in the given order. A file that cannot be read fails the load.
 */
public class FileConfigStorage implements ConfigStorage {

	private final String[] files;

	public FileConfigStorage(String[] files) {
		this.files = files;
	}

	@Override
	public Properties load() throws ConfigurationException {
		Properties properties = new Properties();
		for (String file : files) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				throw new ConfigurationException("Cannot read configuration file " + file, e);
			}
		}
		return properties;
	}
}
