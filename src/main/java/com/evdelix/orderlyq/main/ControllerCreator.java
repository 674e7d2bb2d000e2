/*
 * Builds the ACD controller that AsteriskDriver requests through its static controllerCreator;
 * this version always returns a QueueACDController for the client and account.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlyq.phone.io.ACDController;
import com.evdelix.orderlyq.phone.io.QueueACDController;

import java.io.IOException;

public class ControllerCreator {
  public ACDController createController(Account account, ManagerClient agentClient) throws IOException {
    return new QueueACDController(agentClient, account);    
  }
}
