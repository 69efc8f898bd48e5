/*
 * Wraps an InfoTable and hands its text and JSON forms to JSONUtilities.
 */
package com.brilabex.types.primitives;

import com.brilabex.common.utils.JSONUtilities;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.fasterxml.jackson.core.JsonGenerator;

/**
 * An INFOTABLE; its text form is the table's JSON.
 */
public class InfoTablePrimitive extends BasePrimitive<InfoTable> {

	public InfoTablePrimitive(InfoTable value) {
		super(value, BaseTypes.INFOTABLE);
	}

	@Override
	public String getStringValue() {
		try {
			return _value == null ? null : JSONUtilities.writeInfoTableToString(_value);
		}
		catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void writeValue(JsonGenerator generator) throws Exception {
		// Unlike getStringValue, writing lets failures propagate.
		JSONUtilities.writeInfoTableToGenerator(generator, _value);
	}
}
