package com.elvalio.itelmobiledialer.media;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Sends media packets over TCP to the media proxy (SIPProvider.mediaProxyAddresses, the next one
 * after each failure), each in MtcpReceiver's frame with the provider's media id (bypassMode) and
 * random padding, as SocketManager frames TLS media. Media the proxy sends back on the connection
 * goes to the jitter buffer.
 */
public final class MediaSocketManagerTCP {

    private final SIPProvider provider;

    private final MtcpReceiver receiver;

    private Socket socket;

    private int failures;

    private volatile boolean stopped = true;

    public MediaSocketManagerTCP(SIPProvider provider) {
        this.provider = provider;
        receiver = new MtcpReceiver(provider, AudioGain.getInstance(provider), provider.mediaHandler);
        receiver.start();
    }

    /** True while stopped; the sender then resumes it. */
    public boolean isStopped() {
        return stopped;
    }

    public void resume() {
        stopped = false;
    }

    /** Closes the connection; packets are dropped until resume(). */
    public synchronized void stop() {
        stopped = true;
        receiver.stopReceiver();
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }
    }

    /** Nothing outlives stop() here. */
    public void reset() {
        stop();
    }

    public synchronized void send(DatagramPacket packet) throws IOException {
        if (stopped || SIPProvider.mediaProxyAddresses.isEmpty())
            return;
        try {
            if (socket == null) {
                socket = new Socket();
                socket.connect(SIPProvider.mediaProxyAddresses.get(failures % SIPProvider.mediaProxyAddresses.size()), 2000);
                socket.setTcpNoDelay(true);
                socket.setSoTimeout(20000);
                receiver.setSocket(socket, failures);
            }
            int min = SIPProvider.getConfig().dialerMinRandomLength, max = SIPProvider.getConfig().dialerMaxRandomLength;
            int padLength = max > min ? min + RandomUtil.randomInt() % (max - min) : min;
            socket.getOutputStream().write(MtcpReceiver.frame(packet.getData(), packet.getOffset(), packet.getLength(), provider.bypassMode, padLength));
        } catch (IOException e) {
            failures++;
            stop();
            throw e;
        }
    }
}
