/*
 * Checked exception for configuration that could not be loaded, keeping the underlying cause.
 */
package lib.dbconf;

public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
