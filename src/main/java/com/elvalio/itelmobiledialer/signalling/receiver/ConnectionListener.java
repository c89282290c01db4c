package com.elvalio.itelmobiledialer.signalling.receiver;

import java.net.Socket;

/**
 * Told by a receive thread when a socket of the pool that fed it has closed.
 */
public interface ConnectionListener {

	void removeSocket(Socket socket);
}
