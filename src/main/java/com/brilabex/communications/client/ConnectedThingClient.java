package com.brilabex.communications.client;

import com.brilabex.communications.client.ConnectedThingClientChangeEvent.EventName;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.ICommunicationEndpointObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client that a device program creates: it connects to the server and tells its change
 * listeners when it starts, when its connection opens and closes, and when it shuts down.
 */
public class ConnectedThingClient extends BaseClient {

	private static final Logger LOG = LoggerFactory.getLogger(ConnectedThingClient.class);

	private final List<ConnectedThingClientChangeListener> _listeners = new CopyOnWriteArrayList<ConnectedThingClientChangeListener>();

	public ConnectedThingClient(ClientConfigurator config) throws Exception {
		super(config);
		getEndpoint().registerEndpointObserver(new ICommunicationEndpointObserver() {
			@Override
			public void endpointOpened(CommunicationEndpoint endpoint) {
				fireEvent(EventName.ENDPOINT_OPENED);
			}

			@Override
			public void endpointClosed(CommunicationEndpoint endpoint) {
				fireEvent(EventName.ENDPOINT_CLOSED);
			}
		});
	}

	public void addChangeListener(ConnectedThingClientChangeListener listener) {
		_listeners.add(listener);
	}

	private void fireEvent(EventName eventName) {
		ConnectedThingClientChangeEvent event = new ConnectedThingClientChangeEvent(this, eventName);
		for (ConnectedThingClientChangeListener listener : _listeners) {
			try {
				listener.clientChangeEventReceived(event);
			}
			catch (Exception e) {
				LOG.error("Change listener failed on {}", eventName, e);
			}
		}
	}

	@Override
	public void start() throws Exception {
		super.start();
		fireEvent(EventName.CLIENT_STARTED);
	}

	@Override
	public void shutdown() throws Exception {
		fireEvent(EventName.CLIENT_SHUTDOWN);
		super.shutdown();
	}
}
