/*
 * Runs on each connectivity broadcast and once at the service's start. It sets
 * DialerService.connectionTypeActive and connectionType from the active network. On mobile data it
 * derives networkType from the operator name, writes it into the SIP config and has an active
 * provider reconnect. On Wi-Fi it instead starts IspLookupTask with the device's IPv4 address.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * Follows the phone's network: the service's connection type and, on Wi-Fi, the ISP found by
 * IspLookupTask.
 */
public final class ConnectionService extends BroadcastReceiver {

    public enum NetworkType {
        DU_WIFI, ETISALAT_WIFI, OTHER_WIFI, ETISALAT_3G
    }

    public static volatile NetworkType networkType;

    static String ispName;

    @Override
    public void onReceive(Context context, Intent intent) {
        update(context);
    }

    void update(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        DialerService.connectionTypeActive = info != null && info.isConnected();
        // Without a connected network, the earlier connectionType and networkType stay as they
        // were.
        if (!DialerService.connectionTypeActive) {
            Log.i("Network", "no network");
            return;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            DialerService.connectionType = DialerService.ConnectionType.WIFI;
            int ip = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
            new IspLookupTask(this).execute((ip & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip >> 16 & 0xFF) + "." + (ip >>> 24));
        } else if (info.getType() == ConnectivityManager.TYPE_VPN) {
            DialerService.connectionType = DialerService.ConnectionType.VPN;
        } else {
            DialerService.connectionType = DialerService.ConnectionType.MOBILE;
            String operator = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
            // Any other operator, or a null name, clears networkType to null, which the config
            // stores as 0.
            networkType = operator != null && operator.toLowerCase().contains("etisalat") ? NetworkType.ETISALAT_3G : null;
            onNetworkTypeChanged();
        }
        Log.i("Network", "connection type " + DialerService.connectionType);
    }

    /**
     * Records the network type in the settings and has the SIP provider connect and register
     * again.
     */
    static void onNetworkTypeChanged() {
        Log.i("Network", "network type " + networkType);
        // The ordinal plus 1 keeps 0 for none: DU_WIFI is stored as 1 and ETISALAT_3G as 4.
        if (SIPProvider.getConfig() != null)
            SIPProvider.getConfig().networkType = networkType == null ? 0 : networkType.ordinal() + 1;
        // The reconnect runs on its own thread, so the receiver returns at once.
        if (DialerService.instance != null && DialerService.instance.sipProvider.active)
            DialerService.instance.reconnect();
    }
}
