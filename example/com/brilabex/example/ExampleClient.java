/*
 * An example device program: it loads its settings from a JSON file (example/settings.json by
 * default, which points at the stand-in server of stubs/ on ws://127.0.0.1:8080/Brilabex/WS),
 * connects with the application key given on its command line, writes a property and reads it
 * back, fires an event, calls GetNamedPropertyValues, prints what came back and shuts down.
 *
 * Start: ExampleClient <appKey> [settings file]
 */
package com.brilabex.example;

import com.brilabex.common.utils.InfoTableUtilities;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.ClientConfiguratorFactory;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.IPasswordCallback;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExampleClient {

	private static final Logger LOG = LoggerFactory.getLogger(ExampleClient.class);

	private static final String THING = "ExampleThing";
	private static final int TIMEOUT = 5000;

	/**
	 * Runs the example once against the server that the settings name.
	 *
	 * @param args the application key, then optionally the settings file
	 * @throws Exception when the client cannot connect or a call fails
	 */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: ExampleClient <appKey> [settings file]");
			System.exit(2);
		}
		final String appKey = args[0];
		ClientConfigurator config = ClientConfiguratorFactory.from(args.length > 1 ? args[1] : "example/settings.json");
		config.setSecurityClaims(new IPasswordCallback() {
			@Override
			public String getSecret() {
				return appKey;
			}
		});

		ConnectedThingClient client = new ConnectedThingClient(config);
		try {
			client.start();
			if (!client.waitForConnection(10000)) {
				throw new IllegalStateException("Not connected to " + config.getUri());
			}
			LOG.info("Connected to {}", config.getUri());

			client.writeProperty(BrilabexEntityTypes.Things, THING, "greeting", new StringPrimitive("hello"), TIMEOUT);
			System.out.println("readProperty greeting:");
			System.out.println(InfoTableUtilities.prettyPrint(client.readProperty(BrilabexEntityTypes.Things, THING, "greeting", TIMEOUT)));

			ValueCollection payload = new ValueCollection();
			payload.put("message", new StringPrimitive("example started"));
			client.fireEvent(BrilabexEntityTypes.Things, THING, "Started", payload, TIMEOUT);
			System.out.println("fireEvent Started: sent");

			System.out.println("GetNamedPropertyValues greeting:");
			System.out.println(InfoTableUtilities.prettyPrint(
				client.readNamedProperties(BrilabexEntityTypes.Things, THING, Arrays.asList("greeting"), TIMEOUT)));
		}
		finally {
			client.shutdown();
		}
	}
}
