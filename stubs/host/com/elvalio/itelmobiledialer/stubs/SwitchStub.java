/*
 * Runs a loopback switch: start binds UDP and HTTP to free ports, TLS to 443 and TCP to 75, and
 * serves each on daemon threads. UDP datagrams starting with a zero byte, and TLS or TCP requests,
 * get a type 3 provisioning answer while that transport's flag is set; the answer holds
 * provisioning.properties plus the switch address and UDP port. Other datagrams go by their first
 * word to the sip handlers. REGISTER answers 401 with a random nonce when there is no
 * Authorization header. Otherwise it compares the digest response, built from that header's own
 * realm, nonce and uri and the users.txt password.
 */
package com.elvalio.itelmobiledialer.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the operator's switch (not the real one, which cannot be had): on one loopback
 * address it answers provisioning requests over UDP, TLS (443) and TCP (75), serves the
 * social-post feed and the IP-to-organisation look-up (data/isp.txt) over HTTP, and acts as SIP registrar with a digest check against
 * data/users.txt. Answers are computed from each request and the files in stubs/data.
 */
public class SwitchStub {

    /** Where an answer goes back to. */
    public interface Peer {
        void send(byte[] data) throws IOException;
    }

    /** Handles one SIP request method. */
    public interface SipHandler {
        void handle(String message, Peer peer) throws IOException;
    }

    public final String host;

    public final File data;

    /** StunInfo fields the provisioning answer carries. */
    public final Properties settings = new Properties();

    public final Map<String, String> users = new HashMap<>();

    /** Handlers by SIP method; later parts add theirs. */
    public final Map<String, SipHandler> sip = new ConcurrentHashMap<>();

    /** Registered users and where they registered from. */
    public final Map<String, Peer> registrations = new ConcurrentHashMap<>();

    /** One line per request served. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public volatile boolean udpProvisioning = true, tlsProvisioning = true, tcpProvisioning = true;

    public DatagramSocket udp;

    public SwitchMedia media;
    /** The TCP and TLS services (SwitchStreams). */
    public SwitchStreams streams;

    private final List<ServerSocket> servers = new ArrayList<>();

    private HttpServer http;

    private final Random random = new Random();

    public SwitchStub(String host, File data) throws IOException {
        this.host = host;
        this.data = data;
        try (InputStream in = new FileInputStream(new File(data, "provisioning.properties"))) {
            settings.load(in);
        }
        for (String line : Files.readAllLines(new File(data, "users.txt").toPath())) {
            if (!line.startsWith("#") && line.contains(":"))
                users.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
        }
        sip.put("REGISTER", this::register);
        sip.put("PUBLISH", (m, p) -> p.send(response(m, "200 OK", "", "")));
    }

    public SwitchStub start() throws IOException {
        udp = new DatagramSocket(new InetSocketAddress(host, 0));
        thread("udp", this::udpLoop);
        ServerSocket tls = tlsServer(443);
        accept(tls, s -> {
            byte[] request = new byte[2000];
            int n = s.getInputStream().read(request);
            if (n > 0 && tlsProvisioning)
                s.getOutputStream().write(provisioningAnswer(request, n, "TLS"));
        });
        accept(new ServerSocket(75, 50, java.net.InetAddress.getByName(host)), this::tcpProvisioning);
        http = HttpServer.create(new InetSocketAddress(host, 0), 0);
        http.createContext("/feed", exchange -> {
            StringBuilder posts = new StringBuilder();
            for (String line : Files.readAllLines(new File(data, "feed.txt").toPath())) {
                posts.append(posts.length() == 0 ? "" : ",").append("{\"message\":\"")
                        .append(line.replace("{provisioning}", host + ":" + udpPort())).append("\"}");
            }
            reply(exchange, "{\"data\":[" + posts + "]}");
        });
        http.createContext("/ip/", exchange -> {
            String ip = exchange.getRequestURI().getPath().substring(4);
            for (String line : Files.readAllLines(new File(data, "isp.txt").toPath())) {
                if (line.startsWith(ip + " ")) {
                    reply(exchange, "{\"ip\":\"" + ip + "\",\"org\":\"" + line.substring(ip.length() + 1) + "\"}");
                    return;
                }
            }
            exchange.sendResponseHeaders(404, -1);
        });
        http.start();
        media = SwitchMedia.install(this);
        PresenceSmsStub.install(this);
        streams = SwitchStreams.install(this);
        return this;
    }

    public void stop() {
        udp.close();
        for (ServerSocket s : servers) {
            try {
                s.close();
            } catch (IOException e) {
                // closing
            }
        }
        http.stop(0);
    }

    public int udpPort() {
        return udp.getLocalPort();
    }

    public String url(String path) {
        return "http://" + host + ":" + http.getAddress().getPort() + path;
    }

    public static void reply(com.sun.net.httpserver.HttpExchange exchange, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, b.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(b);
        }
    }

    public HttpServer http() {
        return http;
    }

    // ----- threads and sockets

    public interface Connection {
        void serve(Socket socket) throws IOException;
    }

    public static void thread(String name, Runnable r) {
        Thread t = new Thread(r, "switch-" + name);
        t.setDaemon(true);
        t.start();
    }

    /** A TLS server socket with the stand-in's certificate (data/switch.p12). */
    public ServerSocket tlsServer(int port) throws IOException {
        try (InputStream in = new FileInputStream(new File(data, "switch.p12"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, "switchstub".toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "switchstub".toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            return context.getServerSocketFactory().createServerSocket(port, 50, java.net.InetAddress.getByName(host));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** Serves each connection of the server socket on its own thread. */
    public void accept(ServerSocket server, Connection connection) {
        servers.add(server);
        thread("accept-" + server.getLocalPort(), () -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    thread("conn-" + server.getLocalPort(), () -> {
                        try (Socket socket = s) {
                            connection.serve(socket);
                        } catch (IOException e) {
                            // connection ended
                        }
                    });
                } catch (IOException e) {
                    // closed
                }
            }
        });
    }

    private void udpLoop() {
        byte[] buffer = new byte[4000];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                byte[] in = java.util.Arrays.copyOf(packet.getData(), packet.getLength());
                InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
                Peer peer = d -> udp.send(new DatagramPacket(d, d.length, from));
                if (in.length > 0 && in[0] == 0) {
                    if (udpProvisioning)
                        peer.send(provisioningAnswer(in, in.length, "UDP"));
                } else {
                    handle(in, peer);
                }
            } catch (IOException e) {
                // closed or a bad packet
            }
        }
    }

    /** A message that is not provisioning: SIP, or a probe that is only logged. */
    public void handle(byte[] in, Peer peer) throws IOException {
        String message = new String(in, StandardCharsets.UTF_8);
        int space = message.indexOf(' ');
        SipHandler handler = space > 0 ? sip.get(message.substring(0, space)) : null;
        if (handler != null) {
            log.add("SIP " + message.substring(0, message.indexOf("\r\n")));
            handler.handle(message, peer);
        } else if (!message.startsWith("SIP/2.0") && message.trim().length() > 0) {
            log.add("OTHER " + message.substring(0, Math.min(20, message.length())));
        }
    }

    // ----- provisioning

    private static int u16(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
    }

    /** Type 3 answer: every setting as a "field=value" attribute. */
    public byte[] provisioningAnswer(byte[] request, int length, String transport) {
        String user = "";
        for (int pos = 4; pos + 4 <= length; pos += 4 + u16(request, pos + 2)) {
            if (u16(request, pos) == 0x0010)
                user = new String(request, pos + 4, u16(request, pos + 2), StandardCharsets.UTF_8);
        }
        log.add("PROVISIONING " + transport + " type " + request[1] + " user " + user);
        Properties answer = new Properties();
        answer.setProperty("SWITCH_IP", host);
        answer.setProperty("SWITCH_PORT", String.valueOf(udpPort()));
        answer.putAll(settings);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        out.write(0);
        out.write(3);
        out.write(0);
        out.write(0);
        for (String name : answer.stringPropertyNames()) {
            byte[] v = (name + "=" + answer.getProperty(name)).getBytes(StandardCharsets.UTF_8);
            out.write(0);
            out.write(1);
            out.write(v.length >> 8);
            out.write(v.length);
            out.write(v, 0, v.length);
        }
        byte[] b = out.toByteArray();
        b[2] = (byte) ((b.length - 4) >> 8);
        b[3] = (byte) (b.length - 4);
        return b;
    }

    /** TCP 75: a 17-byte header ending in the 2-byte length, then the base64 request. */
    private void tcpProvisioning(Socket s) throws IOException {
        DataInputStream in = new DataInputStream(s.getInputStream());
        byte[] header = new byte[17];
        in.readFully(header);
        byte[] body = new byte[u16(header, 15)];
        in.readFully(body);
        byte[] request = Base64.getDecoder().decode(body);
        if (!tcpProvisioning)
            return;
        byte[] answer = Base64.getEncoder().encode(provisioningAnswer(request, request.length, "TCP"));
        random.nextBytes(header);
        header[15] = (byte) (answer.length >> 8);
        header[16] = (byte) answer.length;
        s.getOutputStream().write(header);
        s.getOutputStream().write(answer);
        s.getOutputStream().flush();
    }

    // ----- SIP

    public static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            if (line.isEmpty())
                break;
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        }
        return "";
    }

    /** The user part of a From or To header. */
    public static String user(String header) {
        int start = header.indexOf("sip:") + 4;
        return header.substring(start, header.indexOf('@', start));
    }

    public static String body(String message) {
        int i = message.indexOf("\r\n\r\n");
        return i < 0 ? "" : message.substring(i + 4);
    }

    /** An answer to the request, with its Via, From, To, Call-ID and CSeq. */
    public static byte[] response(String request, String status, String headers, String body) {
        String to = header(request, "To");
        String text = "SIP/2.0 " + status + "\r\n"
                + "Via: " + header(request, "Via") + "\r\n"
                + "From: " + header(request, "From") + "\r\n"
                + "To: " + to + (to.contains("tag=") ? "" : ";tag=sw" + Math.abs(to.hashCode())) + "\r\n"
                + "Call-ID: " + header(request, "Call-ID") + "\r\n"
                + "CSeq: " + header(request, "CSeq") + "\r\n"
                + headers
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + body;
        return text.getBytes(StandardCharsets.UTF_8);
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String param(String header, String name) {
        int i = header.indexOf(name + "=\"");
        return i < 0 ? "" : header.substring(i + name.length() + 2, header.indexOf('"', i + name.length() + 2));
    }

    /** 401 with a fresh nonce, 200 for the right digest response, 403 otherwise. */
    private void register(String message, Peer peer) throws IOException {
        String user = user(header(message, "From"));
        String auth = header(message, "Authorization");
        if (auth.isEmpty()) {
            peer.send(response(message, "401 Unauthorized",
                    "WWW-Authenticate: Digest realm=\"" + host + "\", nonce=\"" + Long.toHexString(random.nextLong()) + "\", algorithm=MD5\r\n", ""));
            return;
        }
        String password = users.get(user);
        String expected = password == null ? "" : md5(md5(user + ":" + param(auth, "realm") + ":" + password) + ":"
                + param(auth, "nonce") + ":" + md5("REGISTER:" + param(auth, "uri")));
        if (expected.equals(param(auth, "response"))) {
            registrations.put(user, peer);
            log.add("REGISTERED " + user);
            peer.send(response(message, "200 OK", "Contact: " + header(message, "Contact") + "\r\nExpires: " + header(message, "Expires") + "\r\n", ""));
        } else {
            log.add("REFUSED " + user);
            peer.send(response(message, "403 Forbidden", "", ""));
        }
    }
}
