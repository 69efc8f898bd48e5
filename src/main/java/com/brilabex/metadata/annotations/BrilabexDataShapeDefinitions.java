/*
 * Runtime-visible type annotation that lists a thing shape's data shapes; its entries have an
 * empty target, so they appear only nested like this.
 */
package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The data shapes that a thing shape defines.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BrilabexDataShapeDefinitions {
	BrilabexDataShapeDefinition[] dataShapes();
}
