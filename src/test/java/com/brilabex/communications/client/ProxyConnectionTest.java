/*
 * Starts a StubServer over wss and two local HTTP proxy processes, one open and one that demands
 * Basic credentials, then connects clients to the server through them. start builds everything
 * once for the class and stop tears it down. Each proxy gets a free loopback port and its own
 * config file in the shared temporary directory. proxied adds the proxy host, port, user and
 * password callback to the wss configuration from SecureConnectionTest.
 */
package com.brilabex.communications.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.stub.StubServer;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Connections to the wss stand-in server of stubs/ through a real HTTP proxy, Debian's tinyproxy,
 * started on loopback ports: one open, one asking for Basic credentials. No trust store is set:
 * the clients ignore SSL errors.
 */
public class ProxyConnectionTest {

	@TempDir
	static Path dir;

	private static StubServer server;
	private static Process openProxy;
	private static Process authProxy;
	private static int openPort;
	private static int authPort;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the server pick a free port, which is read back later through getPort.
		server = new StubServer(0, ConnectedThingClientTest.KEY, new File("stubs/stub-keystore.p12"), "changeit");
		server.start();
		openPort = freePort();
		// The open proxy gets no extra lines. The second proxy gets a BasicAuth line appended, so
		// it demands a user and password.
		openProxy = tinyproxy(openPort, "");
		authPort = freePort();
		authProxy = tinyproxy(authPort, "BasicAuth user secret\n");
	}

	@AfterAll
	static void stop() {
		openProxy.destroy();
		authProxy.destroy();
		server.stop();
	}

	private static int freePort() throws Exception {
		// Binding port 0 makes the system choose a free port. The socket closes on return so the
		// proxy can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static Process tinyproxy(int port, String extra) throws Exception {
		Path config = dir.resolve("tinyproxy-" + port + ".conf");
		// The proxy listens only on loopback and admits only 127.0.0.1. The extra text is appended
		// as is after these fixed lines.
		Files.write(config, ("Port " + port + "\nListen 127.0.0.1\nTimeout 60\nAllow 127.0.0.1\n" + extra).getBytes(StandardCharsets.US_ASCII));
		// Output and errors of each proxy go to a log file named by its port, in the temporary
		// directory.
		Process process = new ProcessBuilder("tinyproxy", "-d", "-c", config.toString()).redirectErrorStream(true)
			.redirectOutput(dir.resolve("tinyproxy-" + port + ".log").toFile()).start();
		// Polls every 100 ms for up to 10 s until the proxy accepts a TCP connection. After the
		// deadline, the last connect exception is thrown.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return process;
			}
			catch (Exception e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
	}

	private static ClientConfigurator proxied(int proxyPort, String user, final String password) {
		ClientConfigurator config = SecureConnectionTest.wssConfig(server.getPort());
		// The client skips the server certificate check, so this class needs no trust store.
		config.ignoreSSLErrors(true);
		config.setProxyHost("127.0.0.1");
		config.setProxyPort(proxyPort);
		config.setProxyUser(user);
		// A null user and password are passed through unchanged for the open proxy.
		config.setProxyPassCallback(new IPasswordCallback() {
			@Override
			public String getSecret() {
				return password;
			}
		});
		return config;
	}

	@Test
	public void connectsAndCallsThroughTheProxy() throws Exception {
		ConnectedThingClient client = new ConnectedThingClient(proxied(openPort, null, null));
		try {
			client.connect();
			assertTrue(client.isConnected());
			client.writeProperty(BrilabexEntityTypes.Things, "Proxied", "p", new StringPrimitive("v"), 5000);
			assertEquals("v", client.readProperty(BrilabexEntityTypes.Things, "Proxied", "p", 5000).getFirstRow().getStringValue("p"));
		}
		finally {
			client.shutdown();
		}
	}

	@Test
	public void logsInToTheProxyWithTheRightPasswordOnly() throws Exception {
		// Both passwords go to the same proxy. connect returns in either case, and isConnected
		// tells whether the login worked.
		for (String password : new String[] { "secret", "wrong" }) {
			ConnectedThingClient client = new ConnectedThingClient(proxied(authPort, "user", password));
			try {
				client.connect();
				assertEquals("secret".equals(password), client.isConnected());
			}
			finally {
				client.shutdown();
			}
		}
	}
}
