package com.elvalio.itelmobiledialer.media;

import java.io.Serializable;

/**
 * Ring of preallocated packets. enqueue() returns the slot at lastIndex for the caller to fill
 * and advances lastIndex, and dequeue() reads at firstIndex. firstIndex == lastIndex means empty, so at most size
 * - 1 packets are held.
 */
public class PacketQueue implements Serializable
{
	private static final long serialVersionUID	= -7652859439130948553L;
	private Packet[] queue;
	private int[] seqList;
	private int size;
	private int firstIndex;
	private int lastIndex;
	private int jitter;
	private boolean waiting;

	public PacketQueue(int size, int max_payload_size)
	{
		this.size = size;
		seqList = new int[this.size];
		queue = new Packet[this.size];

		for(int i = 0; i < this.size; i++)
		{
			queue[i] = new Packet(max_payload_size);
		}

		firstIndex = lastIndex = 0;
		jitter = 1;
		waiting = false;
	}

	public PacketQueue(int size, int max_payload_size, int threshold)
	{
		this.size = size;
		seqList = new int[this.size];
		queue = new Packet[this.size];

		for(int i = 0; i < this.size; i++)
		{
			queue[i] = new Packet(max_payload_size);
		}

		firstIndex = lastIndex = 0;
		this.jitter = threshold;
		waiting = false;
	}

	public synchronized void addToTail(Packet packet)
	{
		// The packet goes in front of firstIndex, so the next dequeue() returns it. When full, it
		// takes the place of the oldest packet instead.
		if(!isFull())
			firstIndex = (firstIndex - 1 + size) % size;// move pointer one step
													// back
		if(waiting && !isEmpty())
		{
			waiting = false;
			notify();
		}
		queue[firstIndex] = packet;
	}

	public synchronized void deleteLast()
	{
		lastIndex = (lastIndex - 1 + size) % size;// move pointer one step back

	}

	public synchronized Packet dequeue() // FIFO
	{
		if(isEmpty())
		{
			waiting = true;
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return null;
			}
		}

		Packet temp = queue[firstIndex];
		firstIndex = (firstIndex + 1) % size;// move pointer forward
		return temp;
	}

	public synchronized Packet enqueue() // FIFO
	{
		Packet slot = queue[lastIndex];
		boolean full = isFull();
		lastIndex = (lastIndex + 1) % size;// move pointer forward
		// A waiting reader is woken only once jitter packets are buffered.
		if(waiting && !isEmpty() && shouldNotify(jitter))
		{
			waiting = false;
			notify();
		}

		if(full)
		{
			// When full, the oldest packet is dropped by moving firstIndex just past lastIndex.
			firstIndex = lastIndex + 1;// drop oldest packet
			firstIndex = firstIndex % size;
		}
		return slot;
	}

	public boolean isEmpty()
	{
		return (lastIndex == firstIndex);
	}

	public boolean isFull()
	{
		int diff = (lastIndex - firstIndex);
		// -1 is the wrapped case and size - 1 the unwrapped one. With size 8, first 3 and last 2
		// is full.
		return (diff == -1 || diff == size - 1);
	}

	public boolean isUniqueSequence(int seq_number)
	{
		// Each slot seq % size remembers the last sequence seen. With size 50, sequences 120 and
		// 170 share slot 20, so a repeat is caught only until the slot is overwritten.
		int index = seq_number % size;
		if(seqList[index] == seq_number)
		{
			return false;
		}
		else
		{
			seqList[index] = seq_number;
			return true;
		}

	}

	// this is to check if any Packet has arrived out of sequence.
	public synchronized void reorder()
	{
		// One pass of adjacent swaps over the occupied range. A late packet moves back at most one
		// place per call.
		for(int i = firstIndex; lastIndex > firstIndex && i < lastIndex - 1 || lastIndex < firstIndex && i < lastIndex + size - 1; i++)
		{
			int index1 = i % size;
			int index2 = (i + 1) % size;
			if(queue[index1].getSequenceNumber() > queue[index2].getSequenceNumber())
			{
				Packet temp = queue[index1];
				queue[index1] = queue[index2];
				queue[index2] = temp;
			}
		}
	}

	public void reset()
	{
		for(int i = 0; i < seqList.length; i++)
		{
			seqList[i] = 0;
		}
	}

	public boolean shouldNotify(int thresh)
	{
		int diff = lastIndex - firstIndex;
		// Buffered count, e.g. size 8, first 6, last 1 gives (1 - 6 + 8) % 8 = 3.
		return ((diff + size) % size >= thresh);
	}
}
