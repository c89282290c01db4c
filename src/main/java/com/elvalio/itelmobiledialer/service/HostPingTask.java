/*
 * Probes one host: it resolves the name, opens a TCP connection to port 443, sends HostPinger's
 * probe bytes and reads a reply. It reports the result through the pinger's shared success and
 * completion counters.
 */
package com.elvalio.itelmobiledialer.service;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

final class HostPingTask implements Runnable {
    final HostPinger pinger;

    String host;

    InetAddress address;

    HostPingTask(HostPinger pinger, String host) {
        this.pinger = pinger;
        this.host = host;
    }

    public final void run() {
        try {
            this.address = InetAddress.getByName(this.host);
            try (Socket socket = new Socket(this.address, 443)) {
                // The 3000 ms timeout covers reads only, not the connect. A host that never
                // answers ends in a SocketTimeoutException, caught as an IOException.
                socket.setSoTimeout(3000);
                socket.getOutputStream().write(HostPinger.getProbeRequest());
                int len = HostPinger.readResponse(socket.getInputStream());
                // A reply counts as a success only when readResponse returns a positive length.
                if (len > 0) {
                    this.pinger.successCount += 1;
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached after a success and after either caught exception, so completedCount counts
        // attempts that failed to resolve, connect or read.
        this.pinger.completedCount += 1;
    }
}
