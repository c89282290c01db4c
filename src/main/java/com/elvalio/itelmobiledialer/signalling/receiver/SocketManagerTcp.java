/*
 * Manages pools of TCP connections to the signalling server and sends framed SIP data, with five
 * receiver threads for data connections and five for ping connections. send uses the head of the
 * sockets queue and binds it to the receiver chosen by the current generation. It wakes
 * TcpSocketProvider whenever the head is missing or closed. After socialLimit counted sends, the
 * head connection is dropped and the generation advanced, so traffic moves to a new connection and
 * receiver. resume activates both providers and resets the generation, while stop unbinds the
 * receivers, closes every queued connection and shuts the providers down.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.ConnectionService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64Encoder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;

public final class SocketManagerTcp implements ConnectionListener {

	SIPProvider provider = null;
	
	/**
	 * Bounded to tcpThreadCount entries; send reads only its head and removes closed or rotated
	 * entries.
	 */
	ArrayBlockingQueue sockets = null;

	private TcpReceiver[] tcpThreads = null;

	ArrayBlockingQueue pingSockets = null;

	TcpReceiver[] pingThreads = null;

	byte[] buffer = new byte[2000];

	private volatile boolean active;

	/**
	 * Counts rotations: generation % tcpThreadCount picks the receiver and also tags its
	 * connection, e.g. generation 7 with 5 threads uses receiver 2 with socketId 7.
	 */
	private volatile int generation;

	/**
	 * Counts sends toward rotation; it grows only when enableSocialBypass is 1 and socialLimit is
	 * positive.
	 */
	private volatile int sentCount;

	private int socialLimit;

	private TcpSocketProvider tcpProvider;

	private TcpPingSocketProvider tcpPingProvider;

	int tcpThreadCount;

	private int pingThreadCount;

	public SocketManagerTcp(SIPProvider sipProvider) {
		this.provider = sipProvider;
		tcpThreadCount = 5;
		pingThreadCount = 5;
		socialLimit = 1;

		sockets = new ArrayBlockingQueue(tcpThreadCount);
		tcpThreads = new TcpReceiver[tcpThreadCount];

		for (int i = 0; i < tcpThreadCount; i++) {
			tcpThreads[i] = new TcpReceiver(this.provider, "SIPRecvThreadTCP_" + i, this, false);
			tcpThreads[i].start();
		}

		pingSockets = new ArrayBlockingQueue(pingThreadCount);
		pingThreads = new TcpReceiver[pingThreadCount];

		for (int i = 0; i < pingThreadCount; i++) {
			pingThreads[i] = new TcpReceiver(this.provider, "SIPRecvThreadPING_" + i, this, true);
			pingThreads[i].start();
		}

		generation = 0;
		sentCount = 0;

		tcpProvider = new TcpSocketProvider(this);
		tcpPingProvider = new TcpPingSocketProvider(this);
		active = false;
	}


	public final void resume() {
		active = true;
		
		generation = 0;

		// Re-read from config on each resume; 0 turns the send counting off.
		socialLimit = SIPProvider.getConfig().socialPacketSendingLimit;

		tcpProvider.activate();
		tcpPingProvider.activate();

		// socketId -1 matches no generation, so the first send after resume rebinds receiver 0 to
		// the head connection.
		for (int i = 0; i < tcpThreadCount; i++) {
			if (tcpThreads[i] != null)
				tcpThreads[i].socketId = -1;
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

		// On VPN or Wi-Fi the data is dropped without an error.
		if (onVpnOrWifi) {
			return;
		}

		Socket socket = (Socket) sockets.peek();
		
		int pos = generation;
		int index = pos % tcpThreadCount;

		if (tcpThreads[index] != null && socket != null) {
			// Rebinds when the receiver is paused or holds a connection from another generation
			// while the head is open, so receiving follows the connection used for sending.
			if (tcpThreads[index].paused || (tcpThreads[index].socketId != pos && socket != null && !socket.isClosed())) {
				try {
					tcpThreads[index].pauseReceiving();
					tcpThreads[index].changeSocket(socket, pos);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		if (socket != null) {
			// A closed head is discarded and the provider woken to replace it; the current data is
			// not sent.
			if (socket.isClosed()) {
				sockets.remove(socket);

				tcpProvider.wakeUp();

				return;
			}

			try {
				byte[] tcpHeaders = null;
				// The frame is headerLength header bytes, then a two-byte big-endian payload
				// length, then the payload.
				ByteArray dataToSend = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);
				// These two network types get the configured HEADER copied as is instead of the
				// header bytes chosen below.
				if (ConnectionService.networkType == ConnectionService.NetworkType.ETISALAT_3G
						|| ConnectionService.networkType == ConnectionService.NetworkType.ETISALAT_WIFI) {
					System.arraycopy(SIPProvider.getConfig().HEADER.getBytes(), 0, dataToSend.arr, 0, SIPProvider.getConfig().getHeaderLength());
				} else {
					// Extension "102" selects the alternate header bytes. The copy takes at most
					// headerLength of them and fills any shortfall with random bytes, e.g. 3
					// header bytes with headerLength 5 leaves indices 3 and 4 random.
					if (!SIPProvider.getConfig().tcpEncodeExtension.isEmpty() && SIPProvider.getConfig().tcpEncodeExtension.toString().equals("102"))
						tcpHeaders = SIPProvider.getAlternateTcpHeaders();
					else
						tcpHeaders = SIPProvider.getTcpHeaders();
					if (SIPProvider.getConfig().getHeaderLength() > 0) {
						System.arraycopy(tcpHeaders, 0, dataToSend.arr, 0,
								(tcpHeaders.length > SIPProvider.getConfig().getHeaderLength()) ? SIPProvider.getConfig().getHeaderLength() : tcpHeaders.length);
						for (int idx = tcpHeaders.length; idx < SIPProvider.getConfig().getHeaderLength(); idx++) {
							dataToSend.arr[idx] = (byte) (RandomUtil.randomInt() & 0xff);
						}
					}
				}

				// Extension "101" Base64-encodes the payload in place before its length is taken,
				// so the length field gives the encoded size.
				if (!SIPProvider.getConfig().tcpEncodeExtension.isEmpty() && SIPProvider.getConfig().tcpEncodeExtension.toString().equals("101")) {
					data.length = Base64Encoder.encode(data.arr, data.offset, data.length);
				}

				// two-byte payload length follows the header
				dataToSend.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((data.length >> 8) & 0xff);
				dataToSend.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) ((data.length) & 0xff);
				dataToSend.length = SIPProvider.getConfig().getHeaderLength() + 2;
				// Prepending makes one contiguous frame, so it goes out in a single write.
				data.prepend(dataToSend);
				if (socket != null && !socket.isClosed()) {
					socket.getOutputStream().write(data.arr, data.offset, data.length);
					socket.getOutputStream().flush();

					if (SIPProvider.getConfig().enableSocialBypass == 1 && socialLimit > 0) {
						sentCount++;
					}
				} else {
					try {
						sockets.remove(socket);
					} catch (Exception e) {
					}

					tcpProvider.wakeUp();
				}

			} catch (Exception e) {
				try {
					// Removes whatever is at the head of the queue, wakes the provider, then
					// rethrows so the caller sees the failure.
					sockets.remove();
				} catch (Exception es) {
				}

				tcpProvider.wakeUp();

				throw e;
			}
		} else {
			tcpProvider.wakeUp();
		}

		// With socialLimit 3, the third counted send resets the count, advances the generation and
		// drops this connection, so the next send uses the next queued connection and receiver.
		if (sentCount > 0 && (sentCount % socialLimit == 0)) {
			sentCount = 0;
			tcpProvider.wakeUp();
			generation++;

			if (socket != null) {
				sockets.remove(socket);
			}
		}
	}

	@Override
	public void removeSocket(Socket socket) {
		try {
			pingSockets.remove(socket);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void stop() {
		active = false;

		// Receivers are closed and unbound before their connections are closed, then both queues
		// are emptied and both providers shut down.
		for (int i = 0; i < tcpThreadCount; i++) {
			if (tcpThreads[i] != null) {
				tcpThreads[i].closeReceiver();
				tcpThreads[i].socketId = -1;
			}
		}

		for (Object socketO : sockets.toArray()) {
			Socket socket = (Socket) socketO;

			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		sockets.clear();

		for (int i = 0; i < pingThreadCount; i++) {
			if (pingThreads[i] != null) {
				pingThreads[i].closeReceiver();
				pingThreads[i].socketId = -1;
			}
		}

		for (Object socketO : pingSockets.toArray()) {
			Socket socket = (Socket) socketO;

			if (socket != null) {
				try {
					socket.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		pingSockets.clear();

		tcpProvider.shutdown();
		tcpPingProvider.shutdown();
	}

	public final Socket createSocket() throws IOException {
		Socket socket;

		int port;
		// A positive tcpBase64Port is used unless the connection type is VPN or Wi-Fi. That case,
		// like a zero tcpBase64Port, uses SWITCH_PORT plus 22 with XOR encoding or plus 1 without.
		// The server address keeps its host and takes the new port.
		if (SIPProvider.getConfig().tcpBase64Port > 0) {
			if (DialerService.connectionTypeActive) {
				if (DialerService.connectionType == DialerService.ConnectionType.VPN || DialerService.connectionType == DialerService.ConnectionType.WIFI) {
					if (SIPProvider.getConfig().useXorEncoding) {
						port = SIPProvider.getConfig().SWITCH_PORT + 22;
					} else {
						port = SIPProvider.getConfig().SWITCH_PORT + 1;
					}
				} else {
					port = SIPProvider.getConfig().tcpBase64Port;
				}
			} else {
				port = SIPProvider.getConfig().tcpBase64Port;
			}
			provider.serverAddress = new InetSocketAddress(provider.serverAddress.getAddress(), port);
		} else {
			if (SIPProvider.getConfig().useXorEncoding) {
				port = SIPProvider.getConfig().SWITCH_PORT + 22;
				provider.serverAddress = new InetSocketAddress(provider.serverAddress.getAddress(),	port);
			} else {
				port = SIPProvider.getConfig().SWITCH_PORT + 1;
				provider.serverAddress = new InetSocketAddress(provider.serverAddress.getAddress(),	port);
			}
		}
		
		socket = new Socket();
		// The connect times out after 2000 ms, and Nagle is turned off so small signalling frames
		// go out at once.
		socket.connect(provider.serverAddress, 2000);

		if (socket.getTcpNoDelay() == false) {
			socket.setTcpNoDelay(true);
		}

		return socket;
	}

	public boolean isActive() {
		return active;
	}
}
