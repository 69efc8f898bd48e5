/*
 * Emptiness checks that tolerate null: a null map or collection counts as empty, so isNonEmpty
 * returns false for it.
 */
package com.brilabex.common.utils;

import java.util.Collection;
import java.util.Map;

public final class CollectionUtilities {

	private CollectionUtilities() {
	}

	public static boolean isNonEmpty(Map<?, ?> map) {
		return map != null && !map.isEmpty();
	}

	public static boolean isNonEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}
}
