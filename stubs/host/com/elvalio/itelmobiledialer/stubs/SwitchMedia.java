package com.elvalio.itelmobiledialer.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The switch stand-in's media side (not the real switch): a UDP media port, and TCP and TLS media
 * ports that read the app's media frames (a header of the RTP_HEADER setting's length, a 2-byte
 * length, the 2-byte media id, the 2-byte padding length, the packet, the padding; over TLS a
 * record holding no such frame is one unframed packet). It keeps the packets received per
 * protocol, and the last connection each media id came on, to send framed packets back on.
 * Calls: INVITE is answered 180, then 200 with an SDP answer computed from the offer and the
 * media protocol of the settings (this side's UDP address; a media id and, for TCP, TLS or
 * ETI-SOCIAL media, the TCP or TLS port as media proxy and incoming media address); ACK is logged,
 * BYE and CANCEL are answered 200.
 */
public class SwitchMedia {

    private final SwitchStub sw;

    public final DatagramSocket udp;

    public final ServerSocket tcp, tls;

    /** Media packets received by protocol: UDP, TCP, TLS. */
    public final Map<String, List<byte[]>> packets = new ConcurrentHashMap<>();

    /** Media id -> the connection it came on last (announced by the app's dummy frames too). */
    public final Map<Integer, SwitchStub.Peer> peers = new ConcurrentHashMap<>();

    private final Random random = new Random();

    private SwitchMedia(SwitchStub sw) throws IOException {
        this.sw = sw;
        udp = new DatagramSocket(new InetSocketAddress(sw.host, 0));
        udp.setSoTimeout(200);
        tcp = new ServerSocket(0, 50, InetAddress.getByName(sw.host));
        tls = sw.tlsServer(0);
        for (String protocol : new String[]{"UDP", "TCP", "TLS"})
            packets.put(protocol, new CopyOnWriteArrayList<>());
    }

    public static SwitchMedia install(SwitchStub sw) throws IOException {
        SwitchMedia media = new SwitchMedia(sw);
        SwitchStub.thread("media-udp", media::udpLoop);
        sw.accept(media.tcp, s -> media.read("TCP", new DataInputStream(s.getInputStream()), s.getOutputStream()::write));
        sw.accept(media.tls, s -> media.read("TLS", s.getInputStream(), s.getOutputStream()::write));
        sw.sip.put("INVITE", media::invite);
        sw.sip.put("ACK", (m, peer) -> { });
        sw.sip.put("BYE", (m, peer) -> peer.send(SwitchStub.response(m, "200 OK", "", "")));
        sw.sip.put("CANCEL", sw.sip.get("BYE"));
        return media;
    }

    public List<byte[]> packets(String protocol) {
        return packets.get(protocol);
    }

    private void invite(String m, SwitchStub.Peer peer) throws IOException {
        String offer = SwitchStub.body(m), protocol = sw.settings.getProperty("dialerProtocolSequenceMedia", "UDP").split(",")[0].trim();
        java.util.regex.Matcher dtmf = java.util.regex.Pattern.compile("a=rtpmap:(\\d+) telephone-event").matcher(offer);
        String events = dtmf.find() ? dtmf.group(1) : null;
        int id = (SwitchStub.header(m, "Call-ID").hashCode() & 0x3FFF) + 1;
        int port = protocol.matches("(?i)TLS|ETI-SOCIAL") ? tls.getLocalPort() : tcp.getLocalPort();
        String answer = "v=0\r\no=switch " + id + " 1 IN IP4 " + sw.host + "\r\ns=call\r\nc=IN IP4 " + sw.host + "\r\nt=0 0\r\n"
                + "m=audio " + udp.getLocalPort() + " RTP/AVP 18" + (events == null ? "" : " " + events) + "\r\na=rtpmap:18 G729/8000\r\n"
                + (events == null ? "" : "a=rtpmap:" + events + " telephone-event/8000\r\n") + "a=media-id:" + id + "\r\n"
                + (protocol.equalsIgnoreCase("UDP") ? "" : "a=media-proxy:" + sw.host + ":" + port + "\r\na=incoming-media:" + sw.host + ":" + port + "\r\n");
        sw.log.add("CALL " + SwitchStub.user(SwitchStub.header(m, "From")) + " to " + SwitchStub.user(SwitchStub.header(m, "To"))
                + ", media " + protocol + " id " + id);
        peer.send(SwitchStub.response(m, "180 Ringing", "", ""));
        peer.send(SwitchStub.response(m, "200 OK", "Contact: <sip:switch@" + sw.host + ":" + sw.udpPort() + ">\r\nContent-Type: application/sdp\r\n", answer));
    }

    private int headerLength() {
        return sw.settings.getProperty("RTP_HEADER", "").getBytes(StandardCharsets.UTF_8).length;
    }

    /** Ends with the stand-in's signalling socket. */
    private void udpLoop() {
        byte[] buffer = new byte[4000];
        while (!sw.udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                packets("UDP").add(Arrays.copyOf(packet.getData(), packet.getLength()));
            } catch (SocketTimeoutException e) {
                // look again whether the stand-in still runs
            } catch (IOException e) {
                break;
            }
        }
        udp.close();
    }

    private void read(String protocol, InputStream in, SwitchStub.Peer peer) throws IOException {
        int h = headerLength();
        byte[] frame = new byte[70000];
        while (true) {
            int n;
            if (in instanceof DataInputStream) {
                ((DataInputStream) in).readFully(frame, 0, h + 2);
                n = h + 2 + u16(frame, h);
                ((DataInputStream) in).readFully(frame, h + 2, n - h - 2);
            } else if ((n = in.read(frame)) < 0) {
                return;
            }
            if (n < h + 6 || n != h + 2 + u16(frame, h)) {
                packets(protocol).add(Arrays.copyOf(frame, n));
                continue;
            }
            int id = u16(frame, h + 2);
            byte[] packet = Arrays.copyOfRange(frame, h + 6, n - u16(frame, h + 4));
            if (peers.put(id, peer) != peer)
                sw.log.add("MEDIA " + protocol + " id " + id);
            // the app's dummy frames announce the media id with decimal text
            if (!new String(packet, StandardCharsets.ISO_8859_1).matches("\\d+"))
                packets(protocol).add(packet);
        }
    }

    /** Sends the packet, framed, on the connection the media id came on last. */
    public void send(int mediaId, byte[] packet) throws IOException {
        int h = headerLength(), pad = random.nextInt(8);
        byte[] frame = new byte[h + 6 + packet.length + pad];
        byte[] header = sw.settings.getProperty("RTP_HEADER", "").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(header, 0, frame, 0, h);
        put16(frame, h, 4 + packet.length + pad);
        put16(frame, h + 2, mediaId);
        put16(frame, h + 4, pad);
        System.arraycopy(packet, 0, frame, h + 6, packet.length);
        peers.get(mediaId).send(frame);
    }

    private static int u16(byte[] b, int pos) {
        return (b[pos] & 0xFF) << 8 | (b[pos + 1] & 0xFF);
    }

    private static void put16(byte[] b, int pos, int value) {
        b[pos] = (byte) (value >> 8);
        b[pos + 1] = (byte) value;
    }
}
