/*
 * Binds a caller's context to DialerService and hands out the service object once the connection
 * reports it. bind and unbind toggle the bound flag. DialerServiceConnection fills dialerService
 * and notifies bindLock, while getService waits on that lock until the object arrives or its wait
 * budget runs out. The shared fields are package-visible and volatile because the connection
 * callback writes them.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

public final class DialerServiceBinder {
    volatile DialerService dialerService = null;
    volatile boolean bound = false;
    private Context context = null;
    Object bindLock = new Object();
    private ServiceConnection connection = new DialerServiceConnection(this);

    public DialerServiceBinder(Context context) {
        this.context = context;
    }


    public DialerServiceBinder bind() {
        if (!bound) {
            Log.d("DialerServiceBinder", "Requested for binding service");
            Intent service = new Intent(context, DialerService.class);
            context.bindService(service, connection, Context.BIND_AUTO_CREATE);
            // bound turns true as soon as binding is requested, before onServiceConnected runs, so
            // an early getService call enters its wait loop.
            bound = true;
            Log.d("DialerServiceBinder", "Requested for binding service");
        }
        return this;
    }

    public void unbind(){
        if (bound){
            context.unbindService(connection);
            dialerService = null;
            bound = false;
            Log.d("DialerServiceBinder", "Service unbinded");
        }
    }

    public DialerService getService(){
        if (bound){
            Log.d("DialerServiceBinder", "Get bounded service");
            // There are up to 20 waits of 1000 ms each, so a caller can block for about 20
            // seconds. A notify ends the current wait early. If the service never arrives, the
            // final return hands back the current field, possibly null.
            int waits = 0;
            do {
                if(dialerService != null){
                    Log.d("DialerServiceBinder", "Returning service object");
                    return dialerService;
                }else{
                    Log.d("DialerServiceBinder", "Service not yet connected");
                    synchronized (bindLock) {
                        try {
                            bindLock.wait(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } while(++waits != 20);
        }else {
            // Returns null at once, without waiting, when bind was never called or after unbind or
            // a disconnect.
            return null;
        }
        return dialerService;
    }
}
