/*
 * Binds one annotated VirtualThing to a StubCalls client and calls it through the server's HTTP
 * side. Probe builds its service definitions from the annotations on Describe. Describe joins its
 * four converted parameters into one string, so the answer shows how each JSON value was typed.
 */
package com.brilabex.communications.client.things;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.metadata.annotations.BrilabexServiceResult;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The server's calls to a thing that a client holds: routing, and the parameters and result of
 * the method that runs a service.
 */
public class VirtualThingTest {

	private static StubCalls calls;

	public static class Probe extends VirtualThing {

		public Probe() throws Exception {
			super("Probe", "");
			// Reads the annotations below, which declare Describe with its parameters and its text
			// result.
			initializeFromAnnotations();
		}

		@BrilabexServiceDefinition(name = "Describe")
		@BrilabexServiceResult(name = "text", baseType = "STRING")
		public String Describe(@BrilabexServiceParameter(name = "count", baseType = "INTEGER", aspects = "defaultValue:7") Integer count,
				@BrilabexServiceParameter(name = "ratio", baseType = "NUMBER") Double ratio,
				@BrilabexServiceParameter(name = "when", baseType = "DATETIME") DateTime when,
				@BrilabexServiceParameter(name = "data", baseType = "BLOB") byte[] data) {
			// getMillis and Arrays.toString turn the DATETIME and BLOB values into comparable
			// text. For example, when 86400000 and data AQID give "86400000 [1, 2, 3]".
			return count + " " + ratio + " " + when.getMillis() + " " + Arrays.toString(data);
		}
	}

	@BeforeAll
	static void start() throws Exception {
		calls = new StubCalls().connect();
		// Bound once for the class, so both tests share the same thing.
		calls.client.bindThing(new Probe());
	}

	@AfterAll
	static void stop() throws Exception {
		calls.stop();
	}

	@Test
	public void answersNotFoundForAThingNotHeldOrAnUnknownService() throws Exception {
		// An unbound thing and an unknown service of a bound thing both answer 404.
		assertEquals(404, calls.status("Nobody", "Describe"));
		assertEquals(404, calls.status("Probe", "NoSuchService"));
	}

	@Test
	public void convertsEachValueToItsDeclaredTypeFillsDefaultsAndNamesTheResult() throws Exception {
		// JSON gives an integer ratio, epoch milliseconds and a Base64 string; count is left out.
		assertEquals("7 2.0 86400000 [1, 2, 3]",
			calls.call("Probe", "Describe", "ratio", 2, "when", 86400000, "data", "AQID").getFirstRow().getValue("text"));
	}
}
