/*
 * Stand-in for the server core's resource class, which the tools initialise late. These tools read
 * no resource from it.
 */
package bridalio;

public final class R {

	private static boolean initialised;

	private R() {
	}

	public static synchronized void init() {
		initialised = true;
	}
}
