package com.brilabex.common.utils;

import com.brilabex.types.InfoTable;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Static access to one shared JSONUtilitiesBase.
 */
public final class JSONUtilities {

	/**
	 * The shared instance; a subclass because the base's constructor is protected.
	 */
	private static final class Instance extends JSONUtilitiesBase {
		/**
		 * JsonFactory is the factory that the base's generators and parsers come from.
		 */
		private Instance() {
			super(new JsonFactory());
		}
	}

	/**
	 * Created once, when the class loads, and used by every caller.
	 */
	private static final Instance _instance = new Instance();

	private JSONUtilities() {
	}

	public static JSONObject createJSON() {
		return _instance.createJSON();
	}

	/**
	 * Both readJSON overloads hand their input to the shared instance unchanged.
	 */
	public static JSONObject readJSON(String content) {
		return _instance.readJSON(content);
	}

	public static JSONObject readJSON(InputStream stream) {
		return _instance.readJSON(stream);
	}

	public static String writeJSON(JSONObject object) {
		return _instance.writeJSON(object);
	}

	/**
	 * Through the mapper, which writes every value readJSON gives, such as the BigDecimal of a
	 * decimal number.
	 */
	public static void writeJSON(JSONObject object, JsonGenerator generator) throws Exception {
		_instance.writeJSON(object, generator);
	}

	public static String writeInfoTableToString(InfoTable table) throws Exception {
		return _instance.writeInfoTableToString(table);
	}

	public static void writeInfoTableToGenerator(JsonGenerator generator, InfoTable table) throws Exception {
		_instance.writeInfoTableToGenerator(generator, table);
	}
}
