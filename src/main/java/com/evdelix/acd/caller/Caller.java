package com.evdelix.acd.caller;

import com.evdelix.acd.call.Call;

import java.util.logging.Logger;

/**
 * represents a caller pushed from asterisk
 */
public interface Caller  {
	public abstract String getPopURL();
	public abstract void setPopURL(String popURL);
	/**
	 * the caller id number
	 */ 
	public abstract String getCallerID();
	public abstract void setCallerID(String callerID);
	public abstract boolean isAttendedTransfer();
	public abstract Call getCall();

	/**
	 * true if the caller id is missing or withheld
	 */
	public abstract boolean isUnknown();

	/**
	 * this will be used for debugging on the individual caller
	 */
	public abstract Logger getLogger();
	public abstract void setLogger(Logger log);
	
	public abstract String dump();
	public abstract String getCallerIDDisplay();
	public abstract String getCallerIDName();
	public abstract void setCallerIDName(String name);
	long getCreated();
	void setCreated(long i);
	public abstract String getRealCallerID();
	public abstract void thawCallerID();
	public abstract void freezeCallerID();
	public abstract boolean isCallerIDFrozen();
}
