/*
 * Registers account 1001 with sw. A digest challenge answered with the right password ends
 * registered, a wrong password stays unregistered, and a registration thread resumed while pausing
 * keeps sending REGISTER. Results come from SIPProvider's static registered and imRegistered flags
 * and from lines in sw.log.
 */
package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elvalio.itelmobiledialer.SwitchTestBase;

import org.junit.Test;

public class RegistrationTest extends SwitchTestBase {

    @Test
    public void digestChallengeIsAnsweredAndEndsRegistered() throws Exception {
        newSwitch().start();
        startService("1001", "secret");
        waitFor(() -> SIPProvider.registered, 15000);
        assertTrue(service.get().sipProvider.isConnected());
        assertTrue(sw.log.contains("REGISTERED 1001"));
        // IM is on in the stand-in's answer, so presence is published
        waitFor(() -> SIPProvider.imRegistered, 5000);
    }

    @Test
    public void wrongPasswordStaysUnregistered() throws Exception {
        newSwitch().start();
        startService("1001", "wrong");
        waitFor(() -> sw.log.contains("REFUSED 1001"), 15000);
        // Half a second in which the app must not become registered despite the refusal.
        Thread.sleep(500);
        assertFalse(SIPProvider.registered);
    }

    private long registers() {
        synchronized (sw.log) {
            return sw.log.stream().filter(l -> l.startsWith("SIP REGISTER")).count();
        }
    }

    @Test
    public void resumeGivenAsThePauseBeginsIsNotLost() throws Exception {
        newSwitch().start();
        SIPProvider provider = startService("1001", "secret").sipProvider;
        waitFor(() -> SIPProvider.registered, 15000);
        SipRegistrationThread t = new SipRegistrationThread(provider, "UDP"); // the service's own one ends
        t.start();
        synchronized (t) { // the paused thread waits for it at its pause
            // pause is repeated until the thread is BLOCKED on t's monitor, which is held here.
            // resumeRegistration therefore runs while the thread is stuck entering its pause.
            waitFor(() -> {
                t.pause();
                return t.getState() == Thread.State.BLOCKED;
            }, 5000);
            t.resumeRegistration();
        }
        // before is taken once the lock is released; a later REGISTER proves the resume was kept.
        long before = registers();
        waitFor(() -> registers() > before, 8000);
        t.terminate();
    }
}
