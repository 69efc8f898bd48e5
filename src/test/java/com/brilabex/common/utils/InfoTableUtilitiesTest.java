/*
 * Checks that createInfoTableFromPrimitive wraps a single value into a one-field, one-row table
 * named by the given field, but returns the table inside an InfoTablePrimitive as it is. It also
 * fixes the exact tab-and-newline layout of prettyPrint.
 */
package com.brilabex.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.InfoTablePrimitive;
import com.brilabex.types.primitives.IntegerPrimitive;
import com.brilabex.types.primitives.StringPrimitive;

import org.junit.jupiter.api.Test;

public class InfoTableUtilitiesTest {

	@Test
	public void createsAndPrintsTables() throws Exception {
		InfoTable table = InfoTableUtilities.createInfoTableFromPrimitive("count", new IntegerPrimitive(5));
		assertEquals(1, table.getDataShape().getFields().size());
		assertEquals(BaseTypes.INTEGER, table.getDataShape().getFieldDefinition("count").getBaseType());
		assertEquals(1, table.getRowCount());
		assertEquals(5, table.getFirstRow().getValue("count"));
		// The same instance comes back and the name "other" is not applied.
		assertSame(table, InfoTableUtilities.createInfoTableFromPrimitive("other", new InfoTablePrimitive(table)));

		table.addField(new FieldDefinition("name", BaseTypes.STRING));
		table.getFirstRow().put("name", new StringPrimitive("abc"));
		// A row with no values prints NULL once per field; string values also print their Length,
		// here 3.
		table.addRow(new ValueCollection());
		assertEquals("\tDataShape:\n\t\tName:\tcount\tBaseType: INTEGER\n\t\tName:\tname\tBaseType: STRING\n"
				+ "\tRow 0:\n\t\tBaseType:\tINTEGER\tValue:\t5\n\t\tBaseType:\tSTRING\tValue:\tabc\tLength: 3\n"
				+ "\tRow 1:\n\t\tNULL\n\t\tNULL\n", InfoTableUtilities.prettyPrint(table));
	}
}
