package com.elvalio.itelmobiledialer.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;


import com.elvalio.itelmobiledialer.MainActivity;
import com.elvalio.itelmobiledialer.service.ConnectionService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the phone (the app's host): starts the switch stand-in on loopback, sets the app's
 * settings and credentials, puts a few contacts in the contacts provider stand-in, starts the
 * launcher activity and DialerService under Robolectric and prints the app's log for the seconds
 * given (-Drun.seconds). With -Dcall=NUMBER it calls the number once registered (service command
 * 1), ends the call after -Dcall.seconds (command 10) and prints what the stand-in's media side
 * received. Not part of the test run; the README says how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class HostRunner {

    /** Points the app's settings at the stand-in and stores the credentials. */
    public static void settings(Context context, SwitchStub sw, String user, String password) {
        context.getSharedPreferences("MobileDialer", 0).edit()
                .putString("provisioning_servers", sw.host + ":" + sw.udpPort())
                .putString("dns_servers", System.getProperty("dns.servers", sw.host + ":5353"))
                .putString("fallback_domain", "switch.test")
                .putString("feed_url", sw.url("/feed"))
                .putString("ip_lookup_url", sw.url("/ip/"))
                .putString("username", user)
                .putString("password", password)
                .commit();
    }

    /** Adds a contact with a name and a phone number to the contacts provider stand-in. */
    public static void addContact(Context context, String name, String number) {
        ContentValues values = new ContentValues();
        values.put("account_name", "phone");
        Uri contact = context.getContentResolver().insert(ContactsContract.RawContacts.CONTENT_URI, values);
        for (String[] row : new String[][]{{"vnd.android.cursor.item/name", name}, {"vnd.android.cursor.item/phone_v2", number}}) {
            values = new ContentValues();
            values.put("raw_contact_id", contact.getLastPathSegment());
            values.put("mimetype", row[0]);
            values.put("data1", row[1]);
            context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
        }
    }

    /** Runs the main looper until the condition holds or the time is up. */
    public static boolean waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return true;
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        SwitchStub sw = new SwitchStub(System.getProperty("switch.host", "127.0.0.1"), new File("stubs/data"));
        String signalling = System.getProperty("switch.signalling");
        if (signalling != null)
            sw.settings.setProperty("dialerProtocolSequenceSignaling", signalling);
        sw.start();
        Context app = RuntimeEnvironment.getApplication();
        settings(app, sw, System.getProperty("user", "1001"), System.getProperty("password", "secret"));
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
        // the phone is on a Wi-Fi network whose address the stand-in's look-up knows (data/isp.txt),
        // or on mobile data with -Dnetwork=mobile
        boolean mobile = "mobile".equals(System.getProperty("network"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, mobile ? ConnectivityManager.TYPE_MOBILE
                        : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getByName(System.getProperty("wifi.ip", "10.2.0.1")));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        addContact(app, "Bob", "1002");
        addContact(app, "Carol", "+1 555 0001");
        addContact(app, "Dave", "5550002");
        ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        long end = System.currentTimeMillis() + Integer.getInteger("run.seconds", 30) * 1000L;
        String call = System.getProperty("call");
        if (call != null && waitFor(() -> SIPProvider.registered, end - System.currentTimeMillis())) {
            service.get().messageHandler.obtainMessage(1, call).sendToTarget();
            waitFor(() -> false, Integer.getInteger("call.seconds", 5) * 1000L);
            service.get().messageHandler.obtainMessage(10).sendToTarget();
        }
        waitFor(() -> false, end - System.currentTimeMillis());
        System.out.println("== switch " + SIPProvider.getConfig().SWITCH_IP + ":" + SIPProvider.getConfig().SWITCH_PORT
                + ", registered " + SIPProvider.registered);
        System.out.println("== network " + DialerService.connectionType + " " + ConnectionService.networkType
                + ", push id " + app.getSharedPreferences("MobileDialer", 0).getString("gcm_registration_id", ""));
        System.out.println("== switch stand-in served: " + sw.log.size() + " requests");
        sw.log.stream().filter(l -> l.matches("(UN)?SUBSCRIBE .*|NOTIFY .*")).forEach(l -> System.out.println("== presence: " + l));
        if (call != null) {
            sw.log.stream().filter(l -> l.matches("CALL .*|SIP (INVITE|ACK|BYE|CANCEL) .*")).forEach(l -> System.out.println("== call: " + l));
            for (String protocol : new String[]{"UDP", "TCP", "TLS"})
                System.out.println("== call media the stand-in received over " + protocol + ": " + sw.media.packets(protocol).size()
                        + " packets, " + sw.media.packets(protocol).stream().mapToInt(p -> p.length).sum() + " bytes");
        }
        activity.destroy();
        service.destroy();
        sw.stop();
    }
}
