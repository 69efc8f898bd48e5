package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A field of a data shape.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface BrilabexFieldDefinition {
	// The key of the field in its data shape. The base type must spell a BaseTypes constant
	// exactly, case included, or parsing throws.
	String name();

	/**
	 * The name of a BaseTypes constant.
	 */
	String baseType();
}
