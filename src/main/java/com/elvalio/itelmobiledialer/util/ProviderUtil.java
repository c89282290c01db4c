package com.elvalio.itelmobiledialer.util;

/**
 * Lets other threads wait for the end of provisioning.
 */
public class ProviderUtil {

    private static final Object stunLock = new Object();

    private static boolean stunDone;

    public static void notifyStunDone() {
        synchronized (stunLock) {
            stunDone = true;
            stunLock.notifyAll();
        }
    }

    /**
     * Waits up to the given time for provisioning to end; true when it has.
     */
    public static boolean waitForStun(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (stunLock) {
            while (!stunDone && System.currentTimeMillis() < end)
                stunLock.wait(Math.max(1, end - System.currentTimeMillis()));
            return stunDone;
        }
    }

    /**
     * Called when provisioning starts again.
     */
    public static void resetStun() {
        synchronized (stunLock) {
            stunDone = false;
        }
    }
}
