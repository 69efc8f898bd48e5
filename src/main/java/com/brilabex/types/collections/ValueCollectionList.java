/*
 * An ordered list of rows that can be read by index, such as the rows of an InfoTable.
 */
package com.brilabex.types.collections;

import java.util.ArrayList;

public class ValueCollectionList extends ArrayList<ValueCollection> {

	private static final long serialVersionUID = 1L;
}
