/*
 * Checks the sorted packet queue: reads follow sequence order, a full queue discards its head, and
 * a queue built with a wake threshold keeps a blocked reader waiting until enough packets are
 * present.
 */
package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class PriorityPacketQueueTest {

    private static Packet packet(int seq) {
        Packet p = new Packet(20);
        p.sequenceNumber = seq;
        return p;
    }

    @Test
    public void packetsLeaveInComparatorOrder() {
        PriorityPacketQueue q = new PriorityPacketQueue(8, 20);
        q.enqueue(packet(3));
        q.enqueue(packet(1));
        // addToTail does not bypass the ordering here, since 2 still comes out between 1 and 3.
        q.addToTail(packet(2));
        assertEquals(1, q.dequeue().getSequenceNumber());
        assertEquals(2, q.dequeue().getSequenceNumber());
        assertEquals(3, q.dequeue().getSequenceNumber());

        // With a third argument the queue places 65535 ahead of 1, treating the sequence as having
        // wrapped.
        PriorityPacketQueue jitter = new PriorityPacketQueue(8, 20, 1);
        jitter.enqueue(packet(1));
        jitter.enqueue(packet(65535));
        assertEquals(65535, jitter.dequeue().getSequenceNumber());
        assertEquals(1, jitter.dequeue().getSequenceNumber());
    }

    @Test
    public void fullQueueRemovesTheHead() {
        PriorityPacketQueue q = new PriorityPacketQueue(2, 20);
        q.enqueue(packet(1));
        q.enqueue(packet(2));
        // With capacity 2, the third enqueue removes sequence 1 from the head and the size stays
        // at two.
        q.enqueue(packet(3));
        assertEquals(2, q.getSize());
        assertEquals(2, q.dequeue().getSequenceNumber());
    }

    @Test
    public void jitterQueueWakesTheReaderOnlyAtItsThreshold() throws Exception {
        PriorityPacketQueue q = new PriorityPacketQueue(8, 20, 3);
        AtomicInteger got = new AtomicInteger(-1);
        Thread reader = new Thread(() -> got.set(q.dequeue().getSequenceNumber()));
        reader.start();
        while (reader.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        q.enqueue(packet(2));
        q.enqueue(packet(1));
        q.enqueue(packet(3));
        // Three packets are not enough here, so after 200 ms the reader must still be blocked.
        Thread.sleep(200);
        assertTrue(reader.isAlive());
        // the threshold is tested before the add: three already present
        q.enqueue(packet(4));
        reader.join(2000);
        assertFalse(reader.isAlive());
        // The reader gets 1, the lowest sequence, not the first packet enqueued.
        assertEquals(1, got.get());
    }
}
