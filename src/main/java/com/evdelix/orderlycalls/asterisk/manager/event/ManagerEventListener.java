package com.evdelix.orderlycalls.asterisk.manager.event;

import java.util.EventListener;

/**
 * A listener which can process raw AMI messages for Asterisk.
 */
public interface ManagerEventListener extends EventListener {
  /**
   * Receives and processes an AMI message.
   * 
   * @param event
   *          - the event we are processing.
   */
  public void handleManagerEvent(ManagerEvent event);

}
