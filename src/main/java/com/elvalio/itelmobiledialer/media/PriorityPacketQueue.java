/*
 * Holds packets in a PriorityQueue ordered by the comparator its constructor picks, capped at size
 * packets, with a jitter threshold for waking a reader. A consumer blocks in dequeue while the
 * queue is empty, and enqueue wakes it once at least jitter packets are already queued. addToTail
 * simply calls enqueue. seqList keeps one sequence number per slot, seq % size, so
 * isUniqueSequence can spot repeats.
 */
package com.elvalio.itelmobiledialer.media;

import android.util.Log;

import java.io.Serializable;
import java.util.PriorityQueue;

public class PriorityPacketQueue implements Serializable
{
	private static final long serialVersionUID	= -7652859439130948553L;
	private PriorityQueue queue;
	private int[] seqList;
	private int size;
	private int jitter;
	private boolean waiting;

	public PriorityPacketQueue(int size, int max_payload_size)
	{
		this.size = size;
		seqList = new int[this.size];
		
		// The two-argument form orders with DefaultPacketComparator and uses a jitter of 1.
		queue = new PriorityQueue(this.size, new DefaultPacketComparator(this));			

		jitter = 1;
		waiting = false;
	}

	public PriorityPacketQueue(int size, int max_payload_size, int threshold)
	{
		this.size = size;
		seqList = new int[this.size];
		
		queue = new PriorityQueue(this.size, new JitterPacketComparator(this));		

		this.jitter = threshold;
		waiting = false;
		Log.d("PriorityPacketQueue", "initializing queue with size: " + this.size + " and jitter: " + jitter);
	}

	public synchronized void addToTail(Packet packet)
	{
		enqueue(packet);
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
			}
		}
		// If wait() ends by interrupt, poll() on the still-empty queue returns null.
		return (Packet) queue.poll();
	}

	public synchronized void enqueue(Packet packet) // FIFO
	{
		// The check runs before the add, so the reader wakes only if the queue already held at
		// least jitter packets. With jitter 1, the second packet after an empty wait wakes it.
		if(waiting && !isEmpty() && shouldNotify(jitter))
		{
			waiting = false;
			notify();
		}

		if(isFull())
		{
			// When full, remove() drops the head, the packet the comparator ranks first, to make
			// room.
			queue.remove();
		}
		
		queue.add(packet);
	}
	
	public int getSize()
	{
		return queue.size();
	}

	public boolean isEmpty()
	{
		return (queue.size() == 0);
	}

	public boolean isFull()
	{
		
		return (queue.size()>=size);
	}

	public boolean isUniqueSequence(int seq_number)
	{
		// Only the latest number per slot is remembered. With size 50, seq 120 uses slot 20 and a
		// later 170 overwrites it. Because reset fills every slot with 0, sequence 0 counts as a
		// repeat right after a reset.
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

	public synchronized void reset()
	{
		for(int i = 0; i < seqList.length; i++)
		{
			seqList[i] = 0;
		}
		queue.clear();
	}

	public boolean shouldNotify(int thresh)
	{
		int diff = queue.size();
		return (diff >= thresh);
	}
}
