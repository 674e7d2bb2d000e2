/*
 * Holds one caller's identity and call bookkeeping: caller ID number and name, launch and transfer
 * contexts, ACD call ID, AGI pop URL, and the Channel it is on and queued on. setCallerID splits a
 * combined "name" <number> string into a number and a name. Every change to either of them goes
 * through setCallerIDDisplay, so the display string stays in step. While the caller ID is frozen,
 * new numbers go into realCallerID instead. The constructor takes the creation index and unique ID
 * from static counters, and most setters log to the instance logger when doLog is true.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A Caller has the details that broadly represent the caller, such as caller
 * id, the context the call arrived in, and also includes any logging
 * information that needs to be related to the caller.
 * 
 */
public class Caller {
    /**
     * Gates the info logging and stack dumps in the setters; turning it off silences them for this
     * instance only.
     */
    public boolean doLog = true;
    ManagerClient client;


    /**
     * Public flag set directly by callers; while it is true, setCallerID keeps the current number
     * and only records the incoming one in realCallerID.
     */
    public boolean freezeCallerID = false;

    /** object creation index; increases sequentially */
    public long created = -1;
    /** counter to ensure the created value increases with each object creation */
    public static long createdIndex = 0;
    /** error logger */
    protected Logger log = Logger.getLogger("com.evdelix.acd.ACDCaller");
    /**
     * Static logger for the static helpers, since extractNumberFromID has no instance logger to
     * use.
     */
    static Logger slog = Logger.getLogger("com.evdelix.acd.ACDCaller");


    /**
     * force the system to continually consider numbers unknowns; or turn off
     * for normal use
     */
    static boolean forceUnknown = false;
    /**
     * Matches a quoted name followed by a number in angle brackets, such as "Jane Doe" <496>;
     * setCallerID only splits input that fits this whole pattern.
     */
    static String cidPattern = "\".*\" <.*>";
	private Channel channel;

    /**
     * The caller's Caller ID number.
     */
    private String callerID = null;
    /**
     * The caller ID name.
     */
    private String callerIDName;
    /** Value of ACDCallID variable in Asterisk associated with this call. */
    private String acdCallID;
    /**
     * The AGI output from an AGI link (optional) is put into this variable.
     */
    private String popURL;
    /** Whether this caller had an AGI. */
    private boolean hadAGI = false;
    /**
     * Asterisk context the call came in on, needed for consistent Manager
     * Transfer action use
     */
    private String context;
    /**
     * Transfer context is used when user transfers to a voicemail; then we need
     * to transfer the caller back to the ACD, but we must not have them fall
     * back into the initial greeting. Thus the transfer context (e.g.,
     * did-context) is a copy of the ACDLaunch (e.g., default-context).
     */
    private String transferContext;

    /**
     * Source of oqUniqueID for both the constructor and changeOQUniqueID, so IDs from either path
     * come from one sequence.
     */
    private static int uniqueIDCounter = 0;
    /** Channel that this is queued on, if it is an ACD call */
    Channel queuedChannel = null;

    /** Call ID uniquely identifying this caller and call */
    private int oqUniqueID = -1; 
    
    /**
     * Cached "name number" string; setCallerIDDisplay rebuilds it whenever the name or number
     * changes, and getCallerIDDisplay rebuilds it lazily while it is null.
     */
    private String callerIDDisplay;

	/**
	 * Only written while freezeCallerID is set; getRealCallerID falls back to callerID when it is
	 * null.
	 */
	private String realCallerID;

    public String getPopURL() {
        return popURL;
    }
    public void setPopURL(String popURL) {
        this.popURL = popURL;
        // Logs only non-null values, so clearing the URL is silent.
        if (popURL != null)
            if (doLog)
               log.info(getCallerID()+" setting popURL to "+popURL);
    }

    public Caller() {
        // Post-increment: the first Caller gets created 0 and oqUniqueID 0, the next gets 1, and
        // so on.
        created = createdIndex++;
        oqUniqueID = uniqueIDCounter++;
    }

    public String getACDCallID() {
        return acdCallID;
    }
    public void setACDCallID(String acdCallID) {
        if (doLog)
            log.info(this + " setting acdCallID to " + acdCallID);
        this.acdCallID = acdCallID;
    }
    public String getCallerID() {
        return callerID;
    }
    public void setCallerID(String callerID) {

        // Dumps the calling stack before anything else, even when the ID is frozen.
        if (doLog)
            Helper.stack(log);
        
        if (freezeCallerID) {
            if (doLog)
                log.info("Caller ID frozen to "+this.callerID);
            this.realCallerID = callerID; //set the real one quietly
            // Returning here leaves callerID, callerIDName and the display untouched.
            return;
        }
        if (doLog)
            log.info(this + " setting callerID to " + callerID);

        // first break up the caller ID
        if (callerID!=null && callerID.matches(cidPattern)) {
            // Example: "\"Jane Doe\" <496>" has the quote-space-bracket at index 9, so the name is
            // substring(1, 9) = "Jane Doe" and the number is substring(12, 15) = "496", which
            // drops the closing bracket.
            int i = callerID.indexOf("\" <");
            String callerIDName = callerID.substring(1, i);
            String callerIDNum = callerID.substring(i + 3, callerID.length() - 1);

            callerID = callerIDNum;
            // setCallerIDName rebuilds the display while this.callerID still holds the old number,
            // which is why the display is built again below.
            setCallerIDName(callerIDName);
        }

        // A null or non-matching value is stored as it is, and the existing name is left in place.
        this.callerID = callerID;
	    setCallerIDDisplay(); //do it again, because either ID number or Name may have changed
    }
    /**
     * Gets the transfer context for this Caller. If no transfer context was
     * set, the current context (used at launch) is returned.
     * 
     * @return the transfer context specifically set, or the launch context, if
     *         none set.
     */
    public String getTransferContext() {
        // Falls back to the launch context, so the result is null only when neither context was
        // set.
        if (transferContext != null)
            return transferContext;
        return getContext();
    }
    /**
     * Sets the transfer context for this caller; if set, this context will be
     * used for all transfers, e.g., to the ACD queue and from there to
     * voicemail, etc.
     * 
     * @param transferContext
     */
    public void setTransferContext(String transferContext) {
        this.transferContext = transferContext;
    }
    public String getContext() {
        return context;
    }
    public void setLaunchContext(String context) {
        this.context = context;
    }
    /**
     * Check to see whether the caller ID is unknown. Better implementation is
     * to do something in the Asterisk dialplan to mask it if the numbers look
     * too much like the customer service hotline or other incoming number.
     * Currently, we assume that there's also some weird numbers in there, once
     * you remove all the parentheses and other junk, so we check for two
     * numerals.
     * 
     * This has to be static so that other code can use it without ACDMember
     * instances.
     * 
     * @param callerIDStr
     *            Caller ID to check; null results in a TRUE return value.
     * @return TRUE if it is unknown, FALSE otherwise.
     */
    public static boolean isUnknown(String callerIDStr) {
        // forceUnknown overrides every check, including for non-null numbers.
        if (forceUnknown)
            return true;
        if (callerIDStr == null)
            return true;
        // Needs at least two digits anywhere: "(0)" or "anonymous" count as unknown, while "1-2"
        // and "x12" count as known.
        if (callerIDStr.matches(".*[0-9].*[0-9].*"))
            return false;

        return true;
    }
    public boolean isUnknown() {
        // Judges the stored callerID, not realCallerID, so during a freeze the frozen number is
        // the one tested.
        return isUnknown(getCallerID());
    }
    public int getOQUniqueID() {
        return oqUniqueID;
    }
    public void setOQUniqueID(int oqUniqueID) {
        if (doLog)
            log.info(getChannel()+" Changing oqUniqueID from " + this.oqUniqueID + " to " + oqUniqueID);
        if (doLog)
            Helper.stack(log);
        this.oqUniqueID = oqUniqueID;
    }
    /**
     * Change the OQUniqueID to a new one; used for instance when we will have
     * our own AGI factory (such as for email).
     */
    public void changeOQUniqueID() {
        // Draws the next value from the constructor's counter and goes through setOQUniqueID so
        // that the change is logged.
        setOQUniqueID(uniqueIDCounter++);
    }
    public Channel getChannel() {
        return channel;
    }
    public void setChannel(Channel channel) {
        this.channel = channel;
    }
	public Logger getLogger() {
		return log;
	}
	public void setLogger(Logger log) {
		this.log = log;
	}

    public String dump() {
        // Uses getTransferContext, so the printed transfer context may be the launch context when
        // none was set.
        return super.toString() + "\n" + 
            "ACDCallID:"+getACDCallID()+",\n"+
            "CallerID:"+getCallerID()+",\n"+
            "Channel:"+getChannel()+",\n"+
            "Context:"+getContext()+",\n"+
            "Logger:"+getLogger()+",\n"+
            "OQUniqueID:"+getOQUniqueID()+",\n"+
            "PopURL:"+getPopURL()+",\n"+
            "TransferContext:"+getTransferContext()+",\n"+
            "IsUnknown:"+isUnknown();
    }
    /**
     * Pretty-format the Caller ID.
     *
     * @return caller ID name and number, e.g. "Jane Doe 496"
     */
    public String getCallerIDDisplay() {
		// Stays null when both name and number are null, so in that case the rebuild repeats on
		// every call.
		if (callerIDDisplay==null)
			setCallerIDDisplay();
		return callerIDDisplay;
    }
    
    public String getCallerIDName() {
        return callerIDName;
    }
    public void setCallerIDName(String callerIDName) {
        if (doLog)
            log.info(getChannel()+" Setting callerIDName to"+callerIDName);
        // A null name clears the stored name, and the display falls back to the bare number.
        if (callerIDName == null) {
            this.callerIDName = null;
    		setCallerIDDisplay();
            return;
        }

        // Example: "\"Unknown\"" strips to "Unknown", which lowercases to "unknown" and is then
        // dropped as no name.
        callerIDName = stripOuter(callerIDName);
        String lc = callerIDName.toLowerCase();
        // Empty, "anonymous" and "unknown", in any case, are all stored as null, so the display
        // shows only the number.
        if (!"".equals(lc) && !"anonymous".equals(lc) && !"unknown".equals(lc)) {
            if (doLog)
                log.info(getChannel()+" Setting callerIDName to"+callerIDName);
            
            this.callerIDName = callerIDName;
    		setCallerIDDisplay();
            return;
        } else {
            this.callerIDName = null;
    		setCallerIDDisplay();
            return;
        }
    }

    /**
     * Unconditionally rebuild the callerIDDisplay.
     */
	private void setCallerIDDisplay() {
		// When the name equals the number, for example both are "496", only "496" is shown; a name
		// with a null number gives "Jane null" through string concatenation.
		if (callerIDName!=null && !callerIDName.equals(callerID)) {
   			this.callerIDDisplay = callerIDName + " " + callerID;
   		} else {
   			this.callerIDDisplay = callerID;
   		}
	}
    
    /**
     * Strips the "" and &lt;&gt; from anything.
     *
     * @param variableValue "\"asdf\""
     * @return "asdf"
     */
    private static String stripOuter(String variableValue) {
        // Quotes are removed before angle brackets, so "\"<496>\"" becomes "496" but "<\"x\">"
        // keeps its quotes.
        variableValue = stripOuter(variableValue,"\"","\"");
        variableValue = stripOuter(variableValue,"<",">");
        return variableValue;
    }

    private static String stripOuter(String variableValue, String prefix, String suffix) {
        // The prefix is dropped even without a matching suffix, so "\"abc" returns "abc"; a null
        // input throws here, which is why setCallerIDName checks for null first.
        if (!variableValue.startsWith(prefix))
            return variableValue;
        variableValue = variableValue.substring(1);
        if (!variableValue.endsWith(suffix))
            return variableValue;
        variableValue = variableValue.substring(0,variableValue.length()-1);
        return variableValue;
    }

    public boolean hadAGI() {
        return hadAGI;
    }
    public void setHadAGI(boolean hadAGI) {
        if (doLog)
            log.info(this + " setting hadAGI to " + hadAGI);
        this.hadAGI = hadAGI;
    }
    
    /** extract the numbers from an ID like "Bob Smith" <rp1234> */
	public static String extractNumberFromID(String in) {
		String ret = in;
		try {
			// Returns the text between the first "<" and the next ">", so "\"Bob Smith\" <rp1234>"
			// gives "rp1234"; input without both brackets comes back unchanged.
			int i = in.indexOf("<");
			if (i==-1)
				return ret;
			int j = in.indexOf(">", i);
			if (j==-1)
				return ret;
			return in.substring(i+1,j);
		} catch (Exception e) {
			// A null input fails at indexOf, is logged here, and null is then returned.
			slog.log(Level.WARNING,"Error while extracting ID from "+in,e);
		}
		return ret;
	}

    public Caller(ManagerClient client) {
        // Delegates so that the static counters still advance for this constructor.
        this();
        this.client = client;
    }

    public ManagerClient getManagerClient() {
        return client;
    }
    public void setManagerClient(ManagerClient client) {
        this.client = client;
    }
    
    public long getCreated() {
        return created;
    }
    public void setCreated(long created) {
        this.created = created;
    }
	public String getRealCallerID() {
		// Non-null only after setCallerID was called during a freeze; otherwise the visible caller
		// ID is treated as the real one.
		if (realCallerID!=null)
			return realCallerID;
		return getCallerID();
	}
    public Channel getQueuedChannel() {
        return queuedChannel;
    }
    public void setQueuedChannel(Channel queuedChannel) {
        if (doLog)
            log.info(this + " setting queuedChannel to " + queuedChannel);
        this.queuedChannel = queuedChannel;
    }
	public void unfreezeCallerID() {
		// Only clears the flag: callerID keeps its frozen value, realCallerID is not copied back,
		// and the next setCallerID call is what replaces the number.
		this.freezeCallerID = false;
	}
}
