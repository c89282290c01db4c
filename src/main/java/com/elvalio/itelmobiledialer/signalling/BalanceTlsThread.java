/*
 * Sends one balance request to the provider's balance server over a TLS connection on its own
 * thread and passes the reply to the provider. Unlike the TCP variant, it adds no header or length
 * prefix: the packet is written as is, and the reply is whatever a single read returns into a
 * 2000-byte buffer.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.TlsConnection;
import com.elvalio.itelmobiledialer.util.ByteArray;

final class BalanceTlsThread extends Thread {

	final SIPProvider provider;
	TlsConnection tlsConnection;
	ByteArray packet = new ByteArray(2000);

	public BalanceTlsThread(SIPProvider provider, ByteArray packet) {
		super();
		this.provider = provider;
		this.packet.copy(packet);
		start();
	}

	@Override
	public final void run() {
		try {
			tlsConnection = new TlsConnection();
			tlsConnection.connect(provider.balanceServerAddress);
			tlsConnection.write(packet.arr, packet.offset, packet.length);
			Log.i("SIPProvider", "Balance Packet sent using TLS length "
					+ packet.length);

			ByteArray data = new ByteArray(2000);
			// Only one read call is made, so the reply length is whatever that call returns.
			data.length = tlsConnection.read(data.arr);
			Log.i("SIPProvider", "Balance Packet read using TLS length "
					+ data.length);
			provider.handleReceivedPacket(data, provider.balanceServerAddress);

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			tlsConnection.close();
		}

	}
}
