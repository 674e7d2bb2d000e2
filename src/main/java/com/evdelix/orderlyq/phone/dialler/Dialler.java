/*
 * Provides a per-account dialler factory through a static accessor; here a lookup returns null,
 * the account ID is 0 and reload does nothing.
 */
package com.evdelix.orderlyq.phone.dialler;

public class Dialler {

  DiallerFactory df = new DiallerFactory();

  public class DiallerFactory {

    public Dialler get(int account) {
      return null;
    }
  }

  public static DiallerFactory getFactory() {
    return new Dialler().df;
  }

  public int getAccountID() {
    return 0;
  }

  public void reload() {
  }
}
