/*
 * Connection callback for DialerServiceBinder. On connect it takes the service from
 * DialerServiceLocator, not from the IBinder, stores it in the binder and wakes a thread waiting
 * in getService. On disconnect it clears the service and the bound flag.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

final class DialerServiceConnection implements ServiceConnection {

    final DialerServiceBinder binder;

    DialerServiceConnection(DialerServiceBinder binder) {
        this.binder = binder;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The field is set before notify, so a woken waiter finds it on its next check.
        binder.dialerService = DialerServiceLocator.getService();
        Log.d("DialerServiceBinder", "Service connected");
        synchronized (binder.bindLock) {
            try {
                // notify wakes a single waiter; any other waiters pick up the service after their
                // 1000 ms timeout.
                binder.bindLock.notify();
                Log.d("DialerServiceBinder", "Releasing Service Lock");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        Log.d("DialerServiceBinder", "Service disconnected");
        binder.dialerService = null;
        binder.bound = false;
    }
}
