package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A data shape: a name and its fields, in order.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface BrilabexDataShapeDefinition {
	// The empty target allows this only as a member of another annotation, such as
	// BrilabexDataShapeDefinitions.
	String name();

	BrilabexFieldDefinition[] fields();
}
