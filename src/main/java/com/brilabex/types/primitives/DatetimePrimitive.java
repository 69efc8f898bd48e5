/*
 * Wraps a Joda DateTime as a DATETIME primitive, built either from a DateTime or from a count of
 * epoch milliseconds.
 */
package com.brilabex.types.primitives;

import com.brilabex.types.BaseTypes;
import com.fasterxml.jackson.core.JsonGenerator;

import org.joda.time.DateTime;

/**
 * A DATETIME; its JSON form is milliseconds since the epoch.
 */
public class DatetimePrimitive extends BasePrimitive<DateTime> {

	public DatetimePrimitive(DateTime value) {
		super(value, BaseTypes.DATETIME);
	}

	public DatetimePrimitive(Long millis) {
		// A null count gives a null value, and 0 gives the start of the epoch.
		this(millis == null ? null : new DateTime(millis.longValue()));
	}

	@Override
	protected void writeValue(JsonGenerator generator) throws Exception {
		generator.writeNumber(_value.getMillis());
	}
}
