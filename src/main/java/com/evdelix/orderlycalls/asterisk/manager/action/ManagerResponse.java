package com.evdelix.orderlycalls.asterisk.manager.action;

import com.evdelix.orderlycalls.base.Message;

public class ManagerResponse extends Message {

  String type;

  /**
   * Copies every key and value from a parsed message but shares its freeform and orig buffers by
   * reference, so later appends to either object show up in both.
   */
  public ManagerResponse(Message message) {
    for (String key : message.keySet()) {
      String value = message.get(key);
      put(key, value);
    }
    setFreeform(message.getFreeform());
    setOrig(message.getOrig());
    type = getValue("Response");
    // The type comes from the Response key, falling back to the Message key when Response is
    // absent, and stays null if both are missing.
    if (type == null)
      type = getValue("Message");
  }

  public ManagerResponse(String type) {
    addPair("Response", type);
    this.type = type;
  }

}
