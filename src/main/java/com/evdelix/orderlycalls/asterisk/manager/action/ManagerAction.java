/*
 * Builds an outgoing request whose first pair is Action with the given type, and holds its reply;
 * setResponse also stamps responded with the current time in milliseconds, which stays -1 until
 * then.
 */
package com.evdelix.orderlycalls.asterisk.manager.action;

import com.evdelix.orderlycalls.base.Message;

public class ManagerAction extends Message {

  ManagerResponse response = null;

  public long sent = -1, responded = -1;

  public ManagerAction(String type) {
    addPair("Action", type);
  }

  public ManagerResponse getResponse() {
    return response;
  }

  public void setResponse(ManagerResponse response) {
    responded = System.currentTimeMillis();
    this.response = response;
  }

}
