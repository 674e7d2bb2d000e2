/*
 * Turns manager events of type CDR into CDR records and writes each one to the database service
 * named by dbName. Event fields are copied by name, and times, durations and enum fields are
 * parsed. A missing disposition is inferred, and a per-minute style rate is chosen from the
 * account code. Handling is synchronized per instance, and any exception is logged instead of
 * thrown, so a malformed event loses only its own record.
 */
package com.evdelix.cdr;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlycalls.db.DatabaseService;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CDRMonitor implements ManagerEventListener {

    static Logger log = Logger.getLogger("com.evdelix.billing.CDRMonitor");
    String dbName;
    int accountID;

    public CDRMonitor(String dbName,int accountID) { 
        this.dbName=dbName;
        setAccountID(accountID);
    }

    @Override
    public synchronized void handleManagerEvent(ManagerEvent e) {
        try {
            // The type is compared case-insensitively, so "cdr" also matches; every other event
            // type is ignored.
            if (!"CDR".equals(e.getType().toUpperCase())) {
                return;
            }
            
            
            CDR cdr = new CDR(getAccountID());
            cdr.setAccountCode(e.getValue("AccountCode"));
            cdr.setSource(e.getValue("Source"));
            cdr.setDestination(e.getValue("Destination"));
            cdr.setDestinationContext(e.getValue("DestinationContext"));
            cdr.setCallerID(Helper.getCallerIDFromEvent(e));
            cdr.setChannel(e.getValue("Channel"));
            cdr.setDestinationChannel(e.getValue("DestinationChannel"));
            cdr.setLastApplication(e.getValue("LastApplication"));
            cdr.setLastData(e.getValue("LastData"));
            cdr.setStartTime(CDR.getTimestampFromDateStr(e.getValue("StartTime")));
            cdr.setAnswerTime(CDR.getTimestampFromDateStr(e.getValue("AnswerTime")));
            cdr.setEndTime(CDR.getTimestampFromDateStr(e.getValue("EndTime")));
            // A missing or non-numeric Duration or BillableSeconds throws NumberFormatException,
            // which lands in the catch below, so the record is not written.
            cdr.setDuration(Integer.parseInt(e.getValue("Duration")));
            cdr.setBillableSeconds(Integer.parseInt(e.getValue("BillableSeconds")));
            String dispStr=e.getValue("Disposition");
            // The value "NO ANSWER" contains a space that is not in the enum constant name, so it
            // is mapped to NO_ANSWER; any other value must match a CDR.Disposition name exactly or
            // valueOf throws.
            if ("NO ANSWER".equals(dispStr)) {
                dispStr="NO_ANSWER";
            }
            if (dispStr==null)
            {
                log.severe("CDR record with no disposition!");
                // With no disposition the outcome is guessed from billing: 12 billable seconds
                // gives ANSWERED, 0 gives FAILED.
                if (cdr.getBillableSeconds()>0)
                {
                    dispStr="ANSWERED";
                }
                else
                {
                    dispStr="FAILED";
                }
            }
            cdr.setDisposition(Enum.valueOf(CDR.Disposition.class, dispStr));
            // A missing AMAFlags makes Enum.valueOf throw, which is caught below and skips the
            // write.
            cdr.setAMAFlags(Enum.valueOf(CDR.AMAFlags.class, e.getValue("AMAFlags")));
            final String uniqueIDStr = e.getValue("UniqueID");
            if (uniqueIDStr != null) {
                // Unlike the other fields, a bad UniqueID only logs, and the record is still
                // written without it.
                try {
                    cdr.setUniqueID(Double.parseDouble(e.getValue("UniqueID")));
                } catch (Exception ex) {
                    log.info("Could not parse unique ID in " + ex);
                }
            }
            cdr.setUserField(e.getValue("UserField"));
            cdr.setOriginator(e.getClient().getName());
                        
                // The match is case-sensitive on "MOBILE" anywhere in the code, so "SALES-MOBILE"
                // is rated 0.15 and "sales-mobile" or a null code gets 0.02.
                if (cdr.getAccountCode()!=null && cdr.getAccountCode().indexOf("MOBILE") != -1) {
                    cdr.setRate(.15);
                } else {
                    cdr.setRate( .02 );
                }
            
            cdr.write((DatabaseService) OrderlyCalls.getService(dbName));
        } 
        catch (Exception ex) {
            // The whole event is included in the log message so the dropped record can be traced.
            log.log(Level.SEVERE, "Error while handling CDR event:"+e, ex);
        }
    }

    public int getAccountID() {
        return accountID;
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

}
