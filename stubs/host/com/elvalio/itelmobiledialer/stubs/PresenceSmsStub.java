/*
 * Stand-in for the switch's presence service and SMS proxy (the real ones cannot be had), added to
 * SwitchStub at its start. SUBSCRIBE keeps each user's subscribed numbers (the <number> entries of
 * the body; "*" asks again for all of them; Expires: 0 unsubscribes the body's number) and answers
 * 200 with the request's Call-ID, which carries the app's counter; each subscribed number that is
 * a stand-in user then gets a NOTIFY with its state (open when registered) and what it published.
 * The SMS proxy has a UDP port of its own (smsServerIP/smsServerPort of the provisioning answer)
 * and answers 1025 when data/sms_routes.txt has a prefix of the number, else 1026.
 */
package com.elvalio.itelmobiledialer.stubs;

import static com.elvalio.itelmobiledialer.stubs.SwitchStub.body;
import static com.elvalio.itelmobiledialer.stubs.SwitchStub.header;
import static com.elvalio.itelmobiledialer.stubs.SwitchStub.response;
import static com.elvalio.itelmobiledialer.stubs.SwitchStub.user;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PresenceSmsStub {

    public static void install(SwitchStub sw) throws IOException {
        Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
        Map<String, String> published = new ConcurrentHashMap<>();
        sw.sip.put("PUBLISH", (m, peer) -> {
            published.put(user(header(m, "From")), body(m));
            peer.send(response(m, "200 OK", "", ""));
        });
        sw.sip.put("SUBSCRIBE", (m, peer) -> {
            String user = user(header(m, "From"));
            String body = body(m);
            Set<String> numbers = subscriptions.computeIfAbsent(user, u -> ConcurrentHashMap.newKeySet());
            List<String> notify = new ArrayList<>();
            if (header(m, "Expires").equals("0")) {
                numbers.remove(body);
                sw.log.add("UNSUBSCRIBE " + user + " " + body);
            } else {
                sw.log.add("SUBSCRIBE " + user + " " + body);
                for (Matcher entry = Pattern.compile("<([^>]*)>").matcher(body); entry.find(); notify.add(entry.group(1)))
                    numbers.add(entry.group(1));
                if (body.equals("*"))
                    notify.addAll(numbers);
            }
            peer.send(response(m, "200 OK", "Expires: " + header(m, "Expires") + "\r\n", ""));
            for (String number : notify) {
                if (!sw.users.containsKey(number))
                    continue;
                String presence = (sw.registrations.containsKey(number) ? "open" : "closed") + "\r\n" + published.getOrDefault(number, "");
                String notice = "NOTIFY " + header(m, "Contact").replaceAll("[<>]", "") + " SIP/2.0\r\n"
                        + "Via: SIP/2.0/UDP " + sw.host + ":" + sw.udpPort() + ";branch=z9hG4bK" + System.nanoTime() + "\r\n"
                        + "From: <sip:" + number + "@" + sw.host + ">;tag=" + number + "\r\n"
                        + "To: " + header(m, "From") + "\r\n"
                        + "Call-ID: " + header(m, "Call-ID") + "\r\n"
                        + "CSeq: 1 NOTIFY\r\nEvent: presence\r\nSubscription-State: active\r\nContent-Type: text/plain\r\n"
                        + "Content-Length: " + presence.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + presence;
                peer.send(notice.getBytes(StandardCharsets.UTF_8));
                sw.log.add("NOTIFY " + user + " " + number);
            }
        });
        DatagramSocket sms = new DatagramSocket(new InetSocketAddress(sw.host, 0));
        sw.settings.putIfAbsent("smsServerIP", sw.host);
        sw.settings.putIfAbsent("smsServerPort", String.valueOf(sms.getLocalPort()));
        List<String> routes = new ArrayList<>();
        for (String line : Files.readAllLines(new File(sw.data, "sms_routes.txt").toPath()))
            if (!line.startsWith("#") && !line.isBlank())
                routes.add(line.trim());
        SwitchStub.thread("sms", () -> smsProxy(sw, sms, routes));
    }

    /** Answers SMS requests until the switch stops: type, then the number and correlation id. */
    private static void smsProxy(SwitchStub sw, DatagramSocket sms, List<String> routes) {
        byte[] buffer = new byte[4000];
        try (sms) {
            sms.setSoTimeout(500);
            while (!sw.udp.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    sms.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                Map<Integer, String> attributes = new HashMap<>();
                for (int pos = 4; pos + 4 <= packet.getLength(); pos += 4 + u16(buffer, pos + 2))
                    attributes.put(u16(buffer, pos), new String(buffer, pos + 4, u16(buffer, pos + 2), StandardCharsets.UTF_8));
                String number = attributes.getOrDefault(0x0102, "");
                int type = routes.stream().anyMatch(number::startsWith) ? 1025 : 1026;
                sw.log.add("SMS " + number + " " + attributes.get(0x0103) + " " + type);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(type >> 8);
                out.write(type);
                attribute(out, 0x0106, attributes.getOrDefault(0x0106, ""));
                attribute(out, 0x0102, number);
                sms.send(new DatagramPacket(out.toByteArray(), out.size(), packet.getSocketAddress()));
            }
        } catch (IOException e) {
            // closed
        }
    }

    private static int u16(byte[] b, int pos) {
        return ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
    }

    private static void attribute(ByteArrayOutputStream out, int type, String value) {
        byte[] v = value.getBytes(StandardCharsets.UTF_8);
        out.write(type >> 8);
        out.write(type);
        out.write(v.length >> 8);
        out.write(v.length);
        out.write(v, 0, v.length);
    }
}
