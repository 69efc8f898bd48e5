package com.brilabex.common.processors;

import com.brilabex.metadata.FieldDefinition;
import com.brilabex.metadata.ServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceDefinition;
import com.brilabex.metadata.annotations.BrilabexServiceParameter;
import com.brilabex.types.BaseTypes;
import com.brilabex.types.InfoTable;
import com.brilabex.types.collections.ValueCollection;
import com.brilabex.types.primitives.IPrimitiveType;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Runs a service by calling the method that implements it: each incoming value is converted to
 * the base type its parameter declares, and the method's result is answered as a table.
 */
public class ReflectionProcessor {

	/**
	 * Separates a shape name from the service name in a namespaced service, as in "Motor_Start".
	 */
	private static final String NAMESPACE_DELIMITER = "_";

	/**
	 * The public method whose BrilabexServiceDefinition name matches the service.
	 */
	private final Method _method;
	private final ServiceDefinition _serviceDefinition;
	private String _edgeShapeName;

	private ReflectionProcessor(Method method, ServiceDefinition serviceDefinition) {
		_method = method;
		_serviceDefinition = serviceDefinition;
	}

	/**
	 * The processor of the service that a method of the class implements.
	 *
	 * @throws NoSuchMethodException if no public method of the class implements the service.
	 */
	public static ReflectionProcessor getInstance(Class<?> clazz, ServiceDefinition serviceDefinition) throws Exception {
		return getInstance(clazz, serviceDefinition, null);
	}

	/**
	 * The processor of a service whose name may carry the shape name as a prefix: "Motor_Start" of
	 * the shape "Motor" runs the method of the service "Start".
	 *
	 * @throws NoSuchMethodException if no public method of the class implements the service.
	 */
	public static ReflectionProcessor getInstance(Class<?> clazz, ServiceDefinition serviceDefinition, String shapeName) throws Exception {
		String serviceName = serviceDefinition.getName();
		// The prefix is stripped only when the name starts with the shape name plus "_".
		// "FT_GetFile" of shape "FT" becomes "GetFile". A null shape name or another prefix leaves
		// the name as it is.
		if (shapeName != null && serviceName.startsWith(shapeName + NAMESPACE_DELIMITER)) {
			serviceName = serviceName.substring(shapeName.length() + NAMESPACE_DELIMITER.length());
		}
		// getMethods lists public methods, inherited ones included. The first annotated match
		// wins.
		for (Method method : clazz.getMethods()) {
			BrilabexServiceDefinition service = method.getAnnotation(BrilabexServiceDefinition.class);
			if (service != null && service.name().equals(serviceName)) {
				// The method may belong to a class that is not public.
				method.setAccessible(true);
				// Keeps the full, possibly namespaced definition, so parameter defaults and the
				// result type come from it.
				return new ReflectionProcessor(method, serviceDefinition);
			}
		}
		throw new NoSuchMethodException("No method of " + clazz.getName() + " implements the service " + serviceName);
	}

	/**
	 * The name of the shape instance that runs the service, or null for the thing itself.
	 */
	public String getEdgeShapeName() {
		return _edgeShapeName;
	}

	public void setEdgeShapeName(String edgeShapeName) {
		_edgeShapeName = edgeShapeName;
	}

	/**
	 * Calls the service's method on the instance. A missing value takes its parameter's default,
	 * if it has one. An exception of the method is thrown as it is.
	 *
	 * @return the result table; an empty table when the method has no result.
	 */
	public InfoTable processService(Object instance, ValueCollection parameters) throws Exception {
		Annotation[][] annotations = _method.getParameterAnnotations();
		// An argument without a BrilabexServiceParameter annotation stays null.
		Object[] arguments = new Object[annotations.length];
		for (int i = 0; i < annotations.length; i++) {
			for (Annotation annotation : annotations[i]) {
				if (annotation instanceof BrilabexServiceParameter) {
					BrilabexServiceParameter parameter = (BrilabexServiceParameter)annotation;
					// A null collection counts as every value missing.
					IPrimitiveType value = parameters == null ? null : parameters.get(parameter.name());
					FieldDefinition field = _serviceDefinition.getParameters().get(parameter.name());
					if (value == null && field != null) {
						value = field.getDefaultValue();
					}
					// The value is converted to the base type declared in the annotation, not in
					// the service definition.
					value = BaseTypes.ConvertToPrimitive(value, BaseTypes.valueOf(parameter.baseType()));
					arguments[i] = value == null ? null : value.getValue();
				}
			}
		}

		Object result;
		try {
			result = _method.invoke(instance, arguments);
		}
		catch (InvocationTargetException e) {
			// The wrapper is unwrapped, so callers see the service's own exception. An
			// InvalidRequestException keeps its status this way.
			if (e.getCause() instanceof Exception) {
				throw (Exception)e.getCause();
			}
			if (e.getCause() instanceof Error) {
				throw (Error)e.getCause();
			}
			throw e;
		}

		FieldDefinition resultType = _serviceDefinition.getResultType();
		// A table result is answered as it is, whatever result type is declared.
		if (result instanceof InfoTable) {
			return (InfoTable)result;
		}
		// An empty table for a null result, no declared result type, or NOTHING.
		if (result == null || resultType == null || resultType.getBaseType() == BaseTypes.NOTHING) {
			return new InfoTable();
		}
		// Otherwise the result becomes one row with a single field named after the result type.
		ValueCollection row = new ValueCollection();
		row.put(resultType.getName(), BaseTypes.ConvertToPrimitiveForImport(result, resultType.getBaseType(), null));
		return row.toInfoTable();
	}
}
