package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The result of a service. A result of base type NOTHING is answered as an empty table.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BrilabexServiceResult {
	/**
	 * A method without this annotation gets no result type from the parser. The base type must
	 * match a BaseTypes constant exactly.
	 */
	String name();

	String description() default "";

	/**
	 * The name of a BaseTypes constant, such as "INFOTABLE" or "NOTHING".
	 */
	String baseType();
}
