/*
 * Reads framed SIP messages from a TCP socket supplied by changeSocket and hands each to
 * SIPProvider.processMessage. It starts paused and without a socket, waiting on its own monitor.
 * changeSocket closes the old socket, installs the new one with a 30 s timeout, unpauses the loop
 * and wakes it. pauseReceiving makes the loop wait again at its next pass, and closeReceiver stops
 * it. A frame is dropped header bytes, a two-byte length, then the body. The body may be
 * Base64-decoded and then passed through decodeTcpData. In single-message mode each socket carries
 * one message and is reported to the ConnectionListener through removeSocket.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.Base64Encoder;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.DataInputStream;
import java.io.EOFException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public final class TcpReceiver extends Thread {

	Socket socket = null;

	/**
	 * The id given with the socket in changeSocket; -1 until the first one arrives.
	 */
	public int socketId = -1;

	volatile boolean running;

	volatile boolean paused;

	ConnectionListener listener;

	boolean singleMessage = false;

	private SIPProvider provider;

	public TcpReceiver(SIPProvider p, String label, ConnectionListener listener, boolean singleMessage) {

		super(label);
		provider = p;
		this.listener = listener;
		this.singleMessage = singleMessage;
		Log.w(getName(), " new SIPRecvThreadTCP() : " + label);
		paused = true;
		this.running = true;
	}

	public final void pauseReceiving() {

		Log.w(getName(), "pauseReceiving()");
		paused = true;
	}

	/**
	 * Locks the same monitor that run waits on. Closing the old socket ends a read blocked on it,
	 * and the catch in run then closes only that old socket. The interrupt and the notify both
	 * bring a waiting loop back to the top, where it picks up the new socket.
	 */
	public final void changeSocket(Socket s, int socketId) {
		synchronized (this) {
			Log.w(getName(), "changeSocket called from : " + socketId);
			Socket old = this.socket;
			if (old != null) {
				try {
					old.getOutputStream().close();
					old.getInputStream().close();
					old.close();
				} catch (Exception e) {
				}
			}

			try {
				sleep(5);
			} catch (Exception e) {
				e.printStackTrace();
			}

			this.socket = s;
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
		}
	}

	/**
	 * running is cleared first so the loop exits once the closed socket ends its read or the
	 * notify ends its wait; with no socket yet, the close fails and is only logged.
	 */
	public final void closeReceiver() {

		Log.w(getName(), "closeReceiver()");
		running = false;
		try {
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		synchronized (this) {
			notify();
		}
		interrupt();
		try {
			sleep(100);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public final void run() {

		ByteArray in = new ByteArray(2000);

		while (provider.active && running) {
			in.reset();
			// An error closes the socket of this pass, not one that changeSocket has put in since.
			Socket current = socket;
			try {
				if (paused || current == null || current.isClosed() == true) {
					synchronized (this) {
						Log.i(getName(), " Socket closed.. going to wait");
						wait();
					}
				} else {
					Log.i(getName(), " Waiting to receive data");

					// read header
					int l = 0;
					// Reads and drops the configured header bytes. The end of the stream is an error,
					// which closes the socket.
					while (l < SIPProvider.getConfig().getHeaderLength()) {
						int r = current.getInputStream().read(in.arr, l, SIPProvider.getConfig().getHeaderLength() - l);
						l += r;
						if (r < 0) {
							throw new EOFException();
						}
					}

					// two-byte big-endian message length
					new DataInputStream(current.getInputStream()).readFully(in.arr, 0, 2);

					// Example: bytes 0x01 0x2C give 300 body bytes; 0x10 0x00 give 4096, more than
					// the 2000-byte buffer, so a 4096-byte buffer is allocated.
					l = ((in.arr[0] & 0xFF) << 8) | (in.arr[1] & 0xFF);

					if (l > in.arr.length) {
						in = new ByteArray(l);
					}
					in.reset();
					int g = 0;
					while (g < l) {
						int r = current.getInputStream().read(in.arr, g, l - g);
						g += r;
						if (r < 0) {
							throw new EOFException();
						}
					}
					in.length = l;
					// With singleMessage set, the socket carries one message: it is closed and
					// the listener told before the message is processed.
					if (singleMessage) {
						try {
							current.close();
						} catch (Exception e) {
							e.printStackTrace();
						}
						listener.removeSocket(current);
					}
					// Only when tcpEncodeExtension is "101" is the body Base64-decoded in place,
					// and the decoded size becomes the new length.
					if (!SIPProvider.getConfig().tcpEncodeExtension.isEmpty() && SIPProvider.getConfig().tcpEncodeExtension.toString().equals("101")) {
						in.length = Base64Encoder.decode(in.arr, in.offset, in.length);
					}

					// When a header length is configured, decodeTcpData is applied to the body
					// before processing.
					if (SIPProvider.getConfig().getHeaderLength() > 0) {
						SIPProvider.decodeTcpData(in);
					}
					provider.processMessage(in);
				}
			} catch (SocketTimeoutException e) {
				// A timeout or an interrupt keeps the socket and retries. Every other error closes
				// the socket of this pass, and in single-message mode reports it. After a socket
				// is closed, the loop waits until changeSocket supplies another one.
				Log.w(getName(), " SIPRecvThreadTCP->SocketTimeoutException: for Socket: " + socket + " Exception: " + e);
			} catch (InterruptedException e) {
				Log.w(getName(), " SIPRecvThreadTCP->InterruptedException: for Socket: " + socket + " Exception: " + e);
			} catch (SocketException se) {
				Log.e(getName(), " SIPRecvThreadTCP->SocketException: for Socket: " + socket + " Exception: " + se);
				try {
					current.close();
				} catch (Exception e) {
				}

				if (singleMessage) {
					listener.removeSocket(current);
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				Log.e(getName(), " SIPRecvThreadTCP->ArrayIndexOutOfBoundsException: for Socket: " + socket + " Exception: " + e);
				try {
					current.close();
				} catch (Exception e2) {
				}

				if (singleMessage) {
					listener.removeSocket(current);
				}
			} catch (Exception e) {
				Log.e(getName(), " SIPRecvThreadTCP->Exception: for Socket: " + socket + " Exception: " + e);
				try {
					current.close();
				} catch (Exception e2) {
				}

				if (singleMessage) {
					listener.removeSocket(current);
				}
			}
		}
		Log.e(getName(), " OUT OF WHILE ");
	}
}
