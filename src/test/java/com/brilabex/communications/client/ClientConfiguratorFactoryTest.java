/*
 * Checks that ClientConfiguratorFactory builds the same configuration from the sample settings in
 * any of four forms: a path, an open stream, a parsed JSONObject, or an InfoTable made from that
 * object. Each result is compared through six settings listed by settings(). A document whose rows
 * array is empty must fail with InvalidFormatException.
 */
package com.brilabex.communications.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.InfoTable;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

public class ClientConfiguratorFactoryTest {

	/** The sample settings that ship with the example. */
	private static final String SETTINGS = "example/settings.json";

	/**
	 * The order is fixed and List.equals compares element by element, so boxed types must match
	 * the expected ones, e.g. Integer 5.
	 */
	private static List<Object> settings(ClientConfigurator config) {
		return Arrays.asList(config.getName(), config.getUri(), config.getReconnectInterval(),
			config.getPeriodicCertificateValidationEnabled(), config.getPipeCount(), config.getMaxMessageSize());
	}

	@Test
	public void readsTheFirstRowFromEachForm() throws Exception {
		// Fields the row leaves out take their defaults.
		List<Object> expected = Arrays.asList("ExampleClient", "ws://127.0.0.1:8080/Brilabex/WS", 5, false, 1, 16384);
		assertEquals(expected, settings(ClientConfiguratorFactory.from(SETTINGS)));
		// Each read opens its own stream, which try-with-resources closes, because reading uses
		// the stream up.
		try (InputStream in = new FileInputStream(SETTINGS)) {
			assertEquals(expected, settings(ClientConfiguratorFactory.from(in)));
		}
		JSONObject json;
		try (InputStream in = new FileInputStream(SETTINGS)) {
			json = JSONUtilities.readJSON(in);
		}
		assertEquals(expected, settings(ClientConfiguratorFactory.from(json)));
		assertEquals(expected, settings(ClientConfiguratorFactory.from(InfoTable.fromJSON(json))));

		assertThrows(InvalidFormatException.class, new Executable() {
			@Override
			public void execute() throws Exception {
				// With no row there is nothing to read the configuration from.
				ClientConfiguratorFactory.from(new ByteArrayInputStream("{\"rows\": []}".getBytes(StandardCharsets.UTF_8)));
			}
		});
	}
}
