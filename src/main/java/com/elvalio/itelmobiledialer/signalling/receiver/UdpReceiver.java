/*
 * Receives SIP datagrams of up to 2000 bytes on a DatagramSocket and passes each, with its sender
 * address, to SIPProvider.processUdpMessage. Without a socket it starts paused and waits on its
 * own monitor. changeSocket installs a new socket with a 30 s timeout, unpauses the loop, and
 * notifies both that monitor and pauseLock. With keepAlive, an AlternateAddressSender probes
 * alternate addresses until the first datagram sets received. closeReceiver clears active, closes
 * the socket and wakes both waits.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class UdpReceiver extends Thread {

	volatile DatagramSocket socket = null;

	public int socketId = -1;

	SIPProvider provider;

	volatile boolean active;

	volatile boolean paused;

	/**
	 * Set on every datagram; once set, AlternateAddressSender waits on pauseLock instead of
	 * sending probes.
	 */
	volatile boolean received;

	/**
	 * Monitor that AlternateAddressSender waits on, separate from this thread's own monitor used
	 * by run.
	 */
	final Object pauseLock = new Object();

	public UdpReceiver(SIPProvider p, String label, DatagramSocket socket, boolean keepAlive) {

		super(label);
		provider = p;
		this.socket = socket;
		Log.w(getName(), " new SIPRecvThread() : " + label);

		if (socket != null) {
			this.socket = socket;
			try {
				this.socket.setSoTimeout(30000);
			} catch (Exception e) {
				e.printStackTrace();
			}
			paused = false;
		} else
			paused = true;
		active = true;
		if (keepAlive) {
			new Thread(new AlternateAddressSender(this)).start();
		}
	}

	public final void pauseReceiving() {

		Log.w(getName(), "pauseReceiving()");
		paused = true;
	}

	public final void changeSocket(DatagramSocket ds, int socketId) {
		synchronized (this) {
			Log.w(getName(), "changeSocket called from : " + socketId);
			DatagramSocket old = this.socket;
			if (old != null) {
				try {
					old.close();
				} catch (Exception e) {
				}
			}

			try {
				sleep(5);
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.socket = ds;
			this.socketId = socketId;

			try {
				this.socket.setSoTimeout(30000);
			} catch (Exception e) {
				e.printStackTrace();
			}

			paused = false;
			interrupt();
			synchronized (this) {
				notify();
			}
			synchronized (pauseLock) {
				pauseLock.notify();
			}
		}
	}

	public final void closeReceiver() {

		Log.w(getName(), "closeReceiver()");
		active = false;
		try {
			this.socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (this) {
			notify();
		}
		synchronized (pauseLock) {
			pauseLock.notify();
		}
		this.interrupt();
		try {
			this.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void run() {

		ByteArray in = new ByteArray(2000);

		// The packet writes straight into in.arr. Its length is reset to 2000 before each receive
		// because receive shrinks it to the last datagram's size; a longer datagram is cut to 2000
		// bytes.
		DatagramPacket pack = new DatagramPacket(in.arr, 2000);

		while (provider.active && active) {
			in.reset();
			// An error closes the socket of this pass, not one that changeSocket has put in since.
			DatagramSocket current = socket;
			try {
				if (paused || current == null || current.isClosed()) {
					synchronized (this) {
						this.wait();
					}
				} else {
					pack.setLength(2000);
					current.receive(pack);
					in.length = pack.getLength();

					received = true;

					provider.processUdpMessage(in, (InetSocketAddress) pack.getSocketAddress());
				}
			} catch (SocketTimeoutException e) {
				// A timeout or an interrupt keeps the socket and loops again. Any other error
				// closes the socket of this pass, after which the loop waits for changeSocket.
				Log.w(getName(), " SIPRecvThread->SocketTimeoutException: for Socket: " + socket + " Exception: " + e);
			} catch (InterruptedException e) {
				Log.w(getName(), " SIPRecvThread->InterruptedException: for Socket: " + socket + " Exception: " + e);
			} catch (SocketException se) {
				Log.e(getName(), " SIPRecvThread->SocketException: for Socket: " + socket + " Exception: " + se);
				try {
					current.close();
				} catch (Exception e) {
				}
			} catch (Exception e) {
				Log.e(getName(), " SIPRecvThread->Exception: for Socket: " + socket + " Exception: " + e);
				try {
					current.close();
				} catch (Exception e2) {
				}
			}
		}
		Log.e(getName(), "Out of while");
	}
}
