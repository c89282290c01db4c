/*
 * Checks that the binder yields the running service only between bind and unbind.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.elvalio.itelmobiledialer.SwitchTestBase;

import org.junit.Test;

public class DialerServiceTest extends SwitchTestBase {

    @Test
    public void bindingGetsTheRunningServiceAndNullOnceUnbound() throws Exception {
        newSwitch().start();
        DialerService running = startService("1001", "secret");
        DialerServiceBinder binder = new DialerServiceBinder(app);
        assertNull(binder.getService());
        binder.bind();
        // The connection callback arrives through the main looper, so the looper must be drained
        // before the binder holds the service.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(running, binder.getService());
        binder.unbind();
        assertNull(binder.getService());
    }
}
