package com.brilabex.communications.client.connection.netty;

/**
 * Whether the peer answered since the last ping; read and written from several threads.
 */
public class PongMonitor {

	/**
	 * Volatile so that a flag set on one thread is seen by the others. There is no
	 * compare-and-set, so a check and a reset are two separate steps.
	 */
	private volatile boolean _pongReceived = false;

	public void setPongReceived(boolean value) {
		_pongReceived = value;
	}

	public boolean getPongReceived() {
		return _pongReceived;
	}
}
