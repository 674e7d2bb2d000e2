/*
 * Contract for objects that make, find or release their own Key for a given container.
 */
package com.evdelix.util;

public interface Keyed {
	public Key makeKey(
			Object container
			);
	
	public Key searchKey(
			Object container
			);
	
	public Key releaseKey(
			Object container
			);
}
