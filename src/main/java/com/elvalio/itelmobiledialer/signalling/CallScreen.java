package com.elvalio.itelmobiledialer.signalling;

/**
 * The call's state as the media code reports it (SIPProvider.getCallScreen()); the plainest
 * holder, with no screen of its own: the call's duration text and whether it has been answered.
 */
public class CallScreen {

    public volatile String duration = "";

    /** Set by the call's signalling once the call is answered. */
    public volatile boolean answered;

    public void setDuration(String duration) {
        this.duration = duration;
    }
}
