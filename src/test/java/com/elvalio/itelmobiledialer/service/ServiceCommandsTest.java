/*
 * Sends numbered commands to the running service's message handler and checks each effect in the
 * switch log or on the SIP provider. It also checks the screen-off re-register alarm. Every test
 * starts from a registered client.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.elvalio.itelmobiledialer.SwitchTestBase;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ServiceCommandsTest extends SwitchTestBase {

    private DialerService start() throws Exception {
        newSwitch().start();
        DialerService s = startService("1001", "secret");
        waitFor(() -> SIPProvider.registered, 15000);
        return s;
    }

    @Test
    public void eachCommandCodeReachesItsEffect() throws Exception {
        DialerService s = start();
        SIPProvider p = s.sipProvider;
        // Codes as used here: 2 subscribes to presence, 3 unsubscribes, 1 places a call, 15 places
        // one with callType 1, 10 ends the call, 11 holds it, 14 unregisters, 13 provisions again
        // and 7 stops the service.
        command(s, 2, "1002");
        waitFor(() -> sw.log.contains("SUBSCRIBE 1001 <1002>;") && p.presenceStore.contains("1002"), 5000);
        command(s, 3, "1002");
        waitFor(() -> sw.log.contains("UNSUBSCRIBE 1001 1002"), 5000);
        assertFalse(p.presenceStore.contains("1002"));
        command(s, 1, "5550100");
        waitFor(() -> count("INVITE sip:5550100") == 1, 5000);
        assertEquals(0, p.callType);
        command(s, 10, null);
        waitFor(() -> count("(CANCEL|BYE) sip:5550100") == 1, 5000);
        command(s, 15, "5550101");
        waitFor(() -> count("INVITE sip:5550101") == 1 && p.callType == 1, 5000);
        command(s, 11, null);
        waitFor(() -> p.onHold, 5000);
        command(s, 14, "");
        waitFor(() -> !SIPProvider.registered, 5000);
        // After unregistering, no REGISTER may follow for 3.5 s, so the client does not register
        // again on its own.
        int registers = count("SIP REGISTER");
        Thread.sleep(3500);
        assertEquals(registers, count("SIP REGISTER"));
        int provisioning = count("PROVISIONING");
        command(s, 13, "");
        waitFor(() -> count("PROVISIONING") > provisioning && SIPProvider.registered, 8000);
        command(s, 7, null);
        waitFor(() -> shadowOf(s).isStoppedBySelf(), 5000);
    }

    @Test
    public void screenOffSetsTheReRegisterAlarmAndScreenOnCancelsItAndRegisters() throws Exception {
        start();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Screen-off sets a repeating alarm with a 30000 ms interval.
        assertEquals(30000, alarm.getIntervalMs());
        int registers = count("SIP REGISTER");
        // Delivering the alarm's saved intent as a start command must send a REGISTER within 500
        // ms.
        service.withIntent(shadowOf(alarm.operation).getSavedIntent()).startCommand(0, 1);
        waitFor(() -> count("SIP REGISTER") > registers, 500);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // Counted before the looper runs the screen-on receiver, so the REGISTER it triggers shows
        // as an increase.
        int again = count("SIP REGISTER");
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
        waitFor(() -> count("SIP REGISTER") > again, 500);
    }

    /**
     * what selects the command, and obj carries its number or argument.
     */
    private static void command(DialerService s, int what, String obj) {
        s.messageHandler.obtainMessage(what, obj).sendToTarget();
    }

    /**
     * Matches the regex anywhere in a line, holding the log's lock while streaming it.
     */
    private int count(String regex) {
        synchronized (sw.log) {
            return (int) sw.log.stream().filter(l -> l.matches(".*" + regex + ".*")).count();
        }
    }
}
