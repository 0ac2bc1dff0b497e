/*
 * Opens TLS connections for an HTTP client's connection layer. connectSocket binds and connects a
 * plain socket using the request's timeouts, then hands it to the layered createSocket. That
 * method wraps the socket in TLS, runs the handshake and checks the certificate against the host
 * name. One TLS socket factory is built in the constructor and shared by every connection.
 */
package com.pelleren.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The socket factory of the "https" scheme: it connects a plain socket with the timeouts of the request's
 * parameters, then runs TLS over it with the platform's trusted certificates and checks that the certificate
 * names the host.
 */
public class PellerenSocketFactory implements LayeredSocketFactory {

	private final SSLSocketFactory sslFactory;

	public PellerenSocketFactory() {
		SSLSocketFactory factory;
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers, trust managers and random source select the platform defaults, so
			// the trusted certificates are the system's.
			sslContext.init(null, null, null);
			factory = sslContext.getSocketFactory();
		} catch (Exception e) {
			PellerenUtils.writelog("TLS context unavailable, using the default");
			// If the TLS context cannot be built, this fallback keeps the factory usable instead
			// of failing construction.
			factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		sslFactory = factory;
	}

	@Override
	public Socket createSocket() throws IOException {
		return new Socket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {
		Socket socket = sock != null ? sock : createSocket();
		if (localAddress != null || localPort > 0) {
			// A negative local port becomes 0, which lets the system pick one; a null address
			// binds the wildcard address.
			socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		// Without params both timeouts are 0, which means wait without limit.
		int connectTimeout = params != null ? HttpConnectionParams.getConnectionTimeout(params) : 0;
		int soTimeout = params != null ? HttpConnectionParams.getSoTimeout(params) : 0;
		try {
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
		} catch (SocketTimeoutException e) {
			// Callers of the layered factory expect a connect timeout as ConnectTimeoutException,
			// so the socket's timeout is rethrown as one.
			throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
		}
		socket.setSoTimeout(soTimeout);
		// autoClose is true, so closing the TLS socket also closes the plain one underneath.
		return createSocket(socket, host, port, true);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) sslFactory.createSocket(socket, host, port, autoClose);
		// The handshake runs first because the host check reads the peer certificate from the
		// finished session.
		sslSocket.startHandshake();
		try {
			org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER.verify(host, sslSocket);
		} catch (IOException e) {
			// A socket whose certificate fails the host check is closed before the error
			// propagates, so it is never returned.
			sslSocket.close();
			throw e;
		}
		return sslSocket;
	}

	@Override
	public boolean isSecure(Socket sock) throws IllegalArgumentException {
		if (sock == null) {
			throw new IllegalArgumentException("socket is null");
		}
		return sock instanceof SSLSocket;
	}
}
