package com.elvalio.itelmobiledialer.media;

import java.net.InetSocketAddress;
import java.util.List;

/**
 * Keeps the media proxies on the call's media port when media uses a fixed port
 * (StunInfo.useFixedPortMedia): SIPProvider.tlsMediaManager / tcpMediaManager.
 */
public final class MediaPortManager {

    private final List<InetSocketAddress> proxies;

    public MediaPortManager(List<InetSocketAddress> proxies) {
        this.proxies = proxies;
    }

    /** Points every proxy address at the port; connections opened from now on use it. */
    public void switchPort(int port) {
        for (int i = 0; i < proxies.size(); i++) {
            InetSocketAddress proxy = proxies.get(i);
            if (proxy.getPort() != port)
                proxies.set(i, new InetSocketAddress(proxy.getAddress(), port));
        }
    }
}
