/*
 * Checks that a JSON generator using HTMLCharacterEscapes turns HTML-sensitive characters in a
 * string into decimal character references, while the double quote keeps its normal JSON escape.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.StringWriter;

import org.junit.jupiter.api.Test;

public class HTMLCharacterEscapesTest {

	@Test
	public void escapesHTMLCharacters() throws Exception {
		JsonFactory factory = new JsonFactory();
		factory.setCharacterEscapes(new HTMLCharacterEscapes());
		StringWriter writer = new StringWriter();
		JsonGenerator generator = factory.createGenerator(writer);
		generator.writeString("<a href='x/y'>\\\"</a>");
		generator.close();
		// The characters <, >, ', / and the backslash each become &#N; with their decimal code,
		// and the quote stays \" as the generator writes it.
		assertEquals("\"&#60;a href=&#39;x&#47;y&#39;&#62;&#92;\\\"&#60;&#47;a&#62;\"", writer.toString());
	}
}
