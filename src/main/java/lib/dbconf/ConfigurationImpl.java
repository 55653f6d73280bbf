/*
 * Merges each populated storage into one synchronized Properties, where putAll lets a later
 * storage overwrite an earlier one's keys.
 */
package lib.dbconf;

import java.util.Properties;

public class ConfigurationImpl implements Configuration {

	private final Properties properties = new Properties();

	@Override
	public synchronized void populate(ConfigStorage storage) throws ConfigurationException {
		properties.putAll(storage.load());
	}

	@Override
	public synchronized String getProperty(String key) {
		return properties.getProperty(key);
	}
}
