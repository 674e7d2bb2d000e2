/*
 * Holds one protocol message as a map of keys to values plus two text buffers: orig, which
 * collects key-value lines, and freeform, which collects text outside the pair format. toString
 * emits orig, then freeform, then a final CRLF, so a message ends with a blank line.
 */
package com.evdelix.orderlycalls.base;

import gnu.trove.map.hash.THashMap;

/**
 * A hash of AMI keys and their values, together with the original text.
 */
public class Message extends THashMap<String, String>

{
  /**
   * Raw text not fitting the key-value pair format.
   */
  StringBuffer freeform;
  StringBuffer orig;
  boolean complete;

  public Message() {
    freeform = new StringBuffer();
    orig = new StringBuffer();
    complete = false;
  }

  public void addPair(Pair pair) {
    // A pair keyed by the marker OrderlyCallsNoKey is kept out of the map and orig and goes only
    // into freeform.
    if (!pair.key.equals("OrderlyCallsNoKey")) {
      put(pair.key, pair.value);
      orig.append(pair);
      orig.append("\r\n");
    } else {
      freeform.append(pair.value);
      freeform.append("\r\n");
    }
    // An Output pair is stored in the map and orig and also copied to freeform, so its value
    // appears twice in toString.
    if (pair.key.equals("Output")) {
      freeform.append(pair.value);
      freeform.append("\r\n");
    }
  }

  public String getValue(String key) {
    return get(key);
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(orig.toString());
    sb.append(freeform.toString());
    sb.append("\r\n");
    return sb.toString();
  }

  public void addPair(String key, String value) {
    put(key, value);
    orig.append(key);
    orig.append(": ");
    orig.append(value);
    orig.append("\r\n");
  }

  public StringBuffer getFreeform() {
    return freeform;
  }

  public boolean isComplete() {
    return complete;
  }

  public void setComplete(boolean complete) {
    this.complete = complete;
  }

  /**
   * Replaces the buffer reference rather than copying it, which is how ManagerResponse and
   * ManagerEvent end up sharing buffers with their source message.
   */
  public void setFreeform(StringBuffer freeform) {
    this.freeform = freeform;
  }

  public StringBuffer getOrig() {
    return orig;
  }

  public void setOrig(StringBuffer orig) {
    this.orig = orig;
  }

}
