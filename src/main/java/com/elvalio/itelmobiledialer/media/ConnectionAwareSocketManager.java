/*
 * Sends outgoing media packets over TLS connections that a companion provider thread opens and
 * puts into a bounded queue, and binds the head connection to one slot in a fixed ring of
 * receivers. send takes the queue head and buffers copies of packets while no usable connection
 * exists. Once a connected, unexpired head is found, it flushes the buffer before the current
 * packet. When the write counter reaches the sending limit, it closes that head so the next queued
 * connection takes over under the next session number. stop pauses the provider thread, resets
 * every receiver and closes all queued connections. resume clears the buffer and the session
 * counter and wakes the thread.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.TlsConnection;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public final class ConnectionAwareSocketManager {


	SIPProvider provider = null;
	ArrayBlockingQueue connectionQueue = null;
	long[] sendTimes = null;
	private MtlsReceiver[] receivers = null;
	/**
	 * Copies of packets that could not be written yet. resume empties it, and send drains it once
	 * a connected, unexpired connection heads the queue. The 100 is only an initial capacity, not
	 * a limit.
	 */
	private HashSet pendingPackets = new HashSet(100);
	byte[] receiveBuffer = new byte[2000];

	private List backlog = new ArrayList();
	private volatile boolean stopped;
	private ConnectionAwareSocketProviderThread providerThread;
	/**
	 * Session number passed to sendToSender, which uses slot sendCounter % socketCount. It rises
	 * by one at each rotation, so with 4 slots the counter reaches 4 after four rotations and slot
	 * 0 is used again.
	 */
	private volatile int sendCounter;
	/**
	 * Writes made since the last rotation. It counts only when bypass is 1, the sending limit is
	 * positive and more than one media proxy is known.
	 */
	private volatile int bypassCounter;
	private int sendingLimit;
	int socketCount;

	public ConnectionAwareSocketManager(SIPProvider provider) {
		this.provider = provider;
		this.socketCount = SIPProvider.getConfig().socialMediaSocketCount;
		// Clamps the configured count into 4..25, so 2 becomes 4 and 40 becomes 25. The clamped
		// value sizes both sendTimes and receivers.
		if (this.socketCount < 4) {
			this.socketCount = 4;
		}
		if (this.socketCount > 25) {
			this.socketCount = 25;
		}
		
		this.sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;
		int connectionQueueSize = SIPProvider.getConfig().maxNumberOfTLSConnection;
		// With bypass off the queue holds a single connection, so the provider thread's put blocks
		// until send removes the head.
		if(SIPProvider.getConfig().enableSocialBypass == 0) {
			connectionQueueSize = 1;
		}
		this.connectionQueue = new ArrayBlockingQueue(
				connectionQueueSize);
		this.sendTimes = new long[this.socketCount];
		this.receivers = new MtlsReceiver[this.socketCount];

		this.audioGain = AudioGain.getInstance(provider);
		for (int i = 0; i < this.socketCount; i++) {
			this.receivers[i] = new MtlsReceiver(provider, audioGain, this.provider.mediaHandler);
			this.receivers[i].start();
		}

		this.sendCounter = 0;
		this.bypassCounter = 0;
		// Created last because its constructor starts the thread, which reads connectionQueue,
		// sendTimes and socketCount.
		this.providerThread = new ConnectionAwareSocketProviderThread(this);
		// The manager starts stopped and the provider thread starts paused, so no connection is
		// opened before resume.
		this.stopped = true;
	}

	private AudioGain audioGain;

	// Hands the connection to the sender slot of this session when the slot is ready or bound to another session.
	private void sendToSender(TlsConnection connection, int session) {
		if (SIPProvider.alternateProxyAddresses.size() <= 0 || provider.bypassMode == -1) {
			int id = session % this.socketCount;
			// Rebinds in two cases. In the first, the slot is ready and either bypass is 0, or
			// bypass is 1 and no write has been counted since the last rotation. In the second,
			// the slot holds another session and the connection has not expired. Example: session
			// 5 with 4 slots uses slot 1, and a slot still on session 1 is rebound to 5.
			if ((this.receivers[id] != null) && (connection != null)
					&& ((((SIPProvider.getConfig().enableSocialBypass == 0)
							|| ((SIPProvider.getConfig().enableSocialBypass == 1) && (this.bypassCounter == 0))) && (this.receivers[id].ready))
					|| ((this.receivers[id].sessionId != session) && (connection != null) && (!connection.isExpired())))) {
				try {
					this.receivers[id].stopReceiver();
					this.receivers[id].setConnection(connection, session);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void sendPacket(TlsConnection connection, DatagramPacket packet) throws IOException {
		try {
			// Padding length is min + (randomInt % (max - min)) when max exceeds min; for example,
			// min 10 and max 30 gives 10 + (r % 20). Otherwise it is min alone.
			int randomLength = SIPProvider.getConfig().dialerMaxRandomLength > SIPProvider.getConfig().dialerMinRandomLength
					? SIPProvider.getConfig().dialerMinRandomLength
					+ (RandomUtil.randomInt() % (SIPProvider.getConfig().dialerMaxRandomLength - SIPProvider.getConfig().dialerMinRandomLength))
					:  SIPProvider.getConfig().dialerMinRandomLength;
			// Only a set bypass mode passes the mode and the padding length to the write;
			// otherwise the padding length goes unused.
			if (provider.bypassMode != -1) {
				connection.write(packet.getData(),
						packet.getOffset(), packet.getLength(), this.provider.bypassMode, randomLength);
			} else {
				connection.write(packet.getData(), packet.getOffset(),
						packet.getLength());
			}
			if ((SIPProvider.getConfig().enableSocialBypass == 1) 
					&& (this.sendingLimit > 0) && SIPProvider.mediaProxyAddresses.size() > 1){
				this.bypassCounter += 1;
			}
		} catch (Exception e) {
			try {
				// A failed write removes the queue head and closes the connection. It then asks
				// for a new connection, buffers a copy of the packet and rethrows. If the queue is
				// already empty, remove throws and that is only logged.
				this.connectionQueue.remove();
				connection.close();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			this.providerThread.requestConnection();
			this.pendingPackets.add(copyPacket(packet));
			throw e;
		}
	}

	private static DatagramPacket copyPacket(DatagramPacket source) {
		// The copy has bytes of its own, as the sender reuses the source's array. Copies are
		// distinct objects, so the HashSet keeps all of them, in no fixed order.
		return new DatagramPacket(Arrays.copyOfRange(source.getData(), source.getOffset(),
				source.getOffset() + source.getLength()), source.getLength());
	}

	public final void stop() {
		this.stopped = true;
		this.bypassCounter = 0;
		this.providerThread.pauseProviding();
		for (int i = 0; i < socketCount; i++) {
			if (this.receivers[i] != null) {
				this.receivers[i].stopReceiver();
				this.receivers[i].sessionId = -1;
			}
		}

		// Close failures are only logged, so the loop still reaches every remaining queued
		// connection.
		Iterator i = this.connectionQueue.iterator();

		TlsConnection connection = null;

		while (i.hasNext()) {
			connection = (TlsConnection) i.next();
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		this.connectionQueue.clear();
	}

	public final void send(DatagramPacket packet) throws IOException {
		// When sending is restricted on a VPN or Wi-Fi link, or no media proxy is known, the
		// packet is dropped, not buffered.
		if((DialerService.bypassRestricted && (DialerService.connectionType == DialerService.ConnectionType.VPN
				|| DialerService.connectionType == DialerService.ConnectionType.WIFI))
				||SIPProvider.mediaProxyAddresses.size() == 0) {
			return;
		}

		TlsConnection connection = (TlsConnection) this.connectionQueue.peek();
		// Binding happens before the checks below, so a slot can be bound to a head that then
		// turns out to be unconnected or expired.
		sendToSender(connection, sendCounter);

		if (connection != null) {
			// An unconnected head stays in the queue; the packet waits while a fresh connection is
			// requested.
			if (!connection.isConnected()) {
				this.providerThread.requestConnection();
				this.pendingPackets.add(copyPacket(packet));
				return;
			}
			// An expired head is removed and closed so the next send peeks a newer one. No new
			// connection is requested here.
			if (connection.isExpired()) {
				this.connectionQueue.remove(connection);
				connection.close();
				this.pendingPackets.add(copyPacket(packet));
				return;
			}

			if (this.pendingPackets.size() > 0) {
				// Iterates over an array snapshot, because removing from the HashSet while
				// iterating it directly would throw ConcurrentModificationException.
				DatagramPacket[] pendingPackets = (DatagramPacket[]) this.pendingPackets
						.toArray(new DatagramPacket[0]);
				for (DatagramPacket pendingPacket : pendingPackets) {
					// Each leaves the buffer as it goes out, so those not sent yet stay buffered.
					this.pendingPackets.remove(pendingPacket);
					try {
						sendPacket(connection, pendingPacket);
					} catch (IOException e) {
						this.pendingPackets.add(copyPacket(packet));
						throw e;
					}

					// After the sending limit, rotate to the next queued connection.
					if ((bypassCounter > 0) && (bypassCounter % sendingLimit == 0)) {
						bypassCounter = 0;
						providerThread.requestConnection();
						sendCounter++;

						if(connection != null) {
							connectionQueue.remove(connection);
							connection.close();
						}

						connection = (TlsConnection) connectionQueue.peek();
						sendToSender(connection, sendCounter);

						if (connection != null) {
							if (!connection.isConnected()) {
								providerThread.requestConnection();
								this.pendingPackets.add(copyPacket(packet));
								return;
							}

							if (connection.isExpired()) {
								connectionQueue.remove(connection);
								connection.close();
								this.pendingPackets.add(copyPacket(packet));
								return;
							}
						} else {
							// No next connection yet: the packet waits with the rest.
							this.pendingPackets.add(copyPacket(packet));
							return;
						}
					}
				}

			}

			// The current packet goes out after any buffered ones, on the same connection.
			sendPacket(connection, packet);

		} else {
			// With nothing queued, the packet is neither written nor buffered; only a new
			// connection is requested.
			providerThread.requestConnection();
		}

		// Example: with a limit of 50, the 50th counted write leaves bypassCounter at 50, and 50 %
		// 50 == 0. The counter then resets, sendCounter moves to the next slot and the head is
		// removed and closed.
		if ((bypassCounter > 0) && (bypassCounter % sendingLimit == 0)) {
			bypassCounter = 0;
			providerThread.requestConnection();
			sendCounter++;

			if (connection != null) {
				connectionQueue.remove(connection);
				connection.close();
			}
		}
	}

	public final void resume() {
		this.stopped = false;

		// Packets buffered before the stop are discarded, and session numbering restarts at 0.
		this.pendingPackets.clear();
		this.sendCounter = 0;
		
		// The limit is read again, so a changed configuration applies from this resume on.
		this.sendingLimit = SIPProvider.getConfig().socialPacketSendingLimit;
		
		providerThread.resumeProviding();
		for (int i = 0; i < socketCount; i++) {
			if (this.receivers[i] != null) {
				// With -1 as the slot's session, the first send after resume rebinds the slot,
				// because -1 never equals a session number.
				receivers[i].sessionId = -1;
			}
		}

		Log.i("timetesting", "SocketManager resume time: " + System.currentTimeMillis());
	}

	public final boolean isStopped() {
		return this.stopped;
	}
}
