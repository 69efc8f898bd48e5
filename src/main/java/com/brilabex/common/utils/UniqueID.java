package com.brilabex.common.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Source of the ids of endpoints and requests.
 */
public final class UniqueID {

	private static final AtomicInteger _counter = new AtomicInteger();

	private UniqueID() {
	}

	/**
	 * The next value of a process-wide counter; safe to call from any thread.
	 */
	public static int globalCounter() {
		// Starts at 1. After Integer.MAX_VALUE calls the counter wraps to negative values.
		return _counter.incrementAndGet();
	}
}
