/*
 * Resends one pending signaling packet to the signaling server until it is cleared or the retries
 * run out, then reports the failure according to its state. transmit() stores the packet and
 * state, starts the thread on first use and wakes it. clearIfState() drops the pending packet once
 * the matching reply arrives. shutdown() stops the loop and waits for the thread to end. Between
 * sends it waits 3 seconds when TCP signaling is in use, 200 ms for DISCONNECT, and 1 second
 * otherwise.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

public final class InCallRetransmissionThread extends Thread {

	public enum State {
		INVITE, INVITE_FT, CANCEL, BYE, DISCONNECT;
	}

	private boolean running;
	/**
	 * The loop sends while retryCount <= maxRetries, so one packet goes out at most six times.
	 */
	private final int maxRetries = 5;
	private volatile int retryCount;
	private SIPProvider provider;

	private ByteArray pendingPacket = new ByteArray(1400);
	private ByteArray sendBuffer = new ByteArray(1400);

	private State state;

	public InCallRetransmissionThread(SIPProvider provider) {
		this.provider = provider;
	}

	public final void shutdown() {
		running = false;
		interrupt();
		try {
			join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears only when the state matches the current one, so a reply to an earlier request does
	 * not cancel a newer pending packet.
	 */
	public final void clearIfState(State state) {
		if (this.state == state) {
			pendingPacket.reset();
			retryCount = 0;
		}
	}

	public final void transmit(ByteArray packet, State state) {
		retryCount = 0;
		this.state = state;
		pendingPacket.copy(packet);
		synchronized (this) {
			if (!isAlive()) {
				running = true;
				start();
			}
		}
		synchronized (this) {
			// Wakes the thread from its timed or open wait, so a new packet is sent at once rather
			// than after the previous delay.
			notify();
		}
	}

	@Override
	public final void run() {
		while (running) {
			try {
				if (!pendingPacket.isEmpty() && retryCount <= maxRetries) {
					// Sends from sendBuffer, so pendingPacket keeps the stored bytes for the next
					// retry.
					sendBuffer.copy(pendingPacket);
					provider.sendPacket(provider.signalingServerAddress, sendBuffer);
					retryCount++;
					synchronized (this) {
						if (SIPProvider.getConfig().useTCPforSignaling && SIPProvider.getConfig()
								.getCurrentSignalingProtocol()
								.equalsIgnoreCase("TCP")) {
							wait(3 * 1000);
						} else if (state == State.DISCONNECT) {
							wait(200);
						} else {
							wait(1 * 1000);
						}

					}
				} else {
					// retries exhausted: report the failure unless it was a disconnect
					if (retryCount > maxRetries) {
						// A failed file-transfer invite cancels and ends the current transfer
						// instead of raising the general timeout.
						if (state == State.INVITE_FT) {
							provider.fileTransferHandler.cancelTransfer(provider.fileTransferHandler.getCurrentTransfer());
							provider.fileTransferHandler.finish();
						} else if (state == State.DISCONNECT) {
							// give up normally
						} else {
							provider.onRetransmissionTimeout();
						}
					}
					synchronized (this) {
						// Parks until transmit() notifies, unless transmit() gave a packet since the
						// check above. The interrupt from shutdown() also ends it, and the loop exits
						// because running is false.
						if (pendingPacket.isEmpty() || retryCount > maxRetries)
							wait();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
}
