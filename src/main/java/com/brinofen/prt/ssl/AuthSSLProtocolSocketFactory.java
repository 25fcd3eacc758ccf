/*
 * Builds a TLS SSLContext from a JKS keystore holding the client keys and a JKS truststore, and
 * hands its sockets to commons-httpclient. Every createSocket overload goes through getSSLContext.
 * On first use it loads both stores and caches the context in sslcontext under the instance lock.
 * The overload that takes connection parameters connects an unconnected socket itself, so that the
 * connection timeout applies.
 */
package com.brinofen.prt.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * TLS sockets for commons-httpclient that present the keys of the keystore and trust the
 * certificates of the truststore. Both are JKS files; a null password loads them unchecked.
 */
public class AuthSSLProtocolSocketFactory implements SecureProtocolSocketFactory {
	private final URL keystoreUrl;
	private final String keystorePassword;
	private final URL truststoreUrl;
	private final String truststorePassword;
	private SSLContext sslcontext;

	public AuthSSLProtocolSocketFactory(URL keystoreUrl, String keystorePassword,
			URL truststoreUrl, String truststorePassword) {
		this.keystoreUrl = keystoreUrl;
		this.keystorePassword = keystorePassword;
		this.truststoreUrl = truststoreUrl;
		this.truststorePassword = truststorePassword;
	}

	/**
	 * The stream is closed in finally, so a store that fails to load does not leave the URL's
	 * stream open.
	 */
	private static KeyStore load(URL url, String password) throws IOException, GeneralSecurityException {
		KeyStore ks = KeyStore.getInstance("JKS");
		InputStream in = url.openStream();
		try {
			ks.load(in, password == null ? null : password.toCharArray());
		} finally {
			in.close();
		}
		return ks;
	}

	/**
	 * The method is synchronized so that concurrent first callers build the context only once.
	 * sslcontext is assigned only after init succeeds, so a GeneralSecurityException leaves it
	 * null and the next call tries again.
	 */
	private synchronized SSLContext getSSLContext() throws IOException {
		if (sslcontext == null) {
			try {
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// The keystore password is also passed as the key password. The keys in the store
				// must therefore be protected by that same password, or kmf.init fails.
				kmf.init(load(keystoreUrl, keystorePassword),
						keystorePassword == null ? null : keystorePassword.toCharArray());
				TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				tmf.init(load(truststoreUrl, truststorePassword));
				SSLContext context = SSLContext.getInstance("TLS");
				// A null SecureRandom lets the provider choose its default source.
				context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
				sslcontext = context;
			} catch (GeneralSecurityException e) {
				throw new IOException("SSL context: " + e.getMessage(), e);
			}
		}
		return sslcontext;
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// A null params or a timeout of 0 takes the four-argument overload, which sets no connect
		// timeout of its own.
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = getSSLContext().getSocketFactory().createSocket();
		// The socket is bound before connect so that the local address and port apply. connect
		// then waits at most timeout milliseconds.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	public Socket createSocket(String host, int port, InetAddress clientHost, int clientPort)
			throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port, clientHost, clientPort);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return getSSLContext().getSocketFactory().createSocket(host, port);
	}

	/**
	 * This layers TLS over a socket that is already connected. autoClose decides whether closing
	 * the TLS socket also closes that socket.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException {
		return getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
