package com.brilabex.metadata.collections;

import com.brilabex.common.NamedValueCollection;
import com.fasterxml.jackson.core.JsonGenerator;

import java.util.Map;

/**
 * The aspects of a field, such as its "defaultValue".
 */
public class AspectCollection extends NamedValueCollection {

	private static final long serialVersionUID = 1L;

	/**
	 * Writes the whole "aspects" name/value pair.
	 */
	public void writeToGenerator(JsonGenerator generator) throws Exception {
		// This writes the field name itself, so the generator must be inside an open object.
		generator.writeFieldName("aspects");
		generator.writeStartObject();
		for (Map.Entry<String, Object> aspect : entrySet()) {
			generator.writeFieldName(aspect.getKey());
			generator.writeObject(aspect.getValue());
		}
		generator.writeEndObject();
	}
}
