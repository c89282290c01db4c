/*
 * Runs a background reader for one TLS connection that another thread hands to it. While unpaused
 * with an open connection, it reads chunks, decodes them when a header length is configured, and
 * passes each chunk to the SIP provider. With no usable connection it blocks on its own monitor
 * until another thread sets mySocket, clears paused and notifies it. Read errors pause the thread
 * and close the connection so that a new one can be assigned.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.TlsConnection;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class RecvThreadTls extends Thread {

	/**
	 * Volatile because the sending thread swaps the connection while this thread reads it.
	 */
	volatile TlsConnection mySocket = null;
	String label = "";
	private SIPProvider sipProvider;
	/**
	 * Holds the generation of the assigned connection; -1 matches none, which makes the next send
	 * reassign one.
	 */
	public int myGeneration = -1;
	volatile boolean paused;
	boolean running;

	public RecvThreadTls(SIPProvider sProvider, String threadName) {
		super(threadName);
		sipProvider = sProvider;
		Log.w(this.getName(), " new SIPRecvThreadTLS() : " + threadName);
		paused = true;
		label = threadName;
		running = true;
	}

	public final void stopReceiving() {
		running = false;
		try {
			sipProvider.tlsConnection.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The interrupt wakes a thread waiting in run so it rechecks running, and the short sleep
		// gives it time to leave the loop.
		this.interrupt();

		try {
			Thread.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void run() {
		int packetSize = 2000;
		ByteArray buffer = new ByteArray(packetSize);

		// Ends when the provider goes inactive or stopReceiving clears running; each pass starts
		// with an emptied buffer.
		while (sipProvider.active && running) {
			buffer.reset();
			try {
				// read only while an open socket is assigned, otherwise wait to be notified
				if (!paused && mySocket != null && !mySocket.isClosed()) {
					// The read's return value becomes the buffer length, so each pass handles at
					// most 2000 bytes.
					buffer.length = mySocket.read(buffer.arr);

					if (SIPProvider.getConfig().getHeaderLength() > 0) {
						SIPProvider.decodeTcpData(buffer);
					}

					sipProvider.processMessage(buffer);
					continue;
				}
				synchronized (this) {
					Log.w(this.getName(), " Socket closed.. going to wait");
					this.wait();
				}
			} catch (SocketTimeoutException ste) {
				Log.w(this.getName(), " SIPRecvThreadTCP->SocketTimeoutException: for Socket: " + mySocket + " Exception: " + ste);
			} catch (InterruptedException e) {
				Log.w(this.getName(), " SIPRecvThreadTCP->InterruptedException: for Socket: " + mySocket + " Exception: " + e);
			} catch (SocketException e) {
				Log.e(this.getName(), " SIPRecvThreadTCP->SocketException: for Socket: " + mySocket + " Exception: " + e);
				// Pausing before closing stops further reads until a sender assigns a fresh
				// connection.
				paused = true;
				try {
					mySocket.close();
				} catch (Exception es) {
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.e(this.getName(), " SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: " + mySocket + " Exception: " + e);
				paused = true;
				try {
					mySocket.close();
				} catch (Exception es) {
				}
			} catch (Exception e) {
				Log.e(this.getName(), " SIPRecvThreadTCP->Exception: for Socket: " + mySocket + " Exception: " + e);
				paused = true;
				try {
					mySocket.close();
				} catch (Exception es) {
				}
			}
		}

		Log.e(this.getName(), "Closing thread " + label);
	}

}
