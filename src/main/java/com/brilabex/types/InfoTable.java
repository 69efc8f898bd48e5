/*
 * Holds a table as a data shape plus a list of rows keyed by field name, and rebuilds a table from
 * its JSON form. fromJSON first builds the shape from the field definitions. It then converts each
 * row value through BaseTypes using its field's base type, so rows hold only names the shape
 * defines.
 */
package com.brilabex.types;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A table: a data shape and rows of values keyed by field name.
 */
public class InfoTable {

	/**
	 * Starts with an empty shape so addField works at once; setDataShape replaces it, and later
	 * addField calls go to the new shape.
	 */
	private DataShapeDefinition _dataShape = new DataShapeDefinition();
	private final ValueCollectionList _rows = new ValueCollectionList();

	public DataShapeDefinition getDataShape() {
		return _dataShape;
	}

	public void setDataShape(DataShapeDefinition dataShape) {
		_dataShape = dataShape;
	}

	public void addField(FieldDefinition field) {
		_dataShape.addFieldDefinition(field);
	}

	public void addRow(ValueCollection row) {
		_rows.add(row);
	}

	/**
	 * Returns the live list, not a copy, so changes to it show in the table.
	 */
	public ValueCollectionList getRows() {
		return _rows;
	}

	public ValueCollection getRow(int index) {
		return _rows.get(index);
	}

	public int getRowCount() {
		return _rows.size();
	}

	/**
	 * The first row, or null when the table has none.
	 */
	public ValueCollection getFirstRow() {
		return _rows.isEmpty() ? null : _rows.get(0);
	}

	/**
	 * Reads the JSON form that JSONUtilitiesBase writes, plain or compressed: the fields in
	 * ordinal order, each row value converted to its field's base type.
	 */
	public static InfoTable fromJSON(JSONObject json) throws Exception {
		InfoTable table = new InfoTable();
		// JSON without dataShape.fieldDefinitions makes getJSONObject throw.
		JSONObject fieldDefinitions = json.getJSONObject("dataShape").getJSONObject("fieldDefinitions");

		List<JSONObject> fields = new ArrayList<JSONObject>();
		for (String name : fieldDefinitions.keySet()) {
			fields.add(fieldDefinitions.getJSONObject(name));
		}
		// org.json keeps object keys in no fixed order, so sorting by ordinal restores the field
		// order; a field without an ordinal sorts as 0.
		fields.sort(new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Integer.compare(a.optInt("ordinal"), b.optInt("ordinal"));
			}
		});

		// Compressed rows are keyed by each field's alias instead of its name.
		Map<String, String> names = new HashMap<String, String>();
		for (JSONObject field : fields) {
			String name = field.getString("name");
			FieldDefinition definition = new FieldDefinition(name, BaseTypes.valueOf(field.getString("baseType")));
			definition.setDescription(field.optString("description", ""));
			JSONObject aspects = field.optJSONObject("aspects");
			if (aspects != null) {
				definition.getAspects().putAll(aspects.toMap());
			}
			table.addField(definition);
			// A field without an alias maps to itself, so plain rows keyed by name resolve too.
			names.put(field.optString("alias", name), name);
		}

		JSONArray rows = json.optJSONArray("rows");
		for (int i = 0; rows != null && i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			ValueCollection values = new ValueCollection();
			Iterator<String> keys = row.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Keys that are not aliases are tried as field names.
				String name = names.containsKey(key) ? names.get(key) : key;
				FieldDefinition definition = table.getDataShape().getFieldDefinition(name);
				// Unknown keys and JSON nulls are left out of the row, so getValue on that row
				// returns null for them.
				if (definition != null && !row.isNull(key)) {
					values.put(name, BaseTypes.ConvertToPrimitiveForImport(row.get(key), definition.getBaseType(), null));
				}
			}
			table.addRow(values);
		}
		return table;
	}
}
