package lib.dbconf;

/**
 * The configuration handler: populated from one storage after another, a later storage overriding
 * the keys of an earlier one.
 */
public interface Configuration {

	void populate(ConfigStorage storage) throws ConfigurationException;

	String getProperty(String key);
}
