package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as a service of a thing or a thing shape, under the service name.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface BrilabexServiceDefinition {
	/**
	 * The key in the shape's service map. When two methods share a name, only the one read last
	 * stays.
	 */
	String name();

	String description() default "";

	String category() default "";

	boolean isPrivate() default false;
}
