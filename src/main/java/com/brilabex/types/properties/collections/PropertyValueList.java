package com.brilabex.types.properties.collections;

import com.brilabex.types.primitives.structs.VTQ;

import java.util.ArrayList;

/**
 * The queued values of one property, oldest first.
 */
public class PropertyValueList extends ArrayList<VTQ> {

	private static final long serialVersionUID = 1L;

	/**
	 * Puts values that were taken from the queue back in front of it, so they stay oldest.
	 */
	public synchronized void replaceInQueue(PropertyValueList values) {
		// Locks this list, the same lock drainPendingUpdates takes. Inserting at index 0 keeps the
		// returned values ahead of any queued since.
		addAll(0, values);
	}
}
