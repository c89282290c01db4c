package com.elvalio.itelmobiledialer.stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.Random;


/**
 * Part of the switch stand-in (not the operator's switch): its TCP and TLS services. On the
 * signalling port (the UDP port + 1) SIP over TCP with the app's framing (header, 2-byte length,
 * payload, base64 under extension "101"; towards the app HEADER and a 2-byte length go inside when
 * a HEADER is set) or over TLS (one message per write; a first byte 0x16 tells TLS from TCP), and
 * TCP pings, checked against the users and held open. On ports of their own, which the
 * provisioning answer names: auto-signup (each connection gets a new account numbered after the
 * users') and balance (data/balances.properties). Messages of these two are a 2-byte type, a
 * 2-byte length and attributes (2-byte type, 2-byte length, value).
 */
public class SwitchStreams {

    /** Balances by user (data/balances.properties). */
    public final Properties balances = new Properties();

    /** When false, TLS connections are closed at once (as if the switch had no TLS). */
    public volatile boolean tls = true;

    private final SwitchStub sw;

    private final Random random = new Random();

    private SwitchStreams(SwitchStub sw) throws IOException {
        this.sw = sw;
        try (InputStream in = new FileInputStream(new File(sw.data, "balances.properties"))) {
            balances.load(in);
        }
    }

    private interface Service {
        void serve(Link link) throws IOException;
    }

    static SwitchStreams install(SwitchStub sw) throws IOException {
        SwitchStreams s = new SwitchStreams(sw);
        InetAddress host = InetAddress.getByName(sw.host);
        s.serve(new ServerSocket(sw.udpPort() + 1, 50, host), 0, s::signalling);
        int signup = s.serve(new ServerSocket(0, 50, host), 500, s::autoSignup);
        int balance = s.serve(new ServerSocket(0, 50, host), 0, s::balance);
        sw.settings.putIfAbsent("AUTOSIGNUP_IP", sw.host);
        sw.settings.putIfAbsent("AUTOSIGNUP_PORT", String.valueOf(signup));
        sw.settings.putIfAbsent("balanceServerIP", sw.host);
        sw.settings.putIfAbsent("balanceServerPort", String.valueOf(balance));
        return s;
    }

    /**
     * A port where TCP and TLS both arrive: TCP is served at once; TLS (a first byte 0x16, waited
     * for up to the time given, 0 = no limit) is relayed to a TLS server socket of its own.
     */
    private int serve(ServerSocket port, int wait, Service service) throws IOException {
        ServerSocket tlsSide = sw.tlsServer(0);
        sw.accept(tlsSide, t -> service.serve(new Link(t, t.getInputStream(), true)));
        sw.accept(port, s -> {
            s.setSoTimeout(wait);
            int first;
            try {
                first = s.getInputStream().read();
            } catch (SocketTimeoutException e) {
                first = -1;
            }
            s.setSoTimeout(0);
            if (first != 0x16) {
                InputStream consumed = new ByteArrayInputStream(first < 0 ? new byte[0] : new byte[]{(byte) first});
                service.serve(new Link(s, new SequenceInputStream(consumed, s.getInputStream()), false));
            } else if (tls) {
                try (Socket t = new Socket(tlsSide.getInetAddress(), tlsSide.getLocalPort())) {
                    t.getOutputStream().write(first);
                    SwitchStub.thread("relay", () -> relay(t, s));
                    relay(s, t);
                }
            }
        });
        return port.getLocalPort();
    }

    private static void relay(Socket from, Socket to) {
        byte[] b = new byte[4096];
        try {
            for (int n; (n = from.getInputStream().read(b)) > 0; )
                to.getOutputStream().write(b, 0, n);
        } catch (IOException e) {
            // one side closed
        }
        try {
            to.close();
        } catch (IOException e) {
            // closed
        }
    }

    private byte[] header() {
        return sw.settings.getProperty("HEADER", "").getBytes(StandardCharsets.UTF_8);
    }

    private boolean base64() {
        return "101".equals(sw.settings.getProperty("tcpEncodeExtension"));
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts)
            out.write(p, 0, p.length);
        return out.toByteArray();
    }

    private static byte[] u16(int n) {
        return new byte[]{(byte) (n >> 8), (byte) n};
    }

    /** One connection to the app, TCP or TLS; as a SIP peer it sends framed SIP. */
    public final class Link implements SwitchStub.Peer {

        final boolean tls;

        final DataInputStream in;

        private final Socket socket;

        Link(Socket socket, InputStream in, boolean tls) {
            this.socket = socket;
            this.in = new DataInputStream(in);
            this.tls = tls;
        }

        /** One message: a TCP frame's payload (base64-decoded for SIP under "101"), or one TLS read. */
        byte[] read(boolean sip) throws IOException {
            if (tls) {
                byte[] b = new byte[4000];
                int n = in.read(b);
                if (n < 0)
                    throw new EOFException();
                return Arrays.copyOf(b, n);
            }
            in.readFully(new byte[header().length]);
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            return sip && base64() ? Base64.getDecoder().decode(payload) : payload;
        }

        /** Sends one message the way read takes it, SIP with HEADER and length inside when a HEADER is set. */
        synchronized void write(byte[] message, boolean sip) throws IOException {
            byte[] h = header();
            if (sip && h.length > 0)
                message = concat(h, u16(message.length), message);
            if (!tls) {
                if (sip && base64())
                    message = Base64.getEncoder().encode(message);
                message = concat(h, u16(message.length), message);
            }
            socket.getOutputStream().write(message);
            socket.getOutputStream().flush();
        }

        @Override
        public void send(byte[] data) throws IOException {
            write(data, true);
        }

        /** Drops the connection, as a switch may. */
        public void close() throws IOException {
            socket.close();
        }

        @Override
        public String toString() {
            return tls ? "TLS" : "TCP";
        }
    }

    // ----- signalling: SIP and pings

    private void signalling(Link link) throws IOException {
        int h = header().length;
        while (true) {
            byte[] m = link.read(true);
            String text = new String(m, StandardCharsets.UTF_8);
            if (h > 0 && m.length >= h + 2 && !text.startsWith("PING2U=")) {
                // a ping behind a HEADER: HEADER, 2-byte length, text, padding
                String inner = new String(m, h + 2, Math.min(((m[h] & 0xFF) << 8) | (m[h + 1] & 0xFF), m.length - h - 2), StandardCharsets.UTF_8);
                if (inner.startsWith("PING2U="))
                    text = inner;
            }
            if (text.startsWith("PING2U=")) {
                Properties p = new Properties();
                p.load(new java.io.StringReader(text));
                String user = p.getProperty("PING2U");
                sw.log.add("PING " + user + (p.getProperty("P", "").equals(sw.users.get(user)) ? "" : " refused"));
                continue;
            }
            String sip = text;
            for (String[] c : new String[][]{{"v", "Via"}, {"f", "From"}, {"t", "To"}, {"i", "Call-ID"}, {"m", "Contact"}, {"l", "Content-Length"}})
                sip = sip.replace("\r\n" + c[0] + ":", "\r\n" + c[1] + ":");
            if (text.indexOf("\r\n") > 0)
                sw.log.add(link + (sip.equals(text) ? " " : " compact ") + text.substring(0, text.indexOf("\r\n")));
            sw.handle(sip.getBytes(StandardCharsets.UTF_8), link);
        }
    }

    // ----- auto-signup and balance

    private void autoSignup(Link link) throws IOException {
        String user;
        String password = Long.toHexString(random.nextLong());
        synchronized (sw.users) {
            int last = 1000;
            for (String name : sw.users.keySet())
                if (name.matches("\\d{1,9}"))
                    last = Math.max(last, Integer.parseInt(name));
            user = String.valueOf(last + 1);
            sw.users.put(user, password);
        }
        sw.log.add("SIGNUP " + user + " " + link);
        link.write(message(6, 0x10, user, 0x12, password), false);
        while (link.in.read() >= 0) {
            // held until the app closes it
        }
    }

    private void balance(Link link) throws IOException {
        byte[] request = link.read(false);
        String user = attribute(request, 0x10);
        String balance = user != null && sw.users.get(user) != null && sw.users.get(user).equals(attribute(request, 0x12))
                ? balances.getProperty(user) : null;
        sw.log.add("BALANCE " + user + " " + link);
        link.write(balance == null ? message(5) : message(5, 0x13, balance), false);
    }

    /** Type, length, then (type, value) pairs as attributes. */
    static byte[] message(int type, Object... attributes) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < attributes.length; i += 2) {
            byte[] v = ((String) attributes[i + 1]).getBytes(StandardCharsets.UTF_8);
            byte[] a = concat(u16((Integer) attributes[i]), u16(v.length), v);
            out.write(a, 0, a.length);
        }
        return concat(u16(type), u16(out.size()), out.toByteArray());
    }

    private static String attribute(byte[] m, int type) {
        for (int pos = 4; pos + 4 <= m.length; ) {
            int n = ((m[pos + 2] & 0xFF) << 8) | (m[pos + 3] & 0xFF);
            if (pos + 4 + n > m.length)
                break;
            if ((((m[pos] & 0xFF) << 8) | (m[pos + 1] & 0xFF)) == type)
                return new String(m, pos + 4, n, StandardCharsets.UTF_8);
            pos += 4 + n;
        }
        return null;
    }
}
