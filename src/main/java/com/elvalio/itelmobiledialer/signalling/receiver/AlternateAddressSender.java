/*
 * Started by a UdpReceiver created with keepAlive, it sends a fixed 20-byte datagram from that
 * receiver's socket to each configured alternate signalling address every 200 ms. It waits on the
 * receiver's pauseLock while the receiver is paused, has no open socket or has received a packet;
 * changeSocket and closeReceiver notify that lock.
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.DialerService.ConnectionType;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.util.ArrayList;

final class AlternateAddressSender implements Runnable {

	final UdpReceiver receiver;

	AlternateAddressSender(UdpReceiver t) {
		receiver = t;
	}

	// probes the alternate signalling addresses until the receiver gets a packet
	@Override
	public final void run() {
		DatagramPacket pack = new DatagramPacket("12365478998745463313".getBytes(), 20);

		while (receiver.provider.active && receiver.active) {
			try {
				if (receiver.paused || receiver.socket == null || receiver.socket.isClosed() || receiver.received) {
					synchronized (receiver.pauseLock) {
						receiver.pauseLock.wait();
					}
				} else {
					// On an active VPN or WiFi connection it pauses the receiver itself, which
					// stops the receiver's reads too, and the next pass then waits on pauseLock.
					if (DialerService.connectionTypeActive && (DialerService.connectionType == ConnectionType.VPN || DialerService.connectionType == ConnectionType.WIFI)) {
						receiver.paused = true;
						continue;
					}
					for (InetSocketAddress addr : (ArrayList<InetSocketAddress>) SIPProvider.getConfig().alternateSignallingAddress) {
						pack.setSocketAddress(addr);
						receiver.socket.send(pack);
					}
					Thread.sleep(200);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
