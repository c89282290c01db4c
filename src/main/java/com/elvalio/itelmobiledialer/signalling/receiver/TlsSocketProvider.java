package com.elvalio.itelmobiledialer.signalling.receiver;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.tls.TlsConnection;

/**
 * Fills SocketManagerTls's pool with connections to the switch, as TcpSocketProvider does for
 * SocketManagerTcp: suspended until activate(), then it connects while the pool has room and
 * waits for wakeUp() once idle.
 */
final class TlsSocketProvider extends Thread {

	final SocketManagerTls manager;

	private volatile boolean running;

	private volatile boolean suspended = true;

	private volatile boolean idle = true;

	public TlsSocketProvider(SocketManagerTls manager) {
		super("TLSSocketProvider");
		this.manager = manager;
		running = true;
		this.start();
	}

	public final void activate() {
		if (suspended && idle) {
			suspended = false;
			idle = false;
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
		while (running) {
			try {
				synchronized (this) {
					if (suspended || idle || DialerService.connectionTypeActive && (DialerService.connectionType == DialerService.ConnectionType.VPN || DialerService.connectionType == DialerService.ConnectionType.WIFI)) {
						this.wait();
						continue;
					}
				}
				TlsConnection connection = manager.createConnection();
				if (connection.isConnected())
					manager.connections.put(connection);
			} catch (InterruptedException e) {
				// shut down, or woken
			} catch (Exception e) {
				e.printStackTrace();
				try {
					sleep(1000);
				} catch (InterruptedException e2) {
					// shut down
				}
			}
		}
	}
}
