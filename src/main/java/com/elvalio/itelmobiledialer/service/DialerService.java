/*
 * Owns the SIP provider and wires the parts around it. onCreate builds the provider, starts the
 * contacts loader, the command thread and the screen receiver, and runs the startup task on its
 * own thread. It then follows connectivity, optional host pings and push registration. The static
 * instance lets receivers reach the provider, and onDestroy undoes the receivers, the alarm and
 * the command thread before stopping the provider. With the screen off, a repeating alarm restarts
 * the service with ACTION_REGISTER, which refreshes the registration.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipRegistrationThread;
import com.elvalio.itelmobiledialer.util.ContactMap;

import java.io.ObjectInputStream;
import java.util.ArrayList;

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
        // instance and sipProvider must be set before connectionService.update below, which on
        // mobile data may reach DialerService.instance.sipProvider.
        instance = this;
        sipProvider = new SIPProvider(this);
        startParts();
        new Thread(new ServiceStartupTask(this), "ServiceStartup").start();
        connectionService = new ConnectionService();
        registerReceiver(connectionService, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        connectionService.update(this);
        // An empty ping_hosts, the default, starts no pinger; a list such as " a , b " splits into
        // a and b.
        String pingHosts = getSharedPreferences("MobileDialer", 0).getString("ping_hosts", "");
        if (pingHosts.length() > 0)
            new HostPinger(pingHosts.trim().split("\\s*,\\s*")).start();
        new GcmRegistrar(this).register();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        // The receiver goes first, so no connectivity broadcast can trigger a reconnect while the
        // provider stops.
        unregisterReceiver(connectionService);
        stopParts();
        sipProvider.stop();
        instance = null;
        super.onDestroy();
    }

    public void showMessage(final String message) {
        Log.i("DialerService", message);
        // A Toast needs the main thread; posting to the handler lets any thread call this.
        handler.post(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    public void reconnect() {
        // Runs on a new thread so the caller does not wait for it.
        new Thread(() -> sipProvider.reconnect(), "Reconnect").start();
    }

    // ----- presence, SMS, commands and screen state

    /**
     * The phone's contacts that have a number; null until loaded at the service's start, then
     * contactLock is notified.
     */
    public static volatile ContactMap contactMap;

    public static final Object contactLock = new Object();

    /**
     * The numbers subscribed at the last run (LAST_CONTACT.txt), or null when none were saved.
     */
    public static volatile ArrayList lastContacts;

    private static final String ACTION_REGISTER = "com.elvalio.itelmobiledialer.REGISTER";

    /**
     * Takes the service commands (msg.what codes, see ServiceMessageHandler) on a thread of its own.
     */
    public Handler messageHandler;

    AlarmManager alarmManager;

    PendingIntent alarmIntent;

    private HandlerThread commandThread;

    private ScreenStateReceiver screenReceiver;

    private void startParts() {
        // Cleared first, so readers wait on contactLock until this run's load ends.
        contactMap = null;
        new Thread(() -> {
            try (ObjectInputStream in = new ObjectInputStream(openFileInput("LAST_CONTACT.txt"))) {
                lastContacts = (ArrayList) in.readObject();
            } catch (Exception e) {
                // Any failure, such as no file on a first run, leaves null.
                lastContacts = null;
            }
            ContactMap contacts;
            try {
                contacts = ContactMap.load(this);
            } catch (Exception e) {
                Log.w("DialerService", "contacts: " + e);
                // A failed load still yields an empty map, so waiters are always woken.
                contacts = new ContactMap();
            }
            // Set and notified under the lock, so a reader that checks contactMap under
            // contactLock before waiting cannot miss the wakeup.
            synchronized (contactLock) {
                contactMap = contacts;
                contactLock.notifyAll();
            }
        }, "ContactsLoader").start();
        commandThread = new HandlerThread("ServiceCommands");
        commandThread.start();
        // getLooper blocks until the started thread has prepared its looper.
        messageHandler = new ServiceMessageHandler(commandThread.getLooper());
        screenReceiver = new ScreenStateReceiver(this);
        // Screen on and off broadcasts reach only receivers registered at run time.
        IntentFilter screen = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screen);
    }

    private void stopParts() {
        if (screenReceiver != null)
            unregisterReceiver(screenReceiver);
        screenReceiver = null;
        // The alarm exists only after a screen off; cancelling it stops the periodic
        // re-registration.
        if (alarmManager != null)
            alarmManager.cancel(alarmIntent);
        // quit drops any commands still queued.
        commandThread.quit();
    }

    /**
     * The alarm set at screen off starts the service with ACTION_REGISTER: register again now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which does nothing here.
        if (intent != null && ACTION_REGISTER.equals(intent.getAction()))
            sipProvider.refresh();
        return START_STICKY;
    }

    /**
     * With the screen off, an alarm re-registers every half registration expiry.
     */
    void onScreenOff() {
        alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        // The same request code with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each screen
        // off replaces the alarm rather than adding another.
        alarmIntent = PendingIntent.getService(this, 0, new Intent(this, DialerService.class).setAction(ACTION_REGISTER),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Half the expiry in milliseconds, computed as a long: 3600 s gives 1,800,000 ms, which is
        // 30 minutes.
        long period = SipRegistrationThread.expirySeconds * 500L;
        // ELAPSED_REALTIME_WAKEUP fires even while the device sleeps; the first run comes one
        // period from now.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + period, period, alarmIntent);
    }

    /**
     * Provisioning and registration anew; the text is only logged.
     */
    void renewSipSettings(String text) {
        Log.i("DialerService", "renew SIP settings " + text);
        sipProvider.renewSettings();
    }

    /**
     * Stops registering and drops the registration; the text is only logged.
     */
    void cleanSip(String text) {
        Log.i("DialerService", "clean SIP " + text);
        sipProvider.dropRegistration();
    }

    /**
     * These call and presence methods forward straight to sipProvider.
     */
    public void placeCall(String number, int type) {
        sipProvider.placeCall(number, type);
    }

    public void endCall() {
        sipProvider.endCall();
    }

    public void toggleHold() {
        sipProvider.toggleHold();
    }

    public void subscribe(String number) {
        sipProvider.subscribe(number);
    }

    public void unsubscribe(String number) {
        sipProvider.unsubscribe(number);
    }
}
