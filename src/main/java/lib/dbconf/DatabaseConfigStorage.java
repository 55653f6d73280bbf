/*
 * Turns each conf_key/conf_value row of safeq_config into a property. It relies on YBoxConfig
 * already holding db_url when load runs.
 */
package lib.dbconf;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

import lib.db.SQLExecutor;

/**
 * The rows of safeq_config, read through the database connection that the files configure.
 */
public class DatabaseConfigStorage implements ConfigStorage {

	@Override
	public Properties load() throws ConfigurationException {
		final Properties properties = new Properties();
		try {
			SQLExecutor.query("select conf_key, conf_value from safeq_config", null, new SQLExecutor.RowHandler() {
				@Override
				public void handle(Map row, Object[] userdata) {
					// Rows with a null key or value are skipped, so they leave any earlier value
					// of that key in place.
					if (row.get("conf_key") != null && row.get("conf_value") != null) {
						properties.setProperty((String) row.get("conf_key"), (String) row.get("conf_value"));
					}
				}
			});
		} catch (SQLException e) {
			// Any SQL failure, including an unreachable database, fails the whole load, not just
			// one row.
			throw new ConfigurationException("Cannot read configuration from database", e);
		}
		return properties;
	}
}
