/*
 * A single callback that runs each time a scheduled run fires.
 */
package com.evdelix.acd;

/**
 * Standard functionality for a scheduled periodic event
 *
 */
public interface Schedulable {

  public void periodic();

}
