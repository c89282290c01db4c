package com.elvalio.itelmobiledialer.signalling;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.media.IncomingMediaSocketMtcp;
import com.elvalio.itelmobiledialer.media.IncomingMediaSocketMtls;
import com.elvalio.itelmobiledialer.media.MediaDataSender;
import com.elvalio.itelmobiledialer.model.SmsRecord;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.receiver.AutoSignupTcpReceiver;
import com.elvalio.itelmobiledialer.signalling.receiver.AutoSignupTlsReceiver;
import com.elvalio.itelmobiledialer.signalling.receiver.SocketManagerTcp;
import com.elvalio.itelmobiledialer.signalling.receiver.SocketManagerTls;
import com.elvalio.itelmobiledialer.signalling.receiver.TlsReceiver;
import com.elvalio.itelmobiledialer.signalling.receiver.UdpReceiver;
import com.elvalio.itelmobiledialer.tls.TlsConnection;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.mobiledialer.number1calls_1525924800080_P92844.R;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The SIP side of the dialer: provisioning through StunManager, registration, and the SIP
 * messages the switch sends back. SIP is RFC 3261 text.
 */
public class SIPProvider {

    public enum DialerType {
        TEST, AIRTEL
    }

    public static DialerType dialerType;

    public static volatile boolean registered;

    public static volatile boolean imRegistered;

    public static volatile boolean socialLogin;

    private static volatile boolean stopped;

    public final DialerService context;

    public volatile boolean active;

    public DatagramSocket udpSocket;

    public String userName = "";

    public String password = "";

    public volatile int pendingRegisterCount;

    public InetSocketAddress serverAddress;

    StunManager stunManager;

    private UdpReceiver udpReceiver;

    private SipRegistrationThread registrationThread;

    private int socketCount;

    private int stunState;

    private int cseq;

    private final String tag = Integer.toHexString(RandomUtil.randomInt());

    private final String registerCallId = Integer.toHexString(RandomUtil.randomInt()) + "-reg";

    private String authorization = "";

    public SIPProvider(DialerService service) {
        context = service;
        registered = false;
        imRegistered = false;
        stunManager = new StunManager(this);
    }

    public static StunInfo getConfig() {
        return StunManager.instance;
    }

    public static boolean isStopped() {
        return stopped;
    }

    public void initialize() {
        loadCredentials();
        try {
            udpSocket = new DatagramSocket();
        } catch (Exception e) {
            Log.e("SIPProvider", "no signalling socket: " + e);
        }
    }

    public synchronized void start() {
        active = true;
        stopped = false;
        udpReceiver = new UdpReceiver(this, "SIPRecvThreadUDP", udpSocket, !getConfig().alternateSignallingAddress.isEmpty());
        udpReceiver.start();
        stunManager.startProvisioning();
        registrationThread = new SipRegistrationThread(this, getConfig().getCurrentSignalingProtocol());
        registrationThread.start();
        (subscriptionSender = new SubscriptionSender(this)).start();
    }

    public void stop() {
        synchronized (this) {
            active = false; // after a start() or reconnect() under way, so that stop closes its socket
        }
        stopped = true;
        registered = false;
        if (registrationThread != null)
            registrationThread.terminate();
        if (udpReceiver != null)
            udpReceiver.closeReceiver();
        closeTransports();
        if (subscriptionSender != null)
            subscriptionSender.shutdown();
        stopCalls();
    }

    /**
     * A new signalling socket, provisioning if the switch is still unknown, and a new
     * registration; none once stopped (a network change may come late). Not while start() runs:
     * its receiver would get the new socket twice and close it.
     */
    public synchronized void reconnect() {
        if (!active)
            return;
        try {
            DatagramSocket socket = new DatagramSocket();
            DatagramSocket old = udpSocket;
            udpSocket = socket;
            udpReceiver.changeSocket(socket, ++socketCount);
            if (old != null)
                old.close();
        } catch (Exception e) {
            Log.e("SIPProvider", "reconnect: " + e);
        }
        registered = false;
        stunManager.startProvisioning();
        refresh();
    }

    void setStunState(int state) {
        if (stunState != state)
            Log.i("SIPProvider", "Provisioning (state " + state + ")");
        stunState = state;
    }

    public boolean isEnabled() {
        return active;
    }

    public boolean isConnected() {
        return registered;
    }

    /**
     * Registers again now.
     */
    public void refresh() {
        new Thread(() -> register(60), "SIPRefresh").start();
    }

    private void loadCredentials() {
        SharedPreferences prefs = context.getSharedPreferences("MobileDialer", 0);
        userName = prefs.getString("username", "");
        password = prefs.getString("password", "");
    }

    // ----- sending

    /**
     * Sends a signalling message to the switch over the transport of the current signalling
     * protocol (UDP to the address, or the TCP or TLS transport), starting it when it is not up.
     */
    public void sendPacket(InetSocketAddress address, ByteArray packet) {
        try {
            String protocol = signallingProtocol();
            if (!protocol.equals(transport))
                startTransport(protocol);
            if (tcpManager != null)
                tcpManager.send(new ByteArray(packet.length * 2 + 4).append(packet)); // a copy with room for base64 in place
            else if (tlsManager != null)
                tlsManager.send(packet);
            else if (transport.equals("TLS"))
                tlsConnection.write(packet.arr, packet.offset, packet.length);
            else if (transport.equals("UDP") && udpSocket != null && address != null)
                udpSocket.send(new DatagramPacket(packet.arr, packet.offset, packet.length, address));
        } catch (Exception e) {
            Log.w("SIPProvider", "send over " + transport + ": " + e);
        }
    }

    private String domain() {
        return getConfig().SWITCH_IP.toString();
    }

    /**
     * This phone's address towards the switch: that of a socket connected to SWITCH_IP.
     */
    private String ownAddress() throws IOException {
        try (DatagramSocket probe = new DatagramSocket()) {
            probe.connect(new InetSocketAddress(domain(), getConfig().SWITCH_PORT));
            return probe.getLocalAddress().getHostAddress();
        }
    }

    /**
     * This phone's address towards the switch, with the signalling port.
     */
    private String localAddress() {
        if (udpSocket == null)
            return "0.0.0.0:0";
        try {
            return ownAddress() + ":" + udpSocket.getLocalPort();
        } catch (IOException e) {
            return "0.0.0.0:" + udpSocket.getLocalPort();
        }
    }

    /**
     * A SIP request from this user; headers end with CRLF.
     */
    String buildRequest(String method, String uri, String to, String callId, String headers, String body) {
        String local = localAddress();
        return method + " " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/" + getConfig().getCurrentSignalingProtocol() + " " + local + ";branch=z9hG4bK" + RandomUtil.randomInt() + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:" + userName + "@" + domain() + ">;tag=" + tag + "\r\n"
                + "To: <sip:" + to + "@" + domain() + ">\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + (++cseq) + " " + method + "\r\n"
                + "Contact: <sip:" + userName + "@" + local + ">\r\n"
                + headers
                + "Content-Length: " + new ByteArray(body).length + "\r\n\r\n" + body;
    }

    void send(String message) {
        if (getConfig().isSwitchIpInvalid())
            return;
        serverAddress = new InetSocketAddress(domain(), getConfig().SWITCH_PORT);
        sendPacket(serverAddress, new ByteArray(message));
    }

    public void register(int expiry) {
        String message = registration(expiry);
        if (message != null)
            send(message);
    }

    private String registration(int expiry) {
        loadCredentials();
        if (getConfig().isSwitchIpInvalid() || userName.length() == 0)
            return null;
        if (pendingRegisterCount >= 3)
            shiftSignalling(pendingRegisterCount + " registrations unanswered");
        pendingRegisterCount++;
        return buildRequest("REGISTER", "sip:" + domain(), userName, registerCallId, authorization + "Expires: " + expiry + "\r\n", "");
    }

    void publishPresence(String status, String note) {
        send(buildRequest("PUBLISH", "sip:" + userName + "@" + domain(), userName, registerCallId + "-pub",
                "Event: presence\r\nContent-Type: text/plain\r\n", status + "\r\n" + note));
    }

    /**
     * A CRLF keep-alive on the signalling socket.
     */
    void sendKeepAlive() {
        send("\r\n\r\n");
    }

    // ----- receiving

    /**
     * A datagram on the signalling socket: a DNS answer, a provisioning answer or SIP.
     */
    public void processUdpMessage(ByteArray data, InetSocketAddress from) {
        if (data.length == 0)
            return;
        if (stunManager.isDnsServer(from))
            stunManager.processDnsResponse(data);
        else if (from.equals(proxyAddress))
            smsSender.handleResponse(data);
        else if (data.arr[data.offset] == 0)
            stunManager.processStunResponse(data.getBytes(), data.length, stunManager.networkId);
        else
            processMessage(data);
    }

    static String header(String message, String name) {
        for (String line : message.split("\r\n")) {
            if (line.length() == 0)
                break;
            if (line.regionMatches(true, 0, name + ":", 0, name.length() + 1))
                return line.substring(name.length() + 1).trim();
        }
        return "";
    }

    private static String param(String header, String name) {
        int i = header.indexOf(name + "=\"");
        return i < 0 ? "" : header.substring(i + name.length() + 2, header.indexOf('"', i + name.length() + 2));
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One SIP message from the switch.
     */
    public void processMessage(ByteArray data) {
        String message = data.toString();
        if (message.startsWith("NOTIFY "))
            processNotify(message);
        if (!message.startsWith("SIP/2.0 "))
            return;
        int code = Integer.parseInt(message.substring(8, 11));
        String method = header(message, "CSeq").replaceAll("^\\d+\\s+", "");
        if (method.equals("SUBSCRIBE"))
            processSubscribeAnswer(message);
        if (method.equals("REGISTER")) {
            pendingRegisterCount = 0;
            if (code == 200) {
                onRegistered();
                if (!registered) {
                    Log.i("SIPProvider", "Registered as " + userName + " at " + serverAddress + " over " + getConfig().getCurrentSignalingProtocol());
                    requestBalance();
                }
                registered = true;
            } else if (code == 401 && authorization.indexOf(param(header(message, "WWW-Authenticate"), "nonce")) < 0) {
                String challenge = header(message, "WWW-Authenticate");
                String realm = param(challenge, "realm");
                String nonce = param(challenge, "nonce");
                String uri = "sip:" + domain();
                String response = md5(md5(userName + ":" + realm + ":" + password) + ":" + nonce + ":" + md5("REGISTER:" + uri));
                authorization = "Authorization: Digest username=\"" + userName + "\", realm=\"" + realm + "\", nonce=\"" + nonce
                        + "\", uri=\"" + uri + "\", response=\"" + response + "\", algorithm=MD5\r\n";
                register(SipRegistrationThread.expirySeconds);
            } else if (code >= 300) {
                registered = false;
                authorization = "";
                Log.w("SIPProvider", "Registration refused: " + message.substring(8, message.indexOf("\r\n")));
            }
        } else if (method.equals("PUBLISH") && code == 200) {
            imRegistered = true;
        } else if (method.matches("INVITE|BYE|CANCEL")) {
            processCallAnswer(code, method, message);
        }
    }

    // ----- media

    /** Where UDP media goes (the call's media address) and the socket it goes out from. */
    public volatile InetSocketAddress mediaAddress;

    public volatile DatagramSocket mediaSocket;

    /** The call's media port for fixed-port media (useFixedPortMedia), -1 when none. */
    public volatile int mediaPort = -1;

    /** The call's media ports; fixed-port media applies only when there are some. */
    public static final java.util.List<Integer> mediaPorts = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Media proxies for TCP, TLS and ETI-SOCIAL media; alternates besides them. */
    public static final java.util.List<InetSocketAddress> mediaProxyAddresses = new java.util.concurrent.CopyOnWriteArrayList<>();

    public static final java.util.List<InetSocketAddress> alternateProxyAddresses = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** Where IncomingMediaSocketMtcp / Mtls open the connections the switch sends media on. */
    public static final java.util.List<InetSocketAddress> incomingMediaSocketAddresses = new java.util.concurrent.CopyOnWriteArrayList<>();

    /** The media id TLS and TCP media frames carry; -1: none (TLS media then goes unframed). */
    public volatile int bypassMode = -1;

    /** TLS and TCP media go to the same proxies, so one manager keeps their port. */
    public final com.elvalio.itelmobiledialer.media.MediaPortManager tlsMediaManager =
            new com.elvalio.itelmobiledialer.media.MediaPortManager(mediaProxyAddresses), tcpMediaManager = tlsMediaManager;

    /** RTP payload type of DTMF events (RFC 2833): 96 or 101. */
    public volatile int dtmfPayloadType = 101;

    /** While set, the ringback frames (assets) go out instead of the voice. */
    public volatile boolean playRingback;

    /** Cleared, the media sender drops its packet and pauses. */
    public static volatile boolean canSendMedia = true;

    /** Voice payload bytes sent, headers not counted. */
    public static volatile long sentPayloadBytes;

    /** The jitter buffer the media receivers hand received frames to. */
    public final com.elvalio.itelmobiledialer.media.PacketQueue mediaHandler = new com.elvalio.itelmobiledialer.media.PacketQueue(50, 2000);

    /** Where plain UDP media went last under extensions 101, 105 and 107. */
    public volatile InetSocketAddress mediaPeer;

    /** Media packets sent through the UDP social bypass; MediaSocketManagerUDP turns sockets by it. */
    public volatile int socialPacketsSent;

    private final CallScreen callScreen = new CallScreen();

    public void updateMediaPeer(java.net.InetAddress address, int port) {
        mediaPeer = new InetSocketAddress(address, port);
    }

    public void updateStunPeer(InetSocketAddress address) {
        mediaPeer = address;
    }

    public void onSocialPacketSent() {
        socialPacketsSent++;
    }

    public CallScreen getCallScreen() {
        return callScreen;
    }

    /**
     * 1 once the call on the screen is answered, else 0: until then the media sender sends the
     * ringback frames instead of the voice.
     */
    public int isValidSigning(CallScreen screen) {
        return screen.answered ? 1 : 0;
    }

    /**
     * The configured RTP header (StunInfo.RTP_HEADER), empty when none. The encodeExtension
     * headers below have no layout of their own in the app: each is this template, and the sender
     * writes their length fields and random filler.
     */
    public static byte[] getDefaultRtpHeader() {
        return getConfig().RTP_HEADER == null ? new byte[0] : getConfig().RTP_HEADER.getBytes();
    }

    /** The header under extension "102". */
    public static byte[] getExtendedRtpHeader() {
        byte[] header = new byte[500];
        return java.util.Arrays.copyOf(header, buildHeader102(header, 0));
    }

    public static int buildHeader102(byte[] header, int payloadLength) {
        byte[] template = getDefaultRtpHeader();
        System.arraycopy(template, 0, header, 0, template.length);
        return template.length;
    }

    public static int buildHeader103(byte[] header) {
        return buildHeader102(header, 0);
    }

    public static int buildHeader104(byte[] header) {
        return buildHeader102(header, 0);
    }

    public static int buildHeader105(byte[] header) {
        return buildHeader102(header, 0);
    }

    public static int buildHeader106(byte[] header) {
        return buildHeader102(header, 0);
    }

    // ----- presence, SMS, commands and screen state

    /**
     * Gets each SMS result (SmsSender).
     */
    public interface SmsListener {
        void onSmsResult(SmsRecord record);
    }

    /**
     * The numbers the switch sent presence for: contacts that use the app.
     */
    public final Set<String> presenceStore = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Stores each sent (or failed) SMS in the message history.
     */
    public SmsListener smsListener = this::storeSms;

    public final SmsSender smsSender = new SmsSender(this);

    /**
     * SMS request values: the session is the registration's Call-ID; the message id is made once
     * per provider; the auth token (sent only when R.string.sms_auth is "true") is md5 of
     * "user:password", set at registration; the correlation id is empty, so the request carries
     * the message id in its place.
     */
    ByteArray sessionId = new ByteArray(registerCallId), messageId = new ByteArray(Integer.toHexString(RandomUtil.randomInt())),
            authToken = new ByteArray(0), correlationId = new ByteArray(0);

    /**
     * The SMS proxy of the provisioning answer (smsServerIP:smsServerPort), set at registration.
     */
    volatile InetSocketAddress proxyAddress;

    /**
     * The current call: number, type (0 or 1, as the command gave it) and Call-ID; callAnswered
     * is set by the INVITE's answer.
     */
    public volatile String callNumber, callId;

    public volatile int callType;

    public volatile boolean callAnswered, onHold;

    private SubscriptionSender subscriptionSender;

    private void storeSms(SmsRecord record) {
        DatabaseHelper.getInstance(context).addMessage(record.number, record.text, 0, record.time);
    }

    private void onRegistered() {
        int ip = getConfig().smsServerIP;
        proxyAddress = new InetSocketAddress((ip >>> 24) + "." + (ip >> 16 & 255) + "." + (ip >> 8 & 255) + "." + (ip & 255), getConfig().smsServerPort);
        authToken = new ByteArray(md5(userName + ":" + password));
    }

    /**
     * Sends a datagram on the given socket (the SMS proxy's requests).
     */
    void sendPacket(DatagramSocket socket, ByteArray packet, InetSocketAddress address) {
        try {
            socket.send(new DatagramPacket(packet.arr, packet.offset, packet.length, address));
        } catch (Exception e) {
            Log.w("SIPProvider", "send to " + address + ": " + e);
        }
    }

    /**
     * A presence SUBSCRIBE: type 0 subscribes the body's entries ("*" asks again for all the
     * subscribed numbers), type 1 unsubscribes the one number of the body. The Call-ID carries the
     * queue key, which the answer brings back.
     */
    void sendSubscription(String content, int type, int key) {
        send(buildRequest("SUBSCRIBE", "sip:" + userName + "@" + domain(), userName, registerCallId + "-sub" + key,
                "Event: presence\r\nExpires: " + (type == 1 ? 0 : 3600) + "\r\nContent-Type: text/plain\r\n", content));
    }

    private void processSubscribeAnswer(String message) {
        String id = header(message, "Call-ID");
        if (id.startsWith(registerCallId + "-sub"))
            subscriptionSender.removeSubscription(Integer.parseInt(id.substring(registerCallId.length() + 4)));
    }

    /**
     * Presence of a number (the From user): kept in presenceStore and recorded as a number that
     * uses the app; answered 200.
     */
    private void processNotify(String message) {
        String from = header(message, "From");
        String number = from.substring(from.indexOf("sip:") + 4, from.indexOf('@'));
        presenceStore.add(number);
        DatabaseHelper.getInstance(context).addAppContact(number);
        Log.i("SIPProvider", "Presence of " + number + ": " + message.substring(message.indexOf("\r\n\r\n") + 4).replace("\r\n", " "));
        StringBuilder answer = new StringBuilder("SIP/2.0 200 OK\r\n");
        for (String name : new String[]{"Via", "From", "To", "Call-ID", "CSeq"})
            answer.append(name).append(": ").append(header(message, name)).append("\r\n");
        send(answer.append("Content-Length: 0\r\n\r\n").toString());
    }

    /**
     * Subscribes a number: its entry is its contact names, quoted, then <number>.
     */
    public void subscribe(String number) {
        List<String> names = new ArrayList<>();
        if (DialerService.contactMap != null)
            for (String name : DialerService.contactMap.getNames(number))
                names.add("\"" + name + "\"");
        subscriptionSender.addSubscription(0, String.join(",", names) + "<" + number + ">;");
    }

    public void unsubscribe(String number) {
        presenceStore.remove(number);
        subscriptionSender.addSubscription(1, number);
    }

    /**
     * Starts a call: an INVITE to the number with the media offer, resent until the switch
     * answers (InCallRetransmissionThread).
     */
    public void placeCall(String number, int type) {
        if (getConfig().isSwitchIpInvalid())
            return;
        callNumber = number;
        callType = type;
        callAnswered = onHold = false;
        callId = Integer.toHexString(RandomUtil.randomInt()) + "-call";
        callTo = null;
        signalingServerAddress = new InetSocketAddress(domain(), getConfig().SWITCH_PORT);
        try {
            if (mediaSocket != null)
                mediaSocket.close(); // the last call's
            mediaSocket = new DatagramSocket();
            invite = buildRequest("INVITE", "sip:" + number + "@" + domain(), number, callId, "Content-Type: application/sdp\r\n", mediaOffer());
        } catch (IOException e) {
            Log.w("SIPProvider", "call: " + e);
            callId = null;
            stopMedia();
            return;
        }
        if (mediaSender == null)
            mediaSender = new MediaDataSender(this);
        retransmission.transmit(new ByteArray(invite), InCallRetransmissionThread.State.INVITE);
    }

    /**
     * Ends the call: CANCEL while unanswered (the INVITE's, RFC 3261 9.1), BYE once answered; both
     * resent until answered. The media stops.
     */
    public void endCall() {
        if (callId == null)
            return;
        if (callAnswered)
            retransmission.transmit(new ByteArray(callRequest("BYE")), InCallRetransmissionThread.State.BYE);
        else
            retransmission.transmit(new ByteArray(invite.substring(0, invite.indexOf("Content-Type:")).replaceFirst("INVITE", "CANCEL")
                    .replaceFirst(" INVITE\r\n", " CANCEL\r\n") + "Content-Length: 0\r\n\r\n"), InCallRetransmissionThread.State.CANCEL);
        callId = null;
        stopMedia();
    }

    public void toggleHold() {
        onHold = !onHold;
    }

    /**
     * Stops registering and drops the registration.
     */
    public void dropRegistration() {
        if (registrationThread != null)
            registrationThread.terminate();
        registered = false;
    }

    /**
     * Provisioning again (the switch settings and the saved ones are dropped), then a new
     * registration.
     */
    public void renewSettings() {
        dropRegistration();
        StunManager.instance = new StunInfo();
        context.deleteFile("STUN_INFO.dat");
        stunManager.switchIpSet = false;
        stunManager.startProvisioning();
        if (!getConfig().isSwitchIpInvalid())
            onProvisioned();
        registrationThread = new SipRegistrationThread(this, getConfig().getCurrentSignalingProtocol());
        registrationThread.start();
    }

    // ----- transports (TCP, TLS), auto-signup and balance

    /**
     * The main TLS connection to the switch (TlsReceiver reads it).
     */
    public volatile TlsConnection tlsConnection;

    public volatile TlsConnection autoSignupTlsConnection;

    /**
     * Where the auto-signup TLS connection goes: AUTOSIGNUP_IP:AUTOSIGNUP_PORT.
     */
    public InetSocketAddress tlsServerAddress;

    /**
     * The balance server: balanceServerIP:balanceServerPort of the settings.
     */
    public InetSocketAddress balanceServerAddress;

    /**
     * The operator's code (resource operator_code) and the phone's IMEI (when the settings allow
     * sending it and the phone gives it), in TCP pings.
     */
    public String operatorCode = "";

    public final ByteArray imei = new ByteArray(20);

    /**
     * The balance the balance server last gave.
     */
    public volatile String balance = "";

    /**
     * The signalling transport that is up: "UDP", "TCP", "TLS", or "" for none.
     */
    private volatile String transport = "UDP";

    private volatile SocketManagerTcp tcpManager;

    private volatile SocketManagerTls tlsManager;

    private TlsReceiver tlsReceiver;

    private AutoSignupTcpReceiver autoSignupTcp;

    /**
     * The switch is known (provisioned, or saved from the last time): starts the transport of the
     * signalling protocol and, without credentials, auto-signup.
     */
    void onProvisioned() {
        new Thread(() -> {
            startTransport(signallingProtocol());
            loadCredentials();
            if (userName.length() == 0 && !getConfig().isAutoSignupIpInvalid())
                startAutoSignup();
        }, "SIPTransports").start();
    }

    private static String signallingProtocol() {
        String protocol = getConfig().getCurrentSignalingProtocol().toUpperCase();
        return protocol.equals("TCP") || protocol.equals("TLS") ? protocol : "UDP";
    }

    /**
     * TCP: SocketManagerTcp's pool on the switch's port + 1 (+ 22 with XOR encoding). TLS: under
     * the social bypass SocketManagerTls's pool, otherwise the main connection and its TlsReceiver.
     * A transport that cannot start shifts the protocol.
     */
    private synchronized void startTransport(String protocol) {
        if (protocol.equals(transport) || !active || getConfig().isSwitchIpInvalid())
            return;
        stopTransport();
        try {
            serverAddress = new InetSocketAddress(domain(), getConfig().SWITCH_PORT);
            if (protocol.equals("TCP")) {
                operatorCode = context.getString(R.string.operator_code);
                if (getConfig().allowIMEISend && imei.isEmpty())
                    imei.append(deviceId());
                tcpManager = new SocketManagerTcp(this);
                tcpManager.resume();
            } else if (protocol.equals("TLS") && getConfig().enableSocialBypass == 1) {
                tlsManager = new SocketManagerTls(this);
                tlsManager.resume();
            } else if (protocol.equals("TLS")) {
                transport = protocol;
                reconnectTls();
                tlsReceiver = new TlsReceiver(this, "SIPRecvThreadTLS", tlsConnection, false);
                tlsReceiver.start();
            }
            transport = protocol;
            Log.i("SIPProvider", "Signalling over " + protocol);
        } catch (Exception e) {
            shiftSignalling(e);
        }
    }

    private synchronized void stopTransport() {
        if (tcpManager != null)
            tcpManager.stop();
        if (tlsManager != null)
            tlsManager.stop();
        if (tlsReceiver != null)
            tlsReceiver.shutdown();
        tcpManager = null;
        tlsManager = null;
        tlsReceiver = null;
        transport = "";
    }

    /**
     * The current transport failed: the next protocol of the sequence, if there is one, started now.
     */
    private synchronized void shiftSignalling(Object why) {
        String next = getConfig().getNextSignallingProtocol();
        Log.w("SIPProvider", "Signalling over " + getConfig().getCurrentSignalingProtocol() + " failed: " + why
                + (next.length() > 0 ? "; shifting to " + next : ""));
        stopTransport();
        pendingRegisterCount = 0;
        if (next.length() > 0) {
            getConfig().shiftToNextSignalingProtocol();
            startTransport(signallingProtocol());
        }
    }

    private void closeTransports() {
        stopTransport();
        if (autoSignupTcp != null)
            autoSignupTcp.shutdown();
        if (autoSignupTlsConnection != null)
            autoSignupTlsConnection.close();
    }

    /**
     * A new main TLS connection, handshake done, on the port SocketManagerTls uses.
     */
    public synchronized void reconnectTls() throws IOException {
        if (!transport.equals("TLS"))
            throw new IOException("not signalling over TLS");
        TlsConnection connection = new TlsConnection();
        connection.connect(new InetSocketAddress(serverAddress.getAddress(), getConfig().SWITCH_PORT + (getConfig().useXorEncoding ? 22 : 1)));
        try {
            connection.startHandshake();
        } catch (IOException e) {
            connection.close();
            throw e;
        }
        tlsConnection = connection;
    }

    private String deviceId() {
        try {
            String id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (Exception e) {
            return "";
        }
    }

    public String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public SIPProvider getUserInfo() {
        loadCredentials();
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The registration with compact header names (RFC 3261 7.3.3).
     */
    public void sendByteSaverRegistration(int expiry) {
        String message = registration(expiry);
        if (message == null)
            return;
        String[] names = {"Via", "v", "From", "f", "To", "t", "Call-ID", "i", "Contact", "m", "Content-Length", "l"};
        for (int i = 0; i < names.length; i += 2)
            message = message.replace("\r\n" + names[i] + ":", "\r\n" + names[i + 1] + ":");
        send(message);
    }

    /**
     * The header a TCP frame starts with: HEADER (a shorter one is padded with random bytes).
     */
    public static byte[] getTcpHeaders() {
        return getConfig().HEADER == null ? new byte[0] : getConfig().HEADER.getBytes();
    }

    /**
     * The header under extension "102": all random bytes.
     */
    public static byte[] getAlternateTcpHeaders() {
        return new byte[0];
    }

    /**
     * The data behind a HEADER (TCP pings): its 2-byte big-endian length first, so that padding
     * after it can be told apart.
     */
    public static void encodeTcpData(ByteArray data) {
        ByteArray length = new ByteArray(2);
        data.prepend(length.appendByte(data.length >> 8).appendByte(data.length));
    }

    /**
     * The inverse, on a message from the switch when a HEADER is set: drops the HEADER's bytes and
     * the length, and keeps that many bytes.
     */
    public static void decodeTcpData(ByteArray data) {
        int skip = getConfig().getHeaderLength() + 2;
        int length = data.length < skip ? 0 : ((data.arr[data.offset + skip - 2] & 0xFF) << 8) | (data.arr[data.offset + skip - 1] & 0xFF);
        data.offset += Math.min(skip, data.length);
        data.length = Math.max(0, Math.min(length, data.length - skip));
    }

    /**
     * Auto-signup, over TLS when that is the signalling protocol, else TCP: the switch sends the
     * account it assigns on the connection.
     */
    private synchronized void startAutoSignup() {
        if (autoSignupTcp != null || autoSignupTlsConnection != null)
            return;
        InetSocketAddress address = new InetSocketAddress(getConfig().AUTOSIGNUP_IP.toString(), getConfig().AUTOSIGNUP_PORT);
        try {
            if (signallingProtocol().equals("TLS")) {
                tlsServerAddress = address;
                TlsConnection connection = new TlsConnection();
                connection.connect(tlsServerAddress);
                autoSignupTlsConnection = connection;
                new AutoSignupTlsReceiver(this, "AutoSignupRecvThreadTLS", connection).start();
            } else {
                Socket socket = new Socket();
                socket.connect(address, 10000);
                autoSignupTcp = new AutoSignupTcpReceiver(this, "AutoSignupRecvThreadTCP", socket);
                autoSignupTcp.start();
            }
        } catch (Exception e) {
            Log.w("SIPProvider", "auto-signup: " + e);
        }
    }

    /**
     * An auto-signup message (type 6; attributes 0x10 user name, 0x12 password): the account is
     * stored and registered.
     */
    public void processAutoSignupMessage(byte[] data, int length) {
        String user = attribute(data, length, 6, 0x10);
        String pass = attribute(data, length, 6, 0x12);
        if (user == null || pass == null)
            return;
        context.getSharedPreferences("MobileDialer", 0).edit().putString("username", user).putString("password", pass).commit();
        Log.i("SIPProvider", "Signed up as " + user);
        refresh();
    }

    /**
     * Asks the balance server (when the settings name one) for this user's balance (type 4;
     * attributes 0x10 user name, 0x12 password), over TLS when that is the signalling protocol.
     */
    void requestBalance() {
        StunInfo config = getConfig();
        if (config.balanceServerPort == 0)
            return;
        int ip = config.balanceServerIP;
        try {
            balanceServerAddress = new InetSocketAddress(InetAddress.getByAddress(new byte[]{(byte) (ip >> 24), (byte) (ip >> 16), (byte) (ip >> 8), (byte) ip}), config.balanceServerPort);
        } catch (Exception e) {
            return;
        }
        ByteArray request = new ByteArray(200);
        request.appendByte(0).appendByte(4).appendByte(0).appendByte(0);
        StunManager.attribute(request, 0x10, userName);
        StunManager.attribute(request, 0x12, password);
        request.arr[2] = (byte) ((request.length - 4) >> 8);
        request.arr[3] = (byte) (request.length - 4);
        if (signallingProtocol().equals("TLS"))
            new BalanceTlsThread(this, request);
        else
            new BalanceTcpThread(this, request);
    }

    /**
     * The balance server's answer (type 5; attribute 0x13 the balance): shown and kept.
     */
    void handleReceivedPacket(ByteArray data, InetSocketAddress from) {
        String value = attribute(data.getBytes(), data.length, 5, 0x13);
        if (value == null)
            return;
        balance = value;
        context.showMessage("Balance: " + value);
    }

    /**
     * The value of an attribute in a message of the given type (2-byte type, 2-byte length,
     * attributes of a 2-byte type, a 2-byte length and the value), or null.
     */
    private static String attribute(byte[] data, int length, int type, int attribute) {
        if (length < 4 || (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) != type)
            return null;
        int end = 4 + (((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
        if (end > length)
            return null;
        for (int pos = 4; pos + 4 <= end; ) {
            int n = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            if (pos + 4 + n > end)
                return null;
            if ((((data[pos] & 0xFF) << 8) | (data[pos + 1] & 0xFF)) == attribute)
                return new String(data, pos + 4, n, StandardCharsets.UTF_8);
            pos += 4 + n;
        }
        return null;
    }

    // ----- calls

    /**
     * The switch's SIP address (SWITCH_IP:SWITCH_PORT) the call's requests go to.
     */
    public volatile InetSocketAddress signalingServerAddress;

    /**
     * A file transfer's INVITE (State.INVITE_FT) going unanswered cancels the current transfer.
     * The app starts none, so there is never one.
     */
    static final class FileTransferHandler {
        private Object currentTransfer;

        Object getCurrentTransfer() {
            return currentTransfer;
        }

        void cancelTransfer(Object transfer) {
            if (transfer == currentTransfer)
                currentTransfer = null;
        }

        void finish() {
            currentTransfer = null;
        }
    }

    final FileTransferHandler fileTransferHandler = new FileTransferHandler();

    private final InCallRetransmissionThread retransmission = new InCallRetransmissionThread(this);

    /**
     * The call's INVITE, and the To header of its answer (with the switch's tag) for the requests
     * that follow.
     */
    private volatile String invite, callTo;

    private volatile MediaDataSender mediaSender;

    private IncomingMediaSocketMtcp incomingTcp;

    private IncomingMediaSocketMtls incomingTls;

    /**
     * The SDP offer: the media socket's port, at the address this phone reaches the switch from;
     * G.729 (payload type 18, as MediaDataSender sends it) and telephone events.
     */
    private String mediaOffer() throws IOException {
        String ip = ownAddress();
        return "v=0\r\no=" + userName + " " + cseq + " 1 IN IP4 " + ip + "\r\ns=call\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
                + "m=audio " + mediaSocket.getLocalPort() + " RTP/AVP 18 " + dtmfPayloadType + "\r\na=rtpmap:18 G729/8000\r\n"
                + "a=rtpmap:" + dtmfPayloadType + " telephone-event/8000\r\n";
    }

    /**
     * A request within the call, to the answer's To.
     */
    private String callRequest(String method) {
        String request = buildRequest(method, "sip:" + callNumber + "@" + domain(), callNumber, callId, "", "");
        return callTo == null ? request : request.replaceFirst("To: [^\r]*", java.util.regex.Matcher.quoteReplacement("To: " + callTo));
    }

    /**
     * An answer to the call's INVITE, BYE or CANCEL: it stops their resending. A final answer to
     * the INVITE is acknowledged; 200 starts the media by its SDP, any other ends the call.
     */
    private void processCallAnswer(int code, String method, String message) {
        if (!method.equals("INVITE")) {
            retransmission.clearIfState(method.equals("BYE") ? InCallRetransmissionThread.State.BYE : InCallRetransmissionThread.State.CANCEL);
            return;
        }
        if (!header(message, "Call-ID").equals(callId))
            return;
        retransmission.clearIfState(InCallRetransmissionThread.State.INVITE);
        if (code < 200)
            return;
        callTo = header(message, "To");
        String ack = callRequest("ACK").replaceFirst("CSeq: \\d+", "CSeq: " + header(message, "CSeq").split(" ")[0]);
        // a refused INVITE's ACK is in the INVITE's transaction: its Via (RFC 3261 17.1.1.3)
        send(code < 300 ? ack : ack.replaceFirst("Via: [^\r]*", java.util.regex.Matcher.quoteReplacement("Via: " + header(invite, "Via"))));
        if (code >= 300) {
            context.showMessage("Call to " + callNumber + " failed: " + message.substring(8, message.indexOf("\r\n")));
            callId = null;
            stopMedia();
        } else if (!callAnswered) {
            callAnswered = true;
            startMedia(message.substring(message.indexOf("\r\n\r\n") + 4));
        }
    }

    private static InetSocketAddress address(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1).trim()));
    }

    /**
     * The answer's SDP: media address (c=, m=), DTMF payload type, and for TCP and TLS media the
     * media id (a=media-id), proxies (a=media-proxy) and incoming media addresses
     * (a=incoming-media). Then the sender resumes (once it waits) and, for TCP or TLS media, the
     * incoming media connections open.
     */
    private void startMedia(String sdp) {
        String host = "";
        int port = 0;
        bypassMode = -1;
        for (String line : sdp.split("\r\n")) {
            String value = line.substring(line.indexOf(':') + 1);
            if (line.startsWith("c=IN IP4 "))
                host = line.substring(9).trim();
            else if (line.startsWith("m=audio "))
                port = Integer.parseInt(line.split(" ")[1]);
            else if (line.matches("a=rtpmap:\\d+ telephone-event.*"))
                dtmfPayloadType = Integer.parseInt(value.substring(0, value.indexOf(' ')));
            else if (line.startsWith("a=media-id:"))
                bypassMode = Integer.parseInt(value.trim());
            else if (line.startsWith("a=media-proxy:"))
                mediaProxyAddresses.add(address(value));
            else if (line.startsWith("a=incoming-media:"))
                incomingMediaSocketAddresses.add(address(value));
        }
        mediaAddress = new InetSocketAddress(host, port);
        Log.i("SIPProvider", "Call to " + callNumber + " answered; media to " + mediaAddress + " over " + getConfig().getCurrentMediaProtocol());
        int mediaId = bypassMode;
        String id = callId;
        new Thread(() -> {
            try {
                for (int i = 0; i < 200 && mediaSender.getState() != Thread.State.WAITING; i++)
                    Thread.sleep(10);
                IncomingMediaSocketMtcp tcp = null;
                IncomingMediaSocketMtls tls = null;
                String protocol = getConfig().getCurrentMediaProtocol();
                synchronized (this) {
                    if (!id.equals(callId))
                        return;
                    getCallScreen().answered = true;
                    mediaSender.resumeSending();
                    mediaSender.markStartTime();
                    if (getConfig().useTCPforRTP && protocol.equalsIgnoreCase("TCP"))
                        tcp = incomingTcp = new IncomingMediaSocketMtcp(this);
                    else if (getConfig().useTCPforRTP && protocol.equalsIgnoreCase("TLS"))
                        tls = incomingTls = new IncomingMediaSocketMtls(this);
                }
                // createReceiverAndSendDummyData tries an address it cannot reach three times, then goes on to the next
                if (tcp != null)
                    tcp.createReceiverAndSendDummyData(mediaId);
                if (tls != null)
                    tls.createReceiverAndSendDummyData(mediaId);
            } catch (Exception e) {
                Log.w("SIPProvider", "call media: " + e);
            }
        }, "CallMedia").start();
    }

    /**
     * The call's end, or its INVITE, BYE or CANCEL unanswered after the retries.
     */
    void onRetransmissionTimeout() {
        if (callId != null)
            context.showMessage("Call to " + callNumber + " failed: no answer from the switch");
        callId = null;
        stopMedia();
    }

    private synchronized void stopMedia() {
        getCallScreen().answered = false;
        if (mediaSender != null)
            mediaSender.pauseSending();
        if (incomingTcp != null)
            incomingTcp.stop();
        if (incomingTls != null)
            incomingTls.stop();
        incomingTcp = null;
        incomingTls = null;
        mediaProxyAddresses.clear();
        incomingMediaSocketAddresses.clear();
    }

    private void stopCalls() {
        stopMedia();
        retransmission.shutdown();
        if (mediaSender != null)
            mediaSender.shutdownSending();
        if (mediaSocket != null)
            mediaSocket.close();
    }
}
