/*
 * Names the base types and converts values between them. Both public entry points end in one
 * private switch that builds a primitive from a plain Java value. It uses toNumber for numeric
 * targets and typeOf to pick the inner type for VARIANT.
 */
package com.brilabex.types;

import com.brilabex.common.utils.EntityImportOptions;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.IPrimitiveType;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.LongPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;

import java.util.Base64;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The types a value can have, and the conversions between them.
 */
public enum BaseTypes {
	NOTHING, STRING, NUMBER, INTEGER, LONG, BOOLEAN, DATETIME, BLOB, INFOTABLE, JSON, VARIANT;

	/**
	 * Converts a value to another base type. A value of that type already is returned as is, and
	 * any value becomes a VARIANT by being wrapped.
	 */
	public static IPrimitiveType ConvertToPrimitive(IPrimitiveType value, BaseTypes baseType) throws Exception {
		// A primitive that already has the target type is returned as the same object, and a null
		// value stays null.
		if (value == null || value.getBaseType() == baseType) {
			return value;
		}
		// The source primitive is wrapped as it is, with its own type, and its raw value is not
		// converted.
		if (baseType == VARIANT) {
			return new VariantPrimitive(value);
		}
		return convert(value.getValue(), baseType);
	}

	/**
	 * Converts a raw imported value (a JSONObject, JSONArray, String, Boolean or Number) to the
	 * base type.
	 */
	public static IPrimitiveType ConvertToPrimitiveForImport(Object value, BaseTypes baseType, EntityImportOptions options) throws Exception {
		return convert(value, baseType);
	}

	private static IPrimitiveType convert(Object value, BaseTypes baseType) throws Exception {
		if (value == null || value == JSONObject.NULL) {
			return null;
		}
		switch (baseType) {
			case STRING:
				return new StringPrimitive(value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[])value) : value.toString());
			case NUMBER:
				return new NumberPrimitive(toNumber(value));
			case INTEGER:
				// Fractions are truncated: "3.7" parses to 3.7 and becomes 3.
				return new IntegerPrimitive(Integer.valueOf(toNumber(value).intValue()));
			case LONG:
				return new LongPrimitive(toNumber(value));
			case BOOLEAN:
				// Any nonzero number is true. Text is true only for "true" in any letter case, so
				// "yes" gives false.
				if (value instanceof Number) {
					return new BooleanPrimitive(((Number)value).doubleValue() != 0);
				}
				return new BooleanPrimitive(value instanceof Boolean ? (Boolean)value : Boolean.valueOf(value.toString()));
			case DATETIME:
				if (value instanceof DateTime) {
					return new DatetimePrimitive((DateTime)value);
				}
				// Numbers are read as milliseconds since the epoch, and any other value's text
				// goes to Joda's DateTime parser.
				if (value instanceof Number) {
					return new DatetimePrimitive(((Number)value).longValue());
				}
				return new DatetimePrimitive(new DateTime(value.toString()));
			case BLOB:
				// Text that is not valid Base64 makes the decoder throw.
				return new BlobPrimitive(value instanceof byte[] ? (byte[])value : Base64.getDecoder().decode(value.toString()));
			case INFOTABLE:
				if (value instanceof InfoTable) {
					return new InfoTablePrimitive((InfoTable)value);
				}
				return new InfoTablePrimitive(InfoTable.fromJSON(value instanceof JSONObject ? (JSONObject)value : new JSONObject(value.toString())));
			case JSON:
				if (value instanceof JSONObject) {
					return new JSONPrimitive((JSONObject)value);
				}
				if (value instanceof JSONArray) {
					// A JSON value must be an object, so an array is stored under the key "array".
					return new JSONPrimitive(new JSONObject().put("array", value));
				}
				return new JSONPrimitive(new JSONObject(value.toString()));
			case VARIANT:
				// The plain value's own type is found first, so a Long inside a VARIANT stays a
				// LONG.
				return new VariantPrimitive(convert(value, typeOf(value)));
			default:
				return null;
		}
	}

	/**
	 * Other values are parsed from their text as a Double. For example, "12" gives 12.0, and text
	 * that is not a number throws NumberFormatException.
	 */
	private static Number toNumber(Object value) {
		if (value instanceof Number) {
			return (Number)value;
		}
		return Double.valueOf(value.toString());
	}

	/**
	 * The base type that a plain value of unknown type is read as; a JSON object with a data
	 * shape is an InfoTable.
	 */
	private static BaseTypes typeOf(Object value) {
		// Order matters: Integer and Short are checked before Long, and Long before the general
		// Number, so a Double or a Byte falls to NUMBER.
		if (value instanceof String) return STRING;
		if (value instanceof Integer || value instanceof Short) return INTEGER;
		if (value instanceof Long) return LONG;
		if (value instanceof Number) return NUMBER;
		if (value instanceof Boolean) return BOOLEAN;
		if (value instanceof DateTime) return DATETIME;
		if (value instanceof byte[]) return BLOB;
		if (value instanceof InfoTable) return INFOTABLE;
		if (value instanceof JSONObject && ((JSONObject)value).has("dataShape")) return INFOTABLE;
		return JSON;
	}
}
