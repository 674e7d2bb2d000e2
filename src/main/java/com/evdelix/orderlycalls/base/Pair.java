package com.evdelix.orderlycalls.base;

/**
 * One AMI "Key: Value" line. A line without a colon is kept whole as the value
 * under the key "OrderlyCallsNoKey", which Message files as freeform text.
 */
public class Pair {

  String key;
  String value;

  public Pair(String line) {
    int i = line.indexOf(':');
    if (i == -1) {
      key = "OrderlyCallsNoKey";
      value = line;
    } else {
      key = line.substring(0, i);
      value = line.substring(i + 1).trim();
    }
  }

  public Pair(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * The form that goes on the wire.
   */
  public String toString() {
    return key + ": " + value;
  }
}
