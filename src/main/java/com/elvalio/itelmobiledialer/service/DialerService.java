package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

/**
 * The dialer's service: it owns the SIP provider and starts it off the main thread.
 */
public class DialerService extends Service {

    public enum ConnectionType {
        WIFI, VPN, MOBILE
    }

    public static DialerService instance;

    public static volatile ConnectionType connectionType;

    public static volatile boolean connectionTypeActive;

    /**
     * True when none of the hosts to ping answered.
     */
    public static volatile boolean bypassRestricted;

    public SIPProvider sipProvider;

    private ConnectionService connectionService;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sipProvider = new SIPProvider(this);
        new Thread(new ServiceStartupTask(this), "ServiceStartup").start();
        connectionService = new ConnectionService();
        registerReceiver(connectionService, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        connectionService.update(this);
        String pingHosts = getSharedPreferences("MobileDialer", 0).getString("ping_hosts", "");
        if (pingHosts.length() > 0)
            new HostPinger(pingHosts.split(",")).start();
        new GcmRegistrar(this).register();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectionService);
        sipProvider.stop();
        instance = null;
        super.onDestroy();
    }

    public void showMessage(final String message) {
        Log.i("DialerService", message);
        handler.post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    public void reconnect() {
        new Thread(() -> sipProvider.reconnect(), "Reconnect").start();
    }
}
