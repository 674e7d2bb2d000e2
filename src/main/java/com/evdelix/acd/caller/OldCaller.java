/*
 * Holds one caller's identity for the call center: caller ID number, display name and combined
 * display string, the ACD call ID, launch and transfer contexts, pop URL, and the channel that
 * leads to its Call. Setting a caller ID splits the quoted-name form into name and number, and
 * each accepted change to number or name recomputes the display string. While the caller ID is
 * frozen, offered numbers are kept aside as the real caller ID and offered names are dropped until
 * thawCallerID. Several setters log through a replaceable logger when doLog is set.
 */
package com.evdelix.acd.caller;

import com.evdelix.acd.call.Call;
import com.evdelix.acd.channel.Channel;
import com.evdelix.formatting.Helper;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Encapsulates a Caller to the call center. 
 * This could be an outside "regular" caller or a caller on ACDs behalf.
 */
public class OldCaller implements Caller,PrivilegedCaller {
	/**
	 * When false, this suppresses most informational logging. setCallerIDDisplay and
	 * freezeCallerID still log, and setCallerID still records a stack.
	 */
	public boolean doLog = true;
	/**
	 * While true, setCallerID and setCallerIDName leave the stored number, name and display
	 * unchanged.
	 */
	private boolean freezeCallerID = false;
	/**
	 * The constructor assigns this from the shared createdIndex, so earlier instances get lower
	 * values unless setCreated replaces them.
	 */
	public long created = -1;
	public static long createdIndex = 0;
	protected Logger log = Logger.getLogger("com.evdelix.acd.ACDCaller");
	static Logger slog = Logger.getLogger("com.evdelix.acd.ACDCaller");
	/**
	 * When true, the static isUnknown reports every number as unknown.
	 */
	static boolean forceUnknown = false;

	/**
	 * Regex for the combined form: a quoted name, a space, then a value in angle brackets, as in
	 * "Sales" <2001>.
	 */
	static String cidPattern = "\".*\" <.*>";
	
	private Channel channel;
	private String acdCallID;
	private String transferContext;
	private String context;
	private String	callerIDName;
	private static int uniqueIDCounter = 0;

	private String callerIDDisplay;
	private String callerID = null;
	private String popURL;
	/**
	 * Whether an AGI was seen on this caller.
	 */
	private boolean hadAGI = false;

	/**
	 * The caller ID offered while the caller ID was frozen.
	 */
    private String realCallerID;


	@Override
    public String getPopURL() {
		return popURL;
	}
	
	@Override
    public void setPopURL(String popURL) {
    	this.popURL = popURL;
    	if(doLog) log.info("Setting popURL to "+popURL+" on "+this);
	}

	public OldCaller() {
		created = createdIndex++;
	}
	
	/**
	 * @see com.evdelix.acd.caller.PrivilegedCaller#getACDCallID()
	 */
	@Override
    public String getACDCallID() {
		return acdCallID;
	}

	/**
	 * @see com.evdelix.acd.caller.PrivilegedCaller#setACDCallID(String)
	 */
	@Override
    public void setACDCallID(String agentCallID) {
		if(doLog) log.info(this+" setting acdCallID to "+agentCallID);
		this.acdCallID = agentCallID;
	}


	/**
	 * @see com.evdelix.acd.caller.Caller#getCallerID()
	 */
	@Override
    public String getCallerID() {
		return callerID;
	}
	
	/**
	 * @see com.evdelix.acd.caller.Caller#setCallerID(String)
	 */
	@Override
    public void setCallerID(String callerID) {
		// This block only logs. It records a stack when an existing caller ID is cleared to null,
		// and notes a repeat of the same value.
		if(doLog&&(callerID==null||this.callerID!=null)) {
			if(callerID==null&&this.callerID!=null) {
				Helper.stack(log);
			} else {
				if((callerID!=null||this.callerID!=null)&&callerID.equals(this.callerID)) {
					log.info(this+" no change to callerID "+callerID);
				}
			}
		} 
		
		// When frozen, the offered value, even null, is kept as realCallerID for getRealCallerID.
		// The callerID, name and display stay as they were.
		if(freezeCallerID) {
			if(doLog) log.info("Caller ID frozen to "+this.callerID);
		    this.realCallerID = callerID;
			return;
		}

		if(doLog) log.info(this+" setting callerID to "+callerID);
		Helper.stack(log);
		// Split a "Name" <number> caller ID into name and number
		if(callerID!=null&&callerID.matches(cidPattern)) {
			// For "Sales" <2001> (14 chars), i is 6. The name is substring(1,6) = Sales and the
			// number is substring(9,13) = 2001.
			int i = callerID.indexOf("\" <");
			String callerIDName = callerID.substring(1,i);
			String callerIDNum = callerID.substring(i+3,callerID.length()-1);
			callerID = callerIDNum;
			// setCallerIDName recomputes the display while this.callerID still holds the old
			// number; the setCallerIDDisplay call at the end of this method corrects it.
			setCallerIDName(callerIDName);
		}
		this.callerID = callerID;
		// A live update replaces any value captured while frozen.
		this.realCallerID = null;
		// Clearing the number also drops the name, so the recomputed display is null.
		if(callerID==null) {
			this.callerIDName = null;
			callerIDDisplay = null;
		}
		setCallerIDDisplay();
	}

	@Override
    public boolean isAttendedTransfer() {
		if(getCall()==null) return false;
		return getCall().isAttendedTransfer();
	}

	@Override
    public Call getCall() {
		if(getChannel()==null) return null;
		return getChannel().getCall();
	}

	/**
	 * @see com.evdelix.acd.caller.PrivilegedCaller#getTransferContext()
	 */
	@Override
    public String getTransferContext() {
		// Falls back to the launch context when no transfer context was set.
		if(transferContext!=null) return transferContext;
		return getContext();
	}

	/**
	 * @see com.evdelix.acd.caller.PrivilegedCaller#setTransferContext(String)
	 */
	@Override
    public void setTransferContext(String transferContext) {
		this.transferContext = transferContext;
	}

	/**
	 * @see com.evdelix.acd.caller.PrivilegedCaller#getContext()
	 */
	@Override
    public String getContext() {
		return context;
	}

	/**
	 * @see com.evdelix.acd.caller.PrivilegedCaller#setLaunchContext(String)
	 */
	@Override
    public void setLaunchContext(String context) {
		this.context = context;
	}

	/**
	 * Checks to see if a <b>probable</b> number indicates someone not
	 * displaying their callerID.
	 * {@link #isUnknown()}
	 * @param numberStr The string representing the number
	 * @return Does it look like the caller is unknown.
	 */
	public static boolean isUnknown(String numberStr) {
		// forceUnknown overrides every other check.
		if(forceUnknown) return true;
		if(numberStr==null) return true;
		// Any string holding at least two digits counts as known before the word checks run.
		// Anonymous 1 has one digit and is unknown, while 12 is known. The word checks ignore
		// case.
		if(numberStr.matches(".*[0-9].*[0-9].*")) return false;
		String lowerNumber = numberStr.toLowerCase();
		if("".equals(numberStr)) return true;
		if("unknown".equals(lowerNumber)) return true;
		if(lowerNumber.startsWith("anonymous")) return true;
		if("withheld".equals(lowerNumber)) return true;
		if("withheld".equals(lowerNumber)) return true;
		return false;
	}

	@Override
    public boolean isUnknown() {
		// Delegates to CallerHelper.isUnknown, not to the static method of this class.
		return CallerHelper.isUnknown(getCallerID());
	}

	/**
	 * @see com.evdelix.acd.caller.PrivilegedCaller#getChannel()
	 */
	@Override
    public Channel getChannel() {
		return channel;
	}

	/**
	 * @see com.evdelix.acd.caller.PrivilegedCaller#setChannel(Channel)
	 */
	@Override
    public void setChannel(Channel channel) {
		this.channel = channel;
	}
	
	@Override
    public java.util.logging.Logger getLogger() {
		return log;
	}
	
	@Override
    public void setLogger(java.util.logging.Logger log) {
		this.log = log;
	}

	@Override
    public String dump() {
		return super.toString()+"\n"+
			"ACDCallID:"+getACDCallID()+",\n"+
			"CallerID:"+getCallerID()+",\n"+
			"Channel:"+getChannel()+",\n"+
			"Context:"+getContext()+",\n"+
			"Logger:"+getLogger()+",\n"+
			"PopURL:"+getPopURL()+",\n"+
			"TransferContext:"+getTransferContext()+",\n"+
			"IsUnknown:"+isUnknown();
	}
	
	@Override
    public String getCallerIDDisplay() {
		// Recomputes from name and number whenever no display string is stored.
		if(callerIDDisplay==null) setCallerIDDisplay();
		return callerIDDisplay;
	}

	@Override
    public String getCallerIDName() {
		return callerIDName;
	}

	@Override
    public void setCallerIDName(String callerIDName) {
		if(doLog) log.info(getChannel()+" attempt to set callerIDName to "+callerIDName);
		if(freezeCallerID) {
			if(doLog) log.info("Caller ID frozen to "+callerID+
				 " "+this.callerIDName);
			return;
		}
		// A null name clears the stored name, so the display falls back to the bare number.
		if(callerIDName==null) {
			this.callerIDName = null;
			setCallerIDDisplay();
			return;
		}
		// Removes one outer pair of quotes, then one of angle brackets, before the placeholder
		// check. "Unknown" becomes Unknown and is stored as null, like an empty name or anonymous.
		callerIDName = stripOuter(callerIDName);
		String lc = callerIDName.toLowerCase();
		if(
				"".equals(lc)||
				"anonymous".equals(lc)||
				"unknown".equals(lc)
		) {
			this.callerIDName = null;
			setCallerIDDisplay();
			return;
		}
		if(doLog) log.info(getChannel()+" Setting callerIDName to "+callerIDName);
		this.callerIDName = callerIDName;
		setCallerIDDisplay();
	}

	private void setCallerIDDisplay() {
		// Name and number are joined only when a name exists and differs from the number. Name
		// Sales with number 2001 gives Sales 2001; a null name, or one equal to the number, gives
		// just the number.
		if((callerIDName!=null)&&(!callerIDName.equals(callerID))) {
			callerIDDisplay = callerIDName + " " + callerID;
			log.info("" + this + " Setting callerIDDisplay to " + callerIDDisplay);
		} else {
			callerIDDisplay = callerID;
		}
	}

	private static String stripOuter(String name) {
		name = stripOuter(name,"\"","\"");
		name = stripOuter(name,"<",">");
		return name;
	}

	/**
	 * Drops a leading first delimiter, then a trailing last one only if the leading one was
	 * present. A leading quote alone, as in "abc, still yields abc. Each delimiter is treated as
	 * one character.
	 */
	private static String stripOuter(String name,String first,String last) {
		if(!name.startsWith(first)) return name;
		name = name.substring(1);
		if(!name.endsWith(last)) return name;
		name = name.substring(0,name.length()-1);
		return name;
	}

	@Override
    public boolean hadAGI() {
		return hadAGI;
	}

	@Override
    public void setHadAGI(boolean hadAgi) {
		if(doLog) log.info(this+" setting hadAGI to "+hadAgi);
		this.hadAGI = hadAgi;
	}

	/**
	 * Returns the text between the first < and the next > after it, or the input unchanged when
	 * either is absent; Sales <2001> gives 2001. A null id raises inside the try, is logged as a
	 * warning, and null is returned.
	 */
	public static String extractNumberFromID(String id) {
		String ret = id;
		try {
			int i = id.indexOf("<");
			if(i==-1) return ret;
			int j = id.indexOf(">",i);
			if(j==-1) return ret;
			return id.substring(i+1,j);
		} catch (Exception e) {
			slog.log(Level.WARNING,"Error while extracting ID from "+id,e);
		}
		return ret;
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
		// Prefers the number captured while frozen and falls back to the stored caller ID.
		if(realCallerID!=null) return realCallerID;
		return getCallerID();
	}

	@Override
    public void thawCallerID() {
		// Only clears the flag. A value held in realCallerID stays there, and getRealCallerID
		// keeps returning it until the next setCallerID clears it.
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
