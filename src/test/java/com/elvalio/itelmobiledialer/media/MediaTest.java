/*
 * Media tests against the SwitchStub switch, which records the packets it receives per protocol
 * and can send media back by media id. provision() registers the service and then points media at
 * the switch by hand, and startSender() feeds the recorder a tone and starts a MediaDataSender.
 * The tests cover RTP over UDP with hold music, pause and resume, DTMF events, framed TCP and TLS
 * media, and social bypass rotation. They also cover incoming media receivers, media protocol
 * shifts after failed connections, and buffered media when rotation finds no connection.
 */
package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.SwitchTestBase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import javax.net.ssl.SSLSocket;

import com.elvalio.itelmobiledialer.tls.TlsConnection;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Media without call signalling: the media address and proxies are set on the provider by hand.
 */
public class MediaTest extends SwitchTestBase {

    private SIPProvider provider;

    private MediaDataSender sender;

    /** The stand-in with these settings, the service registered through it, media aimed at it. */
    private void provision(String... settings) throws Exception {
        // Settings arrive as key and value pairs and go into the switch before it starts, so the
        // service gets them when it registers. An odd count would index past the array.
        newSwitch();
        for (int i = 0; i < settings.length; i += 2)
            sw.settings.setProperty(settings[i], settings[i + 1]);
        sw.start();
        provider = startService("1001", "secret").sipProvider;
        waitFor(() -> SIPProvider.registered, 10000);
        // Both address lists are emptied, leaving only the addresses each test adds. answered
        // marks the call as answered without any call signalling.
        SIPProvider.mediaProxyAddresses.clear();
        SIPProvider.incomingMediaSocketAddresses.clear();
        provider.mediaSocket = new DatagramSocket();
        provider.mediaAddress = new InetSocketAddress(sw.host, sw.media.udp.getLocalPort());
        provider.getCallScreen().answered = true;
    }

    /** A sender recording a 8000-amplitude tone. */
    private void startSender() throws Exception {
        // Every read fills the whole request with a sine wave of amplitude 8000, the phase
        // stepping 0.3 radians per sample.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private double phase;

            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++)
                    buffer[offset + i] = (short) (8000 * Math.sin(phase += 0.3));
                return size;
            }
        });
        sender = new MediaDataSender(provider);
        // The sender is resumed only after its thread has reached its wait.
        waitFor(() -> sender.getState() == Thread.State.WAITING, 5000);
        sender.resumeSending();
    }

    @After
    public void stopSender() {
        if (sender != null)
            sender.shutdownSending();
    }

    private static int u16(byte[] b, int pos) {
        // Big-endian 16-bit read: the bytes 0x01 and 0x40 give 320.
        return (b[pos] & 0xFF) << 8 | (b[pos + 1] & 0xFF);
    }

    @Test
    public void voiceAndHoldMusicGoOutAsRtpOverUdp() throws Exception {
        provision();
        startSender();
        List<byte[]> got = sw.media.packets("UDP");
        waitFor(() -> got.size() >= 4, 5000);
        byte[] a = got.get(1), b = got.get(2);
        // RTP header, then 4 frames of 10 bytes from the codec
        assertEquals(12 + 40, a.length);
        // 0x80 is RTP version 2 with no padding, extension or CSRCs, and 0x12 is payload type 18,
        // G.729, with the marker clear.
        assertEquals(0x80, a[0] & 0xFF);
        assertEquals(0x12, a[1]);
        assertEquals(u16(a, 2) + 1, u16(b, 2));
        // The timestamp is built as a long so that a set top bit doesn't make it negative. It
        // advances 320 per packet: four 10 ms G.729 frames of 80 samples each at 8 kHz.
        long ts = (long) u16(a, 4) << 16 | u16(a, 6);
        assertEquals(ts + 320, (long) u16(b, 4) << 16 | u16(b, 6));

        byte[] music = new byte[40];
        try (InputStream in = app.getAssets().open("hold_music.g729")) {
            // One packet's payload of hold music is the asset's first 40 bytes, looked for after
            // the 12-byte header once onHold is set.
            assertEquals(40, in.read(music));
        }
        provider.onHold = true;
        waitFor(() -> got.stream().anyMatch(p -> Arrays.equals(music, Arrays.copyOfRange(p, 12, p.length))), 5000);
    }

    @Test
    public void resumeWhileTheSenderIsStillPausingIsNotLost() throws Exception {
        provision();
        startSender();
        List<byte[]> got = sw.media.packets("UDP");
        waitFor(() -> got.size() >= 2, 5000);
        // Reflection reaches the private lock and recorder. While the test thread holds pauseLock,
        // the sender shows as BLOCKED at the point where it tries to take that lock.
        Field lock = MediaDataSender.class.getDeclaredField("pauseLock"), recorder = MediaDataSender.class.getDeclaredField("audioRecorder");
        lock.setAccessible(true);
        recorder.setAccessible(true);
        // the resume comes once the sender has released its recorder, before it waits
        synchronized (lock.get(sender)) {
            sender.pauseSending();
            waitFor(() -> {
                try {
                    return recorder.get(sender) == null && sender.getState() == Thread.State.BLOCKED;
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }, 5000);
            sender.resumeSending();
        }
        // Three more packets after the lock is let go show that sending went on after the resume.
        int sent = got.size();
        waitFor(() -> got.size() >= sent + 3, 5000);
    }

    private List<byte[]> events(int event) {
        // Keeps payload type 101, with the marker bit masked off, whose first payload byte is the
        // RFC 2833 event code: '5' is 5 and '#' is 11.
        return sw.media.packets("UDP").stream().filter(p -> (p[1] & 0x7F) == 101 && p[12] == event).collect(Collectors.toList());
    }

    @Test
    public void dtmfKeysBecomeRfc2833EventPackets() throws Exception {
        provision();
        startSender();
        waitFor(() -> sw.media.packets("UDP").size() >= 2, 5000);
        sender.setDtmfKey('5');
        waitFor(() -> events(5).size() >= 11, 5000);
        sender.setDtmfKey('#');
        waitFor(() -> events(11).size() >= 11, 5000);
        // The pause lets any extra event packets arrive, so that exactly 11 per key are counted
        // after sending has settled.
        Thread.sleep(200);
        for (int event : new int[]{5, 11}) {
            List<byte[]> e = events(event);
            assertEquals(11, e.size());
            for (int i = 0; i < 11; i++) {
                byte[] p = e.get(i);
                // 16 bytes are the 12-byte header plus the 4-byte event: code, end flag with
                // volume, and a 16-bit duration. 0xE5 is the marker bit with type 101.
                assertEquals(16, p.length);
                assertEquals(0xE5, p[1] & 0xFF);
                // one timestamp for the whole event; the end flag on the last three only
                assertEquals(u16(e.get(0), 4), u16(p, 4));
                assertEquals(i >= 8 ? 0x80 : 0, p[13] & 0xFF);
                // The first three packets carry duration 320, and the duration then grows with
                // each packet up to index 8. The last two end packets are not compared. The final
                // durations are 0x500 (1280) for '5' and 0x4B0 (1200) for '#'.
                assertTrue(i < 3 ? u16(p, 14) == 320 : u16(p, 14) > u16(e.get(i - 1), 14) || i > 8);
            }
            assertEquals(event == 5 ? 0x500 : 0x4B0, u16(e.get(10), 14));
        }
    }

    /** Media over TCP or TLS: byte-saver packets in the framing with media id 7 and padding. */
    private void framedMedia(String protocol) throws Exception {
        // TCP or TLS carries the media, with byte saver on, the configured RTP header "ABCD", and
        // between 2 and 9 random padding bytes per frame.
        provision("dialerProtocolSequenceMedia", protocol, "useTCPforRTP", "1", "byteSaver", "1",
                "RTP_HEADER", "ABCD", "dialerMinRandomLength", "2", "dialerMaxRandomLength", "9");
        // bypassMode 7 is the media id the switch is then expected to list among its peers.
        provider.bypassMode = 7;
        SIPProvider.mediaProxyAddresses.add(new InetSocketAddress(sw.host,
                protocol.equals("TCP") ? sw.media.tcp.getLocalPort() : sw.media.tls.getLocalPort()));
        startSender();
        List<byte[]> got = sw.media.packets(protocol);
        waitFor(() -> got.size() >= 4, 8000);
        assertTrue(sw.media.peers.containsKey(7));
        for (int i = 1; i < 4; i++) {
            byte[] p = got.get(i), q = got.get(i - 1);
            // 4 header bytes, 4 frames of 10 bytes, the sequence low byte first
            assertEquals(4 + 40 + 2, p.length);
            // The sequence is in bytes 44 and 45, low byte first: 0xFF then 0x00 is 255, and the
            // next packet's 0x00 then 0x01 is 256.
            assertEquals((q[44] & 0xFF | q[45] << 8) + 1, p[44] & 0xFF | p[45] << 8);
        }
        assertTrue(sw.media.packets("UDP").isEmpty());
    }

    @Test
    public void mediaOverTcpReachesTheSwitchFramed() throws Exception {
        framedMedia("TCP");
    }

    @Test
    public void mediaOverTlsReachesTheSwitchFramed() throws Exception {
        framedMedia("TLS");
    }

    private static byte[] rtp(int seq) {
        // 22 bytes: a version 2 header with the sequence in its low byte only, then 10 payload
        // bytes all equal to seq, so each payload names its own sequence.
        byte[] p = new byte[22];
        p[0] = (byte) 0x80;
        p[3] = (byte) seq;
        Arrays.fill(p, 12, 22, (byte) seq);
        return p;
    }

    @Test
    public void socialBypassReadsTheSwitchsMediaOnTheNewestConnection() throws Exception {
        // A new connection every 5 packets, 4 receiver slots and at most 3 TLS connections, with
        // the same proxy listed twice.
        provision("dialerProtocolSequenceMedia", "ETI-SOCIAL", "useTCPforRTP", "1", "enableSocialBypass", "1",
                "socialPacketSendingLimit", "5", "socialMediaSocketCount", "4", "maxNumberOfTLSConnection", "3");
        provider.bypassMode = 7;
        InetSocketAddress proxy = new InetSocketAddress(sw.host, sw.media.tls.getLocalPort());
        SIPProvider.mediaProxyAddresses.add(proxy);
        SIPProvider.mediaProxyAddresses.add(proxy);
        startSender();
        // a new connection every 5 packets, each receiver slot has had one before
        waitFor(() -> sw.media.packets("TLS").size() >= 30, 10000);
        PacketQueue jitter = provider.mediaHandler;
        // sent again while the newest connection is the one just dropped
        waitFor(() -> {
            try {
                // The send repeats until the jitter buffer gets data. A send on a connection that
                // has just been dropped throws and is tried again on the next round.
                sw.media.send(7, rtp(1));
            } catch (java.io.IOException e) {
                // dropped; the next one comes
            }
            return !jitter.isEmpty();
        }, 5000);
        assertArrayEquals(Arrays.copyOfRange(rtp(1), 12, 22), Arrays.copyOf(jitter.dequeue().data, 10));
    }

    @Test
    public void incomingTcpMediaLandsInTheJitterBufferInOrderWithoutDuplicates() throws Exception {
        provision("RTP_HEADER", "ABCD", "dialerMinRandomLength", "2", "dialerMaxRandomLength", "9");
        // On connecting, the receiver sends a dummy frame carrying media id 42, which tells the
        // switch which connection carries that id.
        SIPProvider.incomingMediaSocketAddresses.add(new InetSocketAddress(sw.host, sw.media.tcp.getLocalPort()));
        IncomingMediaSocketMtcp incoming = new IncomingMediaSocketMtcp(provider);
        incoming.createReceiverAndSendDummyData(42);
        // the dummy frame announced media id 42 on that connection
        waitFor(() -> sw.media.peers.containsKey(42), 5000);
        // The packets come out of order and 2 comes twice, yet the queue must hand back 1 to 4 in
        // order and drop the duplicate.
        for (int seq : new int[]{1, 3, 2, 2, 4})
            sw.media.send(42, rtp(seq));
        PacketQueue jitter = provider.mediaHandler;
        waitFor(() -> jitter.shouldNotify(4), 5000);
        // Gives a late duplicate time to arrive before the queue is drained and checked empty.
        Thread.sleep(200);
        for (int seq = 1; seq <= 4; seq++) {
            Packet p = jitter.dequeue();
            assertEquals(seq, p.getSequenceNumber());
            assertArrayEquals(Arrays.copyOfRange(rtp(seq), 12, 22), Arrays.copyOf(p.data, p.length));
        }
        assertTrue(jitter.isEmpty());
        incoming.stop();
    }

    /** An incoming media address that refuses is given up after its tries; the next one still opens. */
    @Test
    public void incomingMediaGoesOnPastAnAddressThatRefuses() throws Exception {
        provision();
        // Binding an ephemeral port on the switch's address and then closing it leaves a port
        // where connections are refused.
        ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName(sw.host));
        gone.close();
        IncomingMediaSocketMtcp tcp = new IncomingMediaSocketMtcp(provider);
        IncomingMediaSocketMtls tls = new IncomingMediaSocketMtls(provider);
        // Round 42 runs the TCP receiver and round 43 the TLS one, each with the refusing address
        // first and the switch's real listener second.
        for (int id : new int[]{42, 43}) {
            SIPProvider.incomingMediaSocketAddresses.clear();
            SIPProvider.incomingMediaSocketAddresses.add(new InetSocketAddress(sw.host, gone.getLocalPort()));
            SIPProvider.incomingMediaSocketAddresses.add(new InetSocketAddress(sw.host,
                    (id == 42 ? sw.media.tcp : sw.media.tls).getLocalPort()));
            // Runs on its own thread with a 10-second join, because the receiver keeps retrying
            // while its address list has entries.
            Thread start = new Thread(() -> {
                try {
                    if (id == 42)
                        tcp.createReceiverAndSendDummyData(id);
                    else
                        tls.createReceiverAndSendDummyData(id);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            start.start();
            start.join(10000);
            if (start.isAlive())
                // an empty list ends the retrying
                SIPProvider.incomingMediaSocketAddresses.clear();
            assertFalse(start.isAlive());
            waitFor(() -> sw.media.peers.containsKey(id), 5000);
            tcp.stop();
            tls.stop();
        }
    }

    /** A TLS media proxy of the test's own: it drops the first connections unanswered and keeps the others' ends. */
    private List<Socket> proxy(ServerSocket server, int dropped) {
        // A CopyOnWriteArrayList, because the accept thread adds ends while the test thread reads
        // them.
        List<Socket> ends = new CopyOnWriteArrayList<>();
        new Thread(() -> {
            try {
                for (int i = 0; ; i++) {
                    // Dropped connections are closed before any handshake. The loop ends when the
                    // test closes the server and accept throws.
                    SSLSocket end = (SSLSocket) server.accept();
                    if (i < dropped) {
                        end.close();
                        continue;
                    }
                    end.startHandshake();
                    ends.add(end);
                }
            } catch (IOException e) {
                // the test closed it
            }
        }).start();
        return ends;
    }

    /** Without bypass, a connection that works ends the failures; a shift starts the count anew. */
    @Test
    public void mediaProtocolShiftsAfterFourFailuresInARowOnly() throws Exception {
        provision();
        for (int kind = 0; kind < 2; kind++) {
            // The order TLS, UDP, TCP makes UDP the next protocol after TLS, while the proxy drops
            // the first 7 connections.
            SIPProvider.getConfig().dialerProtocolSequenceMedia.clear();
            SIPProvider.getConfig().dialerProtocolSequenceMedia.addAll(Arrays.asList("TLS", "UDP", "TCP"));
            ServerSocket server = sw.tlsServer(0);
            proxy(server, 7);
            SIPProvider.mediaProxyAddresses.clear();
            SIPProvider.mediaProxyAddresses.add(new InetSocketAddress(sw.host, server.getLocalPort()));
            // kind 0 runs SocketManager and kind 1 ConnectionAwareSocketManager, both against the
            // same proxy and the same counts.
            SocketManager tls = kind == 0 ? new SocketManager(provider) : null;
            ConnectionAwareSocketManager social = kind == 1 ? new ConnectionAwareSocketManager(provider) : null;
            if (tls != null)
                tls.resume();
            else
                social.resume();
            ArrayBlockingQueue queue = tls != null ? tls.connectionQueue : social.connectionQueue;
            // 4 failures shift to UDP, 3 more and the 8th connection works
            waitFor(() -> queue.size() == 1, 10000);
            Thread.sleep(200);
            // It is still UDP, not TCP: after the shift the 3 further failures stay under 4 in a
            // row, and the working connection ends the run.
            assertEquals("UDP", SIPProvider.getConfig().getCurrentMediaProtocol());
            server.close();
            if (tls != null)
                tls.reset();
            else
                social.stop();
        }
    }

    interface Sender {
        void send(DatagramPacket packet) throws IOException;
    }

    /** The limit rotates the connection away while a buffered packet goes out, and no next one comes. */
    private void rotateWithNoNextConnection(Sender manager, ArrayBlockingQueue queue) throws Exception {
        ServerSocket server = sw.tlsServer(0);
        List<Socket> ends = proxy(server, 0);
        SIPProvider.mediaProxyAddresses.clear();
        for (int i = 0; i < 2; i++)
            SIPProvider.mediaProxyAddresses.add(new InetSocketAddress(sw.host, server.getLocalPort()));
        // The packet wraps data itself, so each Arrays.fill changes the bytes of the next send.
        byte[] data = new byte[10];
        DatagramPacket packet = new DatagramPacket(data, 10);
        // the first asks for a connection, the second goes out on it
        manager.send(packet);
        waitFor(() -> queue.size() == 1, 5000);
        TlsConnection first = (TlsConnection) queue.peek();
        manager.send(packet);
        // Closing the proxy's end makes the connection's reads hit the end of the stream, which
        // marks it expired.
        ends.get(0).close();
        waitFor(first::isExpired, 5000);
        // buffered, then the next connection is asked for
        Arrays.fill(data, (byte) 2);
        manager.send(packet);
        manager.send(packet);
        waitFor(() -> queue.size() == 1 && ends.size() == 2, 5000);
        // With the server closed no further connection can be accepted, so the next rotation finds
        // none.
        server.close();
        Arrays.fill(data, (byte) 4);
        manager.send(packet);
        byte[] frame = new byte[200];
        // One read takes the next frame on the second connection, whose data starts 6 bytes after
        // the configured header length.
        ends.get(1).getInputStream().read(frame);
        // the buffered packet, as it was when buffered
        int h = SIPProvider.getConfig().getRtpHeaderLength();
        // The bytes are 2, not 4, although the shared array was filled with 4 before the final
        // send, so the packet was copied when it was buffered.
        for (int i = h + 6; i < h + 16; i++)
            assertEquals(2, frame[i]);
    }

    @Test
    public void bufferedMediaWaitsWhenTheLimitRotatesToNoConnection() throws Exception {
        // Limit 2 and at most 2 TLS connections. The same sequence runs first on SocketManager and
        // then on ConnectionAwareSocketManager, each torn down afterwards.
        provision("enableSocialBypass", "1", "socialPacketSendingLimit", "2", "maxNumberOfTLSConnection", "2");
        provider.bypassMode = 7;
        SocketManager tls = new SocketManager(provider);
        rotateWithNoNextConnection(tls::send, tls.connectionQueue);
        tls.reset();
        ConnectionAwareSocketManager social = new ConnectionAwareSocketManager(provider);
        rotateWithNoNextConnection(social::send, social.connectionQueue);
        social.stop();
    }
}
