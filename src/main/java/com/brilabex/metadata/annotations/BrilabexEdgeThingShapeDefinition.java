package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A thing shape of a template: the shape class, the name of its instance (the class name when
 * empty) and whether its services and properties carry that name as a prefix.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface BrilabexEdgeThingShapeDefinition {
	/**
	 * The shape class; a name without a package is looked up in the default thing shape package.
	 */
	String className();

	// Empty by default, which means the shape class name stands in. The empty target list lets
	// this annotation be used only as a member of another annotation.
	String name() default "";

	// When true, the shape's services and properties are named with the instance name as a prefix.
	boolean useNamespace() default false;
}
