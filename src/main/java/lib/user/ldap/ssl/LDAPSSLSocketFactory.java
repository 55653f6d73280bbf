/*
 * Socket factory for LDAPS that forwards every call to the JVM's default SSLSocketFactory, so the
 * default SSL settings and trust store apply. JNDI obtains an instance through the static
 * getDefault.
 */
package lib.user.ldap.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory that JNDI uses for ldaps:// URLs, over the JVM's default SSL context.
 */
public class LDAPSSLSocketFactory extends SSLSocketFactory {

	/**
	 * Looked up once per instance; SSLSocketFactory.getDefault returns the JVM-wide default
	 * factory, so instances share it.
	 */
	private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	/** Called by JNDI to obtain the factory. */
	public static SocketFactory getDefault() {
		// Hides SSLSocketFactory.getDefault: JNDI calls this static method on the class named in
		// java.naming.ldap.factory.socket, and it returns a fresh wrapper on each call.
		return new LDAPSSLSocketFactory();
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes s.
		return factory.createSocket(s, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}
}
