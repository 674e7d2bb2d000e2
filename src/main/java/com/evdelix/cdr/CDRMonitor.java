/*
 * Listens for manager events and turns each event of type CDR into a CDR record, which it writes
 * through the database service registered under dbName. Values are copied from the event fields;
 * the code derives disposition and rate itself. handleManagerEvent is synchronized, so one monitor
 * handles one event at a time.
 */
package com.evdelix.cdr;

import com.evdelix.formatting.CallerIDHelper;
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
	public CDRMonitor(String dbName, int accountID) {
		this.dbName = dbName;
		this.setAccountID(accountID);
	}
	public synchronized void handleManagerEvent(ManagerEvent e) {
		try {
			// Case-insensitive, so "cdr" and "Cdr" also pass; every other type is ignored.
			if (!"CDR".equals(e.getType().toUpperCase()))
				return;
			/* write this record to the DB */
			CDR cdr = new CDR(getAccountID());
			cdr.setAccountCode(e.getValue("AccountCode"));
			cdr.setSource(e.getValue("Source"));
			cdr.setDestination(e.getValue("Destination"));
			cdr.setDestinationContext(e.getValue("DestinationContext"));
			cdr.setCallerID(CallerIDHelper.extractCallerIDFromEvent(e,false));
			cdr.setChannel(e.getValue("Channel"));
			cdr.setDestinationChannel(e.getValue("DestinationChannel"));
			cdr.setLastApplication(e.getValue("LastApplication"));
			cdr.setLastData(e.getValue("LastData"));
			cdr.setStartTime(CDR.getTimestampFromDateStr(e.getValue("StartTime")));
			cdr.setAnswerTime(CDR.getTimestampFromDateStr(e.getValue("AnswerTime")));
			cdr.setEndTime(CDR.getTimestampFromDateStr(e.getValue("EndTime")));
			// A missing or non-numeric Duration or BillableSeconds throws here; the outer catch
			// logs it and drops the record.
			cdr.setDuration(Integer.parseInt(e.getValue("Duration")));
			cdr.setBillableSeconds(Integer.parseInt(e.getValue("BillableSeconds")));
			String dispStr = e.getValue("Disposition");
			if("NO ANSWER".equals(dispStr))
				dispStr = "NO_ANSWER";
			// With no Disposition value, billable seconds decide: for example 12 gives ANSWERED
			// and 0 gives FAILED.
			if (dispStr == null) {
				log.severe("CDR record with no disposition!");
				if (cdr.getBillableSeconds() > 0)
					dispStr = "ANSWERED";
				else
					dispStr = "FAILED";
			}
			cdr.setDisposition(Enum.valueOf(CDR.Disposition.class, dispStr));
			// A missing or unknown AMAFlags value makes valueOf throw, which drops the whole
			// record.
			cdr.setAMAFlags(Enum.valueOf(CDR.AMAFlags.class, e.getValue("AMAFlags")));
            String uniqueIDStr = e.getValue("UniqueID");
            // An unparseable UniqueID is only logged, leaving 0, which write stores as NULL.
            if (uniqueIDStr != null) {
                try {
		            cdr.setUniqueID(Double.parseDouble(e.getValue("UniqueID")));
                }
                catch(Exception ex) {
                    log.info("Could not parse unique ID in "+ex);
                }
            }
			cdr.setUserField(e.getValue("UserField"));
			cdr.setOriginator(e.getClient().getName());
			// Account codes containing "MOBILE" (case-sensitive) get rate 0.15; all others,
			// including a null code, get 0.02.
			if( cdr.getAccountCode() != null && cdr.getAccountCode().indexOf("MOBILE")!=-1 )
				cdr.setRate(.15);
			else
				cdr.setRate(.02);
			cdr.write((DatabaseService) (Object) OrderlyCalls.getService(dbName));
		}
		catch(Exception ex) {
			log.log(Level.SEVERE,"Error while handling CDR event:"+e,ex);
		}
	}
	public int getAccountID() {
		return accountID;
	}
	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}
}
