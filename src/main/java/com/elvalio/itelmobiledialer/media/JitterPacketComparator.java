package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Earliest in the 16-bit RTP sequence first, so 65535 goes before 0 after the counter wraps.
 */
final class JitterPacketComparator implements Comparator<Packet>, Serializable {
    final PriorityPacketQueue queue;

    JitterPacketComparator(PriorityPacketQueue queue) {
        this.queue = queue;
    }

    @Override
    public int compare(Packet a, Packet b) {
        return (short) (a.getSequenceNumber() - b.getSequenceNumber());
    }
}
