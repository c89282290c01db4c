package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * The UDP social bypass: media goes out from socialMediaSocketCount sockets (4 to 25, as
 * SocketManager's slots) in turn, moving to the next after socialPacketSendingLimit packets, as
 * counted by the provider (onSocialPacketSent).
 */
final class MediaSocketManagerUDP {

    private final SIPProvider provider;

    private final DatagramSocket[] sockets;

    MediaSocketManagerUDP(SIPProvider provider) {
        this.provider = provider;
        sockets = new DatagramSocket[Math.max(4, Math.min(25, SIPProvider.getConfig().socialMediaSocketCount))];
    }

    synchronized void send2(DatagramPacket packet) throws IOException {
        int i = provider.socialPacketsSent / Math.max(1, SIPProvider.getConfig().socialPacketSendingLimit) % sockets.length;
        if (sockets[i] == null)
            sockets[i] = new DatagramSocket();
        sockets[i].send(packet);
    }

    synchronized void stop() {
        for (int i = 0; i < sockets.length; i++) {
            if (sockets[i] != null)
                sockets[i].close();
            sockets[i] = null;
        }
    }
}
