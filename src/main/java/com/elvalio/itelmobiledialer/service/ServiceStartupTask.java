/*
 * Brings up the service's SIP provider by calling initialize and then start; sipProvider must be
 * non-null when the task runs.
 */
package com.elvalio.itelmobiledialer.service;

final class ServiceStartupTask implements Runnable {
    final DialerService service;

    ServiceStartupTask(DialerService service) {
        this.service = service;
    }

    public final void run() {
        service.sipProvider.initialize();
        service.sipProvider.start();
    }
}
