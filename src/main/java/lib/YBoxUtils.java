package lib;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class YBoxUtils {

	private YBoxUtils() {
	}

	public static void doSleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Returns the IP address of a host name as text. An IP address comes back unchanged.
	 */
	public static String resolveHostEx(String host) throws UnknownHostException {
		return InetAddress.getByName(host).getHostAddress();
	}

	/**
	 * Returns the host name of an IP address, or the address itself when it has no name.
	 */
	public static String resolveIp(String ip) {
		try {
			return InetAddress.getByName(ip).getCanonicalHostName();
		} catch (UnknownHostException e) {
			return ip;
		}
	}
}
