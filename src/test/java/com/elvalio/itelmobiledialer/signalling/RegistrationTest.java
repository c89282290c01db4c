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
        Thread.sleep(500);
        assertFalse(SIPProvider.registered);
    }
}
