/*
 * Prefixes each line produced by the parent formatter with "A", the account number and a colon,
 * unless the account number is zero.
 */
package com.evdelix.orderlyq.main;

import java.util.logging.LogRecord;

public class AFormatter extends QFormatter {
    int accountID = 0;
    public AFormatter(int id){
        super(id);
    }
    public AFormatter(int accountID, int id) {
        super(id);
        this.accountID = accountID;
    }
    public synchronized String format(LogRecord record) {
      // For example, accountID 42 gives a line starting "A42:".
      if(accountID!=0)
          return "A"+accountID+":"+super.format(record);
      return super.format(record);
    }
  }
