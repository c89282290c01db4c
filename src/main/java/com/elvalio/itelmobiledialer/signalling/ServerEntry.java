/*
 * Holds one server's socket address and its counters. StunSendThread increments sendCount and
 * stamps lastSentTime for every request it sends to this server. InetSocketAddress tries to
 * resolve hostName when it is constructed.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;

public final class ServerEntry {
    final StunManager owner;
    InetSocketAddress address;
    int sendCount;
    int failCount;
    long lastSentTime;
    long lastResponseTime;

    public ServerEntry(StunManager stunManager, String hostName, int port) {
        owner = stunManager;
        address = new InetSocketAddress(hostName, port);
        sendCount = 0;
        failCount = 0;
        lastSentTime = 0;
        lastResponseTime = 0;
    }
}
