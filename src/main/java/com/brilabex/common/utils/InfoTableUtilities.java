/*
 * Turns a single primitive value into a one-row InfoTable, and renders an InfoTable as indented,
 * tab-separated text. prettyPrint lists the data shape fields in their defined order and then
 * prints every row in that order. When the shape gives no fields, it falls back to alphabetical
 * key order for each row.
 */
package com.brilabex.common.utils;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.collections.FieldDefinitionCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.util.ArrayList;
import java.util.Collections;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class InfoTableUtilities {
    private InfoTableUtilities() {
    }

    private static Logger logger = LoggerFactory.getLogger(InfoTableUtilities.class);
    /**
     * A value whose base type is already INFOTABLE is returned as-is instead of being wrapped.
     * Otherwise the result has one field named fieldName, typed by the value's base type, and one
     * row holding the value.
     */
    public static InfoTable createInfoTableFromPrimitive(final String fieldName,final IPrimitiveType value) throws Exception {
        if (value.getBaseType() == BaseTypes.INFOTABLE) {
            return (InfoTable)value.getValue();
        }

        DataShapeDefinition dataShape = new DataShapeDefinition();

        dataShape.addFieldDefinition(new FieldDefinition(fieldName, value.getBaseType()));
        InfoTable table = new InfoTable();
        table.setDataShape(dataShape);

        ValueCollection values = new ValueCollection();
        values.put(fieldName, value);
        table.addRow(values);
        return table;
    }
    
    public static String prettyPrint(final InfoTable table) {
        boolean datashapeHasFields = false;
		ArrayList<String> fieldOrdering = null;
        StringBuilder sb = new StringBuilder();
        sb.append("\tDataShape:\n");
        if (table.getDataShape() != null) {
            if(table.getDataShape().getFields().isEmpty()) {
                sb.append("\t\tEMPTY\n");
            }
            else {
                FieldDefinitionCollection datashapeFields = table.getDataShape().getFields();
                fieldOrdering = new ArrayList<String>();
                for(FieldDefinition field : datashapeFields.getOrderedFields()) {
                    sb.append("\t\tName:\t" + field.getName() + "\tBaseType: " + field.getBaseType() + "\n");
                    fieldOrdering.add(field.getName());
                }
                datashapeHasFields = !datashapeFields.isEmpty();
            }
        }
        else {
            sb.append("\t\tNULL\n");
        }
        for (int i = 0; i < table.getRowCount(); i++) {
            sb.append("\tRow " + i + ":\n");
            ValueCollection thisRow = table.getRow(i);
            // Without shape fields, the ordering is rebuilt for every row from that row's own keys
            // and sorted, so a row with keys "b" and "a" prints a, then b. With shape fields, only
            // those fields are printed, and row keys outside the shape are left out.
            if (!datashapeHasFields || fieldOrdering == null || fieldOrdering.isEmpty()) {
            	logger.debug("No datashape defined. Sorting row by field key name");
            	fieldOrdering = new ArrayList<String>(thisRow.keySet());
            	Collections.sort(fieldOrdering);
            }            
            for(String fieldKey: fieldOrdering) {                
                IPrimitiveType fieldValue = thisRow.get(fieldKey);
                sb.append("\t\t");
                // A shape field whose lookup yields no value prints NULL in place of its type and
                // value.
                if(fieldKey == null || fieldValue == null) {
                    sb.append("NULL");
                }
                else {
                    BaseTypes fieldBaseType = fieldValue.getBaseType();
                    sb.append("BaseType:\t" + fieldBaseType.name());
                    try {
                        // The string concatenation runs before append, so if getStringValue
                        // throws, no "Value:" text is written and only the error marker follows
                        // the base type.
                        sb.append("\tValue:\t" + fieldValue.getStringValue());
                        if(fieldBaseType.equals(BaseTypes.STRING) || fieldBaseType.equals(BaseTypes.VARIANT)) {
                            sb.append("\tLength: " + fieldValue.getStringValue().length());
                        }
                    }
                    catch(Exception e) {
                        logger.warn("Exception parsing infotable field value",e);
                        sb.append("\t[[Error parsing field value]]");
                    }
                }
                sb.append("\n");
            }
        }
        return sb.toString();
    }
}
