package com.brilabex.common.utils;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves every external entity to empty content, so parsing never fetches a DTD or entity.
 */
public class GenericEntityResolver implements EntityResolver {

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// A fresh, empty source on each call, because a reader can be read only once.
		return new InputSource(new StringReader(""));
	}
}
