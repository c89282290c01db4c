package com.elvalio.itelmobiledialer.signalling;

import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.database.DatabaseHelper;
import com.elvalio.itelmobiledialer.model.SmsRecord;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.receiver.UdpReceiver;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.RandomUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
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

    public void start() {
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
        active = false;
        stopped = true;
        registered = false;
        if (registrationThread != null)
            registrationThread.terminate();
        if (udpReceiver != null)
            udpReceiver.closeReceiver();
        if (subscriptionSender != null)
            subscriptionSender.shutdown();
    }

    /**
     * A new signalling socket, provisioning if the switch is still unknown, and a new
     * registration.
     */
    public void reconnect() {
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
     * Sends a signalling message to the switch.
     */
    public void sendPacket(InetSocketAddress address, ByteArray packet) {
        try {
            if (udpSocket != null && address != null)
                udpSocket.send(new DatagramPacket(packet.arr, packet.offset, packet.length, address));
        } catch (Exception e) {
            Log.w("SIPProvider", "send: " + e);
        }
    }

    private String domain() {
        return getConfig().SWITCH_IP.toString();
    }

    private String localAddress() {
        return udpSocket == null ? "0.0.0.0:0" : udpSocket.getLocalAddress().getHostAddress() + ":" + udpSocket.getLocalPort();
    }

    /**
     * A SIP request from this user; headers end with CRLF.
     */
    String buildRequest(String method, String uri, String to, String callId, String headers, String body) {
        return method + " " + uri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/" + getConfig().getCurrentSignalingProtocol() + " " + localAddress() + ";branch=z9hG4bK" + RandomUtil.randomInt() + "\r\n"
                + "Max-Forwards: 70\r\n"
                + "From: <sip:" + userName + "@" + domain() + ">;tag=" + tag + "\r\n"
                + "To: <sip:" + to + "@" + domain() + ">\r\n"
                + "Call-ID: " + callId + "\r\n"
                + "CSeq: " + (++cseq) + " " + method + "\r\n"
                + "Contact: <sip:" + userName + "@" + localAddress() + ">\r\n"
                + headers
                + "Content-Length: " + new ByteArray(body).length + "\r\n\r\n" + body;
    }

    void send(String message) {
        if (getConfig().isSwitchIpInvalid())
            return;
        serverAddress = new InetSocketAddress(domain(), getConfig().SWITCH_PORT);
        sendPacket(serverAddress, new ByteArray(message));
    }

    void register(int expiry) {
        loadCredentials();
        if (getConfig().isSwitchIpInvalid() || userName.length() == 0)
            return;
        pendingRegisterCount++;
        send(buildRequest("REGISTER", "sip:" + domain(), userName, registerCallId, authorization + "Expires: " + expiry + "\r\n", ""));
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
            if (code == 200) {
                pendingRegisterCount = 0;
                onRegistered();
                if (!registered)
                    Log.i("SIPProvider", "Registered as " + userName + " at " + serverAddress);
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
     * Starts a call: an INVITE to the number.
     */
    public void placeCall(String number, int type) {
        callNumber = number;
        callType = type;
        callAnswered = false;
        callId = Integer.toHexString(RandomUtil.randomInt()) + "-call";
        send(buildRequest("INVITE", "sip:" + number + "@" + domain(), number, callId, "", ""));
    }

    /**
     * Ends the call: CANCEL while unanswered, BYE once answered.
     */
    public void endCall() {
        if (callId == null)
            return;
        String method = callAnswered ? "BYE" : "CANCEL";
        send(buildRequest(method, "sip:" + callNumber + "@" + domain(), callNumber, callId, "", ""));
        callId = null;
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
        registrationThread = new SipRegistrationThread(this, getConfig().getCurrentSignalingProtocol());
        registrationThread.start();
    }
}
