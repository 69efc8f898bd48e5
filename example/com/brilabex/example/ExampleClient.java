/*
 * An example device program: it loads its settings from a JSON file (example/settings.json by
 * default, which points at the stand-in server of stubs/ on ws://127.0.0.1:8080/Brilabex/WS),
 * connects with the application key given on its command line, writes a property and reads it
 * back, fires an event, calls GetNamedPropertyValues and prints what came back. It also holds two
 * things whose services the server calls, each showing one local directory (--dir, by default the
 * working directory) as the virtual directory "files": ExampleFiles, a FileTransferVirtualThing,
 * and ExampleTemplate, a thing template that carries a FileTransferThingShape whose services are
 * named FT_<service>. With --stay it serves them until stopped with Ctrl-C; else it shuts down.
 *
 * Start: ExampleClient <appKey> [settings file] [--dir <directory>] [--stay]
 */
package com.brilabex.example;

import com.brilabex.common.utils.InfoTableUtilities;
import com.brilabex.communications.client.ClientConfigurator;
import com.brilabex.communications.client.ClientConfiguratorFactory;
import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.IPasswordCallback;
import com.brilabex.communications.client.shapes.FileTransferThingShape;
import com.brilabex.communications.client.things.EdgeThingTemplate;
import com.brilabex.communications.client.things.filetransfer.FileTransferVirtualThing;
import com.brilabex.metadata.annotations.BrilabexEdgeThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEdgeThingShapeDefinitions;
import com.brilabex.relationships.RelationshipTypes.BrilabexEntityTypes;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.StringPrimitive;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExampleClient {

	private static final Logger LOG = LoggerFactory.getLogger(ExampleClient.class);

	/**
	 * The server-side thing whose property, event and named values the example writes and reads.
	 */
	private static final String THING = "ExampleThing";
	private static final int TIMEOUT = 5000;
	private static final String USAGE = "Usage: ExampleClient <appKey> [settings file] [--dir <directory>] [--stay]";

	/**
	 * A thing template that carries a file transfer shape, its services named FT_<service>.
	 */
	@BrilabexEdgeThingShapeDefinitions(shapes = @BrilabexEdgeThingShapeDefinition(
		className = "com.brilabex.communications.client.shapes.FileTransferThingShape", name = "FT", useNamespace = true))
	public static class ExampleTemplate extends EdgeThingTemplate {
		/**
		 * The name given here is the name the server uses to reach this template.
		 */
		public ExampleTemplate(String name, ConnectedThingClient client) throws Exception {
			super(name, "An example thing template with a file transfer shape", client);
		}
	}

	/**
	 * Runs the example against the server that the settings name.
	 *
	 * @param args the application key, optionally the settings file, and the options
	 * @throws Exception when the client cannot connect or a call fails
	 */
	public static void main(String[] args) throws Exception {
		List<String> positional = new ArrayList<String>();
		String directory = ".";
		boolean stay = false;
		boolean valid = true;
		// A "--dir" given last has no value after it, so it falls through to the "--" branch and
		// makes the arguments invalid.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("--stay")) {
				stay = true;
			}
			else if (args[i].equals("--dir") && i + 1 < args.length) {
				directory = args[++i];
			}
			else if (args[i].startsWith("--")) {
				valid = false;
			}
			else {
				positional.add(args[i]);
			}
		}
		// Exits with 2 on an unknown option, a missing application key, more than two positional
		// arguments, or a directory that does not exist.
		if (!valid || positional.isEmpty() || positional.size() > 2 || !new File(directory).isDirectory()) {
			System.err.println(USAGE);
			System.exit(2);
		}
		final String appKey = positional.get(0);
		// The second positional argument, if given, names the settings file.
		ClientConfigurator config = ClientConfiguratorFactory.from(positional.size() > 1 ? positional.get(1) : "example/settings.json");
		// The connection's secret is the application key from the command line.
		config.setSecurityClaims(new IPasswordCallback() {
			@Override
			public String getSecret() {
				return appKey;
			}
		});

		final ConnectedThingClient client = new ConnectedThingClient(config);
		FileTransferVirtualThing files = new FileTransferVirtualThing("ExampleFiles", "Files of the example", client);
		// Shows the chosen directory under the name "files".
		files.addVirtualDirectory("files", directory);
		client.bindThing(files);
		// A template keeps its shapes' configuration in conf/ by default; here in a new directory.
		System.setProperty(EdgeThingTemplate.COM_BRILABEX_EDGE_THINGSHAPES_CONFIG_LOCATION, Files.createTempDirectory("example-conf").toString());
		// The template's shape instance is keyed "FT", the name in the annotation; the cast on the
		// next line looks it up by that key.
		ExampleTemplate template = new ExampleTemplate("ExampleTemplate", client);
		((FileTransferThingShape)template.getShapeInstances().get("FT")).addVirtualDirectory("files", directory);
		client.bindThing(template);
		try {
			client.start();
			// Fails if no connection is made within 10000. The finally block still shuts the
			// client down.
			if (!client.waitForConnection(10000)) {
				throw new IllegalStateException("Not connected to " + config.getUri());
			}
			LOG.info("Connected to {}", config.getUri());

			// Each call waits up to TIMEOUT for its answer.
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

			// Without --stay the example ends here, and the finally block shuts the client down.
			if (stay) {
				System.out.println("Serving ExampleFiles and ExampleTemplate with " + directory + " as /files; stop with Ctrl-C");
				// Ctrl-C ends the process while the join below still waits, so the finally block
				// never runs. This hook shuts the client down instead.
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						try {
							client.shutdown();
						}
						catch (Exception e) {
							LOG.warn("Shutdown failed", e);
						}
					}
				});
				// Waits until the program is stopped.
				Thread.currentThread().join();
			}
		}
		finally {
			// Reached after a failure or after the calls complete without --stay.
			client.shutdown();
		}
	}
}
