/*
 * Pairs a property value with a time and a quality status; all three are fixed when the object is
 * built.
 */
package com.brilabex.types.primitives.structs;

import com.brilabex.types.primitives.IPrimitiveType;

import org.joda.time.DateTime;

/**
 * A property value with its time and quality.
 */
public class VTQ {

	public enum QualityStatus {
		GOOD, BAD, UNKNOWN
	}

	/**
	 * The getters return these references as given, and nothing checks them for null.
	 */
	private final IPrimitiveType _value;
	private final DateTime _time;
	private final QualityStatus _quality;

	public VTQ(IPrimitiveType value, DateTime time, QualityStatus quality) {
		_value = value;
		_time = time;
		_quality = quality;
	}

	public IPrimitiveType getValue() {
		return _value;
	}

	public DateTime getTime() {
		return _time;
	}

	public QualityStatus getQuality() {
		return _quality;
	}
}
