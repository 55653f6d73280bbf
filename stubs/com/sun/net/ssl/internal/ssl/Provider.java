/*
 * Stand-in for com.sun.net.ssl.internal.ssl.Provider, the JSSE provider class that is gone from the
 * JDK since Java 9. SSL now comes with the JDK's own providers, so this one adds no services.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {

	private static final long serialVersionUID = 1L;

	public Provider() {
		super("SunJSSE-compat", "1.0", "Legacy name of the JDK's JSSE provider; the JDK's own providers do the work");
	}
}
