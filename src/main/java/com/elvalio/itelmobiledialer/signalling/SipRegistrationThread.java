/*
 * Runs a background loop that periodically calls SIPProvider.register, publishes presence when IM
 * is enabled, or sends UDP keep-alives. Other threads steer it with pause and
 * resumeRegistration/unpause (a flag plus notify on this thread's monitor), cancelDelay
 * (interrupt) and terminate (stop, wake, interrupt, join). Constructing a newer instance raises
 * the shared threadCount, and older threads exit at their next round. Rounds are at least about a
 * second apart. Registration happens every third round, or only once loopCount reaches 30 under
 * social login.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.SharedPreferences;
import android.util.Log;

public final class SipRegistrationThread extends Thread {
    /**
     * Expiry value passed with each registration request.
     */
    public static int expirySeconds;

    /**
     * Counts constructed threads; the newest thread is the one whose threadId equals threadCount.
     */
    private static int threadCount = 0;

    private SIPProvider provider;
    private volatile boolean running = false;
    private volatile boolean started = false;
    /**
     * Starts true, but run() clears it, so a started thread runs unpaused; before start, isPaused
     * reports true.
     */
    private volatile boolean paused = true;
    /**
     * Milliseconds to sleep at the start of the next round when positive; cancelDelay resets it to
     * 0.
     */
    private int nextDelay = 0;
    private long lastLoopTime = 0;
    private SharedPreferences prefs = null;
    private int loopCount = 0;
    private int threadId = 0;

    public SipRegistrationThread(SIPProvider sipProvider, String type) {
        // Numbers threads in creation order, e.g. the third thread built with type "UDP" is named
        // SIPRegistration_UDP_3.
        super("SIPRegistration_" + type + "_" + (++threadCount));
        threadId = threadCount;

        this.provider = sipProvider;
        prefs = sipProvider.context.getSharedPreferences("MobileDialer", 0);
    }

    public static void setExpirySeconds(int secs) {
        expirySeconds = secs;
    }

    /**
     * Does nothing until run() has set running. Clearing paused and notifying wakes a loop blocked
     * in wait(), and interrupt cuts short any sleep. join then blocks the caller until run
     * returns, so calling this from the thread itself would never return.
     */
    public final void terminate() {
        if (running) {
            running = false;
            paused = false;
            synchronized (this) {
                notify();
            }
            interrupt();
            try {
                join();
                Log.d(getName(), getName() + " exited successully.");
                Log.i("SIPProvider", getName() + " exited successully.");
            } catch (InterruptedException e) {
                e.printStackTrace();
                Log.e(getName(), getName() + " error ocured during exit");
            }
        }
    }

    /**
     * The interrupt aborts whichever sleep the loop is in. In the delay sleep the round restarts.
     * In the pacing or end-of-round sleep, the exception is caught below and the loop goes on.
     */
    public final void cancelDelay() {
        nextDelay = 0;
        if (running) {
            interrupt();
        }
    }

    /**
     * Only sets the flag; a round already under way completes, and the loop blocks at its next
     * paused check.
     */
    public final void pause() {
        Log.v(getName(), "Pausing registration");
        paused = true;
    }

    /**
     * Same effect as unpause: clears the flag and notifies under the monitor the loop waits on.
     */
    public final void resumeRegistration() {
        Log.v(getName(), "Resuming registration");
        paused = false;
        synchronized (this) {
            notify();
        }
    }

    public final void unpause() {
        Log.v(getName(), "unPausing registration");
        paused = false;
        synchronized (this) {
            notify();
        }
    }

    public final boolean isPaused() {
        return paused;
    }

    public final boolean isStarted() {
        return started;
    }

    @Override
    public final void run() {
        started = true;
        running = true;
        paused = false;
        // Reset on every start, so a setExpirySeconds call made before start is lost; calls made
        // later apply to the following registers.
        expirySeconds = 60;
        while (running) {
            if (nextDelay > 0) {
                try {
                    Thread.sleep(nextDelay);
                    nextDelay = 0;
                } catch (InterruptedException e) {
                    // Delay cancelled: start the round again
                    continue;
                }
            }
            if (paused) {
                Log.d(getName(), "pausing registration");
                synchronized (this) {
                    // checked again under the lock, so a resume since the check above is not
                    // lost; only a resume (or terminate) ends the pause, not cancelDelay()
                    while (paused) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (!running)
                break;

            // A newer registration thread has been started
            if (threadId < threadCount) {
                // A newer thread exists, so this one stops and only the newest keeps registering.
                break;
            }

            try {
                loopCount++;
                //Sleep at least for 1000 ms
                while ((System.currentTimeMillis() - lastLoopTime) < 1000) {
                    Thread.sleep(1000 - (System.currentTimeMillis() - lastLoopTime));
                }

                // With either stored credential empty, the round only paces and sends nothing.
                if ((prefs.getString("username", "").length() > 0) && (prefs.getString("password", "").length() > 0)) {
                    // Register every 30 rounds for social login, otherwise every third round
                    if (((loopCount >= 30) && (SIPProvider.socialLogin))
                            || (((provider.pendingRegisterCount > 0) || !SIPProvider.socialLogin
                            || (SIPProvider.getConfig().IM && !SIPProvider.imRegistered)) && (loopCount % 3 == 0))) {
                        // Worked case: without social login, rounds 3, 6, 9… register. With social
                        // login, nothing pending and IM registered, rounds are skipped until
                        // loopCount reaches 30; a pending register or an unregistered IM brings
                        // back every third round.
                        provider.register(expirySeconds);
                        if (SIPProvider.getConfig().IM) {
                            String presenceStatus = prefs.getString("presence_status", "");
                            String presenceNote = prefs.getString("presence_note", "");
                            provider.publishPresence(presenceStatus, presenceNote);
                        }
                        // Resetting at 30 keeps the social-login count; since 30 is divisible by
                        // 3, the every-third rhythm of other modes is not shifted.
                        if (loopCount >= 30) {
                            loopCount = 0;
                        }
                    } else if (SIPProvider.socialLogin && SIPProvider.getConfig().enableSocialBypass == 1 && SIPProvider.getConfig().getCurrentSignalingProtocol().equalsIgnoreCase("UDP")) {
                        //UDP social keep alive
                        if (loopCount % 3 == 0)
                            provider.sendKeepAlive();
                    }
                }
                lastLoopTime = System.currentTimeMillis();

                // Pause before the next round
                Thread.sleep(1000);
            } catch (Exception e) {
                // Interrupts during the pacing or final sleep land here as well; they are printed
                // and the loop continues with the next round.
                e.printStackTrace();
            }
        }
    }
}
