/*
 * Single-method contract for objects that can be told to purge.
 */
package com.evdelix.orderlycalls.base;

public interface Purgeable {

  public void purge();

}
