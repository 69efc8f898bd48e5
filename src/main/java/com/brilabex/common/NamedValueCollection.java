package com.brilabex.common;

import java.util.HashMap;

/**
 * Values by name. A name may hold null.
 */
public class NamedValueCollection extends HashMap<String, Object> {

	/**
	 * Fixed, so the serialized form keeps the same version while the class is unchanged.
	 */
	private static final long serialVersionUID = 1L;
}
