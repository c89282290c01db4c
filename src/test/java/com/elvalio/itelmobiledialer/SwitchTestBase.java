package com.elvalio.itelmobiledialer;

import android.content.Context;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.stubs.HostRunner;
import com.elvalio.itelmobiledialer.stubs.SwitchStub;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's service against the switch stand-in on a loopback address of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SwitchTestBase {

    protected SwitchStub sw;

    protected ServiceController<DialerService> service;

    protected final Context app = RuntimeEnvironment.getApplication();

    protected SwitchStub newSwitch() throws Exception {
        Random r = new Random();
        sw = new SwitchStub("127.0." + (1 + r.nextInt(250)) + "." + (2 + r.nextInt(250)), new File("stubs/data"));
        return sw;
    }

    /** Settings pointed at the stand-in (DNS at a port where nothing answers), then the service. */
    protected DialerService startService(String user, String password) {
        System.setProperty("dns.servers", sw.host + ":9");
        HostRunner.settings(app, sw, user, password);
        return restart();
    }

    /** Stops the service if it runs and starts it again. */
    protected DialerService restart() {
        if (service != null)
            service.destroy();
        service = Robolectric.buildService(DialerService.class).create();
        return service.get();
    }

    protected static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        if (!HostRunner.waitFor(condition, millis))
            throw new AssertionError("timed out");
    }

    @After
    public void stopAll() {
        if (service != null)
            service.destroy();
        if (sw != null)
            sw.stop();
    }
}
