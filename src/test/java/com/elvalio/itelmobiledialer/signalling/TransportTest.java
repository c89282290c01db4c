/*
 * Checks signalling transports between the service and sw. It covers registering over TCP, over
 * TLS with reconnection, over TLS under social bypass, and after falling back from TLS to TCP,
 * plus a TcpReceiver reading a split frame directly. start() applies key/value settings to a fresh
 * sw. register() starts the service as 1001 and returns the peer that sw.registrations holds for
 * it, whose toString names its transport. logged matches sw.log lines by prefix.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elvalio.itelmobiledialer.SwitchTestBase;
import com.elvalio.itelmobiledialer.signalling.receiver.TcpReceiver;
import com.elvalio.itelmobiledialer.stubs.SwitchStreams;
import com.elvalio.itelmobiledialer.stubs.SwitchStub;

import org.junit.Test;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class TransportTest extends SwitchTestBase {

    private boolean logged(String line) {
        synchronized (sw.log) {
            return sw.log.stream().anyMatch(l -> l.startsWith(line));
        }
    }

    /** The stand-in with these provisioning settings. */
    private void start(String... settings) throws Exception {
        newSwitch();
        // Settings come as key, value pairs; an odd count throws on the last key's missing value.
        for (int i = 0; i < settings.length; i += 2)
            sw.settings.setProperty(settings[i], settings[i + 1]);
        sw.start();
    }

    /** The service as 1001 until it registers; the stand-in's peer for 1001 (TCP, TLS or UDP). */
    private SwitchStub.Peer register() throws Exception {
        startService("1001", "secret");
        // Waiting for both the entry and the app's flag means the returned peer is the one that
        // registered.
        waitFor(() -> sw.registrations.containsKey("1001") && SIPProvider.registered, 12000);
        return sw.registrations.get("1001");
    }

    @Test
    public void registersOverTcpAndPings() throws Exception {
        start("dialerProtocolSequenceSignaling", "TCP");
        assertEquals("TCP", register().toString());
        waitFor(() -> logged("PING 1001"), 3000);
        // A prefix check, so any refused-ping line fails the test.
        assertFalse(logged("PING 1001 refused"));
    }

    @Test
    public void base64FramesBehindAHeaderAreReadBackIntact() throws Exception {
        start("dialerProtocolSequenceSignaling", "TCP", "tcpEncodeExtension", "101", "HEADER", "HDR4");
        assertEquals("TCP", register().toString());
        waitFor(() -> logged("PING 1001"), 3000);
    }

    @Test
    public void registersOverTlsAndAgainAfterTheSwitchDropsTheConnection() throws Exception {
        start("dialerProtocolSequenceSignaling", "TLS", "byteSaver", "2");
        SwitchStub.Peer first = register();
        assertEquals("TLS", first.toString());
        ((SwitchStreams.Link) first).close();
        // The peer's link is closed, as if the switch had dropped it. The reconnection must then
        // register again as a compact TLS REGISTER under byteSaver 2.
        waitFor(() -> logged("TLS compact REGISTER"), 3000);
        // A different peer object shows that a new connection registered.
        waitFor(() -> sw.registrations.get("1001") != first, 3000);
    }

    @Test
    public void registersOverTheTlsPoolUnderSocialBypass() throws Exception {
        start("dialerProtocolSequenceSignaling", "TLS", "enableSocialBypass", "1", "HEADER", "HDR4");
        assertEquals("TLS", register().toString());
    }

    @Test
    public void tlsThatFailsShiftsToTcp() throws Exception {
        start("dialerProtocolSequenceSignaling", "TLS,TCP");
        // With TLS off in sw.streams, TLS fails and the sequence should shift to TCP.
        sw.streams.tls = false;
        assertEquals("TCP", register().toString());
        assertEquals("TCP", SIPProvider.getConfig().getCurrentSignalingProtocol());
    }

    /** A frame whose length bytes arrive apart is read whole; the switch closing the connection closes the app's socket. */
    @Test
    public void tcpFrameInPiecesIsReadWholeAndItsEndClosesTheSocket() throws Exception {
        start();
        register();
        SIPProvider provider = service.get().sipProvider;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName(sw.host));
             Socket app = new Socket(sw.host, server.getLocalPort());
             Socket peer = server.accept()) {
            TcpReceiver receiver = new TcpReceiver(provider, "SIPRecvThreadTCP_test", null, false);
            receiver.start();
            receiver.changeSocket(app, 0);
            byte[] notify = ("NOTIFY sip:1001@" + sw.host + " SIP/2.0\r\nFrom: <sip:1009@" + sw.host + ">\r\nCSeq: 1 NOTIFY\r\n"
                    + "Content-Length: 4\r\n\r\nopen").getBytes(StandardCharsets.UTF_8);
            OutputStream out = peer.getOutputStream();
            Thread.sleep(300);
            // The high length byte goes alone, then 300 ms later the low byte and the body follow,
            // so the first read sees one byte. For example, a 300-byte frame would go as 1 and
            // then 44.
            out.write(notify.length >> 8);
            out.flush();
            Thread.sleep(300);
            out.write(notify.length & 0xff);
            out.write(notify);
            out.flush();
            waitFor(() -> provider.presenceStore.contains("1009"), 3000);
            // Closing the peer ends the stream, after which the receiver must close the app's
            // socket.
            peer.close();
            waitFor(app::isClosed, 3000);
            receiver.closeReceiver();
        }
    }
}
