/*
 * Keeps one static socket, plain or SSL, shared by all callers. Every public method is
 * synchronized on the class, so connecting, writing and closing never overlap. testSocketStatus
 * returns at once when the socket for the current sslswitch value is open; otherwise it calls
 * connect, throttled by lastAttempt, and connect registers by sending TcpSendData.registerFrame
 * through write. A failed write closes both sockets and clears TcpAcceptData.isRegistered, so the
 * next testSocketStatus reconnects.
 */
package com.evroro.network;

import android.util.Log;

import com.evroro.service.TcpAcceptData;
import com.evroro.ui.TcpSendData;
import com.evroro.utils.FileUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The one connection to the home gateway. It is opened on demand (testSocketStatus) to
 * serverIPAddress on the port of ini key "serverport", over SSL when ini "sslswitch" is 1, and
 * the register command goes out as soon as it is open. After closeTcpSocket the next
 * testSocketStatus opens it again (at most one attempt a second).
 */
public class TcpClient {
	private static final String TAG = "TcpClient";
	private static final int DEFAULT_PORT = 18600;
	private static final int CONNECT_TIMEOUT = 2000;
	private static final long RETRY_INTERVAL = 1000;

	/**
	 * Read from the ini file when the class loads. It is empty when FileUtils.context is not set
	 * yet, and then connect fills it in.
	 */
	public static String serverIPAddress = iniAddress();

	private static Socket tcpSocket;
	private static SSLSocket sslSocket;
	private static long lastAttempt;

	private static String iniAddress() {
		return FileUtils.context == null ? "" : FileUtils.getIniKey("serveraddress");
	}

	public static boolean getSSLSwitchStatus() {
		return "1".equals(FileUtils.getIniKey("sslswitch"));
	}

	/** True while the connection is open; opens it when it is not. */
	public static synchronized boolean testSocketStatus() {
		// The field that is checked follows the current sslswitch value, so flipping the switch
		// makes the open socket count as closed and forces a reconnect.
		Socket s = getSSLSwitchStatus() ? sslSocket : tcpSocket;
		if (s != null && s.isConnected() && !s.isClosed()) {
			return true;
		}
		long now = System.currentTimeMillis();
		// lastAttempt is set before connecting, so failures are throttled too. For example, an
		// attempt at time 5000 makes calls up to 5999 return false without trying, and the call at
		// 6000 tries again.
		if (now - lastAttempt < RETRY_INTERVAL) {
			return false;
		}
		lastAttempt = now;
		return connect();
	}

	private static boolean connect() {
		// Drops any half-open socket and the registered flag before trying.
		closeTcpSocket();
		if (serverIPAddress == null || serverIPAddress.length() == 0) {
			serverIPAddress = iniAddress();
			if (serverIPAddress.length() == 0) {
				return false;
			}
		}
		int port = DEFAULT_PORT;
		try {
			// trim lets spaces around the number pass; a non-numeric value falls back to
			// DEFAULT_PORT.
			port = Integer.parseInt(FileUtils.getIniKey("serverport").trim());
		} catch (NumberFormatException e) {
			Log.w(TAG, "serverport not set, using " + DEFAULT_PORT);
		}
		try {
			Socket s = new Socket();
			// The TCP connect waits at most CONNECT_TIMEOUT. SSL is layered over the connected
			// socket with autoClose true, so closing sslSocket also closes s.
			s.connect(new InetSocketAddress(serverIPAddress, port), CONNECT_TIMEOUT);
			if (getSSLSwitchStatus()) {
				sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
						.createSocket(s, serverIPAddress, port, true);
				sslSocket.startHandshake();
			} else {
				// In SSL mode tcpSocket stays null, and the plain socket is reached only through
				// sslSocket.
				tcpSocket = s;
			}
			Log.i(TAG, "connected to " + serverIPAddress + ":" + port);
			// connect runs under the class lock taken by testSocketStatus; the synchronized write
			// reenters that lock.
			write(TcpSendData.registerFrame());
			return true;
		} catch (IOException e) {
			Log.w(TAG, "cannot connect to " + serverIPAddress + ":" + port + ": " + e.getMessage());
			closeTcpSocket();
			return false;
		}
	}

	public static synchronized Socket getTcpSocket() {
		return tcpSocket;
	}

	public static synchronized SSLSocket getSSLSocket() {
		return sslSocket;
	}

	/** Writes one frame on the open connection; false (connection closed) when that fails. */
	public static synchronized boolean write(byte[] frame) {
		Socket s = getSSLSwitchStatus() ? sslSocket : tcpSocket;
		if (s == null) {
			return false;
		}
		try {
			s.getOutputStream().write(frame);
			s.getOutputStream().flush();
			return true;
		} catch (IOException e) {
			Log.w(TAG, "write failed: " + e.getMessage());
			closeTcpSocket();
			return false;
		}
	}

	public static synchronized void closeTcpSocket() {
		try {
			if (tcpSocket != null) {
				tcpSocket.close();
			}
			if (sslSocket != null) {
				sslSocket.close();
			}
		} catch (IOException e) {
			Log.w(TAG, "close failed: " + e.getMessage());
		}
		tcpSocket = null;
		sslSocket = null;
		TcpAcceptData.isRegistered = false;
	}
}
