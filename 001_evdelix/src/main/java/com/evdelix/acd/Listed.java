/*
 * Hooks called as an object is added to or removed from a list, plus access to the collection and
 * to a string form of it.
 */
package com.evdelix.acd;

import java.util.Collection;

/**
 * Interface for components which maintain a list of other components
 *
 */
public interface Listed {
  
  /* hook methods */
  public void addedToList(Object thread);
  public void removedFromList(Object thread);
  
  public Collection getListed();
  public String getListedString();

}
