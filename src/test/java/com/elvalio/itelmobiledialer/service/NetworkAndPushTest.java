/*
 * Drives the service through network changes and push registration against the switch stub.
 * Shadowed connectivity and WiFi managers set the active network and its address. A connectivity
 * broadcast then makes the service classify the network again through the configured look-up URL.
 * Static fields on the service classes and the switch log report the outcome, and the tests wait
 * on those.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.elvalio.itelmobiledialer.SwitchTestBase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.stubs.SwitchStub;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public class NetworkAndPushTest extends SwitchTestBase {

    private SharedPreferences prefs() {
        return app.getSharedPreferences("MobileDialer", 0);
    }

    /**
     * Makes WiFi the active, connected network and gives it the given address.
     */
    private void wifi(String ip) throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName(ip));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private void expectAfterChange(ConnectionService.NetworkType type) throws Exception {
        // Cleared first so the wait below can only pass after a new classification. The config
        // stores the enum ordinal plus one.
        SIPProvider.getConfig().networkType = 0;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> SIPProvider.getConfig().networkType == type.ordinal() + 1, 10000);
        assertEquals(type, ConnectionService.networkType);
    }

    @Test
    public void wifiOrganisationSetsTheNetworkTypeAndRegistersAgain() throws Exception {
        newSwitch().start();
        // This path answers with text that is not JSON, and it is used later for a look-up that
        // cannot be parsed.
        sw.http().createContext("/bad/", exchange -> SwitchStub.reply(exchange, "not json"));
        prefs().edit().putString("ip_lookup_url", sw.url("/ip/")).commit();
        wifi("10.1.0.1");
        startService("1001", "secret");
        waitFor(() -> SIPProvider.registered, 15000);
        assertEquals(DialerService.ConnectionType.WIFI, DialerService.connectionType);
        assertEquals(ConnectionService.NetworkType.DU_WIFI, ConnectionService.networkType);
        // Counted now so the final wait proves that a further REGISTER followed the network
        // changes.
        int registrations = (int) sw.log.stream().filter("REGISTERED 1001"::equals).count();

        wifi("10.2.0.1");
        expectAfterChange(ConnectionService.NetworkType.ETISALAT_WIFI);
        wifi("10.3.0.1");
        expectAfterChange(ConnectionService.NetworkType.OTHER_WIFI);
        wifi("10.9.9.9"); // the look-up fails
        expectAfterChange(ConnectionService.NetworkType.OTHER_WIFI);
        // A look-up answer that cannot be parsed also leaves the other-WiFi type.
        prefs().edit().putString("ip_lookup_url", sw.url("/bad/")).commit();
        expectAfterChange(ConnectionService.NetworkType.OTHER_WIFI);
        waitFor(() -> sw.log.stream().filter("REGISTERED 1001"::equals).count() > registrations, 10000);
    }

    @Test
    public void bypassIsRestrictedOnlyWhenNoHostAnswers() throws Exception {
        newSwitch().start();
        String host = sw.host.replace("127.0.", "127.2.");
        ServerSocket answering = new ServerSocket(443, 5, InetAddress.getByName(host));
        AtomicBoolean closedByProbe = new AtomicBoolean();
        // Accepts one probe connection and answers its first read with an HTTP 400, then reads
        // until the probe closes. An error reply still counts as an answer.
        SwitchStub.thread("ping", () -> {
            try (Socket s = answering.accept()) {
                s.setSoTimeout(5000);
                s.getInputStream().read(new byte[100]);
                s.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
                while (s.getInputStream().read() != -1) {
                }
                closedByProbe.set(true);
            } catch (Exception e) {
                // closed
            }
        });
        // Preset to true so the wait shows the probe cleared it.
        DialerService.bypassRestricted = true;
        prefs().edit().putString("ping_hosts", "127.1.0.1, " + host).commit();
        startService("1001", "secret");
        waitFor(() -> !DialerService.bypassRestricted, 10000);
        waitFor(closedByProbe::get, 6000);
        answering.close();

        // With only the silent host left, a restart sets the restriction again.
        prefs().edit().putString("ping_hosts", "127.1.0.1").commit();
        restart();
        waitFor(() -> DialerService.bypassRestricted, 10000);
    }

    @Test
    public void pushRegistrationStoresTheIdAndAFailedOneTheEmptyId() throws Exception {
        newSwitch().start();
        startService("1001", "secret");
        waitFor(() -> prefs().getString("gcm_registration_id", "").length() > 0, 10000);
        String id = prefs().getString("gcm_registration_id", "");
        restart();
        // The pause gives the restarted service time to register again, and the stored id must
        // come out unchanged.
        Thread.sleep(300);
        assertEquals(id, prefs().getString("gcm_registration_id", ""));

        // With no active network the registration fails and the stored id becomes empty. The
        // default "x" lets the wait tell an empty value from a missing one.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        restart();
        waitFor(() -> prefs().getString("gcm_registration_id", "x").isEmpty(), 10000);
        assertFalse(DialerService.connectionTypeActive);
        assertTrue(id.length() > 10);
    }
}
