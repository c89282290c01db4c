package com.elvalio.itelmobiledialer.service;

import java.io.IOException;
import java.io.InputStream;

/**
 * Probes each host on port 443, one after another; when all are done, bypassRestricted tells
 * whether none of them answered.
 */
final class HostPinger extends Thread {

    int completedCount;

    int successCount;

    private final String[] hosts;

    HostPinger(String[] hosts) {
        super("HostPinger");
        this.hosts = hosts;
    }

    static byte[] getProbeRequest() {
        return "HEAD / HTTP/1.0\r\n\r\n".getBytes();
    }

    /**
     * Bytes of the reply's first read, -1 when the host closed without a reply.
     */
    static int readResponse(InputStream in) throws IOException {
        return in.read(new byte[1024]);
    }

    @Override
    public void run() {
        for (String host : hosts) {
            new HostPingTask(this, host).run();
        }
        if (completedCount == hosts.length) {
            DialerService.bypassRestricted = successCount == 0;
            android.util.Log.i("HostPinger", successCount + " of " + hosts.length + " hosts answered");
        }
    }
}
