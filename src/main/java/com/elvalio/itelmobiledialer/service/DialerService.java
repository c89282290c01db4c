package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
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
        WIFI, VPN
    }

    public static DialerService instance;

    public static volatile ConnectionType connectionType;

    public static volatile boolean connectionTypeActive;

    public SIPProvider sipProvider;

    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        sipProvider = new SIPProvider(this);
        new Thread(new ServiceStartupTask(this), "ServiceStartup").start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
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

    // ----- media

    /** While set on a VPN or Wi-Fi network, ETI-SOCIAL media sends nothing; no part sets it yet. */
    public static volatile boolean bypassRestricted;
}
