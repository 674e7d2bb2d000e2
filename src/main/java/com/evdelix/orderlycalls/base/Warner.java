package com.evdelix.orderlycalls.base;

/**
 * An interface for classes which report warnings to some sort of log.
 */
public interface Warner {

  /**
   * Reports a warning.
   * 
   * @param message
   *          - the message to enter into the application log
   */
  public void warn(String message);

}
