/*
 * Holds each property's queued values under its name, in the order the properties were added. It
 * flattens them into one table with a row for each queued value.
 */
package com.brilabex.types.properties.collections;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.DatetimePrimitive;
import com.brilabex.types.primitives.StringPrimitive;
import com.brilabex.types.primitives.VariantPrimitive;
import com.brilabex.types.primitives.structs.VTQ;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The queued values of a thing, by property name.
 */
public class PendingPropertyUpdatesByProperty extends LinkedHashMap<String, PropertyValueList> {

	private static final long serialVersionUID = 1L;

	/**
	 * A table with a name, time, value and quality row for each queued value.
	 */
	public InfoTable toInfoTable() {
		// The four fields are fixed, so the table has the same shape even when nothing is queued.
		InfoTable table = new InfoTable();
		table.addField(new FieldDefinition("name", BaseTypes.STRING));
		table.addField(new FieldDefinition("time", BaseTypes.DATETIME));
		// VARIANT lets one column hold values of every base type.
		table.addField(new FieldDefinition("value", BaseTypes.VARIANT));
		table.addField(new FieldDefinition("quality", BaseTypes.STRING));
		for (Map.Entry<String, PropertyValueList> entry : entrySet()) {
			// Rows come grouped by property, each group in queue order; two values queued for
			// "temp" give two rows named "temp".
			for (VTQ vtq : entry.getValue()) {
				ValueCollection row = new ValueCollection();
				row.put("name", new StringPrimitive(entry.getKey()));
				row.put("time", new DatetimePrimitive(vtq.getTime()));
				row.put("value", new VariantPrimitive(vtq.getValue()));
				row.put("quality", new StringPrimitive(vtq.getQuality().name()));
				table.addRow(row);
			}
		}
		return table;
	}
}
