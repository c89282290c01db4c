package com.elvalio.itelmobiledialer.model;

/**
 * One SMS the app sent: destination number, text, time (ms) and status (0 sent, 1 not sent).
 */
public class SmsRecord {
    public String number;
    public String text;
    public long time;
    public int status;
}
