/*
 * Background thread that opens connections through SocketManagerTcp and puts each connected one
 * into the manager's sockets pool. The constructor starts it, but it waits until activate() has
 * cleared both suspended and idle. wakeUp() clears only idle, so it releases the thread only after
 * activate(). shutdown() clears running and interrupts the thread, and an interrupted wait returns
 * from run().
 */
package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.net.Socket;

final class TcpSocketProvider extends Thread {

	final SocketManagerTcp manager;

	private volatile boolean running = false;

	private volatile boolean suspended = true;

	private volatile boolean idle = true;

	int connectCount = 0;

	private int failureCount = 0;

	public TcpSocketProvider(SocketManagerTcp manager) {
		super("UDPSocketProvider");

		this.manager = manager;

		running = true;
		suspended = true;

		this.start();
	}

	public final void activate() {
		if (suspended && idle) {
			suspended = false;
			idle = false;

			failureCount = 0;
			connectCount = 0;

			synchronized (this) {
				this.notify();
			}
		}
	}

	public final void wakeUp() {
		idle = false;

		synchronized (this) {
			this.notify();
		}
	}

	public final void shutdown() {
		running = false;

		this.interrupt();
	}

	@Override
	public final void run() {
		running = true;

		connectCount = 0;

		while (running) {
			synchronized (this) {
				// The condition is checked again after every notify, so a wake-up while the
				// service reports an active VPN or WIFI connection sends the thread back to
				// waiting.
				while (suspended || idle || DialerService.connectionTypeActive && (DialerService.connectionType == DialerService.ConnectionType.VPN || DialerService.connectionType == DialerService.ConnectionType.WIFI)) {
					try {
						this.wait();
					} catch (InterruptedException e) {
						// shut down
						return;
					}
				}
			}
			try {
				Socket socket = manager.createSocket();
				if (socket.isConnected()) {
					manager.sockets.put(socket);
					connectCount++;
				}
			} catch (Exception e) {
				// A failed connect only adds to failureCount, and the loop goes straight back to
				// the wait check and the next connect.
				e.printStackTrace();

				failureCount++;
			}
		}
	}
}
