package com.brilabex.metadata.annotations;

import com.brilabex.metadata.DataShapeDefinition;
import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.ThingShapeDefinitionBase;
import com.brilabex.types.BaseTypes;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;

/**
 * Reads the metadata annotations of a class into a thing shape definition.
 */
public final class MetadataAnnotationParser {

	/**
	 * Holds only static methods and is never instantiated.
	 */
	private MetadataAnnotationParser() {
	}

	/**
	 * The data shapes of the class's {@link BrilabexDataShapeDefinitions} and a service for each
	 * public method marked {@link BrilabexServiceDefinition}, with the parameters and result its
	 * annotations give.
	 *
	 * @param clazz the class to read.
	 * @param inherited true to read the annotated methods the class inherits as well, false for
	 *        only those it declares itself.
	 * @return a new shape definition.
	 * @throws Exception if an annotation names an unknown base type.
	 */
	public static ThingShapeDefinitionBase createInternalShape(Class<?> clazz, boolean inherited) throws Exception {
		ThingShapeDefinitionBase shape = new ThingShapeDefinitionBase();

		BrilabexDataShapeDefinitions dataShapes = clazz.getAnnotation(BrilabexDataShapeDefinitions.class);
		if (dataShapes != null) {
			for (BrilabexDataShapeDefinition dataShape : dataShapes.dataShapes()) {
				DataShapeDefinition definition = new DataShapeDefinition();
				definition.setName(dataShape.name());
				for (BrilabexFieldDefinition field : dataShape.fields()) {
					// valueOf throws IllegalArgumentException for a name that is not a constant,
					// which aborts the whole shape.
					definition.addFieldDefinition(new FieldDefinition(field.name(), BaseTypes.valueOf(field.baseType())));
				}
				// A data shape with a repeated name replaces the earlier one.
				shape.getDataShapeDefinitions().put(definition.getName(), definition);
			}
		}

		// getMethods gives only public methods, inherited ones included. getDeclaredMethods gives
		// this class's own methods at every access level.
		for (Method method : inherited ? clazz.getMethods() : clazz.getDeclaredMethods()) {
			BrilabexServiceDefinition service = method.getAnnotation(BrilabexServiceDefinition.class);
			if (service == null) {
				continue;
			}
			ServiceDefinition definition = new ServiceDefinition();
			definition.setName(service.name());
			// There is one array per parameter, in declaration order. A parameter without
			// BrilabexServiceParameter adds nothing.
			for (Annotation[] annotations : method.getParameterAnnotations()) {
				for (Annotation annotation : annotations) {
					if (annotation instanceof BrilabexServiceParameter) {
						BrilabexServiceParameter parameter = (BrilabexServiceParameter)annotation;
						FieldDefinition field = new FieldDefinition(parameter.name(), BaseTypes.valueOf(parameter.baseType()));
						field.setDescription(parameter.description());
						readAspects(parameter.aspects(), field);
						definition.getParameters().put(field.getName(), field);
					}
				}
			}
			BrilabexServiceResult result = method.getAnnotation(BrilabexServiceResult.class);
			if (result != null) {
				FieldDefinition resultType = new FieldDefinition(result.name(), BaseTypes.valueOf(result.baseType()));
				resultType.setDescription(result.description());
				definition.setResultType(resultType);
			}
			// A repeated service name replaces the earlier definition. Java does not fix the order
			// of getMethods or getDeclaredMethods, so which definition stays is not fixed either.
			shape.getServiceDefinitions().put(definition.getName(), definition);
		}
		return shape;
	}

	/**
	 * Puts each "name:value" pair of the comma separated aspects into the field's aspects.
	 */
	private static void readAspects(String aspects, FieldDefinition field) {
		// Every comma splits, so an aspect value cannot contain a comma.
		for (String aspect : aspects.split(",")) {
			int colon = aspect.indexOf(':');
			// A colon past index 0 is required, which drops entries with no name or no colon. The
			// value keeps any later colons: "a:b:c" stores a as "b:c".
			if (colon > 0) {
				field.getAspects().put(aspect.substring(0, colon).trim(), aspect.substring(colon + 1).trim());
			}
		}
	}
}
