package com.brilabex.communications.client.things;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.ConnectedThingClientTest;
import com.brilabex.stub.StubServer;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The stand-in server of stubs/ and a client of it, for a test class of things; the server calls
 * the services of the things the client holds through its HTTP side.
 */
public class StubCalls {

	public final StubServer server;
	public final ConnectedThingClient client;
	private String _body;

	public StubCalls() throws Exception {
		// The key here and in config() must match, or the client is not admitted.
		server = new StubServer(0, "things-key");
		server.start();
		client = new ConnectedThingClient(config());
	}

	/**
	 * A new configuration each time, so tests can build further clients of the same server.
	 */
	public ClientConfigurator config() {
		return ConnectedThingClientTest.config(server.getPort(), "things-key");
	}

	public StubCalls connect() throws Exception {
		client.start();
		assertTrue(client.waitForConnection(10000));
		return this;
	}

	public void stop() throws Exception {
		client.shutdown();
		server.stop();
	}

	/**
	 * The HTTP status of the server's call; the parameters are name, value pairs.
	 */
	public int status(String thing, String service, Object... parameters) throws Exception {
		JSONObject json = new JSONObject();
		// Parameters must come in name/value pairs with String names. An odd count throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2) {
			json.put((String)parameters[i], parameters[i + 1]);
		}
		HttpURLConnection connection = (HttpURLConnection)new URL("http://127.0.0.1:" + server.getPort() + "/Things/" + thing + "/Services/" + service).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		// The server answers only after the client has run the service, so the read waits up to 60
		// s.
		connection.setReadTimeout(60000);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
		int status = connection.getResponseCode();
		// From 400 on, the body comes from the error stream. That stream can be null, which gives
		// an empty body.
		try (InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream()) {
			// _body keeps only the last call's body for call() to parse, so one instance serves
			// one call at a time.
			_body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		return status;
	}

	/**
	 * The result table of a call that must succeed.
	 */
	public InfoTable call(String thing, String service, Object... parameters) throws Exception {
		// On failure, the message carries the server's body.
		assertEquals(200, status(thing, service, parameters), service + ": " + _body);
		return InfoTable.fromJSON(JSONUtilities.readJSON(_body));
	}

	/**
	 * The values of a column of the table as strings, sorted.
	 */
	public static List<String> column(InfoTable table, String name) {
		List<String> values = new ArrayList<String>();
		for (ValueCollection row : table.getRows()) {
			values.add(row.getStringValue(name));
		}
		// Sorted, so row order never affects the assertions.
		Collections.sort(values);
		return values;
	}
}
