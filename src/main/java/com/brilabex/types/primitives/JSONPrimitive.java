/*
 * Wraps a JSONObject as a JSON primitive; its text is the object's toString, and its JSON is
 * written through JSONUtilities.
 */
package com.brilabex.types.primitives;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.BaseTypes;
import com.fasterxml.jackson.core.JsonGenerator;

import org.json.JSONObject;

public class JSONPrimitive extends BasePrimitive<JSONObject> {

	public JSONPrimitive(JSONObject value) {
		super(value, BaseTypes.JSON);
	}

	@Override
	protected void writeValue(JsonGenerator generator) throws Exception {
		JSONUtilities.writeJSON(_value, generator);
	}
}
