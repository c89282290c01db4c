/*
 * Once activated, runs a thread that keeps opening extra TCP connections through SocketManagerTcp.
 * Each connection is queued in pingSockets, bound to a ping receiver and sent one login-style ping
 * frame. The body carries the user name, password, operator code, platform, version and an
 * optional IMEI. It is padded and encoded according to the config, then wrapped in the same header
 * and two-byte length framing as SocketManagerTcp.send. The thread waits while suspended, idle or
 * on VPN or Wi-Fi, and the queue's blocking put limits how many ping connections exist at once.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64Encoder;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.Socket;
import java.util.Random;

final class TcpPingSocketProvider extends Thread {

	final SocketManagerTcp manager;

	private volatile boolean running = false;

	private volatile boolean suspended = true;

	private volatile boolean idle = true;

	int connectCount = 0;

	private int failureCount = 0;

	public TcpPingSocketProvider(SocketManagerTcp manager) {
		super("TCPPingSocketProvider");

		this.manager = manager;

		running = true;
		suspended = true;

		this.start();
	}

	public final void activate() {
		// Acts only when both suspended and idle are set, so repeated calls while running do
		// nothing; it resets the counters and notifies the waiting loop.
		if (suspended && idle) {
			suspended = false;
			idle = false;

			failureCount = 0;
			connectCount = 0;

			synchronized (this) {
				this.notify();
			}
		}
	}

	public final void shutdown() {
		// A false running ends the loop at its next check, and the interrupt breaks a wait or a
		// blocking put.
		running = false;

		this.interrupt();
	}

	@Override
	public final void run() {
		running = true;

		int pos;

		connectCount = 0;
		ByteArray xorKey = null;

		while (running) {
			synchronized (this) {
				// The connection type is rechecked on each wakeup; on VPN or Wi-Fi no connection
				// is created.
				while (suspended || idle || DialerService.connectionTypeActive && (DialerService.connectionType == DialerService.ConnectionType.VPN || DialerService.connectionType == DialerService.ConnectionType.WIFI)) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						// shut down
						return;
					}
				}
			}
			try {
				Socket socket = manager.createSocket();

				if (socket.isConnected()) {
					// put blocks while pingSockets is full, so at most five ping connections are
					// held until removeSocket frees one.
					manager.pingSockets.put(socket);
					connectCount++;

					boolean onVpnOrWifi = false;

					if (DialerService.connectionTypeActive) {
						if (DialerService.connectionType == DialerService.ConnectionType.VPN || DialerService.connectionType == DialerService.ConnectionType.WIFI) {
							onVpnOrWifi = true;
						}
					}

					if (!onVpnOrWifi) {
						// Picks the ping receiver round-robin by connection count, e.g. the sixth
						// connection with 5 threads goes to receiver 1; pos is later reused as a
						// loop index.
						pos = (connectCount % manager.tcpThreadCount);

						if (manager.pingThreads[pos] != null && socket != null) {
							try {
								manager.pingThreads[pos].pauseReceiving();
								manager.pingThreads[pos].changeSocket(socket, connectCount);

								ByteArray result = new ByteArray(1400);
								xorKey = new ByteArray(1000);

								result.append("PING2U=").append(manager.provider.userName).append("\r\n");

								result.append("P=").append(manager.provider.password).append("\r\nO=").append(manager.provider.operatorCode).append("\r\n")
										.append("ANDROID\r\n");
								result.append("V=").append(manager.provider.getVersion()).append("\r\n");

								if (!manager.provider.imei.isEmpty()) {
									result.append("IMEI=").append(manager.provider.imei).append("\r\n");
								}
								// XOR mode pads the body, prepends a random key of headerLength
								// bytes, then XORs the body with that key.
								if (SIPProvider.getConfig().useXorEncoding) {
									if (SIPProvider.getConfig().getHeaderLength() > 0) {
										int len = result.length;
										byte[] b = result.arr;
										int off = result.offset;
										// Adds randomInt() % 100 random bytes, but only if the
										// total stays under the 1400-byte buffer.
										int padLen = RandomUtil.randomInt() % 100;
										if (len + padLen < 1400) {
											for (pos = len; pos < (len + padLen); pos++) {
												b[pos + off] = (byte) (RandomUtil.randomInt() & 0xff);
											}
											result.length = len + padLen;
										}
										xorKey.reset();
										for (pos = 0; pos < SIPProvider.getConfig().getHeaderLength(); pos++) {
											xorKey.appendByte(RandomUtil.randomInt() % 135 + 1);
										}
										result.prepend(xorKey);

										//encoding
										len = result.length;
										b = result.arr;
										off = result.offset;

										for (int i = SIPProvider.getConfig().getHeaderLength(); i < len; i++) {
											// Each body byte is XORed with the key byte at index i
											// mod headerLength, e.g. with headerLength 4 the byte
											// at 9 uses key byte 1; the key itself stays plain at
											// the front.
											b[off + i] = (byte) (b[off + i] ^ b[off + (i % SIPProvider.getConfig().getHeaderLength())]);
										}
									}
								} else if (SIPProvider.getConfig().getHeaderLength() > 0) {
									// Without XOR, the body is encoded and the configured HEADER
									// prepended. The header's fourth byte is replaced with a
									// random value from 176 to 190 when it is longer than 3 bytes.
									// Random padding is then appended if the total stays under
									// 2000.
									SIPProvider.encodeTcpData(result);
									result.prepend(SIPProvider.getConfig().HEADER);
									if (SIPProvider.getConfig().HEADER.getLength() > 3) {
										result.arr[result.offset + 3] = (byte) ((new Random().nextInt(15)) + 176);
									}
									int padLen = RandomUtil.randomInt() % 100;
									int len = result.length;
									byte[] b = result.arr;
									int off = result.offset;
									if (len + padLen < 2000) {
										for (pos = len; pos < (len + padLen); pos++) {
											b[pos + off] = (byte) (RandomUtil.randomInt() & 0xff);
										}
										result.length = len + padLen;
									}
								}

								// Outer framing as in SocketManagerTcp.send: header bytes with
								// random fill, optional Base64 for extension "101", then the
								// two-byte length.
								ByteArray head = new ByteArray(SIPProvider.getConfig().getHeaderLength() + 2);
								byte[] headerBytes = null;
								if (!SIPProvider.getConfig().tcpEncodeExtension.isEmpty() && SIPProvider.getConfig().tcpEncodeExtension.toString().equals("102"))
									headerBytes = SIPProvider.getAlternateTcpHeaders();
								else
									headerBytes = SIPProvider.getTcpHeaders();
								if (SIPProvider.getConfig().getHeaderLength() > 0) {
									System.arraycopy(headerBytes, 0, head.arr, 0, (headerBytes.length > SIPProvider.getConfig().getHeaderLength()) ? SIPProvider.getConfig().getHeaderLength() : headerBytes.length);
									for (pos = headerBytes.length; pos < SIPProvider.getConfig().getHeaderLength(); pos++) {
										head.arr[pos] = (byte) (RandomUtil.randomInt() & 0xff);
									}
								}
								if (!SIPProvider.getConfig().tcpEncodeExtension.isEmpty() && SIPProvider.getConfig().tcpEncodeExtension.toString().equals("101")) {
									result.length = Base64Encoder.encode(result.arr, result.offset, result.length);
								}
								// two-byte payload length follows the header
								head.arr[SIPProvider.getConfig().getHeaderLength()] = (byte) ((result.length >> 8) & 0xff);
								head.arr[SIPProvider.getConfig().getHeaderLength() + 1] = (byte) ((result.length) & 0xff);
								head.length = SIPProvider.getConfig().getHeaderLength() + 2;
								result.prepend(head);
								socket.getOutputStream().write(result.arr, result.offset, result.length);
								socket.getOutputStream().flush();

								Log.i("SigSocketManagerTCP", "Ping sent to " + socket);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

				// A failed connect or put is counted, and the loop goes straight on to try again.
				failureCount++;
			}
		}
	}
}
