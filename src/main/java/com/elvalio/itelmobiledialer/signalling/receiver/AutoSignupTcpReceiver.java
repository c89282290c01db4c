/*
 * Reads framed messages from a TCP socket and hands each body to
 * SIPProvider.processAutoSignupMessage. A frame is the configured number of header bytes, which
 * are dropped, then a two-byte length, then that many body bytes. The 1 s read timeout lets the
 * loop re-check running and provider.active. changeSocket swaps in a new socket and closes the old
 * one, and shutdown stops the loop and closes the socket.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.DataInputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class AutoSignupTcpReceiver extends Thread {

	volatile Socket socket = null;

	volatile boolean running = false;

	String label = "";

	private SIPProvider provider;

	public AutoSignupTcpReceiver(SIPProvider p, String label, Socket socket) {

		provider = p;
		Log.w("AutoSignupRecvThreadTCP", " new SIPRecvThreadTCP() : " + label);
		this.socket = socket;
		try {
			this.socket.setSoTimeout(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.label = label;
		this.running = true;
	}

	/**
	 * running is cleared before the close, so the loop does not start another read; the 100 ms
	 * sleep runs on the calling thread.
	 */
	public final void shutdown() {

		this.running = false;
		try {
			this.socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.interrupt();
		try {
			this.sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final synchronized void changeSocket(Socket s, String from) {

		Log.w("AutoSignupRecvThreadTCP", "changeSocket called from : " + from);

		Socket old = this.socket;
		this.socket = s;

		try {
			this.socket.setSoTimeout(1000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (old != null) {
			try {
				old.close();
			} catch (Exception e) {
				Log.e("AutoSignupRecvThreadTCP", "In " + label + " Could not close Socket");
			}
		}
		interrupt();
	}

	@Override
	public final void run() {

		// Starts at 2000 bytes and is replaced by a bigger buffer when a frame declares more, so
		// the largest possible frame, 65535 bytes, still fits.
		ByteArray in = new ByteArray(2000);

		running = true;

		while (provider.active && running) {
			in.reset();
			// An error on a socket that changeSocket has replaced since only moves on to the new one.
			Socket current = socket;
			try {
				// A null or closed socket ends the thread rather than waiting for a replacement.
				if (socket != null && socket.isClosed() == false) {
					// read header
					int l = 0;
					while (l < SIPProvider.getConfig().getHeaderLength()) {
						l += socket.getInputStream().read(in.arr, l, SIPProvider.getConfig().getHeaderLength() - l);
					}

					// two-byte big-endian message length
					new DataInputStream(socket.getInputStream()).readFully(in.arr, 0, 2);

					// Example: length bytes 0x01 0x2C give 300, which fits; 0x10 0x00 give 4096,
					// which exceeds 2000 and allocates a 4096-byte buffer.
					l = ((in.arr[0] & 0xFF) << 8) | (in.arr[1] & 0xFF);

					if (l > in.arr.length) {
						in = new ByteArray(l);
					}
					in.reset();
					int g = 0;
					while (g < l) {
						g += socket.getInputStream().read(in.arr, g, l - g);
					}
					in.length = l;

					provider.processAutoSignupMessage(in.arr, in.length);
				} else {
					Log.e("AutoSignupRecvThreadTCP", "In " + label
							+ " socket is null or closed. So closing thread in SIPProvider line number 5442");
					break;
				}
			} catch (SocketTimeoutException ste) {
				// read timed out, poll again
			} catch (Exception e) {
				e.printStackTrace();
				// Any other error on the current socket closes it and ends the loop.
				if (current == socket) {
					shutdown();
				}
			}
		}
		Log.e("out of while", "grrrr:(");
	}
}
