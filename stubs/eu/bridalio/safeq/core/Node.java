/*
 * Stand-in for the server core's node: it keeps the configuration that a tool initialises it with.
 * The core itself is not part of these tools.
 */
package eu.bridalio.safeq.core;

public final class Node {

	private static NodeConfiguration configuration;

	private Node() {
	}

	public static void init(NodeConfiguration nodeConfiguration) {
		configuration = nodeConfiguration;
	}
}
