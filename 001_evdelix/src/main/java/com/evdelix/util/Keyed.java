package com.evdelix.util;

/**
 * An interface for objects that can produce their own keys from their contents
 */

public interface Keyed {
  /**
   * @return an object that can be used as a key instead of this object
   */
  public Object asKey();
  
}
