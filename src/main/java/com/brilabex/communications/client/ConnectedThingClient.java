package com.brilabex.communications.client;

import com.brilabex.common.RESTAPIConstants.Characteristic;
import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.InvalidRequestException;
import com.brilabex.communications.client.ConnectedThingClientChangeEvent.EventName;
import com.brilabex.communications.client.things.VirtualThing;
import com.brilabex.communications.client.things.tunnels.TunnelManager;
import com.brilabex.communications.common.endpoints.CommunicationEndpoint;
import com.brilabex.communications.common.endpoints.ICommunicationEndpointObserver;
import com.brilabex.communications.common.messaging.APIRequestMessage;
import com.brilabex.communications.common.messaging.RequestContext;
import com.brilabex.communications.common.messaging.ResponseMessage;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The client that a device program creates: it connects to the server and tells its change
 * listeners when it starts, when its connection opens and closes, and when it shuts down. It
 * hosts the things bound to it: a server request for Things/&lt;name&gt;/Services/&lt;service&gt;
 * runs that service of the bound thing of that name. With tunnels enabled it hosts the
 * TunnelManager too.
 */
public class ConnectedThingClient extends BaseClient {

	private static final Logger LOG = LoggerFactory.getLogger(ConnectedThingClient.class);

	/**
	 * Copy-on-write, so firing events can iterate the list while other threads add listeners.
	 */
	private final List<ConnectedThingClientChangeListener> _listeners = new CopyOnWriteArrayList<ConnectedThingClientChangeListener>();

	/**
	 * The bound things, by name.
	 */
	private final Map<String, VirtualThing> _things = new ConcurrentHashMap<String, VirtualThing>();

	public ConnectedThingClient(ClientConfigurator config) throws Exception {
		super(config);
		// Turns the endpoint's opening and closing into change events for the listeners.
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
		// The tunnel manager is bound during construction under TunnelManager.ThingName, so it is
		// hosted before start().
		if (config.isTunnelsEnabled()) {
			TunnelManager tunnelManager = new TunnelManager(config);
			tunnelManager.setName(TunnelManager.ThingName);
			bindThing(tunnelManager);
		}
	}

	/**
	 * Runs the requests of the server for the bound things. A handler given to
	 * registerRequestHandler later takes their place.
	 */
	@Override
	protected void initializeMessageProcessor() {
		super.initializeMessageProcessor();
		// Registered after the base's setup has run.
		registerRequestHandler(new ThingRequestHandler());
	}

	/**
	 * Binds the thing to this client under its name, in place of a thing bound by that name
	 * before, and calls its afterBinding().
	 */
	public void bindThing(VirtualThing thing) {
		// setClient is called only when the thing belongs to another client or to none.
		if (thing.getClient() != this) {
			thing.setClient(this);
		}
		// A replaced thing is not shut down here and no longer receives requests or shutdown().
		_things.put(thing.getName(), thing);
		// Called after the thing is in the map.
		thing.afterBinding();
	}

	public void addChangeListener(ConnectedThingClientChangeListener listener) {
		_listeners.add(listener);
	}

	/**
	 * Runs on the caller's thread. The endpoint events arrive on whichever thread the endpoint
	 * reports from.
	 */
	private void fireEvent(EventName eventName) {
		ConnectedThingClientChangeEvent event = new ConnectedThingClientChangeEvent(this, eventName);
		for (ConnectedThingClientChangeListener listener : _listeners) {
			// A failing listener is logged, and the remaining listeners still receive the event.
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
		// CLIENT_STARTED fires only after the base start returns without an exception.
		super.start();
		fireEvent(EventName.CLIENT_STARTED);
	}

	/**
	 * Tells the listeners, shuts the bound things down, then closes the connection.
	 */
	@Override
	public void shutdown() throws Exception {
		// The listeners hear of the shutdown before any thing or the connection is closed.
		fireEvent(EventName.CLIENT_SHUTDOWN);
		for (VirtualThing thing : _things.values()) {
			// A failing thing is logged and does not stop the other things or the closing of the
			// connection.
			try {
				thing.shutdown();
			}
			catch (Exception e) {
				LOG.error("Shutdown of thing {} failed", thing.getName(), e);
			}
		}
		super.shutdown();
	}

	/**
	 * Runs a service of a bound thing and answers with its result table. A service that refuses
	 * the request with an InvalidRequestException answers its status and message; a thing that
	 * is not bound answers STATUS_NOT_FOUND.
	 */
	private class ThingRequestHandler implements IRequestHandler {

		@Override
		public void handleRequest(APIRequestMessage request, ResponseMessage response) throws Exception {
			RequestContext context = request.getRequestContext();
			// Any request other than a service of a thing is answered with 501.
			if (context.getEntityType() != BrilabexEntityTypes.Things || context.getCharacteristic() != Characteristic.Services) {
				LOG.warn("Unsupported request {}", request);
				response.getResponseContext().setResultCode(StatusCode.STATUS_NOT_IMPLEMENTED);
				response.getResponseContext().setResultMessage("Only the services of things are supported");
				return;
			}
			VirtualThing thing = _things.get(context.getEntityName());
			if (thing == null) {
				response.getResponseContext().setResultCode(StatusCode.STATUS_NOT_FOUND);
				response.getResponseContext().setResultMessage("Thing [" + context.getEntityName() + "] is not bound to this client");
				return;
			}
			try {
				// The target is the service name. Exceptions other than InvalidRequestException
				// propagate out of handleRequest.
				response.getResponseContext().setResult(thing.invokeService(context.getTarget(), context.getParameters()));
			}
			catch (InvalidRequestException e) {
				response.getResponseContext().setResultCode(e.getStatusCode());
				response.getResponseContext().setResultMessage(e.getMessage());
			}
		}
	}
}
