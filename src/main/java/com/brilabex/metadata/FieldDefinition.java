package com.brilabex.metadata;

import com.brilabex.metadata.collections.AspectCollection;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.primitives.IPrimitiveType;

/**
 * A named, typed field of a data shape or a service.
 */
public class FieldDefinition {

	/** The aspect that holds a field's default value. */
	public static final String DEFAULT_VALUE = "defaultValue";

	private final String _name;
	private final BaseTypes _baseType;
	private String _description = "";
	/**
	 * 0 until a data shape adds the field and sets its position.
	 */
	private int _ordinal = 0;
	private final AspectCollection _aspects = new AspectCollection();

	public FieldDefinition(String name, BaseTypes baseType) {
		_name = name;
		_baseType = baseType;
	}

	public String getName() {
		return _name;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

	public BaseTypes getBaseType() {
		return _baseType;
	}

	public int getOrdinal() {
		return _ordinal;
	}

	void setOrdinal(int ordinal) {
		_ordinal = ordinal;
	}

	public AspectCollection getAspects() {
		return _aspects;
	}

	/**
	 * The "defaultValue" aspect converted to the field's base type, or null when it has none.
	 */
	public IPrimitiveType getDefaultValue() {
		try {
			// Any exception in the conversion also gives null, so a caller cannot tell it apart
			// from no default.
			return BaseTypes.ConvertToPrimitiveForImport(_aspects.get(DEFAULT_VALUE), _baseType, null);
		}
		catch (Exception e) {
			return null;
		}
	}
}
