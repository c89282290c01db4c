/*
 * Runs commands for the running DialerService on the given looper, reaching it through the static
 * instance. msg.what picks the action, and msg.obj, cast to String, carries its argument.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class ServiceMessageHandler extends Handler {
    public ServiceMessageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
        // Only code 7 checks instance for null, so every other code needs DialerService.instance
        // set. Codes 1 and 15 both call placeCall with obj, passing 0 and 1 as the second
        // argument. Code 12 is consumed with no action, and unknown codes fall to Handler's
        // default handling.
        switch (msg.what) {
            case 2:
                DialerService.instance.subscribe((String)msg.obj);
                break;
            case 3:
                DialerService.instance.unsubscribe((String)msg.obj);
                break;
            case 7: // stop service
                if (DialerService.instance != null) {
                    DialerService.instance.stopSelf();
                    Log.i("MobileDialer", "service stopped");
                }
                break;
            case 10:
                DialerService.instance.endCall();
                break;
            case 11:
                DialerService.instance.toggleHold();
                break;
            case 13:
                DialerService.instance.renewSipSettings((String)msg.obj);
                break;
            case 14:
                DialerService.instance.cleanSip((String)msg.obj);
                break;
            case 1:
                DialerService.instance.placeCall((String)msg.obj, 0);
                break;
            case 15:
                DialerService.instance.placeCall((String)msg.obj, 1);
                break;
            case 12:
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
