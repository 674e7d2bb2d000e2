/*
 * Single-method callback that is handed a ManagerResponse to process.
 */
package com.evdelix.orderlycalls.asterisk.manager.action;

public interface UncaughtResponseListener {

  public void catchResponse(ManagerResponse response);

}
