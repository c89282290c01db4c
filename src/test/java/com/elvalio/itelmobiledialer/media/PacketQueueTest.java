/*
 * Checks the packet queue's behaviour: arrival order, dropping the oldest packet when full,
 * inserting at the read end, an interrupted blocking read, one reorder pass and the
 * duplicate-sequence check. Queued packets are filled in place through the slot that enqueue()
 * returns.
 */
package com.elvalio.itelmobiledialer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

public class PacketQueueTest {

    /**
     * enqueue() hands back the packet at the write position. Only its sequence number is set,
     * which is all the assertions read.
     */
    private static void put(PacketQueue q, int seq) {
        q.enqueue().sequenceNumber = seq;
    }

    @Test
    public void packetsLeaveInArrivalOrder() {
        PacketQueue q = new PacketQueue(8, 20);
        put(q, 1);
        put(q, 2);
        put(q, 3);
        assertEquals(1, q.dequeue().getSequenceNumber());
        assertEquals(2, q.dequeue().getSequenceNumber());
        assertEquals(3, q.dequeue().getSequenceNumber());
        assertTrue(q.isEmpty());
    }

    @Test
    public void fullQueueDropsTheOldest() {
        PacketQueue q = new PacketQueue(4, 20);
        for (int seq = 1; seq <= 4; seq++) {
            put(q, seq);
        }
        // With capacity 4 the queue reports full after four puts yet holds three packets. The
        // fourth put drops sequence 1, so reads start at 2.
        assertTrue(q.isFull());
        assertEquals(2, q.dequeue().getSequenceNumber());
        assertEquals(3, q.dequeue().getSequenceNumber());
        assertEquals(4, q.dequeue().getSequenceNumber());
        assertTrue(q.isEmpty());
    }

    @Test
    public void addToTailIsReadNext() {
        PacketQueue q = new PacketQueue(8, 20);
        put(q, 5);
        Packet late = new Packet(20);
        late.sequenceNumber = 4;
        // addToTail places the packet at the read end, so sequence 4 comes out before the 5
        // already queued.
        q.addToTail(late);
        assertSame(late, q.dequeue());
        assertEquals(5, q.dequeue().getSequenceNumber());
    }

    @Test
    public void addToTailOnAFullQueueTakesTheOldestsPlace() {
        PacketQueue q = new PacketQueue(4, 20);
        for (int seq = 2; seq <= 4; seq++) {
            put(q, seq);
        }
        Packet late = new Packet(20);
        // On this capacity-4 queue the insert drops sequence 2, the oldest, and the queue stays
        // full at three packets.
        q.addToTail(late);
        assertTrue(q.isFull());
        assertSame(late, q.dequeue());
        assertEquals(3, q.dequeue().getSequenceNumber());
        assertEquals(4, q.dequeue().getSequenceNumber());
        assertTrue(q.isEmpty());
    }

    @Test
    public void interruptedDequeueReturnsNothingAndLeavesTheQueueEmpty() throws Exception {
        PacketQueue q = new PacketQueue(8, 20);
        // got starts non-null, so the later null check proves dequeue itself returned null.
        AtomicReference<Packet> got = new AtomicReference<>(new Packet(20));
        Thread reader = new Thread(() -> got.set(q.dequeue()));
        reader.start();
        // The interrupt is sent only once the reader is blocked in dequeue on the empty queue.
        while (reader.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        reader.interrupt();
        reader.join(2000);
        assertNull(got.get());
        assertTrue(q.isEmpty());
    }

    @Test
    public void reorderMovesALatePacketBackOnePlacePerPass() {
        PacketQueue q = new PacketQueue(8, 20);
        put(q, 1);
        put(q, 3);
        put(q, 4);
        put(q, 2);
        // One pass swaps only adjacent pairs: 4 and 2 trade places, giving 1, 3, 2, 4, so the late
        // 2 moves back just one position.
        q.reorder();
        assertEquals(1, q.dequeue().getSequenceNumber());
        assertEquals(3, q.dequeue().getSequenceNumber());
        assertEquals(2, q.dequeue().getSequenceNumber());
        assertEquals(4, q.dequeue().getSequenceNumber());
    }

    @Test
    public void duplicateSequenceIsCaughtUntilItsSlotIsReused() {
        PacketQueue q = new PacketQueue(50, 20);
        assertTrue(q.isUniqueSequence(120));
        assertFalse(q.isUniqueSequence(120));
        // 170 is 120 plus the queue size of 50, and recording it makes 120 count as unique again.
        assertTrue(q.isUniqueSequence(170));
        assertTrue(q.isUniqueSequence(120));
        // reset clears the recorded sequences, so 170 passes once more.
        q.reset();
        assertTrue(q.isUniqueSequence(170));
    }
}
