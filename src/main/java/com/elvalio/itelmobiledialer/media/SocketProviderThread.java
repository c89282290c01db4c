/*
 * Runs a background thread that opens TLS connections to a media proxy and hands them to the
 * manager's connection queue. It waits on its monitor while paused, while no connection is
 * requested, or while no media proxy is known. requestConnection, resumeProviding and terminate
 * wake it. Each pass connects with a 1000 ms timeout, sets a 60000 ms read timeout, runs the
 * handshake and queues the result. More than three failures without bypass move the configuration
 * to its next media protocol.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import com.elvalio.itelmobiledialer.tls.TlsConnection;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

final class SocketProviderThread extends Thread {
   private volatile boolean running = false;
   /**
    * Set by pauseProviding and cleared only by resumeProviding; while it is set, each pass begins
    * by waiting.
    */
   private volatile boolean notifyPending = true;
   /**
    * Cleared by requestConnection. Without bypass it is set again after each queued connection, so
    * each request yields one connection.
    */
   private volatile boolean waiting = true;
   final SocketManager manager;
   int socketCount;
   int sendIndex;
   /**
    * Counts failures. With bypass it also counts successes and chooses the proxy by modulo.
    */
   private int failureCount;

   public SocketProviderThread(SocketManager manager) {
      super("SocketProviderTLS");
      this.socketCount = SIPProvider.getConfig().socialMediaSocketCount;
      this.sendIndex = 0;
      this.failureCount = 0;
      this.manager = manager;
      this.running = true;
      this.notifyPending = true;
      // Starts immediately, so the manager must build its queue and arrays before creating this
      // thread.
      this.start();
   }

   public final void pauseProviding() {
      this.notifyPending = true;
      this.waiting = true;
   }

   public final void resumeProviding() {

      // Acts only if both paused and waiting. It then resets the counters and notifies; otherwise
      // it does nothing.
      if (this.notifyPending && this.waiting) {
         this.notifyPending = false;
         this.waiting = false;
         this.failureCount = 0;
         this.sendIndex = 0;
         synchronized (this) {
            notify();
         }
      }

   }

   /**
    * Clearing the flag before notify makes the woken pass try a connection.
    */
   public final void requestConnection() {
      this.waiting = false;
      synchronized (this) {
         notify();
      }
   }

   /**
    * The loop ends at its next check. The interrupt wakes a pending wait or sleep, and an
    * interrupted put lands in the catch block, where the connection is closed.
    */
   public final void terminate() {
      this.running = false;
      this.interrupt();
   }

   @Override
   public final void run() {
      this.running = true;
      this.sendIndex = 0;

      while (this.running) {
         synchronized (this) {
            // One wait per pass: after being woken, the pass proceeds to a connection attempt.
            if (this.notifyPending || this.waiting || SIPProvider.mediaProxyAddresses.size() == 0) {
               try {
                  wait();
               } catch (InterruptedException e) {
                  e.printStackTrace();
               }
            }
         }
         TlsConnection connection = null;
         try {
            if (SIPProvider.mediaProxyAddresses.size() > 0) {
               connection = new TlsConnection();

               // Without bypass, the first proxy is always used. Otherwise the index is
               // failureCount modulo the proxy count, so 2 proxies with a count of 5 picks index
               // 1.
               if ((manager.provider.bypassMode == -1) && (SIPProvider.getConfig().enableSocialBypass != 1)) {
                  connection.connect(SIPProvider.mediaProxyAddresses.get(0), 1000);
               } else {
                  connection.connect(SIPProvider.mediaProxyAddresses.get(this.failureCount % SIPProvider.mediaProxyAddresses.size()), 1000);
               }

               connection.setSoTimeout(60000);
               connection.startHandshake();


               if (connection.isConnected()) {
                  int id = this.sendIndex % this.manager.socketCount;
                  // Blocks while the queue is full, until send takes a head off.
                  this.manager.connectionQueue.put(connection);

                  // Records the time in slot sendIndex % socketCount; with bypass, the index moves
                  // on with each connection.
                  this.manager.sendTimes[id] = System.currentTimeMillis();
                  if (SIPProvider.getConfig().enableSocialBypass == 1) {
                     this.sendIndex++;
                  } else {
                     this.waiting = true;
                  }
                  // A success moves a bypass on to the next proxy; without bypass it ends a run of
                  // failures.
                  if ((manager.provider.bypassMode == -1) && (SIPProvider.getConfig().enableSocialBypass != 1)) {
                     this.failureCount = 0;
                  } else {
                     this.failureCount++;
                  }
               } else {
                  connection.close();
               }
            } else {
               // No proxy known, so the loop sleeps 100 ms before the next pass.
               Thread.sleep(100L);
            }
         } catch (Exception exception) {
            exception.printStackTrace();
            // A connection that failed before it was queued is closed.
            if (connection != null) {
               connection.close();
            }
            this.failureCount++;
         }

         // Too many attempts without bypass: switch to the next media protocol, except TLS to TCP on Wi-Fi.
         if ((this.failureCount > 3)
                 && (SIPProvider.getConfig().enableSocialBypass == 0) && (manager.provider.bypassMode == -1)) {
            // For TLS followed by TCP on Wi-Fi, the loop continues with failureCount unchanged, so
            // this check runs again after each later failure.
            if (SIPProvider.getConfig().getCurrentMediaProtocol().equalsIgnoreCase("TLS")
                    && SIPProvider.getConfig().getNextMediaProtocol().equalsIgnoreCase("TCP")) {
               if(DialerService.connectionType == DialerService.ConnectionType.WIFI) {
                  Log.e("WTF", "MURI KHAO");
                  continue;
               }
            }
            // The next protocol starts with no failures.
            SIPProvider.getConfig().shiftToNextMediaProtocol();
            this.failureCount = 0;
         }

      }
   }
}
