/*
 * Objects whose name can be set and read back.
 */
package com.evdelix.util;

public interface Named {
	public void setName(
			String name
			);
	
	public String getName();
}
