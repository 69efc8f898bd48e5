package com.brilabex.communications.client.things.tunnels;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.ConnectedThingClientTest;
import com.brilabex.stub.StubServer;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.time.Duration;
import java.util.Random;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/**
 * Tunnels from the stand-in server's peer port through the client's TunnelManager to a local
 * application, played by a listening socket whose connections the tests answer themselves.
 */
public class TunnelManagerTest {

	private static StubServer server;
	private static ConnectedThingClient client;
	private static ServerSocket app;

	@BeforeAll
	static void start() throws Exception {
		app = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		server = new StubServer(0, "key");
		server.start();
		ClientConfigurator config = ConnectedThingClientTest.config(server.getPort(), "key");
		config.tunnelsEnabled(true);
		client = new ConnectedThingClient(config);
		client.start();
		assertTrue(client.waitForConnection(10000));
	}

	@AfterAll
	static void stop() throws Exception {
		client.shutdown();
		server.stop();
		app.close();
	}

	/** POSTs the JSON object to the stand-in's HTTP side; error answers are returned too. */
	private static HttpResponse<String> post(String path, JSONObject body) throws Exception {
		// BodyHandlers.ofString accepts any status, so 4xx and 5xx answers come back instead of
		// being thrown. Each call is bounded at 30 s.
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + server.getPort() + path))
			.POST(BodyPublishers.ofString(body.toString())).timeout(Duration.ofSeconds(30)).build(), BodyHandlers.ofString());
	}

	/** Opens a tunnel to the application; answers the peer's socket and the application's. */
	private static Socket[] open(String tid, JSONObject parameters) throws Exception {
		// put() changes the caller's object, adding host and port to it.
		HttpResponse<String> answer = post("/Tunnels/" + tid, parameters.put("host", "127.0.0.1").put("port", app.getLocalPort()));
		assertEquals(200, answer.statusCode(), answer.body());
		int port = new JSONObject(answer.body()).getJSONArray("rows").getJSONObject(0).getInt("port");
		Socket peer = new Socket("127.0.0.1", port);
		// accept() gives up after 10 s, so a tunnel that never reaches the application fails the
		// test instead of hanging. Reads on both sockets wait up to 20 s.
		app.setSoTimeout(10000);
		Socket local = app.accept();
		peer.setSoTimeout(20000);
		local.setSoTimeout(20000);
		return new Socket[] {peer, local};
	}

	private static byte[] read(Socket socket, int length) throws Exception {
		byte[] bytes = new byte[length];
		new DataInputStream(socket.getInputStream()).readFully(bytes);
		return bytes;
	}

	/** Passes the bytes from one socket to the other and checks they arrive whole. */
	private static void pass(Socket from, Socket to, byte[] bytes) throws Exception {
		// readFully waits for every byte, however the tunnel splits them into chunks.
		from.getOutputStream().write(bytes);
		assertArrayEquals(bytes, read(to, bytes.length));
	}

	@Test
	public void carriesBytesBothWaysInManyChunks() throws Exception {
		// 3500 bytes at chunksize 1000 make four chunks, the last one 500 bytes.
		byte[] request = new byte[3500];
		new Random(5).nextBytes(request);
		Socket[] tunnel = open("echo", new JSONObject().put("chunksize", 1000));
		try {
			pass(tunnel[0], tunnel[1], request);
			// The application echoes what it got.
			pass(tunnel[1], tunnel[0], request);
		}
		finally {
			tunnel[0].close();
			tunnel[1].close();
		}
	}

	@Test
	public void completeTunnelOrTheApplicationClosingEndsTheTunnel() throws Exception {
		Socket[] tunnel = open("completed", new JSONObject());
		pass(tunnel[0], tunnel[1], new byte[] {1});
		// Completing the tunnel by its tid must end both sides with EOF.
		assertEquals(200, post("/Things/_TunnelManager_/Services/CompleteTunnel", new JSONObject().put("tid", "completed")).statusCode());
		assertEquals(-1, tunnel[1].getInputStream().read());
		assertEquals(-1, tunnel[0].getInputStream().read());
		tunnel[0].close();
		tunnel[1].close();

		tunnel = open("appClosed", new JSONObject());
		pass(tunnel[0], tunnel[1], new byte[] {2});
		// What the application sends just before it closes still reaches the peer.
		byte[] last = new byte[50000];
		new Random(7).nextBytes(last);
		// 50000 bytes span many chunks and are written just before the close.
		tunnel[1].getOutputStream().write(last);
		tunnel[1].close();
		assertArrayEquals(last, read(tunnel[0], last.length));
		assertEquals(-1, tunnel[0].getInputStream().read());
		tunnel[0].close();
	}

	@Test
	public void monitorClosesATunnelIdlePastItsTimeoutButNotABusyOne() throws Exception {
		long opening = System.currentTimeMillis();
		Socket[] idle = open("idle", new JSONObject().put("idle_timeout", 1500));
		Socket[] busy = open("busy", new JSONObject().put("idle_timeout", 1500));
		long deadline = System.currentTimeMillis() + 10000;
		// The 200 ms timeout turns each round into a poll. Every round first sends a byte through
		// the busy tunnel so it never goes idle.
		idle[1].setSoTimeout(200);
		// A check runs every 5 s: the one that closes the idle tunnel must leave the busy one open.
		while (true) {
			pass(busy[0], busy[1], new byte[] {3});
			try {
				assertEquals(-1, idle[1].getInputStream().read());
				break;
			}
			catch (SocketTimeoutException e) {
				// Gives up after 10 s, which spans at least one 5 s check.
				assertTrue(System.currentTimeMillis() < deadline);
			}
		}
		assertTrue(System.currentTimeMillis() - opening >= 1500);
		assertEquals(-1, idle[0].getInputStream().read());
		// The busy tunnel still carries bytes the other way after the check.
		pass(busy[1], busy[0], new byte[] {4});
		idle[0].close();
		busy[0].close();
		busy[1].close();

		// The check that closes the last tunnel also stops the monitor; a tunnel opened then
		// starts a new one at once.
		Socket[] last = open("last", new JSONObject().put("idle_timeout", 1500));
		// Blocks until the monitor closes the tunnel. The 20 s read timeout covers the 5 s check
		// period.
		assertEquals(-1, last[1].getInputStream().read());
		long start = System.currentTimeMillis();
		Socket[] next = open("next", new JSONObject());
		assertTrue(System.currentTimeMillis() - start < 3000);
		last[0].close();
		last[1].close();
		next[0].close();
		next[1].close();
	}

	@Test
	public void startTunnelWithoutHostOrPortFailsAndConnectsNothing() throws Exception {
		// Each request lacks either host or port. It is posted directly, since open() would add
		// both.
		JSONObject[] requests = {new JSONObject().put("port", app.getLocalPort()), new JSONObject().put("host", "127.0.0.1")};
		for (JSONObject request : requests) {
			HttpResponse<String> answer = post("/Tunnels/broken", request);
			assertEquals(500, answer.statusCode(), answer.body());
		}
		// A connection attempt would be accepted within 300 ms, so the timeout shows no connection
		// was made.
		app.setSoTimeout(300);
		assertThrows(SocketTimeoutException.class, new Executable() {
			@Override
			public void execute() throws Exception {
				app.accept().close();
			}
		});
	}
}
