/*
 * Orders jitter-buffer packets by plain ascending sequence number, with no allowance for
 * wraparound.
 */
package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Lowest sequence number first.
 */
final class DefaultPacketComparator implements Comparator<Packet>, Serializable {
    final PriorityPacketQueue queue;

    DefaultPacketComparator(PriorityPacketQueue queue) {
        this.queue = queue;
    }

    @Override
    public int compare(Packet a, Packet b) {
        // Plain order: 65535 sorts after 0, unlike the 16-bit wrap order.
        return Integer.compare(a.getSequenceNumber(), b.getSequenceNumber());
    }
}
