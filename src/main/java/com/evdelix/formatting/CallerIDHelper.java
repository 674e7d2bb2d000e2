/*
 * Picks a caller ID to display from a manager event's fields, trying them in a fixed order and
 * ending with the literal Unknown, or parses a number out of a channel identifier, returning null
 * when that parsing fails.
 */
package com.evdelix.formatting;

import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;

import java.util.logging.Level;

public class CallerIDHelper  {
	public static String extractCallerIDFromEvent(ManagerEvent e,boolean preferConnectedLine) {	
		String callerID = e.getValue("CallerID");
		// A value containing unknown, in any case, is skipped so that a later field can supply a
		// real number.
		if (callerID != null && callerID.toLowerCase().indexOf("unknown")==-1) {
			return callerID;
		}
		if (preferConnectedLine) {
			callerID = e.getValue("ConnectedLineNum");
			if (callerID != null) {
				return callerID;
			}
		}
		callerID = e.getValue("CallerIDNum");
		if (callerID != null && callerID.toLowerCase().indexOf("unknown")==-1) {
			return callerID;
		}
		callerID = e.getValue("CallerIDName");
		if (callerID != null && callerID.toLowerCase().indexOf("unknown")==-1) {
			return callerID;
		}
		return "Unknown";
	}
	
	public static String extractCallerIDFromChannelID(String id) {
		try {
		    // For SIP/1234-0001 the text after the last slash is 1234-0001, the text before the
		    // last hyphen is 1234, and then non-digits are dropped; with no hyphen,
		    // substring(0,-1) throws, the catch logs it and the method returns null.
		    int i = id.lastIndexOf("/");
		    id=id.substring(i+1);
		    i=id.lastIndexOf("-");
		    id=id.substring(0,i);
		    id=Helper.stripNonNumeric(id);
		    return id;
		} catch (Exception ex) {
			Helper.log.log(Level.WARNING,"Excpetion extracting callerID from "+id,ex);
			return null;
		}
	}
}
