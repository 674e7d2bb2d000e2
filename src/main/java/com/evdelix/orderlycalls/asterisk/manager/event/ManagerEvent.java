/*
 * Represents one event, filled either by fromMessage, which copies a parsed message and reads its
 * type from the Event key, or by fromType, which adds an Event pair. Each event is numbered at
 * construction, and toString prefixes that number to the message text.
 */
package com.evdelix.orderlycalls.asterisk.manager.event;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.base.Message;

public class ManagerEvent extends Message {

  String type;

  ManagerClient client;

  static int counter = 1;
  int number;

  public boolean logged = false;

  public ManagerEvent() {
    // The shared counter starts at 1 and is incremented before it is copied, so the first event
    // built gets number 2 and the next gets 3.
    ManagerEvent.counter++;
    number = ManagerEvent.counter;
  }

  public void fromMessage(Message message) {
    for (String key : message.keySet()) {
      String value = message.get(key);
      put(key, value);
    }
    setFreeform(message.getFreeform());
    setOrig(message.getOrig());
    type = getValue("Event");
  }

  public void fromType(String type) {
    addPair("Event", type);
    this.type = type;
  }

  public String getType() {
    return type;
  }

  public ManagerClient getClient() {
    return client;
  }

  public void setClient(ManagerClient client) {
    this.client = client;
  }

  public void setType(String type) {
    this.type = type;
  }

  public int getNumber() {
    return number;
  }

  public String toString() {
    return "" + number + ": " + super.toString();
  }

}
