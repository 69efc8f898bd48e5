package com.brilabex.metadata.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a class of the extension API, with the version it is available since.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
public @interface BrilabexExtensionApiClass {
	/**
	 * With no Target, Java allows this annotation on any kind of declaration, not only classes.
	 */
	int[] since();
}
