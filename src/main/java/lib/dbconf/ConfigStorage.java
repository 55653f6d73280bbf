package lib.dbconf;

import java.util.Properties;

/**
 * A source of configuration keys.
 */
public interface ConfigStorage {

	Properties load() throws ConfigurationException;
}
