/*
 * Base caller that holds the channel, the caller ID parts, the launch and transfer contexts, and a
 * creation index from a static counter. The call is never stored; it is read through the channel.
 * setCallerID splits the "name" <num> form into name and number, and setCallerIDName strips outer
 * quotes or brackets and drops placeholder names; both rebuild the display string. While the ID is
 * frozen, new numbers go only to realCallerID and name changes are dropped, until thawCallerID.
 */
package com.evdelix.acd.caller;

import com.evdelix.acd.call.Call;
import com.evdelix.acd.channel.Channel;
import com.evdelix.formatting.Helper;

import java.util.logging.Logger;

public class CallerImpl implements Caller,
		PrivilegedCaller {
	/**
	 * Gates most of the log calls; a few log lines ignore it.
	 */
	public boolean doLog = true;
	private boolean freezeCallerID = false;
	public long created = -1;
	/**
	 * Static and shared by every caller; the constructor and ACDCallerImpl.clone each take the
	 * next value.
	 */
	public static long createdIndex = 0;
	protected Logger log = Logger.getLogger("com.evdelix.acd.ACDCaller");

	/**
	 * matches caller ids of the form "name" &lt;num&gt;
	 */
	static String cidPattern = "\".*\" <.*>";
	
	private Channel channel;
	private String callerID = null;
	private String acdCallID;
	private String transferContext;
	private String context;
	
	private String callerIDName;
	private static int uniqueIDCounter = 0;

	/**
	 * this is the display version, it will include callerIDName
	 * if known
	 */
	private String callerIDDisplay;
	private String popURL;
	
	private boolean hadAGI = false;
	/**
	 * the callerID received while the caller ID was frozen
	 */
	private String realCallerID;

	@Override
	public String getPopURL() {
		return popURL;
	}

	@Override
	public void setPopURL(String popURL) {
		this.popURL = popURL;
		if (doLog) log.info("Setting popURL to "+popURL+" on "+this);
	}
	
	public CallerImpl() {
		created = createdIndex++;
	}

	@Override
	public String getACDCallID() {
		return acdCallID;
	}

	@Override
	public void setACDCallID(String id) {
		if (doLog)
			log.info(this + " setting acdCallID to " + id);
		this.acdCallID = id;
	}

	@Override
	public String getCallerID() {
		return callerID;
	}

	@Override
	public void setCallerID(String callerID) {
		if (doLog && ((callerID == null) || (this.callerID != null)))
		{
			if (callerID == null && this.callerID != null)
				Helper.stack(log);
			else if ((callerID != null || this.callerID != null)
					&& callerID.equals(this.callerID))
				log.info(this + " no change to callerID " + callerID);
			}
		// While frozen, callerID, the name and the display stay as they are; the new value is only
		// visible through getRealCallerID.
		if (freezeCallerID) {
			if (doLog) log.info("Caller ID frozen to " + this.callerID);
			realCallerID = callerID;
			return;
		}
		// An unfrozen set drops any number kept while frozen.
		realCallerID = null;
		if (doLog) log.info(this + " setting callerID to " + callerID);
		if (doLog) Helper.stack(log);
		if (callerID != null) {
			// For "\"Sales\" <1234>", i points at the closing quote, the name becomes Sales and
			// the number 1234; the stored ID is then just the number.
			if (callerID.matches(cidPattern)) {
				int i = callerID.indexOf("\" <");
				String callerIDName = callerID.substring(1, i);
				String callerIDNum = callerID.substring(i + 3, callerID.length() - 1);
				callerID = callerIDNum;
				setCallerIDName(callerIDName);
			}
		}
		this.callerID = callerID;
		// A null ID also clears the name and the display, so getCallerIDDisplay then returns null.
		if (callerID == null) {
			callerIDName = null;
			callerIDDisplay = null;
		}
		setCallerIDDisplay();
	}

	@Override
	public boolean isAttendedTransfer() {
		if (getCall() == null)
			return false;
		return getCall().isAttendedTransfer();
	}

	@Override
	public Call getCall() {
		if (getChannel() == null)
			return null;
		return getChannel().getCall();
	}

	@Override
	public String getTransferContext() {
		// Falls back to the launch context when no transfer context is set.
		if (transferContext != null)
			return transferContext;
		else
			return getContext();
	}

	@Override
	public void setTransferContext(String transferContext) {
		this.transferContext = transferContext;

	}

	@Override
	public String getContext() {
		return context;
	}

	@Override
	public void setLaunchContext(String context) {
		this.context = context;
	}

	@Override
	public boolean isUnknown() {
		return CallerHelper.isUnknown(getCallerID());
	}

	@Override
	public Channel getChannel() {
		return channel;
	}

	@Override
	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	@Override
	public Logger getLogger() {
		return log;
	}

	@Override
	public void setLogger(Logger log) {
		this.log = log;
	}

	@Override
	public String dump() {
		String ret = super.toString() + "\n" + "ACDCallID:" + getACDCallID()
				+ ",\n" + "CallerID:" + getCallerID() + ",\n" + "Channel:"
				+ getChannel() + ",\n" + "Context:" + getContext() + ",\n"
				+ "Logger:" + getLogger() + ",\n" + "PopURL:" + getPopURL()
				+ ",\n" + "TransferContext:" + getTransferContext() + ",\n"
				+ "IsUnknown:" + isUnknown();
		return ret;
	}

	/**
	 * callerIDName followed by callerID, or just callerID
	 */
	@Override
	public String getCallerIDDisplay() {
		// Builds the display on first read if no setter has built it yet.
		if (callerIDDisplay == null)
			setCallerIDDisplay();
		return callerIDDisplay;
	}
	
	@Override
	public String getCallerIDName() {
		return callerIDName;
	}

	@Override
	public void setCallerIDName(String callerIDName) {
		if (doLog)
			log.info(getChannel() + " attempt to set callerIDName to " + callerIDName);
		if (freezeCallerID) {
			if (doLog) log.info("Caller ID frozen to " + callerID + " " + this.callerIDName);
			return;
		}
		if (callerIDName == null) {
			this.callerIDName = null;
			setCallerIDDisplay();
			return;
		}
		// After stripping, an empty, "anonymous" or "unknown" name (in any case) is stored as
		// null, so the display shows only the number.
		callerIDName = stripOuter(callerIDName);
		String lc = callerIDName.toLowerCase();
		if (!"".equals(lc) && !"anonymous".equals(lc)
				&& !"unknown".equals(lc)) {
			if (doLog)
				log.info(getChannel() + " Setting callerIDName to "+ callerIDName);
			this.callerIDName = callerIDName;
			setCallerIDDisplay();
		}	else {
			this.callerIDName = null;
			setCallerIDDisplay();
		}
	}

	private void setCallerIDDisplay() {
		// A name equal to the number is not repeated: name "1234" with ID "1234" gives "1234",
		// while "Sales" gives "Sales 1234".
		if (callerIDName != null && !callerIDName.equals(callerID)) {
			callerIDDisplay = callerIDName + " " + callerID;
			log.info(this+" Setting callerIDDisplay to "+callerIDDisplay);
		} else
			callerIDDisplay = callerID;
	}
	
	/**
	 * Removes one layer of quotes, then one of angle brackets; an opening mark without its closing
	 * one is still cut, so "\"abc" becomes abc.
	 */
	private static String stripOuter(String name) {
		name = stripOuter(name, "\"", "\"");
		name = stripOuter(name, "<", ">");
		return name;
	}

	private static String stripOuter(String name, String first, String last) {
		if (!name.startsWith(first)) return name;
		name = name.substring(1);
		if (!name.endsWith(last))		return name;
		name = name.substring(0, name.length()-1);
		return name;
	}

	@Override
	public boolean hadAGI() {
		return hadAGI;
	}

	@Override
	public void setHadAGI(boolean hadAGI) {
		if (doLog)
			log.info(this + " setting hadAGI to " + hadAGI);
		this.hadAGI = hadAGI;
	}

	@Override
	public long getCreated() {
		return created;
	}
	
	
	@Override
	public void setCreated(long created) {
		this.created = created;
	}

	@Override
	public String getRealCallerID() {
		// A number received while frozen takes priority over the number shown.
		if (realCallerID != null) return realCallerID;
		return getCallerID();
	}
	
	@Override
	public void thawCallerID() {
		// Does not copy realCallerID into callerID; the next setCallerID call is needed to change
		// it.
		freezeCallerID = false;
	}
	@Override
	public void freezeCallerID() {
		log.info("Freezing callerID for "+this);
		freezeCallerID = true;
	}

	@Override
	public boolean isCallerIDFrozen() {
		return freezeCallerID;
	}
	
}
