/*
 * Thin wrapper that forwards each call to one log4j Logger. Its only additions are writeMessage,
 * which maps a numeric message type onto a log4j level, and an optional subsystem prefix.
 */
package eu.bridalio.commons.logging;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Application log over log4j 1.2. writeMessage takes the numeric message types used across the
 * tools: 100000 debug, 200000 info, 300000 warning and 400000 error.
 */
public class Log {

	private final Logger logger;

	/**
	 * Package-private, so instances are obtained only through LogFactory.getLog.
	 */
	Log(Logger logger) {
		this.logger = logger;
	}

	public void trace(Object msg) {
		logger.trace(msg);
	}

	public boolean isTraceEnabled() {
		return logger.isTraceEnabled();
	}

	public void debug(Object msg) {
		logger.debug(msg);
	}

	public void info(Object msg) {
		logger.info(msg);
	}

	public void warn(Object msg) {
		logger.warn(msg);
	}

	public void warn(Object msg, Throwable t) {
		logger.warn(msg, t);
	}

	public void error(Object msg) {
		logger.error(msg);
	}

	public void error(Object msg, Throwable t) {
		logger.error(msg, t);
	}

	public void writeMessage(String msg, int type, String subsys, Throwable t) {
		// Compares by range, not exact value: 350000 logs as WARN, and anything below 200000,
		// including 0 or negative types, logs as DEBUG.
		Level level = type >= 400000 ? Level.ERROR : type >= 300000 ? Level.WARN : type >= 200000 ? Level.INFO : Level.DEBUG;
		// A null subsys adds no prefix; with subsys "net" the text becomes "[net] " followed by
		// msg.
		logger.log(level, (subsys != null ? "[" + subsys + "] " : "") + msg, t);
	}
}
