/*
 * Runs a StubServer over wss with its own keystore and checks how the client decides to trust it.
 * The trust store is set through system properties before any client connects. wssConfig turns the
 * base configuration of ConnectedThingClientTest into a wss one, with periodic certificate checks
 * and a 3 s connect timeout; ProxyConnectionTest reuses it. The tests cover a connection kept
 * across certificate rechecks, subject and issuer requirements, a trusted certificate for another
 * host, and a tunnel whose bytes reach a local socket.
 */
package com.brilabex.communications.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.common.utils.HttpUtilities;
import com.brilabex.communications.client.ConnectedThingClientChangeEvent.EventName;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.stub.StubServer;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Connections over wss to the stand-in server of stubs/, whose certificate the shipped trust store
 * trusts. Each test class runs in a JVM of its own, so the trust store is set for this class only.
 */
public class SecureConnectionTest {

	private static StubServer server;

	@BeforeAll
	static void start() throws Exception {
		// The shipped trust store, with the certificate of other-keystore.p12 added
		System.setProperty("javax.net.ssl.trustStore", "src/test/resources/test-truststore.p12");
		// These properties apply to the whole JVM, so they are set before the first client or
		// server is built.
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		server = new StubServer(0, ConnectedThingClientTest.KEY, new File("stubs/stub-keystore.p12"), "changeit");
		server.start();
	}

	@AfterAll
	static void stop() {
		server.stop();
	}

	static ClientConfigurator wssConfig(int port) {
		ClientConfigurator config = ConnectedThingClientTest.config(port, ConnectedThingClientTest.KEY);
		config.setUri("wss://127.0.0.1:" + port + "/Brilabex/WS");
		// Every wss config turns periodic validation on. The first test only shortens its
		// interval.
		config.setPeriodicCertificateValidationEnabled(true);
		config.setConnectTimeout(3000);
		return config;
	}

	@Test
	public void connectsTrustingTheServerAndKeepsTheConnectionWhileItsCertificateIsValid() throws Exception {
		ClientConfigurator config = wssConfig(server.getPort());
		// With checks every 2 s, the 5 s watch below spans at least two of them.
		config.setPeriodicCertificateValidationInterval(2);
		ConnectedThingClient client = new ConnectedThingClient(config);
		// Events are added from client threads while the test thread reads them, so a
		// copy-on-write list is used.
		final List<EventName> events = new CopyOnWriteArrayList<EventName>();
		client.addChangeListener(new ConnectedThingClientChangeListener() {
			@Override
			public void clientChangeEventReceived(ConnectedThingClientChangeEvent event) {
				events.add(event.getEventName());
			}
		});
		try {
			client.start();
			assertTrue(client.waitForConnection(10000));
			client.writeProperty(BrilabexEntityTypes.Things, "Secure", "p", new StringPrimitive("v"), 5000);
			// The certificate is checked every 2 s; a failed check would close the connection.
			long end = System.currentTimeMillis() + 5000;
			// Polls every 200 ms for 5 s. Any ENDPOINT_CLOSED event fails the test at once.
			while (System.currentTimeMillis() < end) {
				assertFalse(events.contains(EventName.ENDPOINT_CLOSED));
				Thread.sleep(200);
			}
			assertEquals("v", client.readProperty(BrilabexEntityTypes.Things, "Secure", "p", 5000).getFirstRow().getStringValue("p"));
		}
		finally {
			client.shutdown();
		}
	}

	@Test
	public void connectsOnlyWhenTheCertificateMeetsTheRequirements() throws Exception {
		// Both configs require subject CN localhost and differ only in the issuer organization.
		// The test expects only the Stub issuer to match the certificate of stub-keystore.p12.
		ClientConfigurator matching = wssConfig(server.getPort());
		matching.setSubjectCN("localhost");
		matching.setIssuerO("Stub");
		ClientConfigurator other = wssConfig(server.getPort());
		other.setSubjectCN("localhost");
		other.setIssuerO("Other");
		for (ClientConfigurator config : new ClientConfigurator[] { matching, other }) {
			ConnectedThingClient client = new ConnectedThingClient(config);
			try {
				client.connect();
				// Comparing references picks the expected result: connected for matching, and not
				// connected for other.
				assertEquals(config == matching, client.isConnected());
			}
			finally {
				client.shutdown();
			}
		}
	}

	@Test
	public void refusesATrustedCertificateIssuedForAnotherHost() throws Exception {
		// A second server whose certificate the trust store holds. The test expects the client to
		// refuse it because it was issued for another host.
		StubServer other = new StubServer(0, ConnectedThingClientTest.KEY, new File("src/test/resources/other-keystore.p12"), "changeit");
		other.start();
		ConnectedThingClient client = new ConnectedThingClient(wssConfig(other.getPort()));
		try {
			client.connect();
			assertFalse(client.isConnected());
		}
		finally {
			client.shutdown();
			// The extra server is stopped even when an assertion fails.
			other.stop();
		}
	}

	@Test
	public void tunnelsOverWss() throws Exception {
		// Backlog 1 on loopback is enough, since the test accepts only one connection.
		final ServerSocket app = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		ClientConfigurator config = wssConfig(server.getPort());
		config.tunnelsEnabled(true);
		ConnectedThingClient client = new ConnectedThingClient(config);
		try {
			client.start();
			assertTrue(client.waitForConnection(10000));
			// Asks the server over HTTPS to open a tunnel to the app socket. The first row of the
			// answer gives the peer port to connect to.
			JSONObject tunnel = HttpUtilities.PostJSON("https://127.0.0.1:" + server.getPort() + "/Tunnels/secure",
				new JSONObject().put("host", "127.0.0.1").put("port", app.getLocalPort()), null, null, null, true, false, 10.0);
			Socket peer = new Socket("127.0.0.1", tunnel.getJSONArray("rows").getJSONObject(0).getInt("port"));
			Socket appSide = app.accept();
			// readFully below blocks until all 3 bytes arrive on the app side, so a short or lost
			// write fails or times out.
			peer.getOutputStream().write(new byte[] { 1, 2, 3 });
			byte[] received = new byte[3];
			new DataInputStream(appSide.getInputStream()).readFully(received);
			assertArrayEquals(new byte[] { 1, 2, 3 }, received);
			peer.close();
			appSide.close();
		}
		finally {
			client.shutdown();
			app.close();
		}
	}
}
