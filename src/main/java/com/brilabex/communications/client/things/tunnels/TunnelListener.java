package com.brilabex.communications.client.things.tunnels;

/**
 * Told when a tunnel is bound, opened, closed, or fails.
 */
public interface TunnelListener {
	/**
	 * Each call passes the tunnel that the event belongs to.
	 */
	void onBound(Tunnel tunnel);

	void onOpen(Tunnel tunnel);

	void onClose(Tunnel tunnel);

	void onError(Tunnel tunnel);
}
