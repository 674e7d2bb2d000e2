/*
 * Callbacks an element receives when a collection adds or removes it.
 */
package com.evdelix.util;

import java.util.Collection;

public interface Listed {
	public void addedToList(Object list);
	public void removedFromList(Object list);
	public Collection getListed();
	public String getListedString();
}
