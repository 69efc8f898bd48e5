/*
 * Reads JSON text, streams and readers into org.json JSONObject and JSONArray values, writes them
 * back out, and serializes InfoTable and ValueCollection data through Jackson generators. The
 * constructor builds one ObjectMapper, two typed readers and one writer on a factory chosen by the
 * subclass, and every other method reuses them. Most readers and writers catch failures and return
 * an empty object, an empty array or null instead of throwing, so callers get no exception for bad
 * input. Reading a ValueCollection runs the parsed fields through a data shape, which drops
 * unknown names, converts types and fills in defaults.
 */
package com.brilabex.common.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.datatype.jsonorg.JsonOrgModule;
import com.brilabex.common.NamedValueCollection;
import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.collections.ValueCollectionList;
import com.brilabex.types.primitives.IPrimitiveType;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JSONUtilitiesBase {

	/**
	 * Shared with subclasses; readJSON logs parse failures at debug level, while the generator and
	 * ValueCollection code logs unsupported classes and failed conversions as errors.
	 */
	protected Logger _logger = LoggerFactory.getLogger(JSONUtilitiesBase.class);

	JSONUtilitiesBase _instance = null;

	// Jackson IO
	private ObjectMapper _mapper = null;
	/**
	 * Kept as well as the mapper because createGenerator, createParser and the ValueCollection
	 * methods build generators and parsers straight from it.
	 */
	private JsonFactory _factory = null;
	/**
	 * Readers and the writer are immutable Jackson objects built once in the constructor, so one
	 * instance serves every call.
	 */
	private ObjectReader _jsonObjectReader = null;
	private ObjectReader _jsonArrayReader = null;
	private ObjectWriter _jsonWriter = null;
	
	// The name of the property for the array
	private static final String ARRAY_PROPERTY = "array";

	protected JSONUtilitiesBase(JsonFactory factory) {
		_factory = factory;
		// Building the mapper on this factory also makes the mapper the factory's codec, which
		// lets parser.readValueAs bind JSONObject and JSONArray in the ValueCollection and subset
		// readers.
		_mapper = new ObjectMapper(_factory);
		// An object with no serializable properties is written as {} instead of raising an
		// exception.
		_mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
		// Each writeValue to a stream or writer flushes it, so the output is there without the
		// caller flushing.
		_mapper.configure(SerializationFeature.FLUSH_AFTER_WRITE_VALUE, true);
		// Lets the mapper read and write org.json JSONObject and JSONArray; the typed readers
		// below and every writeJSON variant depend on it.
		_mapper.registerModule(new JsonOrgModule());
		
		// Writing to a caller's stream or writer leaves it open; printJSON and
		// printInfoTableToWriter rely on this to print a line break afterwards.
		_mapper.configure(JsonGenerator.Feature.AUTO_CLOSE_TARGET, false);

		_jsonObjectReader = _mapper.reader(JSONObject.class);
		_jsonArrayReader = _mapper.reader(JSONArray.class);
		_jsonWriter = _mapper.writer();
	}

	protected ObjectMapper getObjectMapper() {
		return _mapper;
	}

	protected ObjectNode createObjectNode() {
		return _mapper.createObjectNode();
	}

	protected ArrayNode createArrayNode() {
		return _mapper.createArrayNode();
	}

	/**
	 * The JSONObject is turned into a Jackson tree through the JsonOrgModule serializers.
	 */
	protected JsonNode convertJSONObject(JSONObject jsonObject) {
		return getObjectMapper().valueToTree(jsonObject);
	}

	/**
	 * Returns null, not an exception, when the tree cannot be bound to a JSONObject.
	 */
	protected JSONObject convertJsonNodeObject(JsonNode jsonNode) {
		try {
			return getObjectMapper().treeToValue(jsonNode, JSONObject.class);
		} catch (JsonProcessingException e) {
			return null;
		}
	}

	/**
	 * Returns null when the tree cannot be bound to a JSONArray, e.g. when jsonNode holds an
	 * object.
	 */
	protected JSONArray convertJsonNodeArray(String tagName, JsonNode jsonNode) {
		try {
			createJSON();
			return getObjectMapper().treeToValue(jsonNode, JSONArray.class);
		} catch (JsonProcessingException e) {
			return null;
		}
	}
	
	protected ObjectWriter getDefaultWriter() {
		return _jsonWriter;
	}
	
	protected ObjectReader getReader() {
		return _jsonObjectReader;
	}
	
	protected ObjectReader getArrayReader() {
		return _jsonArrayReader;
	}
	
	protected JSONObject createJSON() {
		return new JSONObject();
	}
	
	protected JSONArray createJSONArray() {
		return new JSONArray();
	}
	
	/**
	 * Only the very first character counts, so " [1]" with a leading space gives false and is then
	 * read as an object; null or empty content also gives false.
	 */
	protected boolean isJSONArray(String content) {
		
		if(StringUtilities.isNonEmpty(content)) {
			if(content.indexOf('[') == 0) return true;
		}
		return false;
	}
	
	protected boolean isJSONArray(InputStream stream) {
		
		// A stream without mark support always gives false, so its content is read as an object;
		// readJSON wraps its input in a BufferedInputStream to get mark support.
		if(stream.markSupported()) {
			try {
				stream.mark(1);
				int firstChar = stream.read();
				// Resetting after the one-byte peek puts the bracket back, so the array reader
				// still sees the whole document.
				stream.reset();
				
				if(firstChar != '[') return false;
				
				return true;
			}
			catch(IOException ioException) {
				//do nothing
			}	
		}
		
		return false;
	}
	
	protected boolean isJSONArray(Reader reader) {
		
		// Same peek as the stream overload; a reader that cannot mark, or that fails while
		// peeking, gives false.
		if(reader.markSupported()) {
			try {
				reader.mark(1);
				int firstChar = reader.read();
				reader.reset();
				
				if(firstChar != '[') return false;
				
				return true;
			}
			catch(IOException ioException) {
				//do nothing
			}	
		}
		
		return false;
	}
	
	/**
	 * Any parse failure returns a new empty array, so an empty result may mean "[]" or bad input.
	 */
	protected JSONArray readJSONArray(String content) {
		
		try {
			return getArrayReader().readValue(content);
		}
		catch(Exception e){
			return createJSONArray();
		}
	}
	
	protected JSONArray readJSONArray(InputStream input) {

		try {
			return getArrayReader().readValue(input);
		}
		catch(Exception e){
			return createJSONArray();
		}      
	}
	
	protected JSONArray readJSONArray(Reader reader) {
		
		try {
			return getArrayReader().readValue(reader);
		}
		catch(Exception e) {
			return createJSONArray();
		}
	}
	
	/**
	 * Same wrapping that readJSON does inline; JSONException comes from the org.json put.
	 */
	protected JSONObject wrapJSONArray(JSONArray jsonArray) throws JSONException{
		JSONObject jsonContainer = createJSON();
		jsonContainer.put(ARRAY_PROPERTY, jsonArray);
		return jsonContainer;
	}
	
	/**
	 * Null content, or a failure while parsing (logged only at debug level), gives a new empty
	 * JSONObject.
	 */
	protected JSONObject readJSON(String content) {
		try {
			// Arrays are wrapped in a container object
			if(content != null) {
				if(isJSONArray(content)) {
					JSONArray jsonArray = getArrayReader().readValue(content);
					JSONObject jsonContainer = createJSON();
					jsonContainer.put(ARRAY_PROPERTY, jsonArray);
					return jsonContainer;
				}
				else {
					return getReader().readValue(content);
				}
			}
		}
		catch(Exception e){
			if(_logger.isDebugEnabled()){
				_logger.debug("Error reading JSON: {}", e.getMessage());
			}
		}
		return createJSON();
	}
	
	protected JSONObject readJSON(InputStream stream) {
		try {
			// Without this wrapper a plain stream would report no mark support, and an array would
			// go to the object reader, fail and come back as an empty object.
			BufferedInputStream bis = new BufferedInputStream(stream);
			
			if(isJSONArray(bis)) {
				return wrapJSONArray(getArrayReader().readValue(bis));
			}
			
			// Reads from bis and not stream, because the buffer may already hold bytes beyond the
			// one that was peeked.
			return getReader().readValue(bis);
		}
		catch(Exception e) {
			return createJSON();
		}
	}
	
	protected JSONObject readJSON(Reader reader) {
		
		try {
			// As for streams, the buffered wrapper supplies the mark/reset that isJSONArray needs.
			reader = new BufferedReader(reader);
			if(isJSONArray(reader)) {
				JSONArray jsonArray = getArrayReader().readValue(reader);
				JSONObject jsonContainer = createJSON();
				jsonContainer.put(ARRAY_PROPERTY, jsonArray);
				return jsonContainer;
			}
			else {
				return getReader().readValue(reader);
			}
		}
		catch(Exception e) {
			// Any failure, including an unreadable reader, gives an empty JSONObject.
			return createJSON();
		}
		
	}

	/**
	 * The generator must be inside an object, since a field name is written before the value.
	 */
	protected void writeJSONFieldToGenerator(String name, Object value, JsonGenerator generator) throws Exception {
		generator.writeFieldName(name);
		writeJSONValueToGenerator(value, generator);
	}
	
	protected void writeJSONValueToGenerator(Object value, JsonGenerator generator) throws Exception {
		// JSONObject.NULL, the org.json null marker, is written as a JSON null just like a Java
		// null.
		if (value == null || value == JSONObject.NULL) {
			generator.writeNull();
		}
		else {
			// Exact class matches are tried first, and subclasses of JSONObject and JSONArray are
			// caught by the isAssignableFrom checks further down. Other classes, such as Float or
			// BigDecimal, are written as null with an error log entry.
			Class<?> cls = value.getClass();
			
			if (cls == JSONObject.class) {
				writeJSONObjectToGenerator((JSONObject) value, generator);
			}
			else if(cls == JSONArray.class) {
				writeJSONArrayToGenerator((JSONArray) value, generator);
			}
			else if (cls == String.class) {
				generator.writeString((String) value);
			}
			else if (cls == Integer.class) {
				generator.writeNumber((Integer) value);
			}
			else if (cls == Short.class) {
				generator.writeNumber((Short) value);
			}
			else if (cls == Long.class) {
				generator.writeNumber((Long) value);
			}
			else if (cls == Boolean.class) {
				generator.writeBoolean((Boolean) value);
			}
			else if (cls == Double.class) {
				generator.writeNumber((Double) value);
			}
			else if (cls == InfoTable.class) {
				// An InfoTable held inside a JSONObject is written as a nested object with
				// dataShape and rows.
				writeInfoTableToGenerator(generator, (InfoTable) value);
			}
			else if (JSONObject.class.isAssignableFrom(cls)) {
				writeJSONObjectToGenerator((JSONObject) value, generator);
			}
			else if (JSONArray.class.isAssignableFrom(cls)) {
				writeJSONArrayToGenerator((JSONArray) value, generator);
			}
			else {
				_logger.error("Unable to serialize JSONObject field - unsupported class : " + cls.getCanonicalName());
				generator.writeNull();
			}
		}
	}

	/**
	 * Keys are written in the object's iteration order, and each value goes back through
	 * writeJSONValueToGenerator, so nested objects and arrays get the same type dispatch.
	 */
	protected void writeJSONObjectToGenerator(JSONObject object, JsonGenerator generator) throws Exception {
		generator.writeStartObject();

		@SuppressWarnings("unchecked")
		Iterator<String> it = object.keys();

		while (it.hasNext()) {
			String key = it.next();
			Object value;
			try { value = object.get(key); }
			catch (JSONException e) { throw new JsonGenerationException(e); }
			writeJSONFieldToGenerator(key, value, generator);
		}

		generator.writeEndObject();
	}
	
	protected void writeJSONArrayToGenerator(JSONArray array, JsonGenerator generator) throws Exception {
		generator.writeStartArray();
		
		final int len = array.length();
		for(int i = 0; i < len; i++) {
			// Within the index range opt returns the stored element; a stored JSONObject.NULL is
			// written as null by the value writer.
			final Object value = array.opt(i);
			writeJSONValueToGenerator(value, generator);
		}
		
		generator.writeEndArray();
	}

	// Prints a JSONObject in a formatted manner
	protected String writeJSONFormatted(JSONObject object) {
		try {
			return getWriterWithPrettyPrint().writeValueAsString(object);
		}
		catch(Exception e) {
			return null;
		}
	}
	
	// Prints a JSONObject in a formatted manner
	protected void writeJSONFormatted(JSONObject object, OutputStream stream) throws Exception {
		getWriterWithPrettyPrint().writeValue(stream, object);
	}

	// Prints a JSONObject in a formatted manner
	protected void writeJSONFormatted(JSONObject object, Writer writer) throws Exception {
		getWriterWithPrettyPrint().writeValue(writer, object);
	}
	
	private ObjectWriter getWriterWithPrettyPrint() {
		// A new printer is built on each call, so no printer state is shared between calls.
		DefaultPrettyPrinter pp = new DefaultPrettyPrinter();
		// Objects are indented with the system-linefeed indenter's indent unit, but their lines
		// end with "\n" on every platform; arrays keep the printer's default indenter.
		pp.indentObjectsWith(new DefaultIndenter(DefaultIndenter.SYSTEM_LINEFEED_INSTANCE.getIndent(), "\n"));
		return getDefaultWriter().with(pp);
	}

	// Prints a JSONObject to a single line string
	protected String writeJSON(JSONObject object) {
		try {
			return getDefaultWriter().writeValueAsString(object);
		} catch (Exception e) {
			return null;
		}
	}

	/******************************************************************************/
	/** JsonGenerator Utility Methods</b><br>								      */
	/** These methods use Jackson to write a JSONObject to various outputs	  */
	/** using a JsonGenerator.												  */
	/******************************************************************************/
	 
	protected void writeJSON(JSONObject jsonObject, OutputStream stream) throws Exception {
		getDefaultWriter().writeValue(stream, jsonObject);
	}
	
	protected void writeJSON(JSONObject jsonObject, Writer writer) throws Exception {
		getDefaultWriter().writeValue(writer, jsonObject);
	}
	
	/**
	 * Writes into a generator the caller owns, so its position and configuration decide where the
	 * object lands.
	 */
	protected void writeJSON(JSONObject jsonObject, JsonGenerator generator) throws Exception {
		getDefaultWriter().writeValue(generator, jsonObject);
	}
	
	/**
	 * Returns null if serialization fails.
	 */
	protected String writeJSONArray(JSONArray jsonArr) {
		try {
			return getDefaultWriter().writeValueAsString(jsonArr);
		} catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * The writer stays open after writeValue because the target is not auto-closed, so the line
	 * break can follow.
	 */
	protected void printJSON(PrintWriter writer, JSONObject jsonObject) throws Exception {
		getDefaultWriter().writeValue(writer, jsonObject);
		writer.println();
	}
	
	protected void printJSONFormatted(PrintWriter writer, JSONObject jsonObject) throws Exception {
		// Uses Jackson's stock pretty printer, not the "\n"-based indenter of writeJSONFormatted.
		getDefaultWriter().withDefaultPrettyPrinter().writeValue(writer, jsonObject);
		writer.println();
	}

	protected JsonGenerator createGenerator(Writer writer) throws Exception {
		// flush() on the returned generator also flushes the writer, which the InfoTable writers
		// rely on before closing.
		return _factory.createGenerator(writer).configure(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM, true);
	}
	
	protected JsonGenerator createGenerator(OutputStream stream) throws Exception {
		return _factory.createGenerator(stream).configure(JsonGenerator.Feature.FLUSH_PASSED_TO_STREAM, true);
	}

	protected JsonParser createParser(Reader reader) throws Exception {
		// Parsers from this factory use the mapper as codec, so readValueAs works on them.
		return _factory.createParser(reader);
	}
	
	protected JsonParser createParser(InputStream stream) throws Exception {
		return _factory.createParser(stream);
	}
	
	protected JsonParser createParser(String string) throws Exception {
		return _factory.createParser(string);
	}

	/**
	 * The generator is flushed and closed here; since the target is not auto-closed, the caller's
	 * writer stays open.
	 */
	protected void writeInfoTableToWriter(Writer writer, InfoTable it) throws Exception {
		JsonGenerator generator = createGenerator(writer);
		writeInfoTableToGenerator(generator, it);
		generator.flush();
		generator.close();
	}

	/**
	 * The line break can be printed after close because closing the generator does not close the
	 * writer.
	 */
	protected void printInfoTableToWriter(PrintWriter writer, InfoTable it) throws Exception {
		JsonGenerator generator = createGenerator(writer);
		writeInfoTableToGenerator(generator, it);
		generator.flush();
		generator.close();
		writer.println();
	}

	/**
	 * The JSON text of writeInfoTableToGenerator, with the same dataShape and rows layout.
	 */
	protected String writeInfoTableToString(InfoTable it) throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = createGenerator(writer);
		writeInfoTableToGenerator(generator, it);
		generator.flush();
		generator.close();

		return writer.toString();
	}

	/**
	 * Output is
	 * {"dataShape":{"fieldDefinitions":{name:{name,description,baseType,ordinal,...aspects}}},"rows":[{...},...]};
	 * fields appear in the iteration order of the shape's field map.
	 */
	protected void writeInfoTableToGenerator(JsonGenerator generator, InfoTable it) throws Exception {
		generator.writeStartObject();

		// Write the data shape
		generator.writeFieldName("dataShape");
		generator.writeStartObject();

		generator.writeFieldName("fieldDefinitions");
		generator.writeStartObject();
		
		for (FieldDefinition field : it.getDataShape().getFields().values()) {
			generator.writeFieldName(field.getName());
			generator.writeStartObject();
	
			generator.writeFieldName("name");
			generator.writeString(field.getName());
	
			generator.writeFieldName("description");
			generator.writeString(field.getDescription());
	
			generator.writeFieldName("baseType");
			generator.writeString(field.getBaseType().name());
	
			generator.writeFieldName("ordinal");
			generator.writeNumber(field.getOrdinal());
	
			// Each field's aspects add their own entries to the field object that is still open
			// here, before it is closed.
			field.getAspects().writeToGenerator(generator);
			generator.writeEndObject();
		}

		generator.writeEndObject();
		generator.writeEndObject();

		// Write the rows
		generator.writeFieldName("rows");
		generator.writeStartArray();

		int nRows = it.getRowCount();
		int nFields = it.getDataShape().getFields().size();
		
		String[] fieldNames = new String[nFields];	// We will do this ourselves so we don't have to stream every value
		int fieldIndex = 0;
		// Filled in the same iteration order as the field definitions above, so row keys follow
		// the order in which the fields were declared.
		for (FieldDefinition field : it.getDataShape().getFields().values())
			fieldNames[fieldIndex++] = field.getName();

		ValueCollectionList rows = it.getRows();
		
		for (int rowNo = 0; rowNo < nRows; rowNo++) {
			ValueCollection row = rows.get(rowNo);
			generator.writeStartObject();

			for (fieldIndex = 0; fieldIndex < nFields; fieldIndex++) {
				// A field with no value in the row is left out of that row's object instead of
				// being written as null, e.g. fields a,b with only a set give {"a":...}.
				IPrimitiveType value = row.getPrimitive(fieldNames[fieldIndex]);
				if (value != null) {
					generator.writeFieldName(fieldNames[fieldIndex]);
					value.writeToGenerator(generator);
				}
			}

			generator.writeEndObject();
		}

		generator.writeEndArray();

		generator.writeEndObject();
	}
	
	/**
	 * Same flush-then-close sequence as writeInfoTableToWriter, with aliased row keys.
	 */
	protected void writeCompressedInfoTableToWriter(Writer writer, InfoTable it) throws Exception {
		JsonGenerator generator = createGenerator(writer);
		writeCompressedInfoTableToGenerator(generator, it);
		generator.flush();
		generator.close();
	}
	
	/**
	 * Like writeInfoTableToGenerator, but rows use short aliases as keys; the data shape records
	 * each field's alias so the rows can be mapped back, and "isCompressed": true is written first
	 * to mark the format.
	 */
	protected void writeCompressedInfoTableToGenerator(JsonGenerator generator, InfoTable it) throws Exception {
		generator.writeStartObject();

		generator.writeFieldName("isCompressed");
		generator.writeBoolean(true);
		
		// Write the data shape
		generator.writeFieldName("dataShape");
		generator.writeStartObject();

		generator.writeFieldName("fieldDefinitions");
		generator.writeStartObject();
		
		// Fields are sorted by ordinal here, so the alias index follows ordinal order, not map
		// order.
		FieldDefinition[] fields = it.getDataShape().getFields().getOrderedFieldsByOrdinal().toArray(new FieldDefinition[0]);
		final int nFields = fields.length;
		final String[] fieldAliases = new String[nFields];
		// E.g. three fields in ordinal order x, y, z get aliases "_0", "_1", "_2", and a row is
		// then written as {"_0":...,"_1":...,"_2":...}.
		for (int i = 0; i < nFields; ++i) fieldAliases[i] = "_" + Integer.toString(i);
		
		for (int i = 0; i < nFields; ++i) {
			FieldDefinition field = fields[i];
			generator.writeFieldName(field.getName());
			generator.writeStartObject();
	
			generator.writeFieldName("name");
			generator.writeString(field.getName());
	
			generator.writeFieldName("description");
			generator.writeString(field.getDescription());
	
			generator.writeFieldName("baseType");
			generator.writeString(field.getBaseType().name());
	
			generator.writeFieldName("ordinal");
			generator.writeNumber(field.getOrdinal());
			
			generator.writeFieldName("alias");
			generator.writeString(fieldAliases[i]);
	
			field.getAspects().writeToGenerator(generator);
			generator.writeEndObject();
		}

		generator.writeEndObject();
		generator.writeEndObject();

		// Write the rows
		generator.writeFieldName("rows");
		generator.writeStartArray();

		int nRows = it.getRowCount();
		
		String[] fieldNames = new String[nFields];	// We will do this ourselves so we don't have to stream every value
		int fieldIndex = 0;
		for (FieldDefinition field : fields)
			fieldNames[fieldIndex++] = field.getName();

		ValueCollectionList rows = it.getRows();
		
		for (int rowNo = 0; rowNo < nRows; rowNo++) {
			ValueCollection row = rows.get(rowNo);
			generator.writeStartObject();

			for (fieldIndex = 0; fieldIndex < nFields; fieldIndex++) {
				IPrimitiveType value = row.getPrimitive(fieldNames[fieldIndex]);
				if (value != null) {
					// The alias replaces the full field name as the key, which shortens every row;
					// absent values are still left out.
					generator.writeFieldName(fieldAliases[fieldIndex]);
					value.writeToGenerator(generator);
				}
			}

			generator.writeEndObject();
		}

		generator.writeEndArray();

		generator.writeEndObject();
	}

	/******************************************************************************/
	/** Enhanced Value Collection Serialization Methods</b><br>                   */
	/** These methods are for serializing ValueCollections with fuller awareness  */
	/** of their a priori data shape.  They may optimize performance and/or data  */
	/** integrity by covering cases where the data shape may not always be in the */
	/** value collection.                                                         */
	/******************************************************************************/
	protected String writeValueCollectionToString(ValueCollection values, DataShapeDefinition dataShape) throws Exception {
		StringWriter writer = new StringWriter();
		JsonGenerator generator = _factory.createGenerator(writer);
		writeValueCollectionToGenerator(generator, values, dataShape);
		generator.flush();
		generator.close();

		return writer.toString();
	}

	/**
	 * Keys follow the shape's field map order, and a null value leaves its field out.
	 */
	protected void writeValueCollectionToGenerator(JsonGenerator generator, ValueCollection values, DataShapeDefinition dataShape) throws Exception {
		generator.writeStartObject();

		for (FieldDefinition field : dataShape.getFields().values()) {
			IPrimitiveType value = values.getPrimitive(field.getName());
			if (value != null) {
				generator.writeFieldName(field.getName());
				value.writeToGenerator(generator);
			}
		}

		generator.writeEndObject();
	}

	protected ValueCollection readValueCollectionFromString(String jsonString, DataShapeDefinition dataShape) throws Exception {
		// Passes null import options through to the value conversion.
		return readValueCollectionFromString(jsonString, dataShape, null);
	}

	protected ValueCollection readValueCollectionFromString(String jsonString, DataShapeDefinition dataShape, EntityImportOptions options) throws Exception {
		JsonParser parser = _factory.createParser(jsonString);
		return readValueCollectionFromParser(parser, dataShape, options);
	}

	protected ValueCollection readValueCollectionFromParser(JsonParser parser, DataShapeDefinition dataShape) throws Exception {
		return readValueCollectionFromParser(parser, dataShape, null);
	}

	/**
	 * Runs in two passes: the first reads each top-level field and converts those that the shape
	 * defines to their base type, and the second walks the shape to fill defaults and fix types.
	 * The parser may sit before the opening brace or already inside the object.
	 */
	protected ValueCollection readValueCollectionFromParser(JsonParser parser, DataShapeDefinition dataShape, EntityImportOptions options) throws Exception {
		ValueCollection rawValues = new ValueCollection();
		
		JsonToken t = parser.nextToken();
		if (t == JsonToken.START_OBJECT) {
			t = parser.nextToken();
		}

		// The loop stops at END_OBJECT or any token other than a field name, so only top-level
		// fields are read.
		while (t == JsonToken.FIELD_NAME) {
			String fieldName = parser.getCurrentName();
			FieldDefinition fieldDefinition = dataShape.getFieldDefinition(fieldName);

			Object rawValue = null;
			
			t = parser.nextToken();
			
			try {
				switch (t) {
					case START_OBJECT:
						// readValueAs consumes the whole nested object, so the next nextToken
						// lands on the following field name.
						rawValue = parser.readValueAs(JSONObject.class);
						break;
						
					case START_ARRAY:
						rawValue = parser.readValueAs(JSONArray.class);
						break;
						
					case VALUE_STRING:
						rawValue = parser.getText();
						break;
						
					case VALUE_TRUE:
						rawValue = true;
						break;
						
					case VALUE_FALSE:
						rawValue = false;
						break;
						
					case VALUE_NUMBER_INT:
					case VALUE_NUMBER_FLOAT:
						rawValue = parser.getNumberValue();
						break;
						
					default:
						// VALUE_NULL and any other token leave the value null, so the field is
						// skipped here and may get its default in the second pass.
						break;	// leave raw value null
				}
			}
			catch (Exception e) {
				// A value that fails to parse is logged and treated as null, so parsing moves on
				// to the next field.
				_logger.error("Failed to construct JSONObject: " + e.getMessage());
			}

			// Names the shape does not define are dropped; a failed conversion is logged and the
			// field is treated as absent.
			if (fieldDefinition != null && rawValue != null) {
				try {
					rawValues.put(fieldName, BaseTypes.ConvertToPrimitiveForImport(rawValue, fieldDefinition.getBaseType(), options));
				}
				catch (Exception eConvert) {
					_logger.error("Unable to convert field " + fieldName + " to " + fieldDefinition.getBaseType().name());
				}
			}

			t = parser.nextToken();
		}

		// Filter and / or sequence the ValueCollection according to the dataShape
		ValueCollection values = new ValueCollection();

		// Keys in the result follow the shape's field order, not the order of the input.
		for (FieldDefinition field : dataShape.getFields().values()) {
			IPrimitiveType oValue = rawValues.get(field.getName());

			if (oValue == null) {
				// Absent field: the shape's default is used if it has one, otherwise the field is
				// left out.
				if (field.getDefaultValue() != null) values.put(field.getName(), field.getDefaultValue());
			}
			else {
				IPrimitiveType newValue = null;
				
				// A value whose base type already matches is kept as is; otherwise it is converted
				// again, a null result leaves the field out, and a failed conversion falls back to
				// the default.
				if (oValue.getBaseType() == field.getBaseType()) {
					values.put(field.getName(), oValue);
				}
				else {
					try {
						newValue = BaseTypes.ConvertToPrimitive(oValue, field.getBaseType());
						if (newValue != null)
							values.put(field.getName(), newValue);
					}
					catch (Exception eConvert) {
						if (field.getDefaultValue() != null) values.put(field.getName(), field.getDefaultValue());
					}
				}
			}
		}

		return values;
	}

	/******************************************************************************/
	/** Parameterized Parsing Methods</b><br>									  */
	/** These methods parse only the requested subset of an incoming parse				  */
	/** tree.																	  */
	/******************************************************************************/
	protected NamedValueCollection parseSubset(String jsonString, HashSet<String> parameterNames) throws Exception {
		JsonParser parser = _factory.createParser(jsonString);

		int nItems = parameterNames.size();
		int foundItems = 0;

		NamedValueCollection values = new NamedValueCollection();

		if (nItems <= 0) {
			return values;
		}

		JsonToken t = parser.nextToken();
		if (t == JsonToken.START_OBJECT) {
			t = parser.nextToken();
		}

		while (t == JsonToken.FIELD_NAME) {
			String fieldName = parser.getCurrentName();

			Object rawValue = null;

			// Values are read even for fields that were not asked for, because a nested object or
			// array has to be consumed before the parser reaches the next field name.
			t = parser.nextToken();

			try {
				switch (t) {
					case START_OBJECT:
						rawValue = parser.readValueAs(JSONObject.class);
						break;
	
					case START_ARRAY:
						rawValue = parser.readValueAs(JSONArray.class);
						break;
	
					case VALUE_STRING:
						rawValue = parser.getText();
						break;
	
					case VALUE_TRUE:
						rawValue = true;
						break;
	
					case VALUE_FALSE:
						rawValue = false;
						break;
	
					case VALUE_NUMBER_INT:
					case VALUE_NUMBER_FLOAT:
						rawValue = parser.getNumberValue();
						break;
	
					default:
						break;	// leave raw value null
				}
			}
			catch (Exception e) {
				_logger.error("Failed to parse JSON: " + e.getMessage());
			}

			// Reading stops as soon as every name has been found, e.g. names {a,b} on
			// {"a":1,"c":2,"b":3,"d":4} return after b, and d is never parsed.
			if (parameterNames.contains(fieldName)) {
				values.put(fieldName, rawValue);
				if (++foundItems >= nItems)
					return values;
			}

			t = parser.nextToken();
		}

		return values;
	}
	
	/** 
	 * Retrieves node child by name from ObjectNode. 
	 * @param rootNode  The ObjectNode to search
	 * @param tagName 	 The name of the child node.
	 * @return The JsonNode at that name.
	 */
	protected JsonNode getChildNodeByTagName(ObjectNode rootNode,String tagName) {
		try {
			JsonNode tagNode = null;
			
			rootNode.findPath(tagName);
			if (rootNode.has(tagName)) {
				tagNode = rootNode.get(tagName);
				

				if (tagNode == null || tagNode.isMissingNode())
					return null;
			}
			
			return tagNode;
		}
		catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * A JSON-typed primitive returns the JSONObject it holds; any other type has its string value
	 * parsed by readJSON, so text that cannot be parsed gives an empty object and text starting
	 * with "[" gives the array under "array". A null primitive gives null.
	 */
	public JSONObject getJSONObjectValue(IPrimitiveType iprimitive) {
		JSONObject jsonObject = null;
		
		if (iprimitive != null) {
			if (iprimitive.getBaseType() == BaseTypes.JSON) 
				jsonObject = (JSONObject)iprimitive.getValue();
			else
				jsonObject = readJSON(iprimitive.getStringValue());
		}
		
		return jsonObject;
	}
	
}
