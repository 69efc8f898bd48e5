package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A parameter of a service; the incoming value is converted to its base type.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface BrilabexServiceParameter {
	/**
	 * The key in the service's parameter map, so a repeated name keeps only the later parameter.
	 */
	String name();

	String description() default "";

	/**
	 * The name of a BaseTypes constant, such as "STRING" or "BLOB".
	 */
	String baseType();

	/**
	 * Comma separated name:value pairs, such as "defaultValue:16384".
	 */
	String aspects() default "";
}
