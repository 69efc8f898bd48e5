package com.brilabex.communications.client;

import java.util.EventObject;

/**
 * A change of a client's state, sent to its change listeners.
 */
public class ConnectedThingClientChangeEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	public enum EventName {
		/**
		 * Listeners get the two client events from start and shutdown, and the two endpoint events
		 * from the connection.
		 */
		CLIENT_STARTED, CLIENT_SHUTDOWN, ENDPOINT_OPENED, ENDPOINT_CLOSED
	}

	private final EventName _eventName;

	public ConnectedThingClientChangeEvent(ConnectedThingClient client, EventName eventName) {
		// The client is the event's source, so getSource() returns it.
		super(client);
		_eventName = eventName;
	}

	public EventName getEventName() {
		return _eventName;
	}
}
