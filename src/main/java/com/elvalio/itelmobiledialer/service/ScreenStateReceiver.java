/*
 * Handles screen on and off broadcasts for DialerService. Screen on cancels the service's pending
 * alarm, then refreshes or reconnects the SIP provider. Screen off is handed to the service's
 * onScreenOff.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class ScreenStateReceiver extends BroadcastReceiver {
    final DialerService service;

    ScreenStateReceiver(DialerService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
            Log.d("DialerService", "Screen is ON: android.intent.action.SCREEN_ON");
            if (this.service.alarmManager != null) this.service.alarmManager.cancel(service.alarmIntent);
            // Enabled and connected means refresh. Not connected means reconnect, whether enabled
            // or not. Connected but disabled, or a null provider, does nothing.
            if (service.sipProvider != null && service.sipProvider.isEnabled() && service.sipProvider.isConnected()) {
                service.sipProvider.refresh();
            } else if (service.sipProvider != null && !service.sipProvider.isConnected()) {
                service.reconnect();

            }
        } else if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
            Log.d("DialerService", "Screen is OFF: android.intent.action.SCREEN_OFF");

            service.onScreenOff();
        }
    }
}
