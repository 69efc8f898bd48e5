/*
 * Starts a small HTTP server on a free loopback port and runs HttpUtilities' load, post, put and
 * delete helpers against it. The checks cover reply bodies, the reply cookie, echoed request
 * headers and status data that the helpers merge into their results. The server handler logs each
 * request in a shared synchronized list, which the first test checks with containsAll. A second
 * test points a request at a listening socket that never answers and expects a sub-second timeout
 * to end it with SocketTimeoutException. A third test checks that a 204 reply with no body still
 * yields the cookie and status.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.w3c.dom.Document;

public class HttpUtilitiesTest {

	/**
	 * Fixed reply for /binary; LoadBinary's result is compared with it byte for byte.
	 */
	private static final byte[] BINARY = { 0, 1, 2, (byte)0xff };
	/**
	 * Synchronized because the handler appends on the server's thread while the tests read on
	 * their own; each entry is "METHOD URI X-Test body", e.g. "GET /params?q=v null " when there
	 * is no X-Test header and the body is empty.
	 */
	private static final List<String> _requests = Collections.synchronizedList(new ArrayList<String>());
	private static HttpServer _server;
	private static String _url;

	/**
	 * Echoes a request body, or answers by path: XML, binary, 204 or {"ok":true}; always sets a cookie.
	 */
	@BeforeAll
	public static void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and startServer reads it back after start; a
		// backlog of 0 means the system default.
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		_server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				// The log entry is added before the reply is chosen, so every request is recorded
				// whatever its path.
				_requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("X-Test") + " " + body);
				// An empty body gets {"ok":true}; otherwise the body is echoed, so PostJSON and
				// PutJSON with {"v":7} get v=7 back.
				byte[] reply = (body.isEmpty() ? "{\"ok\":true}" : body).getBytes(StandardCharsets.UTF_8);
				if (path.equals("/xml")) {
					reply = "<doc a=\"1\"><item/></doc>".getBytes(StandardCharsets.UTF_8);
				}
				else if (path.equals("/binary")) {
					reply = BINARY;
				}
				// The cookie is added before sendResponseHeaders because headers cannot change
				// once they are sent, and this covers the 204 path too.
				exchange.getResponseHeaders().add("Set-Cookie", "sid=s1; Path=/");
				if (path.equals("/empty")) {
					// A length of -1 tells HttpServer that no body follows, as a 204 requires.
					exchange.sendResponseHeaders(204, -1);
				}
				else {
					exchange.sendResponseHeaders(200, reply.length);
					OutputStream out = exchange.getResponseBody();
					out.write(reply);
				}
				// Closing the exchange ends the response so the client's read completes.
				exchange.close();
			}
		});
		_server.start();
		// The port is only known after create, so _url is built from the bound address.
		_url = "http://127.0.0.1:" + _server.getAddress().getPort();
	}

	@AfterAll
	public static void stopServer() {
		// A delay of 0 stops the server without waiting for open exchanges.
		_server.stop(0);
	}

	@Test
	public void callsTheServer() throws Exception {
		JSONObject headers = new JSONObject().put("X-Test", "h");
		// With the cookie flag set, the reply's cookie appears under COOKIES_PROPERTY. The
		// request's X-Test header comes back under HEADERS and the status under RESPONSE_STATUS.
		JSONObject loaded = HttpUtilities.LoadJSON(_url + "/json", null, null, headers, false, true, 5.0,
				null, null, null, null, null, null, null, true);
		assertTrue(loaded.getBoolean("ok"));
		assertEquals("sid=s1", loaded.getString(HttpUtilities.COOKIES_PROPERTY));
		assertEquals("h", loaded.getJSONObject(HttpUtilities.HEADERS).getString("X-Test"));
		assertEquals(200, loaded.getJSONObject(HttpUtilities.RESPONSE_STATUS).getInt(HttpUtilities.STATUS_CODE));

		JSONObject content = new JSONObject().put("v", 7);
		assertEquals(7, HttpUtilities.PostJSON(_url + "/post", content, null, null, null, false, false, 5.0).getInt("v"));
		assertEquals(7, HttpUtilities.PutJSON(_url + "/put", content, null, null, null, false, false, 5.0).getInt("v"));
		// Delete's result is not checked; its request shows in the log as "DELETE /item h ".
		HttpUtilities.Delete(_url + "/item", null, null, headers, false, false, 5.0, null, null, null, null, null, null, null);
		// The parameters object is sent as the query string, logged as "/params?q=v".
		assertTrue(HttpUtilities.LoadJSON(_url + "/params", new JSONObject().put("q", "v"), null, null, null, false, false, 5.0).getBoolean("ok"));
		// The check uses containsAll rather than equality because other tests also add entries;
		// the log is printed if it fails.
		assertTrue(_requests.containsAll(Arrays.asList("GET /json h ", "GET /params?q=v null ", "POST /post null {\"v\":7}",
				"PUT /put null {\"v\":7}", "DELETE /item h ")), _requests.toString());

		// With cookies on, LoadText returns the cookie, a ';', then the body, here the default
		// {"ok":true}.
		assertEquals("sid=s1;{\"ok\":true}", HttpUtilities.LoadText(_url + "/text", null, null, null, false, true, 5.0,
				null, null, null, null, null, null, null, false));
		assertArrayEquals(BINARY, HttpUtilities.LoadBinary(_url + "/binary", null, null, null, false, 5.0,
				null, null, null, null, null, null, null));
		// PostText joins cookie, echoed body and request headers with '^', giving
		// "sid=s1^hello^X-Test=h".
		assertEquals("sid=s1^hello^X-Test=h", HttpUtilities.PostText(_url + "/text", "hello", null, null, null, headers,
				false, true, 5.0, null, null, null, null, null, null, null));

		// For XML, the cookie and request headers are added as attributes of the root element.
		Document doc = HttpUtilities.LoadXML(_url + "/xml", null, null, headers, false, true, 5.0,
				null, null, null, null, null, null, null);
		assertEquals("1", doc.getDocumentElement().getAttribute("a"));
		assertEquals(1, doc.getElementsByTagName("item").getLength());
		assertEquals("sid=s1", doc.getDocumentElement().getAttribute(HttpUtilities.COOKIES_PROPERTY));
		assertEquals("X-Test=h", doc.getDocumentElement().getAttribute(HttpUtilities.HEADERS));
	}

	@Test
	public void aTimeoutBelowOneSecondStillEndsARequestThatGetsNoAnswer() throws Exception {
		// The socket is never accepted, so the request gets no answer.
		final ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		try {
			// The preemptive 10 s guard aborts the call on its own thread, so a timeout that never
			// fires fails the test instead of hanging it.
			assertTimeoutPreemptively(Duration.ofSeconds(10), new Executable() {
				@Override
				public void execute() throws Throwable {
					assertThrows(SocketTimeoutException.class, new Executable() {
						@Override
						public void execute() throws Throwable {
							// A backlog of 1 lets the connection complete without being accepted,
							// so it is the wait for a reply that the 0.5 timeout must end.
							HttpUtilities.LoadText("http://127.0.0.1:" + silent.getLocalPort() + "/", null, null, null, false, false, 0.5,
								null, null, null, null, null, null, null, false);
						}
					});
				}
			});
		}
		finally {
			// Closing in finally frees the port even when an assertion fails.
			silent.close();
		}
	}

	@Test
	public void noContentGivesEmptyResults() throws Exception {
		// A 204 reply has no body, yet the JSON result still carries the status and the cookie.
		JSONObject loaded = HttpUtilities.LoadJSON(_url + "/empty", null, null, null, false, true, 5.0,
				null, null, null, null, null, null, null, true);
		assertEquals(204, loaded.getJSONObject(HttpUtilities.RESPONSE_STATUS).getInt(HttpUtilities.STATUS_CODE));
		assertEquals("sid=s1", loaded.getString(HttpUtilities.COOKIES_PROPERTY));

		// LoadXML still returns a document for the empty reply, with a root element that holds the
		// cookie attribute.
		Document doc = HttpUtilities.LoadXML(_url + "/empty", null, null, null, false, true, 5.0,
				null, null, null, null, null, null, null);
		assertEquals("sid=s1", doc.getDocumentElement().getAttribute(HttpUtilities.COOKIES_PROPERTY));
	}
}
