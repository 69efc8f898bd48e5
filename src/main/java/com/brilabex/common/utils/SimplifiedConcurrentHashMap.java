/*
 * A ConcurrentHashMap subtype that adds no members of its own.
 */
package com.brilabex.common.utils;

import java.util.concurrent.ConcurrentHashMap;

public class SimplifiedConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
