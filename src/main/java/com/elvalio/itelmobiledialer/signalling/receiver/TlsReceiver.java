/*
 * Reads from a TlsConnection and passes each read to SIPProvider.processMessage, first through
 * decodeTcpData when a header length is configured. A 3 s read timeout lets the loop re-check
 * running and provider.active. The constructor and changeConnection can each send a registration.
 * On an I/O error while the connection reports connected and the thread runs, it calls
 * provider.reconnectTls and switches to provider.tlsConnection with a new registration.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.TlsConnection;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.IOException;
import java.net.SocketTimeoutException;

public final class TlsReceiver extends Thread {

	volatile TlsConnection connection = null;

	boolean running = false;

	String label = "";

	private SIPProvider provider;

	public TlsReceiver(SIPProvider p, String label, TlsConnection c, boolean sendregistration) {

		provider = p;
		Log.w("SIPRecvThreadTLS", " new SIPRecvThreadTLS() : " + label);
		this.connection = c;
		try {
			this.connection.setSoTimeout(3000);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.label = label;
		this.running = true;

		// Registration is sent only when asked for, the configured switch address is valid, and
		// both user name and password are non-empty; byteSaver 2 selects
		// sendByteSaverRegistration(60), any other value register(60).
		if (sendregistration && !SIPProvider.getConfig().invalidSwitchIpAndPort() && provider.getUserInfo().getUserName().length() > 0 && provider.getUserInfo().getPassword().length() > 0) {
			Log.w("SIPRecvThreadTLS", "Sending registration message");
			if (SIPProvider.getConfig().byteSaver == 2)
				provider.sendByteSaverRegistration(60);
			else
				provider.register(60);
		}
	}

	/**
	 * Closes provider.tlsConnection, not the connection field; running is cleared first so the
	 * error from that close does not lead to a reconnect.
	 */
	public final void shutdown() {

		this.running = false;
		try {
			provider.tlsConnection.close();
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

	public final void changeConnection(TlsConnection c, boolean sendregistration, String from) {

		Log.w("SIPRecvThreadTLS", "changeSocket called from : " + from);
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
				Log.e("SIPRecvThreadTLS", "In " + label + " Could not close Socket");
			}
		}

		if (sendregistration && !SIPProvider.getConfig().invalidSwitchIpAndPort() && provider.getUserInfo().getUserName().length() > 0 && provider.getUserInfo().getPassword().length() > 0) {
			Log.w("SIPRecvThreadTLS", "Sending registration message");
			if (SIPProvider.getConfig().byteSaver == 2)
				provider.sendByteSaverRegistration(60);
			else
				provider.register(60);
		}
		interrupt();
		Log.w("SIPRecvThreadTLS", "Socket changing Done");
	}

	@Override
	public final void run() {

		ByteArray cin = new ByteArray(2000);

		while (provider.active && running) {
			cin.reset();
			try {
				if (connection != null) {
					cin.length = connection.read(cin.arr);
					if (SIPProvider.getConfig().getHeaderLength() > 0) {
						SIPProvider.decodeTcpData(cin);
					}
					provider.processMessage(cin);

				} else {
					Log.e("SIPRecvThreadTLS", "In " + label + " socket is null in SIPProvider");
				}
			} catch (SocketTimeoutException ste) {
				// read timed out, poll again
			} catch (Exception e) {
				Log.e("SIPRecvThreadTLS", "In " + label + " SIPRecvThreadTLS->Exception: " + e.getMessage());
				e.printStackTrace();
				// A reconnect needs the failed connection to still report connected and the thread
				// to be running; otherwise the loop just retries on the same connection.
				if (e instanceof IOException) {
					if (connection.isConnected()) {
						if (running) {
							try {
								provider.reconnectTls();
								changeConnection(provider.tlsConnection, true, "IOException");
							} catch (Exception e2) {
								e2.printStackTrace();
							}

						}
					}
				}
			}
		}
		Log.e("SIPRecvThreadTLS", "Closing thread " + label);
	}
}
