package com.elvalio.itelmobiledialer.signalling;

import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.ProviderUtil;
import com.elvalio.itelmobiledialer.util.RandomUtil;
import com.elvalio.mobiledialer.number1calls_1525924800080_P92844.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;

/**
 * Provisioning: finds the switch through the provisioning servers (UDP, TLS, TCP), the DNS
 * servers and the social-post feed, fills the settings from the answer and keeps them.
 *
 * Requests and answers are messages of a 2-byte type, a 2-byte length and attributes of a 2-byte
 * type, a 2-byte length and a value. A request (type 1 STUN, 2 provisioning) carries the user name
 * and the copy index; the answer (type 3) carries one setting per attribute as "field=value".
 */
public final class StunManager {

    /**
     * The current settings, the ones SIPProvider.getConfig() returns.
     */
    public static StunInfo instance;

    /**
     * Length of the header before a TCP provisioning message.
     */
    static final int tcpStunHeaderLength = 17;

    /**
     * Start of the social post that carries a provisioning address.
     */
    static String platformHeader;

    private static byte[] connectBytes;

    private static final String SAVED_SETTINGS = "STUN_INFO.dat";

    final SIPProvider sipProvider;

    final Object lock = new Object();

    ArrayList serverList = new ArrayList();

    InetSocketAddress[] serverAddresses = new InetSocketAddress[0];

    int dnsRetryCount;

    int fallbackIndex;

    int networkId = 2;

    volatile boolean requestInProgress;

    volatile boolean stunResolved;

    volatile boolean switchIpSet;

    private ServerEntry dnsServer;

    StunManager(SIPProvider provider) {
        sipProvider = provider;
        platformHeader = provider.context.getString(R.string.platform_header);
        connectBytes = provider.context.getString(R.string.platform_connect).getBytes();
        instance = new StunInfo();
        loadServerList();
        loadSaved();
    }

    static byte[] getConnectBytes() {
        return connectBytes;
    }

    private SharedPreferences prefs() {
        return sipProvider.context.getSharedPreferences("MobileDialer", 0);
    }

    /**
     * Runs the provisioning thread unless the settings already name a switch.
     */
    void startProvisioning() {
        if (instance.isSwitchIpInvalid() && !requestInProgress) {
            switchIpSet = false;
            ProviderUtil.resetStun();
            new StunSendThread(this).start();
        }
    }

    void setNetworkId(int id) {
        networkId = id;
        Log.i("STUNProvider", "stun mode " + id);
    }

    private ServerEntry entry(String address) {
        int colon = address.lastIndexOf(':');
        if (colon > 0)
            return new ServerEntry(this, address.substring(0, colon), Integer.parseInt(address.substring(colon + 1).trim()));
        int port = serverList.isEmpty() ? 0 : ((ServerEntry) serverList.get(0)).address.getPort();
        return new ServerEntry(this, address, port);
    }

    /**
     * The provisioning servers of the settings, then the address found in the social post and the
     * one the DNS answered.
     */
    void loadServerList() {
        SharedPreferences prefs = prefs();
        serverList.clear();
        for (String server : prefs.getString("provisioning_servers", "").split(","))
            if (server.trim().length() > 0)
                serverList.add(entry(server.trim()));
        try (InputStream in = sipProvider.context.openFileInput("FB_PROV_IP.txt")) {
            String saved = new String(readAll(in)).trim();
            if (saved.length() > 0)
                serverList.add(entry(saved));
        } catch (Exception e) {
            // no address from the social post yet
        }
        if (dnsServer != null)
            serverList.add(dnsServer);
        ArrayList<InetSocketAddress> dns = new ArrayList<>();
        for (String server : prefs.getString("dns_servers", "").split(","))
            if (server.trim().length() > 0) {
                ServerEntry e = entry(server.trim());
                dns.add(e.address);
            }
        serverAddresses = dns.toArray(new InetSocketAddress[0]);
        dnsRetryCount = serverAddresses.length;
    }

    String getFallbackDomain() {
        return prefs().getString("fallback_domain", "");
    }

    /**
     * Writes a DNS query for the A record of the domain.
     */
    static void appendDomainName(ByteArray query, String domain) {
        int id = RandomUtil.randomInt() & 0xFFFF;
        query.appendByte(id >> 8).appendByte(id).appendByte(0x01).appendByte(0x00);
        query.appendByte(0).appendByte(1).appendByte(0).appendByte(0).appendByte(0).appendByte(0).appendByte(0).appendByte(0);
        for (String label : domain.split("\\.")) {
            query.appendByte(label.length()).append(label);
        }
        query.appendByte(0).appendByte(0).appendByte(1).appendByte(0).appendByte(1);
    }

    boolean isDnsServer(InetSocketAddress address) {
        for (InetSocketAddress server : serverAddresses)
            if (server.equals(address))
                return true;
        return false;
    }

    /**
     * Takes the first A record of a DNS answer as a provisioning server.
     */
    void processDnsResponse(ByteArray answer) {
        byte[] b = answer.getBytes();
        if (b.length < 12 || (b[2] & 0x80) == 0)
            return;
        int answers = ((b[6] & 0xFF) << 8) | (b[7] & 0xFF);
        int pos = 12;
        while (pos < b.length && b[pos] != 0)
            pos += (b[pos] & 0xFF) + 1;
        pos += 5;
        for (int i = 0; i < answers && pos + 12 <= b.length; i++) {
            pos += (b[pos] & 0xC0) == 0xC0 ? 2 : 0;
            int type = ((b[pos] & 0xFF) << 8) | (b[pos + 1] & 0xFF);
            int length = ((b[pos + 8] & 0xFF) << 8) | (b[pos + 9] & 0xFF);
            pos += 10;
            if (type == 1 && length == 4 && pos + 4 <= b.length) {
                String ip = (b[pos] & 0xFF) + "." + (b[pos + 1] & 0xFF) + "." + (b[pos + 2] & 0xFF) + "." + (b[pos + 3] & 0xFF);
                dnsServer = entry(ip);
                stunResolved = true;
                Log.i("STUNProvider", "DNS answered " + ip + " for " + getFallbackDomain());
                return;
            }
            pos += length;
        }
    }

    /**
     * The body of the social-post feed, or null when it cannot be fetched.
     */
    String fetchFacebookPostText() {
        String url = prefs().getString("feed_url", "");
        if (url.length() == 0)
            return null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                return new String(readAll(in), "UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            Log.w("STUNProvider", "feed: " + e);
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void attribute(ByteArray message, int type, String value) {
        ByteArray v = new ByteArray(value);
        message.appendByte(type >> 8).appendByte(type).appendByte(v.length >> 8).appendByte(v.length).append(v);
    }

    private void buildRequest(ByteArray message, int type, int copy) {
        message.appendByte(0).appendByte(type).appendByte(0).appendByte(0);
        attribute(message, 0x0010, prefs().getString("username", ""));
        attribute(message, 0x0011, String.valueOf(copy));
        message.arr[message.offset + 2] = (byte) ((message.length - 4) >> 8);
        message.arr[message.offset + 3] = (byte) (message.length - 4);
    }

    void buildStunRequest(ByteArray message, int copy) {
        buildRequest(message, 1, copy);
    }

    void buildProvisioningRequest(ByteArray message, int copy) {
        buildRequest(message, 2, copy);
    }

    /**
     * Fills the settings from the first provisioning answer of a round and keeps them for the next
     * start; later copies of the burst would undo what changed since (a signalling protocol shift).
     */
    synchronized void processStunResponse(byte[] data, int length, int stage) {
        if (length < 4 || data[0] != 0 || data[1] != 3 || !sipProvider.active || switchIpSet)
            return;
        int end = Math.min(length, 4 + (((data[2] & 0xFF) << 8) | (data[3] & 0xFF)));
        int pos = 4;
        while (pos + 4 <= end) {
            int attributeLength = ((data[pos + 2] & 0xFF) << 8) | (data[pos + 3] & 0xFF);
            String value = new String(data, pos + 4, Math.min(attributeLength, end - pos - 4));
            pos += 4 + attributeLength;
            int eq = value.indexOf('=');
            if (eq > 0)
                setField(value.substring(0, eq), value.substring(eq + 1));
        }
        if (instance.isSwitchIpInvalid())
            return;
        instance.switchIPInt = ipToInt(instance.SWITCH_IP.toString());
        stunResolved = true;
        if (switchIpSet)
            return;
        switchIpSet = true;
        Log.i("STUNProvider", "Provisioned (stage " + stage + "): switch " + instance.SWITCH_IP + ":" + instance.SWITCH_PORT
                + " signalling " + instance.dialerProtocolSequenceSignaling + " media " + instance.dialerProtocolSequenceMedia);
        try (ObjectOutputStream out = new ObjectOutputStream(sipProvider.context.openFileOutput(SAVED_SETTINGS, 0))) {
            out.writeObject(instance);
        } catch (Exception e) {
            e.printStackTrace();
        }
        sipProvider.onProvisioned();
    }

    private static int ipToInt(String ip) {
        try {
            byte[] a = InetAddress.getByName(ip).getAddress();
            return ((a[0] & 0xFF) << 24) | ((a[1] & 0xFF) << 16) | ((a[2] & 0xFF) << 8) | (a[3] & 0xFF);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Sets one StunInfo field from its text: booleans as 1/true, ints (dotted IPs as their int
     * value), byte strings, and comma lists (host:port entries for address lists).
     */
    private static void setField(String name, String value) {
        try {
            Field field = StunInfo.class.getDeclaredField(name);
            Class<?> type = field.getType();
            if (type == boolean.class) {
                field.setBoolean(instance, value.equals("1") || value.equalsIgnoreCase("true"));
            } else if (type == int.class) {
                field.setInt(instance, value.indexOf('.') > 0 ? ipToInt(value) : Integer.parseInt(value.trim()));
            } else if (type == ByteArray.class) {
                field.set(instance, new ByteArray(value));
            } else if (type == ArrayList.class) {
                ArrayList list = (ArrayList) field.get(instance);
                list.clear();
                for (String item : value.split(",")) {
                    item = item.trim();
                    if (item.length() == 0)
                        continue;
                    int colon = item.lastIndexOf(':');
                    list.add(name.endsWith("Address") ? new InetSocketAddress(item.substring(0, colon), Integer.parseInt(item.substring(colon + 1))) : item);
                }
            }
        } catch (Exception e) {
            Log.w("STUNProvider", "setting " + name + ": " + e);
        }
    }

    /**
     * Without a switch address, takes the settings kept from the last provisioning, if any.
     */
    void loadStunInfoOrFallback() {
        if (sipProvider.active)
            loadSaved();
    }

    private void loadSaved() {
        if (!instance.isSwitchIpInvalid())
            return;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(sipProvider.context.getFileStreamPath(SAVED_SETTINGS)))) {
            StunInfo saved = (StunInfo) in.readObject();
            if (!saved.isSwitchIpInvalid()) {
                instance = saved;
                switchIpSet = true;
                Log.i("STUNProvider", "Loaded saved settings: switch " + saved.SWITCH_IP + ":" + saved.SWITCH_PORT);
            }
        } catch (Exception e) {
            // nothing saved yet: provisioning goes on
        }
    }
}
