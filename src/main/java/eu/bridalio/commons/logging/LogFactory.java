package eu.bridalio.commons.logging;

/**
 * Hands out a Log for a class, backed by the log4j logger of the same name.
 */
public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> clazz) {
		return new Log(org.apache.log4j.Logger.getLogger(clazz));
	}
}
