/*
 * Runs a ConnectedThingClient against a StubServer on the loopback. The tests cover
 * authentication, service calls, property reads and writes with and without time and quality,
 * pending updates, events, large messages, reconnection and the duty cycle. The shared server and
 * client are made once in start and closed in stop, so each test writes to its own named thing to
 * keep data apart. A test that needs its own client or server builds it from config and shuts it
 * down in finally. Results are checked through client reads or through serverSide, which reads a
 * thing's data as JSON over HTTP on the server's port.
 */
package com.brilabex.communications.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.common.RESTAPIConstants.StatusCode;
import com.brilabex.common.exceptions.GenericHTTPException;
import com.brilabex.common.exceptions.UnauthorizedAppKeyException;
import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.communications.client.ConnectedThingClientChangeEvent.EventName;
import com.brilabex.communications.client.connection.IClientConnection;
import com.brilabex.communications.client.connection.IClientConnectionFactory;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.stub.StubServer;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.structs.VTQ;
import com.brilabex.types.primitives.structs.VTQ.QualityStatus;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByProperty;
import com.brilabex.types.properties.collections.PendingPropertyUpdatesByThing;
import com.brilabex.types.properties.collections.PropertyValueList;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * The calls of a client to the stand-in server of stubs/, one test per job; one server and one
 * connected client serve them all.
 */
public class ConnectedThingClientTest {

	/**
	 * The app key the shared server accepts; a client configured with any other key is refused.
	 */
	static final String KEY = "test-key";
	static final BrilabexEntityTypes THINGS = BrilabexEntityTypes.Things;
	static final int TIMEOUT = 5000;

	private static StubServer server;
	private static ConnectedThingClient client;

	/**
	 * Builds a configuration for the loopback server on the given port, with the callback
	 * returning the given key as the secret and periodic certificate validation off.
	 */
	public static ClientConfigurator config(int port, final String key) {
		ClientConfigurator config = new ClientConfigurator();
		config.setUri("ws://127.0.0.1:" + port + "/Brilabex/WS");
		config.setSecurityClaims(new IPasswordCallback() {
			@Override
			public String getSecret() {
				return key;
			}
		});
		config.setPeriodicCertificateValidationEnabled(false);
		return config;
	}

	@BeforeAll
	static void start() throws Exception {
		// Port 0 picks a free port, which getPort reports for the client URI.
		server = new StubServer(0, KEY);
		server.start();
		client = new ConnectedThingClient(config(server.getPort(), KEY));
		client.start();
		// Waits up to 10000 for the connection so that every test starts with a connected client.
		assertTrue(client.waitForConnection(10000));
	}

	@AfterAll
	static void stop() throws Exception {
		// The client shuts down before the server.
		client.shutdown();
		server.stop();
	}

	/** What the server holds, read over its HTTP side: "Properties" or "Events" of a thing. */
	private static InfoTable serverSide(String thing, String what) throws Exception {
		// The server answers HTTP on the same port as the websocket.
		try (InputStream in = new URL("http://127.0.0.1:" + server.getPort() + "/Things/" + thing + "/" + what).openStream()) {
			return InfoTable.fromJSON(JSONUtilities.readJSON(in));
		}
	}

	private static ValueCollection values(String name, Object value) {
		ValueCollection values = new ValueCollection();
		// Integers become IntegerPrimitive and any other value is cast to String, so callers pass
		// only those two types.
		values.put(name, value instanceof Integer ? new IntegerPrimitive((Integer)value) : new StringPrimitive((String)value));
		return values;
	}

	@Test
	public void authenticatesOnlyTheRightAppKey() throws Exception {
		assertTrue(client.isConnected());
		assertTrue(client.getEndpoint().isAuthenticated());

		final ConnectedThingClient wrong = new ConnectedThingClient(config(server.getPort(), "wrong-key"));
		try {
			assertThrows(UnauthorizedAppKeyException.class, new Executable() {
				@Override
				public void execute() throws Exception {
					// connect is called directly rather than start, so the refusal comes back as
					// an exception.
					wrong.connect();
				}
			});
			assertFalse(wrong.isConnected());
			assertFalse(wrong.getEndpoint().isAuthenticated());

			// Started, the client tries again only after the reconnect interval, 60 s by default.
			final IClientConnectionFactory factory = wrong._customConnectionFactory;
			final AtomicInteger attempts = new AtomicInteger();
			wrong._customConnectionFactory = new IClientConnectionFactory() {
				@Override
				public IClientConnection createConnection(String id, URI serverUri, Integer idlePingRate, boolean ignoreSSLErrors) throws Exception {
					attempts.incrementAndGet();
					return factory.createConnection(id, serverUri, idlePingRate, ignoreSSLErrors);
				}

				@Override
				public void close() throws Exception {
					factory.close();
				}
			};
			wrong.start();
			// 3.5 s is well inside the default interval, so exactly one attempt is expected.
			Thread.sleep(3500);
			assertEquals(1, attempts.get());
		}
		finally {
			wrong.shutdown();
		}
	}

	@Test
	public void invokesServicesAndRaisesTheirErrorStatus() throws Exception {
		// Sets "a" on thing "Svc" so that the service call below has a value to return.
		client.writeProperties(THINGS, "Svc", values("a", "x"), TIMEOUT);
		InfoTable names = new InfoTable();
		names.addField(new FieldDefinition("name", BaseTypes.STRING));
		names.addRow(values("name", "a"));
		ValueCollection parameters = new ValueCollection();
		// propertyNames is a table with one "name" row for each property wanted.
		parameters.put("propertyNames", new InfoTablePrimitive(names));
		assertEquals("x", client.invokeService(THINGS, "Svc", "GetNamedPropertyValues", parameters, TIMEOUT).getFirstRow().getValue("a"));

		GenericHTTPException e = assertThrows(GenericHTTPException.class, new Executable() {
			@Override
			public void execute() throws Exception {
				client.invokeService(THINGS, "Svc", "NoSuchService", new ValueCollection(), TIMEOUT);
			}
		});
		// An unknown service comes back as STATUS_NOT_FOUND.
		assertEquals(StatusCode.STATUS_NOT_FOUND, e.getStatusCode());
	}

	@Test
	public void readsOneAllOrNamedProperties() throws Exception {
		ValueCollection written = values("s", "text");
		written.putAll(values("n", 42));
		client.writeProperties(THINGS, "Reader", written, TIMEOUT);

		// readProperty returns a table holding only the named field.
		InfoTable one = client.readProperty(THINGS, "Reader", "n", TIMEOUT);
		assertEquals(1, one.getDataShape().getFields().size());
		assertEquals(42, one.getFirstRow().getValue("n"));
		ValueCollection all = client.readProperties(THINGS, "Reader", TIMEOUT).getFirstRow();
		assertEquals(Arrays.asList(2, "text", 42), Arrays.asList(all.size(), all.getValue("s"), all.getValue("n")));
		// A name the thing lacks is left out, so only "s" is returned.
		ValueCollection named = client.readNamedProperties(THINGS, "Reader", Arrays.asList("s", "missing"), TIMEOUT).getFirstRow();
		assertEquals(Arrays.asList(1, "text"), Arrays.asList(named.size(), named.getValue("s")));
	}

	@Test
	public void writesPropertiesPlainAndWithTimeAndQuality() throws Exception {
		client.writeProperty(THINGS, "Writer", "a", new StringPrimitive("1"), TIMEOUT);
		client.writeProperties(THINGS, "Writer", values("b", "2"), TIMEOUT);
		client.writePropertyVTQ(THINGS, "Writer", "c", new VTQ(new StringPrimitive("3"), DateTime.now(), QualityStatus.GOOD), TIMEOUT);
		// A table keyed by property name with a list of VTQs for each; toInfoTable gives the table
		// form that writePropertiesVTQ takes.
		PendingPropertyUpdatesByProperty table = new PendingPropertyUpdatesByProperty();
		table.put("d", list(new VTQ(new IntegerPrimitive(4), DateTime.now(), QualityStatus.BAD)));
		client.writePropertiesVTQ(THINGS, "Writer", table.toInfoTable(), TIMEOUT);

		ValueCollection stored = serverSide("Writer", "Properties").getFirstRow();
		// Each of the four write forms stored its value; "d" is read as the string "4" even though
		// it was written with BAD quality.
		assertEquals(Arrays.asList("1", "2", "3", "4"), Arrays.asList(stored.getStringValue("a"), stored.getStringValue("b"),
			stored.getStringValue("c"), stored.getStringValue("d")));
	}

	/**
	 * Builds a PropertyValueList in the order the values are given.
	 */
	private static PropertyValueList list(VTQ... values) {
		PropertyValueList list = new PropertyValueList();
		list.addAll(Arrays.asList(values));
		return list;
	}

	@Test
	public void writesPendingUpdatesAndKeepsThemWhenTheCallFails() throws Exception {
		PendingPropertyUpdatesByThing pending = new PendingPropertyUpdatesByThing();
		pending.put("Pending", new PendingPropertyUpdatesByProperty());
		VTQ first = new VTQ(new StringPrimitive("old"), DateTime.now(), QualityStatus.GOOD);
		VTQ last = new VTQ(new StringPrimitive("new"), DateTime.now(), QualityStatus.GOOD);
		pending.getPendingUpdates("Pending").put("p", list(first, last));

		// Not connected: the updates are drained, the call fails, and they are put back in order.
		final ConnectedThingClient unconnected = new ConnectedThingClient(config(server.getPort(), KEY));
		try {
			assertThrows(ConnectionException.class, new Executable() {
				@Override
				public void execute() throws Exception {
					unconnected.writePropertiesVTQ(THINGS, pending, TIMEOUT);
				}
			});
		}
		finally {
			unconnected.shutdown();
		}
		// Equality of lists also checks that order was kept.
		assertEquals(list(first, last), pending.getPendingUpdates("Pending").get("p"));

		// On the connected client the list is drained, and the later value "new" is what the
		// server holds.
		client.writePropertiesVTQ(THINGS, pending, TIMEOUT);
		assertTrue(pending.getPendingUpdates("Pending").get("p").isEmpty());
		assertEquals("new", serverSide("Pending", "Properties").getFirstRow().getStringValue("p"));
	}

	@Test
	public void firesEventsInOrder() throws Exception {
		client.fireEvent(THINGS, "Source", "Alarm", values("level", 3), TIMEOUT);
		client.fireEvent(THINGS, "Source", "Cleared", new ValueCollection(), TIMEOUT);

		// The server keeps events in the order they were fired.
		InfoTable events = serverSide("Source", "Events");
		assertEquals(2, events.getRowCount());
		assertEquals("Alarm", events.getRow(0).getStringValue("name"));
		// The payload comes back as an InfoTable built from the values sent.
		assertEquals(3, ((InfoTable)events.getRow(0).getValue("payload")).getFirstRow().getValue("level"));
		assertEquals("Cleared", events.getRow(1).getStringValue("name"));
	}

	@Test
	public void sendsLargeValuesInPartsAndRefusesTooLargeMessages() throws Exception {
		StringBuilder large = new StringBuilder();
		// Builds 12000 digits, each being the current length mod 10, i.e. "0123456789" repeated.
		while (large.length() < 12000) {
			large.append(large.length() % 10);
		}
		client.writeProperty(THINGS, "Large", "text", new StringPrimitive(large.toString()), TIMEOUT);
		assertEquals(large.toString(), client.readProperty(THINGS, "Large", "text", TIMEOUT).getFirstRow().getValue("text"));

		GenericHTTPException e = assertThrows(GenericHTTPException.class, new Executable() {
			@Override
			public void execute() throws Exception {
				// append doubles large to 24000 characters in place.
				client.writeProperty(THINGS, "Large", "text", new StringPrimitive(large.append(large).toString()), TIMEOUT);
			}
		});
		assertEquals(StatusCode.STATUS_FORBIDDEN, e.getStatusCode());
		// The refused write left the stored value at its earlier 12000 characters.
		assertEquals(12000, serverSide("Large", "Properties").getFirstRow().getStringValue("text").length());
	}

	/** Polls the client until it is connected or not, as asked, for at most the time given. */
	private static boolean awaitConnected(ConnectedThingClient watched, boolean connected, long millis) throws InterruptedException {
		// Checks every 20 ms; returns true as soon as the state matches, false once the deadline
		// has passed.
		long deadline = System.currentTimeMillis() + millis;
		while (watched.isConnected() != connected) {
			if (System.currentTimeMillis() > deadline) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	@Test
	public void monitorReconnectsToARestartedServerAndFollowsTheDutyCycle() throws Exception {
		// A separate server, so it can be stopped without cutting off the shared client; its port
		// is kept for the restart.
		StubServer restarted = new StubServer(0, KEY);
		restarted.start();
		int port = restarted.getPort();
		ClientConfigurator config = config(port, KEY);
		// An interval of 1 replaces the default so the reconnect happens within the waits below.
		config.setReconnectInterval(1);
		// A refused connection attempt waits out the whole connect timeout.
		config.setConnectTimeout(2000);
		ConnectedThingClient reconnecting = new ConnectedThingClient(config);
		// The second client uses the shared server, which stays up.
		config = config(server.getPort(), KEY);
		config.setDutyCyclePeriod(4);
		config.setDutyCycleConnectedPercentage(50);
		ConnectedThingClient cycling = new ConnectedThingClient(config);
		final List<Long> opened = new CopyOnWriteArrayList<Long>();
		final List<Long> closed = new CopyOnWriteArrayList<Long>();
		// Records the time of each open and close so the gaps can be checked.
		cycling.addChangeListener(new ConnectedThingClientChangeListener() {
			@Override
			public void clientChangeEventReceived(ConnectedThingClientChangeEvent event) {
				if (event.getEventName() == EventName.ENDPOINT_OPENED) {
					opened.add(System.currentTimeMillis());
				}
				else if (event.getEventName() == EventName.ENDPOINT_CLOSED) {
					closed.add(System.currentTimeMillis());
				}
			}
		});
		try {
			reconnecting.start();
			cycling.start();
			assertTrue(awaitConnected(reconnecting, true, 10000));
			restarted.stop();
			assertTrue(awaitConnected(reconnecting, false, 10000));
			// The server restarts on the same port because the client keeps its configured URI.
			restarted = new StubServer(port, KEY);
			restarted.start();
			// The 15000 wait covers a refused attempt's connect timeout plus the reconnect
			// interval.
			assertTrue(awaitConnected(reconnecting, true, 15000));
			reconnecting.writeProperty(THINGS, "Back", "p", new StringPrimitive("v"), TIMEOUT);
			assertEquals("v", reconnecting.readProperty(THINGS, "Back", "p", TIMEOUT).getFirstRow().getValue("p"));

			// Connected for 2 s of each 4 s period, closed for the other 2; the monitor looks once a second.
			long deadline = System.currentTimeMillis() + 10000;
			// Waits up to 10 s for a second open, which needs a full close phase in between.
			while (opened.size() < 2 && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
			assertTrue(opened.size() >= 2 && !closed.isEmpty());
			// The bounds are 1000 rather than 2000 to allow for the monitor's one-second polling.
			assertTrue(closed.get(0) - opened.get(0) >= 1000);
			assertTrue(opened.get(1) - closed.get(0) >= 1000);
		}
		finally {
			// Shuts down both clients and whichever instance restarted currently refers to.
			reconnecting.shutdown();
			cycling.shutdown();
			restarted.stop();
		}
	}
}
