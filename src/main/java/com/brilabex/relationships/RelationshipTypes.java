package com.brilabex.relationships;

/**
 * Holds only the nested enum and is never instantiated.
 */
public final class RelationshipTypes {

	private RelationshipTypes() {
	}

	/**
	 * The kinds of entity that a request can name.
	 */
	public enum BrilabexEntityTypes {
		Things, ThingShapes, ThingTemplates, DataShapes, Resources, Subsystems
	}
}
