/*
 * Sends SIP data over a single TLS connection and keeps one RecvThreadTls reading from it. send
 * takes the head of the one-slot connections queue. If the receiver is paused, has no open
 * connection, or holds one from another generation, send hands it the head and wakes it. A missing
 * or closed head wakes TlsSocketProvider to build another, and stop shuts down the receiver, the
 * connections and the provider.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.TlsConnection;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public final class SocketManagerTls implements ConnectionListener {

	private SIPProvider provider = null;

	/**
	 * Capacity 1, so at most one connection waits here.
	 */
	ArrayBlockingQueue connections = null;

	private RecvThreadTls[] recvThreads = null;

	byte[] buffer = new byte[2000];

	/**
	 * Starts true and is cleared by resume; isActive reports its negation.
	 */
	private volatile boolean paused;

	private volatile int generation;

	private volatile int sentCount;

	private int socialLimit;

	private TlsSocketProvider tlsProvider;

	private int queueCapacity;
	private int threadCount;

	public SocketManagerTls(SIPProvider sProvider) {
		provider = sProvider;
		queueCapacity = 1;
		threadCount = 1;
		socialLimit = 0;

		connections = new ArrayBlockingQueue(queueCapacity);
		recvThreads = new RecvThreadTls[threadCount];

		for (int i = 0; i < threadCount; i++) {
			recvThreads[i] = new RecvThreadTls(provider, "SIPRecvThreadTLSS_" + i);
			recvThreads[i].start();
		}

		generation = 0;
		sentCount = 0;

		tlsProvider = new TlsSocketProvider(this);
		paused = true;
	}

	public final void resume() {

		paused = false;
		
		generation = 0;

		tlsProvider.activate();

		for (int i = 0; i < threadCount; i++) {

			if (recvThreads[i] != null)
				recvThreads[i].myGeneration = -1;
		}
		

		Log.i("timetesting", "SocketManager resume time: " + System.currentTimeMillis());
	}

	public final void send(ByteArray data) throws IOException {
		boolean onVpnOrWifi = false;

		if (DialerService.connectionTypeActive) {
			if (DialerService.connectionType == DialerService.ConnectionType.VPN || DialerService.connectionType == DialerService.ConnectionType.WIFI) {
				onVpnOrWifi = true;
			}
		}

		if (onVpnOrWifi) {
			return;
		}

		TlsConnection socket = (TlsConnection) connections.peek();
		int pos = generation;
		int index = pos % threadCount;

		if (recvThreads[index] != null && socket != null) {
			// Any one of these conditions makes the receiver take the head connection, e.g. after
			// a read error has paused it.
			if (recvThreads[index].paused || recvThreads[index].mySocket == null || recvThreads[index].mySocket.isClosed()
					|| (recvThreads[index].myGeneration != pos && socket != null && !socket.isClosed())) {
				try {
					RecvThreadTls thread = recvThreads[index];
					Log.w(thread.getName(), "pauseReceiving()");
					// Pausing first keeps the receiver from starting another read while the
					// connection is swapped.
					thread.paused = true;

					// hand the new connection to the receiving thread and wake it up
					Log.w(thread.getName(), "changeSocket called from : " + pos);
					if (thread.mySocket != null) {
						try {
							thread.mySocket.close();
						} catch (Exception e) {
						}
					}
					try {
						// A brief sleep before the new connection is assigned gives the receiver a
						// moment to react to the closed one.
						Thread.sleep(5);
					} catch (Exception e) {
						e.printStackTrace();
					}
					thread.mySocket = socket;
					thread.myGeneration = pos;
					try {
						// Reads time out after 30 s, which the receiver treats as a plain retry.
						thread.mySocket.setSoTimeout(30000);
					} catch (Exception e) {
						e.printStackTrace();
					}
					thread.paused = false;
					// Interrupt plus notify wakes the receiver whether it is already in wait or
					// about to enter it, since a set interrupt flag makes the next wait throw at
					// once.
					thread.interrupt();
					synchronized (thread) {
						thread.notify();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (socket != null) {
			if (socket.isClosed()) {
				connections.remove(socket);
				tlsProvider.wakeUp();

				return;
			}

			try {
				if (socket != null && !socket.isClosed()) {
					// No framing is added here; the data is written as given.
					socket.write(data.arr, data.offset, data.length);

					if (SIPProvider.getConfig().enableSocialBypass == 1 && socialLimit > 0) {
						sentCount++;
					}
				} else {
					try {
						connections.remove(socket);
					} catch (Exception e) {
					}

					tlsProvider.wakeUp();
				}

			} catch (Exception e) {
				try {
					// Removes the head, wakes the provider and rethrows.
					connections.remove();
				} catch (Exception es) {
				}

				tlsProvider.wakeUp();

				throw e;
			}
		} else {
			tlsProvider.wakeUp();
		}

		// This is the same rotation as the TCP manager: each multiple of socialLimit counted sends
		// drops the connection and advances the generation.
		if (sentCount > 0 && (sentCount % socialLimit == 0)) {
			sentCount = 0;
			tlsProvider.wakeUp();
			generation++;

			if (socket != null) {
				connections.remove(socket);
			}
		}
	}

	@Override
	public void removeSocket(Socket connection) {
	}

	public final void stop() {
		paused = true;

		for (int i = 0; i < threadCount; i++) {
			if (recvThreads[i] != null) {
				recvThreads[i].stopReceiving();
				recvThreads[i].myGeneration = -1;
			}
		}

		for (Object socketO : connections.toArray()) {
			TlsConnection socket = (TlsConnection) socketO;

			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		connections.clear();

		tlsProvider.shutdown();
	}

	public final TlsConnection createConnection() throws IOException {

		// Uses SWITCH_PORT plus 22 with XOR encoding or plus 1 without, on the current server
		// host. It connects with a 2000 ms timeout and turns Nagle off.
		int port = -1;

		if (SIPProvider.getConfig().useXorEncoding) {
			port = SIPProvider.getConfig().SWITCH_PORT + 22;
		} else {
			port = SIPProvider.getConfig().SWITCH_PORT + 1;
		}
		provider.serverAddress = new InetSocketAddress(provider.serverAddress.getAddress(), port);

		TlsConnection connection = new TlsConnection();
		connection.connect(provider.serverAddress, 2000);

		if (!connection.isTcpNoDelay()) {
			connection.enableTcpNoDelay();
		}

		return connection;
	}

	public boolean isActive() {
		return !paused;
	}

}
