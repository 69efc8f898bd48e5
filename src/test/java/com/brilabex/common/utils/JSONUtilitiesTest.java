/*
 * Tests JSON reading and writing through JSONUtilities and a JSONUtilitiesBase built on a plain
 * JsonFactory. The reads cover strings, streams and readers, a top-level array wrapped under
 * "array", and broken or null input giving an empty object. Further tests round-trip InfoTables in
 * plain and compressed form, read a value collection by a data shape, and parse only named
 * top-level members. assertSameTable compares tables through describeFields and then value by
 * value, choosing the comparison by the value's class.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brilabex.common.NamedValueCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.BlobPrimitive;
import com.brilabex.types.primitives.BooleanPrimitive;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.JSONPrimitive;
import com.brilabex.types.primitives.NumberPrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

public class JSONUtilitiesTest {

	/**
	 * JUnit 5 creates a test instance per method by default, so each test gets its own instance of
	 * this helper.
	 */
	private final JSONUtilitiesBase _json = new JSONUtilitiesBase(new JsonFactory());

	@Test
	public void readsAndWritesJSON() throws Exception {
		JSONObject object = JSONUtilities.readJSON("{\"a\":1,\"b\":{\"c\":[\"d\",2.5]}}");
		assertEquals(2.5, object.getJSONObject("b").getJSONArray("c").getDouble(1));
		// A top-level array is wrapped in an object under "array"; here it has 2 elements.
		assertEquals(2, JSONUtilities.readJSON("[1,{\"x\":2}]").getJSONArray("array").length());
		assertEquals(3, JSONUtilities.readJSON(new ByteArrayInputStream("[1,2,3]".getBytes(StandardCharsets.UTF_8))).getJSONArray("array").length());
		// A reader without mark support
		assertEquals(3, _json.readJSON(new InputStreamReader(new ByteArrayInputStream("[1,2,3]".getBytes(StandardCharsets.UTF_8)),
			StandardCharsets.UTF_8)).getJSONArray("array").length());
		// Truncated input gives an empty object instead of throwing.
		assertEquals(0, JSONUtilities.readJSON("{\"a\":").length());
		// The cast selects the String overload; null input also gives an empty object.
		assertEquals(0, JSONUtilities.readJSON((String)null).length());
		// Output is compact, with no spaces, and keeps the nested structure intact.
		assertEquals("{\"b\":{\"c\":[\"d\",2.5]}}", JSONUtilities.writeJSON(new JSONObject().put("b", object.getJSONObject("b"))));
		// similar compares content regardless of key order, so the write-then-read cycle must keep
		// every value.
		assertTrue(object.similar(JSONUtilities.readJSON(JSONUtilities.writeJSON(object))));

		// The generator writes a value of a class it does not support as null, and goes on.
		StringWriter out = new StringWriter();
		JsonGenerator generator = new JsonFactory().createGenerator(out);
		_json.writeJSONObjectToGenerator(new JSONObject().put("f", Float.valueOf(1.5f)), generator);
		generator.close();
		assertEquals("{\"f\":null}", out.toString());
	}

	@Test
	public void infoTableRoundTripsThroughJSON() throws Exception {
		InfoTable inner = new InfoTable();
		inner.addField(new FieldDefinition("n", BaseTypes.STRING));
		ValueCollection innerRow = new ValueCollection();
		innerRow.put("n", new StringPrimitive("nested"));
		inner.addRow(innerRow);

		InfoTable table = new InfoTable();
		FieldDefinition text = new FieldDefinition("text", BaseTypes.STRING);
		text.setDescription("some text");
		text.getAspects().put(FieldDefinition.DEFAULT_VALUE, "none");
		table.addField(text);
		// Each field is named after its lower-cased type, which gives the keys "integer", "number"
		// and so on used in the row below.
		for (BaseTypes type : new BaseTypes[] { BaseTypes.INTEGER, BaseTypes.NUMBER, BaseTypes.BOOLEAN, BaseTypes.DATETIME,
				BaseTypes.BLOB, BaseTypes.JSON, BaseTypes.INFOTABLE }) {
			table.addField(new FieldDefinition(type.name().toLowerCase(), type));
		}
		ValueCollection row = new ValueCollection();
		row.put("text", new StringPrimitive("a \"quoted\" text"));
		row.put("integer", new IntegerPrimitive(-7));
		row.put("number", new NumberPrimitive(3.25));
		row.put("boolean", new BooleanPrimitive(true));
		// A millisecond value, so the round trip must keep milliseconds.
		row.put("datetime", new DatetimePrimitive(new DateTime(1700000000123L)));
		row.put("blob", new BlobPrimitive(new byte[] { 0, 1, (byte)0xff }));
		// readJSON gives decimals as BigDecimal, which the JSON value must still write
		row.put("json", new JSONPrimitive(JSONUtilities.readJSON("{\"k\":{\"v\":false,\"x\":[0.5,null]}}")));
		row.put("infotable", new InfoTablePrimitive(inner));
		table.addRow(row);
		// The second row sets only "integer"; assertSameTable compares key sets, so reading back
		// must not add the missing fields.
		ValueCollection sparse = new ValueCollection();
		sparse.put("integer", new IntegerPrimitive(1));
		table.addRow(sparse);

		// The chain is table to string, string to JSONObject, then JSONObject back to InfoTable.
		assertSameTable(table, InfoTable.fromJSON(JSONUtilities.readJSON(_json.writeInfoTableToString(table))));
	}

	@Test
	public void writesAndReadsCompressedInfoTable() throws Exception {
		InfoTable table = new InfoTable();
		table.addField(new FieldDefinition("name", BaseTypes.STRING));
		table.addField(new FieldDefinition("count", BaseTypes.INTEGER));
		ValueCollection row = new ValueCollection();
		row.put("name", new StringPrimitive("x"));
		row.put("count", new IntegerPrimitive(2));
		table.addRow(row);

		StringWriter writer = new StringWriter();
		// In compressed form each field gets an alias "_N" by position and rows are keyed by
		// alias, so "count", the second field, becomes "_1".
		_json.writeCompressedInfoTableToWriter(writer, table);
		JSONObject json = JSONUtilities.readJSON(writer.toString());
		assertTrue(json.getBoolean("isCompressed"));
		assertEquals("_1", json.getJSONObject("dataShape").getJSONObject("fieldDefinitions").getJSONObject("count").getString("alias"));
		assertTrue(new JSONObject().put("_0", "x").put("_1", 2).similar(json.getJSONArray("rows").getJSONObject(0)));
		// fromJSON must map the aliases back to field names.
		assertSameTable(table, InfoTable.fromJSON(json));
	}

	@Test
	public void readsValueCollectionByDataShape() throws Exception {
		DataShapeDefinition shape = new DataShapeDefinition();
		shape.addFieldDefinition(new FieldDefinition("count", BaseTypes.INTEGER));
		FieldDefinition name = new FieldDefinition("name", BaseTypes.STRING);
		name.getAspects().put(FieldDefinition.DEFAULT_VALUE, "none");
		shape.addFieldDefinition(name);
		FieldDefinition level = new FieldDefinition("level", BaseTypes.NUMBER);
		level.getAspects().put(FieldDefinition.DEFAULT_VALUE, 1.5);
		shape.addFieldDefinition(level);
		// "absent" has no default and no input value, so it is left out of the result.
		shape.addFieldDefinition(new FieldDefinition("absent", BaseTypes.BOOLEAN));

		// "level" cannot be converted, so its default is used; "extra" is not in the shape
		ValueCollection values = _json.readValueCollectionFromString(
				"{\"extra\":{\"x\":[1,{}]},\"count\":\"42\",\"level\":\"high\"}", shape);
		assertEquals(new HashSet<String>(Arrays.asList("count", "name", "level")), values.keySet());
		assertEquals(42, values.getValue("count"));
		assertEquals("none", values.getValue("name"));
		assertEquals(1.5, values.getValue("level"));
	}

	@Test
	public void parsesOnlyTheRequestedSubset() throws Exception {
		// parsing stops once both names are found, before the broken tail
		NamedValueCollection values = _json.parseSubset("{\"a\":[1],\"b\":{\"c\":2},\"d\":null, not json",
				new HashSet<String>(Arrays.asList("b", "d")));
		// "d" is present with a null value and counts toward the size of 2; "a" is skipped.
		assertEquals(2, values.size());
		assertEquals(2, ((JSONObject)values.get("b")).getInt("c"));
		assertTrue(values.containsKey("d"));
		assertNull(values.get("d"));
		assertFalse(values.containsKey("a"));
	}

	/**
	 * Field layout is compared first, then row count, then each row's key set and each value's
	 * base type; the field name is the failure message.
	 */
	private static void assertSameTable(InfoTable expected, InfoTable actual) throws Exception {
		assertEquals(describeFields(expected), describeFields(actual));
		assertEquals(expected.getRowCount(), actual.getRowCount());
		for (int i = 0; i < expected.getRowCount(); i++) {
			ValueCollection want = expected.getRow(i);
			ValueCollection got = actual.getRow(i);
			assertEquals(want.keySet(), got.keySet());
			for (String name : want.keySet()) {
				assertEquals(want.get(name).getBaseType(), got.get(name).getBaseType(), name);
				Object value = want.getValue(name);
				// Arrays and JSONObjects lack value equality, so they use assertArrayEquals and
				// similar, and nested tables recurse.
				if (value instanceof byte[]) {
					assertArrayEquals((byte[])value, (byte[])got.getValue(name), name);
				}
				else if (value instanceof JSONObject) {
					assertTrue(((JSONObject)value).similar(got.getValue(name)), name);
				}
				else if (value instanceof InfoTable) {
					assertSameTable((InfoTable)value, (InfoTable)got.getValue(name));
				}
				else {
					assertEquals(value, got.getValue(name), name);
				}
			}
		}
	}

	private static String describeFields(InfoTable table) {
		StringBuilder sb = new StringBuilder();
		// Fields are taken in ordinal order, so a change in field order also shows as a
		// difference.
		for (FieldDefinition field : table.getDataShape().getFields().getOrderedFieldsByOrdinal()) {
			sb.append(field.getOrdinal()).append(' ').append(field.getName()).append(' ').append(field.getBaseType())
					.append(' ').append(field.getDescription()).append(' ').append(field.getAspects()).append('\n');
		}
		return sb.toString();
	}
}
