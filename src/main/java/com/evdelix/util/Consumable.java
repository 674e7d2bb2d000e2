/*
 * Declares one merge hook: consume folds another object into the receiver and returns the result.
 */
package com.evdelix.util;

public interface Consumable {
	public Object consume(Object other);
}
