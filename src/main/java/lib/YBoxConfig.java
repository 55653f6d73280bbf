package lib;

import lib.dbconf.Configuration;

/**
 * Static access to the configuration handler that the mains populate from the configuration files
 * and the database.
 */
public final class YBoxConfig {

	private static Configuration handler;

	private YBoxConfig() {
	}

	public static void setHandlerObject(Configuration configuration) {
		handler = configuration;
	}

	public static Configuration getHandlerObject() {
		return handler;
	}

	public static String getProperty(String key) {
		return getProperty(key, null);
	}

	public static String getProperty(String key, String dflt) {
		String value = handler != null ? handler.getProperty(key) : null;
		return value != null ? value : dflt;
	}

	/**
	 * true, yes, on, enabled and 1 enable a property, whatever their case.
	 */
	public static boolean isPropertyEnabled(String key, boolean dflt) {
		String value = getProperty(key);
		if (value == null || value.trim().isEmpty()) {
			return dflt;
		}
		value = value.trim();
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)
				|| "enabled".equalsIgnoreCase(value) || "1".equals(value);
	}

	public static int getIntProperty(String key, int dflt) {
		return (int) StringUtils.parseLong(getProperty(key), dflt);
	}

	public static long getLongProperty(String key, long dflt) {
		return StringUtils.parseLong(getProperty(key), dflt);
	}
}
