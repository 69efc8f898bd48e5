package com.brilabex.types.properties.collections;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The queued property values of several things, by thing name.
 */
public class PendingPropertyUpdatesByThing extends ConcurrentHashMap<String, PendingPropertyUpdatesByProperty> {

	private static final long serialVersionUID = 1L;

	/**
	 * Null when the thing has no entry. The returned map is the stored one, not a copy.
	 */
	public PendingPropertyUpdatesByProperty getPendingUpdates(String thingName) {
		return get(thingName);
	}

	/**
	 * Takes the queued values of a thing out of its queues and hands them back. The entries for
	 * the thing and its properties stay in place, empty, so values can be put back.
	 */
	public PendingPropertyUpdatesByProperty drainPendingUpdates(String thingName) {
		PendingPropertyUpdatesByProperty drained = new PendingPropertyUpdatesByProperty();
		PendingPropertyUpdatesByProperty pending = get(thingName);
		if (pending != null) {
			for (Map.Entry<String, PropertyValueList> entry : pending.entrySet()) {
				PropertyValueList queue = entry.getValue();
				// Locking the queue makes copy-and-clear one step against other code that locks
				// the same list, such as replaceInQueue, so no value is taken twice.
				synchronized (queue) {
					PropertyValueList values = new PropertyValueList();
					values.addAll(queue);
					queue.clear();
					drained.put(entry.getKey(), values);
				}
			}
		}
		// Never null. An unknown thing gives an empty map.
		return drained;
	}
}
