/*
 * Binds edge thing templates that carry file transfer shapes to a StubCalls client, and calls
 * their services over the server's HTTP side. Shapes are declared by annotation or in code, with
 * or without a name and a namespace prefix. shape mounts the docs directory under the temporary
 * root on the chosen instance. The config location property points shape configuration at conf
 * under the same root, which lets a later template of a name reuse its saved virtual directories.
 * The last test uses a client of its own to check that the start, connection and shutdown
 * callbacks reach a shape.
 */
package com.brilabex.communications.client.shapes;

import static com.brilabex.communications.client.things.StubCalls.column;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.communications.client.ConnectedThingClient;
import com.brilabex.communications.client.things.EdgeThingTemplate;
import com.brilabex.communications.client.things.StubCalls;
import com.brilabex.metadata.annotations.BrilabexEdgeThingShapeDefinition;
import com.brilabex.metadata.annotations.BrilabexEdgeThingShapeDefinitions;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File transfer shapes carried by edge thing templates, as the server calls them; their local
 * configuration is kept in a temporary directory.
 */
public class FileTransferThingShapeTest {

	@TempDir
	static Path root;
	private static StubCalls calls;

	/**
	 * Named FT and using its namespace, the shape's services are reached as FT_ followed by the
	 * service name, as the first test checks.
	 */
	@BrilabexEdgeThingShapeDefinitions(shapes = @BrilabexEdgeThingShapeDefinition(
		className = "com.brilabex.communications.client.shapes.FileTransferThingShape", name = "FT", useNamespace = true))
	public static class Annotated extends EdgeThingTemplate {
		public Annotated(String name, ConnectedThingClient client) throws Exception {
			super(name, "", client);
		}
	}

	/**
	 * With an empty name and a namespace, the first test expects the shape to be keyed and
	 * prefixed by the canonical name of Recording.
	 */
	@BrilabexEdgeThingShapeDefinitions(shapes = @BrilabexEdgeThingShapeDefinition(
		className = "com.brilabex.communications.client.shapes.FileTransferThingShapeTest$Recording", name = "", useNamespace = true))
	public static class Unnamed extends EdgeThingTemplate {
		public Unnamed(String name, ConnectedThingClient client) throws Exception {
			super(name, "", client);
		}
	}

	/** Records the client events that reach it. */
	public static class Recording extends FileTransferThingShape {
		/**
		 * Callbacks run on client threads while the test reads the list, hence a copy-on-write
		 * list.
		 */
		final List<String> events = new CopyOnWriteArrayList<String>();

		public Recording(EdgeThingTemplate thing, String identifier, boolean usesNamespace) {
			super(thing, identifier, usesNamespace);
		}

		@Override
		public void onClientStarted() {
			events.add("started");
		}

		@Override
		public void onEndpointConnected() {
			events.add("opened");
		}

		@Override
		public void onClientShutdown() {
			events.add("shutdown");
		}
	}

	@BeforeAll
	static void start() throws Exception {
		// Set before any template is built, because the saved test expects the
		// Saved-virtualDirs.json file to appear under this location.
		System.setProperty(EdgeThingTemplate.COM_BRILABEX_EDGE_THINGSHAPES_CONFIG_LOCATION, root.resolve("conf").toString());
		Files.createDirectories(root.resolve("docs"));
		Files.write(root.resolve("docs/a.txt"), "hello".getBytes(StandardCharsets.UTF_8));
		calls = new StubCalls().connect();
	}

	@AfterAll
	static void stop() throws Exception {
		calls.stop();
		// Cleared once the class ends, so a later class in the same JVM sees no location.
		System.clearProperty(EdgeThingTemplate.COM_BRILABEX_EDGE_THINGSHAPES_CONFIG_LOCATION);
	}

	/**
	 * Fetches the shape by its instance name and mounts docs on it. A name with no instance gives
	 * null, and the call then fails with a NullPointerException.
	 */
	private static FileTransferThingShape shape(EdgeThingTemplate thing, String name) throws Exception {
		FileTransferThingShape shape = (FileTransferThingShape)thing.getShapeInstances().get(name);
		shape.addVirtualDirectory("docs", root.resolve("docs").toString());
		return shape;
	}

	@Test
	public void runsTheShapeServicesThroughTheTemplateWithOrWithoutNamespace() throws Exception {
		Annotated annotated = new Annotated("Annotated", calls.client);
		shape(annotated, "FT");
		calls.client.bindThing(annotated);
		assertEquals(Arrays.asList("a.txt"), column(calls.call("Annotated", "FT_ListFiles", "path", "/docs"), "name"));
		// The same service without the FT_ prefix is unknown, and the server answers 404.
		assertEquals(404, calls.status("Annotated", "ListFiles", "path", "/docs"));
		// Without overwrite a new file is created and an existing one is refused unchanged.
		calls.call("Annotated", "FT_CreateBinaryFile", "path", "/docs/new.bin", "data", "bmV3", "overwrite", false);
		assertEquals(500, calls.status("Annotated", "FT_CreateBinaryFile", "path", "/docs/new.bin", "data", "eHg=", "overwrite", false));
		assertEquals("new", Files.readString(root.resolve("docs/new.bin")));
		// A missing source is refused, and the target it would have replaced stays.
		assertEquals(500, calls.status("Annotated", "FT_MoveFile", "sourcePath", "/docs/none.bin", "targetPath", "/docs/new.bin", "overwrite", true));
		assertEquals("new", Files.readString(root.resolve("docs/new.bin")));
		// Removed so that later listings of docs show only a.txt.
		Files.delete(root.resolve("docs/new.bin"));

		EdgeThingTemplate coded = new EdgeThingTemplate("Coded", "", calls.client);
		// Defined in code with namespace false, so the plain service name works and the X_
		// prefixed one answers 404.
		coded.defineThingShape(FileTransferThingShape.class, "X", false);
		shape(coded, "X");
		calls.client.bindThing(coded);
		assertEquals("5d41402abc4b2a76b9719d911017c592", calls.call("Coded", "GetFileChecksum", "path", "/docs/a.txt").getFirstRow().getValue("result"));
		assertEquals(404, calls.status("Coded", "X_GetFileChecksum", "path", "/docs/a.txt"));

		// Without a name the shape is known by its class name, which also prefixes its services.
		Unnamed unnamed = new Unnamed("Unnamed", calls.client);
		// getCanonicalName gives the nested class with a dot, unlike the $ form in the annotation,
		// and the test expects that dotted form as the key and prefix.
		String id = Recording.class.getCanonicalName();
		shape(unnamed, id);
		calls.client.bindThing(unnamed);
		assertEquals(Arrays.asList("a.txt"), column(calls.call("Unnamed", id + "_ListFiles", "path", "/docs"), "name"));
	}

	@Test
	public void savesVirtualDirectoriesForTheNextTemplateOfTheName() throws Exception {
		// Mounting docs on this template writes Saved-virtualDirs.json under conf, even though the
		// template is never bound.
		shape(new Annotated("Saved", calls.client), "FT");
		assertTrue(Files.isRegularFile(root.resolve("conf/Saved-virtualDirs.json")));

		// This fresh template of the same name never goes through shape. It still lists docs at
		// the root, so its directories come from the saved file.
		calls.client.bindThing(new Annotated("Saved", calls.client));
		assertEquals(Arrays.asList("docs"), column(calls.call("Saved", "FT_BrowseDirectory", "path", "/"), "name"));
		assertEquals(Arrays.asList("a.txt"), column(calls.call("Saved", "FT_BrowseDirectory", "path", "/docs"), "name"));
	}

	@Test
	public void passesTheClientEventsToTheShapes() throws Exception {
		// A separate client, so its start and shutdown leave the shared one untouched.
		ConnectedThingClient client = new ConnectedThingClient(calls.config());
		EdgeThingTemplate thing = new EdgeThingTemplate("Events", "", client);
		// Defined before start, so the shape is in place when the client starts.
		thing.defineThingShape(Recording.class, "R", true);
		Recording shape = (Recording)thing.getShapeInstances().get("R");
		try {
			client.start();
			assertTrue(client.waitForConnection(10000));
			long deadline = System.currentTimeMillis() + 10000;
			// Waits up to 10 s, every 20 ms, for the opened callback, which may come after
			// waitForConnection returns.
			while (!shape.events.contains("opened") && System.currentTimeMillis() < deadline) {
				Thread.sleep(20);
			}
		}
		finally {
			client.shutdown();
		}
		// Copied and sorted because callback order is not fixed. The exact list also shows that
		// each event came only once.
		List<String> events = new ArrayList<String>(shape.events);
		Collections.sort(events);
		assertEquals(Arrays.asList("opened", "shutdown", "started"), events);
	}
}
