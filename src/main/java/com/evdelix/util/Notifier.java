/*
 * Contract for registering listeners and delivering an argument array to one of them.
 */
package com.evdelix.util;

public interface Notifier {
	
	public void notifyListener(
			Object o,
			Object[]args
			);
	
	public void addListener(
			Object o
			);
	
	public void removeListener(
			Object o
			);

}
