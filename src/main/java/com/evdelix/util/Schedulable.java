/*
 * Implemented by work that Scheduler calls repeatedly through periodic.
 */
package com.evdelix.util;

public interface Schedulable {
	public void periodic();
}
