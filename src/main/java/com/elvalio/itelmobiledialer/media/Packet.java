package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;

/**
 * One media frame in a jitter buffer: its payload and its sequence number.
 */
public class Packet implements Serializable {
    private static final long serialVersionUID = 1L;

    public byte[] data;
    public int length;
    public int sequenceNumber;

    public Packet(int maxPayloadSize) {
        data = new byte[maxPayloadSize];
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }
}
