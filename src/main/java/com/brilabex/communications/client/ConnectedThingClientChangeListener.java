/*
 * Receives each ConnectedThingClientChangeEvent that a client fires to the listeners added to it.
 */
package com.brilabex.communications.client;

public interface ConnectedThingClientChangeListener {
	void clientChangeEventReceived(ConnectedThingClientChangeEvent event);
}
