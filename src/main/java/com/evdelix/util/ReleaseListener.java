/*
 * Callback that receives the object whose release was announced.
 */
package com.evdelix.util;

public interface ReleaseListener {

	public void onRelease(
			Object o
			);
}
