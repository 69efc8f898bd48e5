package com.brilabex.communications.client.things;

import com.brilabex.metadata.annotations.BrilabexEdgeThingShapeDefinition;

import java.lang.annotation.Annotation;

/**
 * A thing shape of a template given in code rather than by annotation.
 */
public class EdgeShapeDefinition implements BrilabexEdgeThingShapeDefinition {

	private final Class<?> _shapeClass;
	private final String _name;
	private final boolean _useNamespace;

	public EdgeShapeDefinition(Class<?> shapeClass, String name, boolean useNamespace) {
		_shapeClass = shapeClass;
		_name = name;
		_useNamespace = useNamespace;
	}

	/**
	 * The canonical name of the shape class, which is also the instance name when the name is
	 * empty.
	 */
	@Override
	public String className() {
		// getCanonicalName() returns null for local and anonymous classes.
		return _shapeClass.getCanonicalName();
	}

	@Override
	public String name() {
		return _name;
	}

	@Override
	public boolean useNamespace() {
		return _useNamespace;
	}

	@Override
	public Class<? extends Annotation> annotationType() {
		// Reports the annotation interface itself, as a real annotation of this type would.
		return BrilabexEdgeThingShapeDefinition.class;
	}
}
