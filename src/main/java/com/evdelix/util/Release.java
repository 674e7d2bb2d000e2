package com.evdelix.util;

/**
 * Implemented by objects that can be released.
 */
public interface Release {
	
	public void release();
	
}
