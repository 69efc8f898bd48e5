package com.brilabex.communications.common.endpoints;

/**
 * Told when an endpoint gets its first connection and when it loses its last one.
 */
public interface ICommunicationEndpointObserver {
	/**
	 * Gets the endpoint whose connections went from none to one.
	 */
	void endpointOpened(CommunicationEndpoint endpoint);

	void endpointClosed(CommunicationEndpoint endpoint);
}
