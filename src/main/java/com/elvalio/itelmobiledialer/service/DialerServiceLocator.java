package com.elvalio.itelmobiledialer.service;

/**
 * Hands out the running DialerService, or null when none runs.
 */
public final class DialerServiceLocator {

    public static DialerService getService() {
        return DialerService.instance;
    }
}
