/*
 * Reads from a TlsConnection and passes each read buffer and its length to
 * SIPProvider.processAutoSignupMessage as one message, without framing. The connection gets a 3 s
 * read timeout so the loop re-checks running and provider.active. On an I/O error it connects
 * afresh to provider.tlsServerAddress, stores that in provider.autoSignupTlsConnection, and
 * switches to it through changeConnection. shutdown stops the loop and closes the current
 * connection.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.TlsConnection;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.SocketTimeoutException;

public final class AutoSignupTlsReceiver extends Thread {

	volatile TlsConnection connection = null;

	volatile boolean running = false;

	String label = "";

	private SIPProvider provider;

	public AutoSignupTlsReceiver(SIPProvider p, String label, TlsConnection c) {

		provider = p;
		Log.w("AutoSignupRecvThreadTLS", " new SIPRecvThreadTLS() : " + label);
		this.connection = c;
		try {
			this.connection.setSoTimeout(3000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.label = label;
		this.running = true;
	}

	/**
	 * running is cleared before the connection is closed, so the I/O error that the close may
	 * raise in run does not trigger a reconnect.
	 */
	public final void shutdown() {

		this.running = false;
		try {
			this.connection.close();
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

	/**
	 * The new connection is stored before the old one is closed, so a failed read on the old one
	 * is followed by reads on the new one.
	 */
	public final void changeConnection(TlsConnection c, String from) {

		Log.w("AutoSignupRecvThreadTLS", "changeSocket called from : " + from);
		TlsConnection old = this.connection;
		this.connection = c;
		try {
			this.connection.setSoTimeout(3000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (old != null) {
			try {
				old.close();
			} catch (Exception e) {
				Log.e("AutoSignupRecvThreadTLS", "In " + label + " Could not close Socket");
			}
		}
		interrupt();
		Log.w("AutoSignupRecvThreadTLS", "Socket changing Done");
	}

	@Override
	public final void run() {

		ByteArray cin = new ByteArray(2000);

		while (provider.active && running) {
			cin.reset();
			try {
				if (connection != null) {
					cin.length = connection.read(cin.arr);
					provider.processAutoSignupMessage(cin.arr, cin.length);
				} else {
					// With no connection the loop keeps polling until one is set or the thread
					// stops.
					Log.e("AutoSignupRecvThreadTLS", "In " + label + " socket is null in SIPProvider");
				}
			} catch (SocketTimeoutException ste) {
				// read timed out, poll again
			} catch (Exception e) {
				Log.e("AutoSignupRecvThreadTLS", "In " + label + " AutoSignupRecvThreadTLS->Exception: " + e.getMessage());
				e.printStackTrace();
				// On an I/O error, while the provider is active (its stop closes the connection) and
				// the thread is running, a new connection to tlsServerAddress replaces it, dropped or
				// dead.
				if (e instanceof IOException) {
					if (provider.active) {
						if (running) {
							// reconnect with a fresh connection
							try {
								provider.autoSignupTlsConnection = new TlsConnection();
								provider.autoSignupTlsConnection.connect(provider.tlsServerAddress);
								changeConnection(provider.autoSignupTlsConnection, "IOException");
							} catch (Exception e2) {
								e2.printStackTrace();
							}
						}
					}
				}
			}
		}
		Log.e("AutoSignupRecvThreadTLS", "Closing thread " + label);
	}
}
