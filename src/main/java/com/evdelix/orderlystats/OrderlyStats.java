/*
 * Computes call statistics for one account from the orderlystats tables of the DatabaseService
 * named by dbName. Each instance is a bin: a date range with ValueSets for call counts, hold, talk
 * and wrap times and queue positions, plus per-agent figures. runInner fills an array of bins from
 * one grouped query whose period column picks each row's bin. quickInner wraps runInner and
 * averages the bins over repeated days or weekdays. Every database entry point holds the static
 * synch lock when synchDBCalls says so, and each query binds its placeholders in the order its
 * clauses were appended.
 */
package com.evdelix.orderlystats;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;

import gnu.trove.map.hash.THashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java class which calculates call statistics
 *
 */
@SuppressWarnings("deprecation")
public class OrderlyStats implements Cloneable, Runnable {

	/**
	 * When false, generateAuthUser clears recordingBase, so getCallsInner neither selects nor
	 * reads the recording column for that user.
	 */
	public static boolean hasRecording = true;
	
    /**
     * Filled by runInner when breakdownType is 2 or 3. Keys are the row's acdqueueid or
     * acdsubqueueid (0 for none). Each value is a new OrderlyStats holding that group's figures
     * for this bin's period.
     */
    public THashMap<Integer,OrderlyStats> subBins = null;
    public int acdqueueID =-1;
    
	/// Date range to run against
	Date start;
    Date test;
    Date end;
    /**
     * When false, generateSmartFilter2 returns an empty filter, so no query is narrowed to the
     * user's queues.
     */
    boolean doSmartFilter = true;
    /// Extra SQL filter clauses appended to queries
    String smartFilter = null;
    /**
     * The smart filter rewritten against orderlystats_agent.id, appended by getAgentInner. It is
     * null until getSmartFilter runs, and empty whenever the smart filter is empty.
     */
    String idSmartFilterForRetrievingAgentsFromAgentsTable = null;
    /**
     * The smart filter rewritten against ringingagentid. Queries append it right after
     * smartFilter, so its placeholders are bound right after smartFilter's.
     */
    String ringingIDSmartFilter = null;

    public static boolean showWarnings = false;
    /**
     * When true, non-quick runs also select wrap time and talk-plus-wrap (handle) time. These six
     * extra columns sit between talk time and entry positions, and runInner reads them under the
     * same test.
     */
    public static boolean doHandleTime = true;
	// database type whose calls must be serialized on the synch lock
	static int synchDBType = 2;
	/**
	 * Call-list types, which getCallsInner and getNumCallsInner test literally. 1 adds no
	 * condition. 2 needs an ACD entry, 3 and 5 need an agent, and 4 needs an ACD entry without an
	 * agent. 6 needs no agent and reason null or 4. 7 takes unanswered callers with no answered
	 * call in the range, and 8 a given agent's calls.
	 */
	public static final int ALL_CALLS = 1;
    public static final int ACD_CALLS = 2;
    public static final int ACD_ANSWERED = 3;
    public static final int ACD_UNANSWERED = 4;
    public static final int ANSWERED = 5;
	public static final int UNANSWERED = 6;
    public static final int UNANSWERED_CALLERS = 7;
    public static final int AGENT = 8;

	/**
	 * Histogram types, tested literally by getHistogramInner. 0 to 2 cover all calls; 3 to 6, 13,
	 * 15 and 16 answered calls; 7 to 9 unanswered calls; 10 one agent's talk time; 12 and 14
	 * OrderlyQ figures. 11 has no query there, so getHistogram returns null for it.
	 */
	public static final int CALL_TIME = 0;
	public static final int HOLD_TIME = 1;
	public static final int ENTRY_POSITION = 2;
    public static final int ANSWERED_CALL_TIME = 3;
	public static final int ANSWERED_HOLD_TIME = 4;
	public static final int ANSWERED_TALK_TIME = 5;
    public static final int ANSWERED_ENTRY_POSITION = 6;
	public static final int UNANSWERED_HOLD_TIME = 7;
	public static final int UNANSWERED_ENTRY_POSITION = 8;
    public static final int UNANSWERED_EXIT_POSITION = 9;
	public static final int AGENT_TALK_TIME = 10;
	public static final int ORDERLYQ_NUMCALLS = 11;
	public static final int ORDERLYQ_ANNOUNCED = 12;
	public static final int ORDERLYQ_CALLSTOANSWER = 13;
	public static final int ORDERLYQ_TIMEONHOLD = 14;
	public static final int WRAP_TIME = 15;
	public static final int HANDLE_TIME = 16;
	
	public static String synch = "Synch";

    /**
     * Group types for runInner. 0 and 1 number periods of interval minutes from start, 2 numbers
     * months, 3 numbers interval-minute slots of the day, and 4 numbers days of the week with
     * Sunday as 0. -1 adds no period and no group by.
     */
    public static final int HOUR_BY_HOUR = 0;
    public static final int DAY_BY_DAY = 1;
    public static final int MONTH_BY_MONTH = 2;
    public static final int HOUR_OF_DAY = 3;
    public static final int DAY_OF_WEEK = 4;
    public static final int DAY_OF_MONTH = 5;

    /**
     * Day types. 1 to 7 equal the Calendar.DAY_OF_WEEK values of Sunday to Saturday; isOK compares
     * them directly and runInner maps them to SQL day numbers 0 to 6. 8 keeps Monday to Friday,
     * and 9 keeps Saturday and Sunday.
     */
    public static final int ALLDAYS = 0;
    public static final int SUNDAYS = 1;
    public static final int MONDAYS = 2;
    public static final int TUESDAYS = 3;
    public static final int WEDNESDAYS = 4;
    public static final int THURSDAYS = 5;
    public static final int FRIDAYS = 6;
    public static final int SATURDAYS = 7;
    public static final int WEEKDAYS = 8;
    public static final int WEEKENDS = 9;

    /**
     * Equals the type getBreakdownByWrapCode passes to getBreakdown, for which getBreakdownInner
     * also reads the summed wrap time from the fourth column.
     */
    public static final int WRAPCODE = 1;

	/**
	 * Breakdown types: getBreakdownSelectPart adds acdqueueid for 2 and acdsubqueueid for 3, and
	 * runInner then also groups by that column and routes each row to a sub-bin; any other value
	 * gives one set of figures per period.
	 */
	public static final int AGGREGATED = 1;
	public static final int BY_QUEUE = 2;
	public static final int BY_GROUP = 3;

	/**
	 * tableValuesType values for printTableOrCSVValue: the time columns print their total for 0
	 * and their mean for anything else.
	 */
	public static final int MEAN = 1;
	public static final int TOTAL = 0;

	/**
	 * Column numbers taken by printTableOrCSVValue as val; the negative ones are the percentage
	 * and staffing columns, which are not divided by dn.
	 */
	public static final int ANSWERED_COLUMN = 1;
   	public static final int RETURNED_COLUMN = 2; 
	public static final int DIALLED_COLUMN = 3;
	public static final int UNRETURNED_COLUMN = 4;
	public static final int PCARD_COLUMN = 5;
	public static final int ANNOUNCED_COLUMN = 6;
	public static final int ASA_COLUMN = 7;
	public static final int UNHOLD_COLUMN = 8;
	public static final int TALK_COLUMN = 9;
	public static final int CALL_COLUMN = 10;
    public static final int PCA_COLUMN = -5;
    public static final int NEEDED_MAX_COLUMN = -50;
    public static final int NEEDED_MEAN_COLUMN = -49;
    public static final int WORKING_MAX_COLUMN = -48;
    public static final int WORKING_MEAN_COLUMN = -47;

    /**
     * Ids of the queues named INBOUND, OUTBOUND and INTERNAL, set by getQueuesInner. They are -1
     * until queues are loaded, which generateSmartFilter2 tests so it can load them first.
     */
    public int inboundACDQueueID = -1;
    public int outboundACDQueueID = -1;
    public int internalACDQueueID = -1;

    String queueDisplayName;
    /// Progress of work currently being undertaken by this class
    private int progress = 0;

	/**
	 * Set by quickInner to the bin's own range, or to the span from the first bin's start to the
	 * last bin's end when the first bin lasts under two hours.
	 */
	Timestamp startReturned;
   	Timestamp endReturned;
	/**
	 * Calls with calledback set and no agent, the second-last figure column of runInner;
	 * averageBins divides it by occurrences.
	 */
	double returned;
	/**
	 * Calls with calledback equal to 2 and no agent, the last figure column of runInner.
	 */
	double dialled;
	/**
	 * Calls with reason 4, read only by non-quick runs.
	 */
	int timedOut = 0;
	/// Unique calls received
	int uniqueCalls = 0;
    /**
     * How many times this bin's slot falls within the range, counted by quickInner for daily and
     * weekly views; with more than 1, averageBins turns the bin's counts into averages per
     * occurrence.
     */
    public int occurrences = 0;
	
	/// Set if additional info is stored against the stats period
	boolean hasNotes;

	/**
	 * Breakdown results cached by their getters after the first query; reset leaves them in place.
	 */
	Map breakdownByQueue = null;
    Map breakdownByGroup = null;
	Map breakdownByNoteCode = null;
	Map breakdownByWrapCode = null;
	Map breakdownBySourceExtension = null;

    /**
     * Filled together by getNoteAndWrapCodesInner from orderlystats_notecode and split by its type
     * column; null until first asked for.
     */
    HashMap<Integer, String> noteCodes = null;
    HashMap<Integer, String> wrapCodes = null;
    HashMap<Integer, String> logoutCodes = null;
    HashMap<Integer, String> sourceExtensions = null;

	int jumpedCallers;
	String queueName = "TEST";
	/// Single ACD Queue ID to run stats over
	int acdQueueID = 1;
	/// Array of ACD Queue IDs to run stats over
	int[] acdQueueIDs = null;
	static Logger log = Logger.getLogger("com.evdelix.orderlystats.OrderlyStats");
	/**
	 * Per 10-second hold-time bin. slas holds answered calls; retention holds calls with no agent
	 * and reason null or 4. Both are filled by slasAndRetentionInner.
	 */
	TreeMap<Integer, Integer> slas = new TreeMap<>();
	TreeMap<Integer, Integer> retention = new TreeMap<>();

	/**
	 * calls, holdTime, entryPos and exitPos carry oq and acd parts, which runInner fills
	 * separately and sumUp combines into answered, unanswered and overall figures.
	 */
	ValueSet calls = new ValueSet(true,true,true,true);
	ValueSet holdTime = new ValueSet(true,true,true,true);
	ValueSet entryPos = new ValueSet(true,true,true,true);
	ValueSet exitPos = new ValueSet(false,true,true,true);
	/**
	 * Distinct caller ids from non-quick runs, with the unknown id taken out of each count.
	 */
	ValueSet callers = new ValueSet(true,true);
	/// Value set of stats for "unknown" calls
	ValueSet unknown = new ValueSet(true,true);
	/**
	 * The answered part comes from calltime. The unanswered part takes the unanswered hold
	 * figures, so unanswered calls count their hold as call time.
	 */
	ValueSet callTime = new ValueSet(true,true);
	ValueSet talkTime = new ValueSet(true,false);
	ValueSet wrapTime = new ValueSet(true,false);
	ValueSet handleTime = new ValueSet(true,false);
	ValueSet oqCallsToAnswer = new ValueSet();
	ValueSet oqAnnounced = new ValueSet();
	/// Value set of stats for "working" agents
	ValueSet working = new ValueSet();
	/// Value set of stats for "needed" staffing
	ValueSet needed = new ValueSet();

	/**
	 * Queue name to its description, or to the name itself when the description is null; filled by
	 * getQueuesInner.
	 */
	HashMap<String, String> displayNames = new HashMap<>();

	/**
	 * Set by getCallsInner when any listed call has a subqueue id above 0; reset clears it.
	 */
	boolean hasSubQueues = false;

    /**
     * Answered calls ended by the agent (reason 1) and the rest of the answered calls, from
     * non-quick runs.
     */
    int agentHungUp = 0;
    int callerHungUp = 0;
    int orderlyQHungUp = 0;

    /** Caller hung up */
    public static final int CALLER_HUNGUP = 0;
    /** Agent hung up */
    public static final int AGENT_HUNGUP = 1;

	public static final int AGENT_LOGIN = 0;
	public static final int AGENT_LOGOUT = 1;

	/// Name of the stats database
	public static String dbName = "OrderlyStatsDB";

	/**
	 * Agents cached by getAgentInner. Every found agent is kept by id in first-seen order; only
	 * those with a null status are kept by name.
	 */
	LinkedHashMap<Integer, StatsAgent> agentsByID = new LinkedHashMap<>();
	TreeMap<String, StatsAgent> agentsByName = new TreeMap<>();

	/**
	 * Queues with a parent id, mapping id to name, replaced by each getQueuesInner. It is null
	 * until then, which getCallsInner and getNumCallsInner test so they can load it.
	 */
	LinkedHashMap<Integer, String> subQueues = null;

	/// Authenticated user viewing the stats
	AuthUser authUser;

	/**
	 * Set by getCallsInner when a listed call has oqnumcalls above 0.
	 */
	boolean isOrderlyQ = false;
	/**
	 * reqThread is the caller waiting in runBackground and procThread the executor thread running
	 * run; run notifies reqThread when it ends.
	 */
	Thread reqThread = null;
	Thread procThread = null;
	/// Background worker
	QuickBackground qb;

	/**
	* Default OrderlyStats constructor
	* @param authUser AuthUser object
	*/
	public OrderlyStats(AuthUser authUser) {
		// authUser supplies the account id, time zone and user restrictions that every query and
		// filter here reads.
		this.authUser = authUser;
	}

	/**
	* Returns the number of callers who jumped the queue
	*/
	public int getJumpedCallers() {
		return jumpedCallers;
	}

	/**
	* Sets the number of callers who jumped the queue
	* @param jumpedCallers Number of callers who jumped the queue
	* @see #getJumpedCallers
	*/
	public void setJumpedCallers(int jumpedCallers) {
		this.jumpedCallers = jumpedCallers;
	}

	public boolean hasSubQueues() {
		return hasSubQueues;
	}

	/**
	* Resets the value sets
	*/
	public void reset() {
		// Gives the fields assigned here fresh objects before a run; run(Date, Date) calls it, so
		// one instance can be reused for another range.
		slas = new TreeMap<>();
		retention = new TreeMap<>();
		calls = new ValueSet(true,true,true,true);
		holdTime = new ValueSet(true,true,true,true);
		entryPos = new ValueSet(true,true,true,true);
		exitPos = new ValueSet(false,true,true,true);
		callers = new ValueSet(true,true);
		unknown = new ValueSet(true,true);
		callTime = new ValueSet(true,true);
		talkTime = new ValueSet(true,false);
		oqCallsToAnswer = new ValueSet();
		oqAnnounced = new ValueSet();
		hasSubQueues = false;

    	agentHungUp = 0;
   		callerHungUp = 0;
    	orderlyQHungUp = 0;

		agentsByID = new LinkedHashMap<>();
		agentsByName = new TreeMap<>();
		subQueues = null;
		isOrderlyQ = false;
	}

	public ValueSet getCallers() {
		return callers;
	}

	public void setCallers(ValueSet callers) {
		this.callers = callers;
	}

	public ValueSet getOQAnnounced() {
		return oqAnnounced;
	}

	public void setOQAnnounced(ValueSet orderlyQAnnounced) {
		oqAnnounced = orderlyQAnnounced;
	}

	public ValueSet getOQCallsToAnswer() {
		return oqCallsToAnswer;
	}

	public void setOQCallsToAnswer(ValueSet orderlyQCallsToAnswer) {
		oqCallsToAnswer = orderlyQCallsToAnswer;
	}

    public class Session {

		Date start;
		Date end;
		String extension;

		public float getDuration() {
			// Seconds between start and end as a float: a session from 10:00:00.000 to
			// 10:01:30.500 gives 90500 ms, so 90.5.
			return (end.getTime()-start.getTime())/1000.0f;
		}
	}

	/**
	* Returns the agent with the given id, loading it from the database
	* the first time it is requested
	*/
	public StatsAgent getAgent(int id) {
        // Returns null when no database service is registered under dbName.
        DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
        if (cp==null) {
             return null;
        }

        // For the database type equal to synchDBType, this and every other entry point here runs
        // its inner method inside synchronized(synch). That static lock is shared by all
        // instances, so those calls run one at a time. Other types run unlocked.
        if (synchDBCalls(cp)) {
			synchronized (synch) {
				return getAgentInner(cp,id);
			}
		}
		return getAgentInner(cp,id);
	}

    private StatsAgent getAgentInner(DatabaseService cp, int id) {
		// Ids of 0 or below come from null agent columns, since ResultSet.getInt returns 0 for SQL
		// NULL; there is no agent to load.
		if (id <= 0) {
			return null;
		}

		Integer key = new Integer(id);
		// A cached agent is returned without a query. The cache lives until reset, whatever range
		// the agent was first loaded for.
		StatsAgent ret = agentsByID.get(key);
		if (ret != null) {
			return ret;
		}

		ret = new StatsAgent();

		if (cp == null) {
			return null;
		}

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// Called for its side effect: it sets idSmartFilterForRetrievingAgentsFromAgentsTable.
			// That field is null before the first call and is appended to the statement below.
			getSmartFilter();
			c = cp.getConnection();
			// Placeholders: the agent id and account id here, then those of the id filter, if it
			// is not empty.
			ps = cp.getPreparedStatement(c,"select name, description, status from orderlystats_agent where id =? and accountid=? "+idSmartFilterForRetrievingAgentsFromAgentsTable);

			int p = 1;
			ps.setInt(p++,id);
			ps.setInt(p++,authUser.accountID);

			// The filter takes start and end before its account id unless logged-out agents are
			// included, matching the two subquery forms built in generateSmartFilter2.
			if (! "".equals(idSmartFilterForRetrievingAgentsFromAgentsTable)) {
				if (!includeLoggedOutAgents) {
					ps.setTimestamp(p++,new Timestamp(getStart().getTime()));
					ps.setTimestamp(p++,new Timestamp(getEnd().getTime()));
				}
				ps.setInt(p++,authUser.accountID);
			}
			
			log.info("Agent selection statement is " + ps);
			rs = ps.executeQuery();
			if (rs.next()) {
				ret.id = id;
				ret.name = rs.getString(1);
				ret.description = rs.getString(2);
				ret.status = rs.getString(3);
				// An agent whose status is set is still cached by id and returned, but left out of
				// the by-name listing.
				if (ret.status == null) {
					agentsByName.put(ret.getName(),ret);
				}
				agentsByID.put(key,ret);
				return ret;
			}
			// No row, for example for an agent the filter excludes: nothing is cached, so the next
			// call for that id queries again.
			return null;
		}	catch (SQLException sqle) {
			log.log(Level.SEVERE,"Error in SQL",sqle);
			return null;
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE,"NullPointer in SQL",npe);
			return null;
		} catch (Exception e) {
			log.log(Level.WARNING,"Error",e);
			// Unexpected exceptions also shut the database service down, while SQL and
			// null-pointer errors are only logged. Every query method in this class follows this
			// pattern.
			cp.shutdown();
			return null;
		} finally {
			try {
        		if (rs!=null) {
					rs.close();
				}
        		if (c!=null) {
					// Runs on every path, including the returns inside try, so the connection
					// always goes back to the service.
					cp.freeConnection(c);
				}
			} catch (Exception e) {
				log.log(Level.WARNING,"Error while freeing resources",e);
			}
		}
	}

	public static AuthUser authorise(String username,String password, String dbName) {
        // Looks the email up as an account login first, then as a user login; returns null when
        // the service, the login or the password does not match.
        DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
        if (cp==null) {
             return null;
        }

        if (synchDBCalls(cp)) {
			synchronized (synch) {
				return authoriseInner(cp,username,password,dbName);
			}
		}
		return authoriseInner(cp,username,password,dbName);

	}

	/// Include agents that were logged out during the period in smart filters
	private boolean includeLoggedOutAgents;
	
	/**
	 * Runs quick once for a fixed set of bins on the shared executor. The owning OrderlyStats
	 * keeps it in qb until go sees it finish, so repeated quickBackground calls poll the same run
	 * and ignore their new arguments.
	 */
	public class QuickBackground implements Runnable {
        		
        OrderlyStats[] bins;
        	
        Timestamp start;
        Timestamp end;
        long jump;
        int groupType;
        int dayType;
        int breakdownType;
        /**
         * -1 when idle or finished, 0 while running. go and run both set 0 before the work starts,
         * so -1 seen after a start means done.
         */
        public int quickProgress = -1;

        /**
         * Set by run when the worker thread starts; while it is non-null, go only polls, and go
         * clears it after handing back finished bins.
         */
        Thread quickProcThread;
        Thread quickReqThread;			
        	
        Set<Integer> groupFilter;
        Set<Integer> noteFilter;
        Set<Integer> pauseFilter;

        /**
         * Captures the arguments for the later run; the same bins array is filled in place and
         * returned by go.
         */
        public QuickBackground(OrderlyStats[] bins, Timestamp start, Timestamp end, long jump,
                int groupType, int dayType, int breakdownType, Set<Integer> groupFilter, Set<Integer> noteFilter, Set<Integer> pauseFilter) {
            super();
            this.bins = bins;
            this.start = start;
            this.end = end;
            this.jump = jump;
            this.groupType = groupType;
            this.dayType = dayType;
            this.breakdownType = breakdownType;
            this.groupFilter = groupFilter;
            this.noteFilter = noteFilter;
            this.pauseFilter= pauseFilter;
            log.info("breakdownType is: "+breakdownType);         
            
            log.info("Created new QuickBackground " + noteFilter + " " + pauseFilter);
        }
        			
        /**
         * Executor body: fills the bins through quick, logging any exception instead of throwing
         * it.
         */
        public void run() {
        	log.info("Quick running.");
        	Helper.stack(log);
                        		
        	
       		// The worker and the calling thread both touch quickProcThread and quickReqThread, so
       		// each access takes this object's lock.
       		synchronized(this) {
        		quickProcThread = Thread.currentThread();
        	}
       		
        	quickProgress = 0;
        	try {
        		log.info("Note filter: " + noteFilter);
        		log.info("Pause filter: " + pauseFilter);
                quick(bins,start,end,jump,groupType,dayType,breakdownType, groupFilter,noteFilter,pauseFilter);
                log.info("Done quick");
            } catch (Exception e) {
            	log.log(Level.WARNING, "Exception while running report", e);
           	} finally {
            	// Set in finally, so an exception still marks the run finished and go returns the
            	// bins with whatever was filled.
            	quickProgress = -1;
            }
        	// Wakes a caller still waiting in go. go clears quickReqThread under the same lock
        	// once it stops waiting, so a late finish notifies nobody.
        	synchronized(this) {
	  	     	if (quickReqThread != null) {
	   	        	// notify needs the monitor of the object waited on, which is the caller's
	   	        	// Thread object.
	   	        	synchronized(quickReqThread) {
	   	        		quickReqThread.notify();
	   	        	}
	   		    }
        	}
       	}
        
        /**
         * Starts the run on the first call and waits up to maxWait ms. Returns the bins when the
         * run has finished, otherwise null so the caller polls again. A finished run also clears
         * qb, so the next quickBackground call starts afresh.
         */
        public OrderlyStats[] go(long maxWait) {
	        if (quickProcThread != null) {
	        	log.info("Already running quick.  Returning " + quickProgress);
	        	
	        	if (quickProgress == -1) {
	        		log.info("Quick already complete.");
	        		quickProcThread = null;
	     	        OrderlyStats.this.qb = null;	     	        
	     	        return bins;
	        	} 
	        	return null;
	        }
	        
	        log.info("Starting quick.");
	
	        // Set before execute so the check below cannot take a run that has not started for a
	        // finished one.
	        quickProgress = 0;
	        
	        ExecutorService es = Service.getExecutorService();
	        synchronized (this)
	        {
				quickReqThread = Thread.currentThread();
			}
	        es.execute(this);
	        try {
				// Wait up to maxWait for the report to finish; callers poll again otherwise
				synchronized(quickReqThread) {
					// The worker notifies while holding this same monitor. A finish after this
					// check must wait until wait releases the monitor, so the notify is not lost;
					// a finish before the check skips the wait.
					if (quickProgress != -1) {
						quickReqThread.wait(maxWait);
					}
				}
				synchronized (this)
				{
					quickReqThread = null;
				}
	        } catch (InterruptedException ie) {
	        	log.info("OrderlyStats thread interrupted.");
	        }
	        // Cleared again for the path where the wait was interrupted.
	        synchronized (this) {
				quickReqThread = null;
			}
			// -1 here means the run finished within maxWait; a slower run returns null and is
			// picked up by a later go.
			if (quickProgress == -1) {
				quickProcThread = null;
		        OrderlyStats.this.qb = null;
		        return bins;
			} 
			
			return null;
        }
	}
	
	/**
	 * One group's figures from a breakdown query: calls in the group, the answered ones (agent
	 * set) and, for wrap-code breakdowns, the summed wrap time.
	 */
	public class Breakdown {

		public int calls;
		public int answered;
		public double time;

		public String toString() {
			return ""+calls;
		}
	}

	private static AuthUser authoriseInner(DatabaseService cp, String username, String password, String dbName) {
		log.info("Authorising Full " + username);
		// A null password fails before any query.
		if(password == null) {
			return null;
		}
		if(cp == null) {
			log.severe("Could not retrieve database: " + dbName);
			return null;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection c = null;
		try {
			c = cp.getConnection();
			// Ten columns in the order generateAuthUser reads them; the second account statement
			// below must keep the same order.
			String statement = "select password, timezone, hasagents, hasCSV, hasOrderlyQ, hasCustomReport, hasDialler, recordingbase, custom, id from account where email = ?";
			log.info("Statement is " + statement);
			ps = cp.getPreparedStatement(c, statement);
			ps.setString(1, username);
			rs = ps.executeQuery();
			User user = null;
			// No account has this email, so the users table is tried. That user's password is
			// checked, then the user's account is loaded by id. The User goes into the AuthUser,
			// and generateSmartFilter2 later restricts queries to its queues.
			if(!rs.next()) {
				// Not a master account, so look the email up among the account's users
				log.info("No user in master account - try users ");
				user = User.getByEmail(username);
				if(user == null) {
					log.info("No user in user for email " + username);
					return null;
				}
				if(!password.equals(user.getPassword())) {
					log.info("Password mismatch");
					return null;
				}
				// The first result is closed before rs is reused for the account query.
				rs.close();
				statement = "select password, timezone, hasagents, hasCSV, hasOrderlyQ, hasCustomReport, hasDialler, recordingbase,custom, id from account where id = ?";
				ps = cp.getPreparedStatement(c, statement);
				ps.setInt(1, user.getAccountID());
				rs = ps.executeQuery();
				if(!rs.next()) {
					log.info("No account found for id " + user.getAccountID());
					return null;
				}
			} else {
				// An account login compares the stored password directly and keeps user null,
				// which generateSmartFilter2 treats as unrestricted.
				String plainPass = rs.getString(1);
				if(plainPass == null) {
					return null;
				}
				if(!plainPass.equals(password)) {
					return null;
				}
			}
			return generateAuthUser(rs, user);
		} catch(SQLException sqle) {
			log.log(Level.SEVERE, "Error in SQL", sqle);
		} catch(NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch(Exception e) {
			log.log(Level.WARNING, "Error", e);
			cp.shutdown();
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(c != null) {
					cp.freeConnection(c);
				}
			} catch(Exception e)  {
				log.log(Level.WARNING, "Error while freeing resources", e);
			}
		}
		// Every exception path ends here with null.
		return null;
	}
		
	/**
	 * Checks a session by account id and password hash; userID chooses the User put into the
	 * result, and the three-argument form passes -1.
	 */
	public static AuthUser authorise(int accountID, String phash, String dbName, int userID) {
		DatabaseService cp = (DatabaseService) OrderlyCalls.getService(dbName);
		if(cp == null) {
			return null;
		}

		boolean synchDBCalls = synchDBCalls(cp);		
		if(synchDBCalls) {
			synchronized(synch) {				
				return authoriseInner(cp, accountID, phash, dbName, userID);
			}
		} else {
			return authoriseInner(cp, accountID, phash, dbName, userID);			
		}
	}
	
	private static AuthUser authoriseInner(DatabaseService cp, int accountID, String phash, String dbName, int userID) {
		log.info("Authorising Bool " + accountID);
		boolean ret  = false;
		if(cp == null) {
			log.severe("Could not retrieve database: " + dbName);
			return null;
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection c = null;
		try {
			c = cp.getConnection();
			String statement = "select password, timezone, hasagents, hasCSV, hasOrderlyQ, hasCustomReport, hasDialler, recordingbase, custom, id from account where id = ?";
			ps = cp.getPreparedStatement(c, statement);
			ps.setInt(1, accountID);
			rs = ps.executeQuery();

			if(rs.next()) {
				User user = User.getByID(userID);
				String plainPass = rs.getString(1);
				// Compares the hash of the stored password with phash. generateAuthUser stores
				// that same hash as pHash, so the pHash of an earlier login passes here until the
				// password changes.
				String dbHash = generateHash(plainPass);
				if(dbHash.equals(phash)) {
					return generateAuthUser(rs, user);					
				} else {
					return null;
				}
			} else {
				log.info("No master account user");
			}
			
		} catch(SQLException sqle) {
			log.log(Level.SEVERE, "Error in SQL", sqle);
		} catch(NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch(Exception e) {
			log.log(Level.WARNING, "Error", e);
			cp.shutdown();
		} finally {
			try {
				if(rs != null) {
					rs.close();
				}
				if(c != null) {
					cp.freeConnection(c);
				}				
			} catch(Exception e)  {
				log.log(Level.WARNING, "Error while freeing resources", e);
			}
		}


		return null;
	
	}

	
	/**
	 * Reads the ten account columns in select order with one running index, so adding a column
	 * means changing the three query strings and this order together.
	 */
	private static AuthUser generateAuthUser(ResultSet rs, User user) throws SQLException {
		AuthUser authUser = new AuthUser();
		
		int column = 1;
		authUser.password = rs.getString(column++);
		authUser.pHash = generateHash(authUser.password);
		
		String timeZoneID = rs.getString(column++);
		// The has-flags are read as numbers and set to true only when above 0; otherwise the
		// AuthUser defaults stay.
		int hasAgentsInt = rs.getInt(column++);
		int hasCSVInt = rs.getInt(column++);
		int hasOrderlyQInt = rs.getInt(column++);
		authUser.hasCustomReport = rs.getInt(column++);
		authUser.hasDialler = rs.getInt(column++);
		authUser.recordingBase = rs.getString(column++);
		authUser.customReport = rs.getString(column++);
		// Recording paths are dropped for every user when hasRecording is off.
		if(!hasRecording) {
			authUser.recordingBase = null;
		}
		authUser.accountID = rs.getInt(column++);

		// A null zone keeps the AuthUser default; an unrecognised id gives GMT, as
		// TimeZone.getTimeZone does.
		if(timeZoneID != null) {
			authUser.setTimeZone(TimeZone.getTimeZone(timeZoneID));
		}
		log.info("Timezone is " + authUser.getTimeZone());
		if(hasAgentsInt > 0) {
			authUser.hasAgents = true;			
		}
		if(hasCSVInt > 0) {
			authUser.hasCSV = true;			
		}
		if(hasOrderlyQInt > 0) {
			authUser.hasOrderlyQ = true;			
		}
		authUser.setUser(user);

		return authUser;
	}


	private static String generateHash(String plainPass) {
		return Helper.getHash(plainPass);
	}

	
	public static AuthUser authorise(int accountID, String phash, String dbName) {
		return authorise(accountID, phash, dbName, -1);
	}
	
	/**
	 * Builds the filter once per instance and returns the cached text afterwards, even if the
	 * range or the queue selection changes.
	 */
	public String getSmartFilter() {
		if(smartFilter != null) {			
			return smartFilter;
		}
		smartFilter = generateSmartFilter2();
		
		// If there is no smart filter, clear idSmartFilterForRetrievingAgentsFromAgentsTable so all agents are retrieved
		if("".equals(smartFilter)) {
			// An empty filter forces both companion filters to empty as well, so callers can test
			// each one for emptiness before binding its placeholders.
			idSmartFilterForRetrievingAgentsFromAgentsTable = "";
			ringingIDSmartFilter = "";
		}
		return smartFilter;
	}
	
	public boolean getIncludeLoggedOutAgents(){
		return includeLoggedOutAgents;
	}
	
	private String generateSmartFilter2() {
		if(!doSmartFilter) {
			return "";
		}
		// The INBOUND, OUTBOUND and INTERNAL ids are needed below, so queues are loaded first when
		// those ids are still unknown.
		if(inboundACDQueueID == -1) {
			getQueues(authUser.accountID, dbName);
		}
		User user = authUser.getUser();
		// An account login carries no User and is unrestricted, as is a user with no queues.
		if(user == null) {
			return "";
		}
		Collection<Integer> queueIDs = user.getQueueIDs();
		if(queueIDs == null || queueIDs.size() == 0) {
			log.info("Unrestricted user.");
			return "";
		}
		// With several queues selected, the filter applies only if one of them is INBOUND,
		// OUTBOUND or INTERNAL. With INBOUND as 7, selecting queues 5 and 7 is filtered, but 5 and
		// 6 is not.
		if(acdQueueIDs != null && acdQueueIDs.length > 1) {
			log.info("Multiple queues selected");
			boolean foundIO = false;
			for(int i = 0; i < acdQueueIDs.length; i++) {
				int acdQueueID = acdQueueIDs[i];
				if(acdQueueID == inboundACDQueueID|| acdQueueID == outboundACDQueueID || acdQueueID == internalACDQueueID) {
					foundIO = true;
					break;				
				}				
			}
			if(!foundIO) {
				log.info("Not looking at IO - all clear");
				return "";
			}
		} else {
			// One queue: the single array entry, or acdQueueID when no array is set. Only the
			// three special queues are filtered.
			int singleID = (acdQueueIDs != null && acdQueueIDs.length == 1) ? acdQueueIDs[0] : acdQueueID;
			log.info("Single queue selected " + singleID + " " + inboundACDQueueID);
			if(singleID != inboundACDQueueID && singleID != outboundACDQueueID && singleID != internalACDQueueID) {
				log.info("We're clear - other queue");
				return "";			
			}		
		}
		LinkedHashMap<Integer,User.UserQueue> userQueues = user.getUserQueues();
		Iterator<User.UserQueue> it = userQueues.values().iterator();
		StringBuffer sb = new StringBuffer();
		sb.append("(");
		boolean firstTime = true;
		while(it.hasNext()) {
			User.UserQueue uq = it.next();
			// The three special queues are left out of the list, so a user holding INBOUND (id 7)
			// and queues 3 and 4 gives (3,4).
			if ("INBOUND".equals(uq.name) || "OUTBOUND".equals(uq.name) || "INTERNAL".equals(uq.name)) continue;
			
			if(firstTime) {
				firstTime = false;
			} else {
				sb.append(",");
			}
			sb.append(uq.acdQueueID);
		}
		sb.append(")");
		
		String userQueuesStr = sb.toString();
		
		// if userQueuesStr is "()", then the user is only assigned to "INBOUND", "OUTBOUND", or "INTERNAL" which has the same effect as Unrestricted user
		if ("()".equals(userQueuesStr)) {
			log.info("User is only assigned to INBOUND/OUTBOUND/INTERNAL queues");
			return "";
		}
		
		// Assigned only here, so it stays false unless a non-empty filter was built; every binding
		// site reads it after getSmartFilter.
		includeLoggedOutAgents = authUser.getIncludeLoggedOutAgents();
		log.info("IncludeLoggedOutAgent status is: " + includeLoggedOutAgents);
		
		// The logged-out form takes agents assigned to the user's queues and needs one
		// placeholder, the account id. The other form takes agents who answered calls in those
		// queues within the range and needs three: start, end and account id. The null branch
		// keeps calls that no agent answered.
		if(includeLoggedOutAgents) {
			String filterOnAgentIDsBasedOnUserAssignments = "(select distinct(agentid) from orderlystats_agentacdqueue where accountid = ? and acdqueueid in " + userQueuesStr + ")";
			log.info("Query is " + filterOnAgentIDsBasedOnUserAssignments);
			String ret = " and (agentid is null or agentid in " + filterOnAgentIDsBasedOnUserAssignments + ") ";
			idSmartFilterForRetrievingAgentsFromAgentsTable = " and (id is null or id in " + filterOnAgentIDsBasedOnUserAssignments + ") ";
			ringingIDSmartFilter = " and (ringingagentid is null or ringingagentid in " + filterOnAgentIDsBasedOnUserAssignments + ") ";
			return ret;
		}else{
			String main = "(select distinct(agentid) from orderlystats_call where entry > ? and entry < ? and accountid = ? and acdqueueid in " + userQueuesStr + ")";
			String ret = " and (agentid is null or agentid in " + main + ") ";
			idSmartFilterForRetrievingAgentsFromAgentsTable = " and (id is null or id in " + main + ") ";
			ringingIDSmartFilter = " and (ringingagentid is null or ringingagentid in " + main + ") ";
			return ret;
		}
	}
	
	public boolean isOrderlyQ() {
		return isOrderlyQ;
	}
	
	/**
	 * Returns SQL text with the ids written in, such as acdqueueid = 4 or acdqueueid in (3,4,9),
	 * so it adds no placeholders to bind.
	 */
	public String getACDQueueIDClause() {
		if(acdQueueIDs == null) {
			return " acdqueueid = " +  acdQueueID;
		} else {
			return " acdqueueid in " + acdQueueIDsStr;
		}
		
	}
	
	private String acdQueueIDsStr = null;
	public void setACDQueueIDs2(PreparedStatement ps, int index) throws SQLException {
		if(acdQueueIDs == null) {
				ps.setInt(index, acdQueueID);
		} else {
					ps.setString(index, acdQueueIDsStr);
		}
	}

	/**
	 * Hands the range, the current smart filter and its logged-out setting to AgentLog, so the
	 * count follows the same restriction as the other queries.
	 */
	public int getAgentLogCount(int agentID) {

		AgentLog agentLog = new AgentLog(log, dbName);
		return agentLog.getLogCount(authUser.accountID, agentID, new java.sql.Timestamp(start.getTime()), new java.sql.Timestamp(end.getTime()), 
				getSmartFilter(), this.getIncludeLoggedOutAgents());
	}

	public ArrayList<AgentLog.AgentSession> getAgentLog(
			int offset, int limit, int agentID) {
		AgentLog agentLog = new AgentLog(log, dbName);
		return agentLog.getLog(authUser.accountID, offset, limit, agentID, new java.sql.Timestamp(start.getTime()), new java.sql.Timestamp(end.getTime()), 
				getSmartFilter(), this.getIncludeLoggedOutAgents());
	}


	/**
	 * -1 for limit and agent, so getCallsInner returns up to 100000 rows.
	 */
	public ArrayList<OrderlyStatsACDCaller> getCalls(int accountID, String callerID, int offset, int type) {
		return getCalls(accountID, callerID, offset, type, -1, -1);
	}

	public ArrayList<OrderlyStatsACDCaller> getCalls(int accountID, int offset, int type, int limit, int agentID) {
		return getCalls(accountID, null, offset, type, limit, agentID);
	}

	public ArrayList<OrderlyStatsACDCaller> getCalls(int accountID, String callerID, int offset, int type, int limit,
			int agentID) {
		DatabaseService cp = (DatabaseService) OrderlyCalls.getService(dbName);
		if(cp == null) {
			return null;
		}

		boolean synchDBCalls = synchDBCalls(cp);
		if(synchDBCalls) {
			synchronized(synch) {
				return getCallsInner(cp, accountID, callerID, offset, type, limit, agentID);
			}
		} else {
			return getCallsInner(cp, accountID, callerID, offset, type, limit, agentID);
		}
	}

	
	/**
	 * Builds one select for a page of calls in the range, matching type, caller pattern and agent,
	 * and maps each row to an OrderlyStatsACDCaller.
	 */
	private ArrayList<OrderlyStatsACDCaller> getCallsInner(DatabaseService cp, int accountID, String callerID, 
			int offset, int type, int numReturn, int agentID)
	{
		// An empty search is treated as no search.
		if("".equals(callerID))
			callerID = null;
		log.info("Getting calls type "+type+" starting at "+offset);
		
		if(cp==null)
		{
			log.severe("Could not retrieve database: "+dbName);
		}
		
		PreparedStatement ps=null;
		ResultSet rs = null;
		Connection c = null;
		
		ArrayList<OrderlyStatsACDCaller> callers = new ArrayList<OrderlyStatsACDCaller>();

		String exitStr;
		
		// Database type 2 needs exit quoted in backticks; the same text is used in the select list
		// and in the type 8 sort.
		switch(cp.getDBType())
		{
		case 2:
			exitStr = "`exit`";
			break;
		default:
			exitStr = "exit";
		}		
		// Subqueue names are loaded first so that each call can be labelled through
		// getSubQueueName.
		if(subQueues == null)
			getQueues(accountID,dbName);
		try {
			c = cp.getConnection();

			// Column order here is the read order below. wrapcode, recording and music are
			// appended under the same tests used when reading, and source always comes last.
			String statement = "select "
				+ "callerID, entry, oqid, oqnumcalls, oqannounced, oqentrypos,oqexitpos, "
				+ "acdcallid, acdentry, acdqueueid, acdagents, acdentrypos,acdexitpos, "+exitStr+", "
				+ "agentid, callend, reason, wraptime, acdsubqueueid, calledback, "
				+ "ringingagentid, notecode, note";
			
			if(Helper.doWrapCodes)
				statement += ", wrapcode";

			if(authUser != null && authUser.recordingBase != null)
				statement += ",recording";
			
			if(Helper.trackMusic)
				statement += ",music";
			
			statement += ",source";
			
			statement += " from orderlystats_call where ";

			// Type conditions as listed at ALL_CALLS; each ends with and so the common conditions
			// can follow.
			if(type == 2)
			{
				statement += "(acdentry is not null) and ";
			}
			else if(type == 3 || type == 5)
			{
				statement += "(agentid is not null) and ";
			}
			else if(type == 4)
			{
				statement += "(acdentry is not null) and (agentid is null) and ";
			}
			else if(type == 6)
			{
				statement += "(agentid is null) and (reason is null or reason=4) and ";
			}
			else if(type == 7)
			{
				// Type 7 takes calls with at most one OrderlyQ call and no agent or callback, from
				// callers with no answered call in the range; unknown callers always qualify. Its
				// subquery needs two placeholders, which are bound first.
				statement += "(oqnumcalls=1 or oqnumcalls is null) and agentid is null and calledback is null and " +
						"(callerid='unknown' or callerid not in (select distinct callerid from orderlystats_call where agentid is not null and entry>? and entry<?)) "
						+ " and ";
				statement += getACDQueueIDClause()+" and ";
			}
			else if(type == 8)
			{
				// Type 8 takes calls the agent answered or was rung for; the agent id is bound
				// twice.
				statement += "(agentid = ? or ringingagentid = ?) and";
			}
			
			if(callerID != null)
				statement += " callerid like ? and ";

			int p = 1;
			
			// The common conditions follow, then the smart and ringing filters, whose placeholders
			// come after the account id.
			statement += " entry > ? and entry < ? and ";
			statement += getACDQueueIDClause()+" and accountid = ? ";

			String smartFilter = getSmartFilter();
			statement += smartFilter;
			statement += ringingIDSmartFilter;
			
			statement += " order by ";

			// Type 8 lists the agent's calls by exit time, newest first; other types use the
			// user's chosen sort.
			if(type == 8)
			{
				statement+=" "+exitStr+" ";
				statement+=" desc ";
			}
			else
			{
				// sorting on anything but the entry time adds entry as a secondary key
				boolean appendEntry = true;
				// Each listed sort field picks the column in its case; any other field sorts by
				// entry alone.
				switch(authUser.logSorter.getField())
				{
					case 10:
						statement += " acdqueueid ";
						break;
					case 11:
						statement += " callerid ";
						break;
					case 13:
						statement += " oqnumcalls ";
						break;
					case 14:
						statement += " floor(oqannounced+59/60) ";
						break;
					case 15:
						statement += " holdtime ";
						break;
					case 16:
						statement += " acdentrypos ";
						break;
					case 17:
						statement += " agentid ";
						break;
					case 18:
						statement += " talktime ";
						break;
					case 19:
						statement += " reason ";
						break;
					case 20:
						statement += " calltime ";
						break;
					case 21:
						statement += " wraptime ";
						break;
					case 22:
						statement += " notecode ";
						break;
					case 23:
						statement += " acdqueueid ";
						break;
					case 24:
						statement += " wrapcode ";
						break;
					case 26:
						statement += " source ";
						break;
					default:
						statement += " entry ";
						appendEntry = false;
						break;
				}
				// Direction 1 is ascending and any other value descending; the secondary entry
				// sort is always descending.
				switch(authUser.getLogSorter().getDirection())
				{
					case 1:
						statement += " asc ";
						break;
					default:
						statement += " desc ";
				}
				if(appendEntry)
					statement += ", entry desc";
			}

			
			statement +=" limit ? offset ?";
			
			ps = cp.getPreparedStatement(c,statement);
			// Binding follows the statement order: type 7 range, type 8 agent twice, caller
			// pattern, range, account, smart filter, ringing filter, limit and offset.
			if(type == 7)
			{
				ps.setTimestamp(p++, new java.sql.Timestamp(getStart().getTime()));
				ps.setTimestamp(p++, new java.sql.Timestamp(getEnd().getTime()));
			}
			else if(type == 8)
			{
				ps.setInt(p++, agentID);
				ps.setInt(p++,agentID);
			}
			if(callerID != null)
				ps.setString(p++,"%"+callerID+"%");
			
			ps.setTimestamp(p++, new java.sql.Timestamp(getStart().getTime()));
			ps.setTimestamp(p++, new java.sql.Timestamp(getEnd().getTime()));
			ps.setInt(p++, authUser.accountID);
			if(!"".equals(smartFilter))
			{
				if(!includeLoggedOutAgents)
				{
					ps.setTimestamp(p++,  new java.sql.Timestamp(getStart().getTime()));
					ps.setTimestamp(p++,  new java.sql.Timestamp(getEnd().getTime()));
				}	
				ps.setInt(p++, authUser.accountID);
			}
			if(!"".equals(ringingIDSmartFilter))
			{
				if(!includeLoggedOutAgents)
				{
					ps.setTimestamp(p++,  new java.sql.Timestamp(getStart().getTime()));
					ps.setTimestamp(p++,  new java.sql.Timestamp(getEnd().getTime()));
				}
				ps.setInt(p++, authUser.accountID);
			}
			if(numReturn == -1)
			{
				ps.setInt(p++, 100000); // show all, but limit to 100,000
			}
			else
			{
				ps.setInt(p++, numReturn);
			}
			ps.setInt(p++, offset);
				
			log.info("Statement: "+ps);
			rs = ps.executeQuery();

			p = 1;
			
			OrderlyStatsACDCaller caller = null;
			while(rs.next())
			{
				caller = new OrderlyStatsACDCaller();
				caller.doLog = false;
				// The column index restarts for each row and follows the select order.
				p = 1;
				
				caller.setCallerID(rs.getString(p++));
				caller.setEntry(rs.getTimestamp(p++));
				caller.setOQID(rs.getInt(p++));
				caller.setOQNumCalls(rs.getInt(p++));
				caller.setOQAnnounced(rs.getDouble(p++));
				caller.setOQEntryPos(rs.getInt(p++));
				caller.setOQExitPos(rs.getInt(p++));
				caller.setACDCallID(rs.getString(p++));
				caller.setACDEntry(rs.getTimestamp(p++));
				caller.setACDQueueID(rs.getInt(p++));
				caller.setACDAgents(rs.getInt(p++));
				caller.setACDEntryPos(rs.getInt(p++));
				caller.setACDExitPos(rs.getInt(p++));
				caller.setExit(rs.getTimestamp(p++));
				caller.setAgentID(rs.getInt(p++));
				caller.setCallEnd(rs.getTimestamp(p++));
				caller.setDBReason(rs.getInt(p++));
				caller.setWrapTime(rs.getDouble(p++));
				caller.setStatsGroupID(rs.getInt(p++));
				// Group ids above 0 get their name and mark this instance as having subqueues.
				if(caller.getStatsGroupID() > 0)
				{
					caller.setStatsGroupName(getSubQueueName(caller.getStatsGroupID()));
					hasSubQueues = true;
				}
				if(caller.getOQNumCalls() > 0)
					this.isOrderlyQ = true;
				caller.setCalledBack(rs.getInt(p++));
				caller.setRingingAgentID(rs.getInt(p++));
				int noteCode = rs.getInt(p++);
				// A null note code reads as 0 and is left unset on the caller.
				if(noteCode != 0)
					caller.setNoteCode(noteCode);
				caller.setNote(rs.getString(p++));
				// Optional columns are read under the same tests that added them to the select
				// list.
				if(Helper.doWrapCodes)
					caller.setWrapCode(rs.getInt(p++));
				if(authUser != null && authUser.recordingBase != null)
					caller.setRecording(rs.getString(p++),null);
				if(Helper.trackMusic)
					caller.setMusicTime(rs.getDouble(p++));
				int sourceExtensionID = rs.getInt(p++);
				if(sourceExtensionID != 0)
					caller.setSourceExtenID(sourceExtensionID);
				callers.add(caller);
			}
			rs.close();
		} catch(SQLException sqle) {
			log.log(Level.SEVERE,"Error in SQL",sqle);
			
		} catch(NullPointerException npe) {
			log.log(Level.SEVERE,"NullPointer in SQL",npe);
		} catch (Exception e) {
			log.log(Level.WARNING,"Error",e);
			cp.shutdown();
		} finally {
			try {
				if(rs != null)rs.close();
				if(c!=null)cp.freeConnection(c);
			} catch (Exception e) {
				log.log(Level.WARNING,"Error while freeing resources",e);
			}
		}
		// After an error the list holds the rows read so far, possibly none.
		return callers;
	}	

	
	public ArrayList<OrderlyStatsACDCaller> getCalls(int accountID, int offset, int type)
	{
		// A first page of 100 rows, with no agent.
		return getCalls(accountID,offset, type, 100, -1);
	}
	
	public int getNumCalls(int accountID, String callerID, int type)
	{
		return getNumCalls(accountID,callerID,type,-1);
	}
	
	
	public int getNumCalls(int accountID, String callerID, int type, int agentID)
	{
		DatabaseService cp = (DatabaseService) OrderlyCalls.getService(dbName);

		if(cp==null)
			return 0;
		
		if(synchDBCalls(cp))
		{
			synchronized(synch)
			{
				return getNumCallsInner(cp, accountID, callerID,  type,agentID);
			}
		}
		else
			return getNumCallsInner(cp, accountID, callerID,  type,agentID);
	}
	
	private int getNumCallsInner(DatabaseService cp, int accountID, String callerID, int type, int agentID)
	{
		// Counting serves only a caller search, so no caller id gives 0 without a query.
		if(callerID == null || "".equals(callerID))
			return 0;
		
		if(cp==null)
		{
			log.severe("Could not retrieve database: "+dbName);
		}
		
		PreparedStatement ps=null;
		ResultSet rs = null;
		Connection c = null;
		
		ArrayList<OrderlyStatsACDCaller> callers = new ArrayList<OrderlyStatsACDCaller>();
		
		if(subQueues == null)
			getQueues(accountID,dbName);
		try {
			c = cp.getConnection();

			// Type conditions follow getCallsInner's, except that type 7 has no callback test and
			// type 8 matches agentid only and binds the agent once.
			String statement = "select count(1) from orderlystats_call where ";

			if(type == 2)
			{
				statement += "(acdentry is not null) and ";
			}
			else if(type == 3 || type == 5)
			{
				statement += "(agentid is not null) and ";
			}
			else if(type == 4)
			{
				statement += "(acdentry is not null) and (agentid is null) and ";
			}
			else if(type == 6)
			{
				statement += "(agentid is null) and (reason is null or reason=4) and ";
			}
			else if(type == 7)
			{
				statement += "(oqnumcalls=1 or oqnumcalls is null) and agentid is null and (callerid='unknown' or callerid not in (select distinct callerid from orderlystats_call where agentid is not null and entry>? and entry<?))  and ";
				statement += getACDQueueIDClause()+" and ";
			}
			else if(type == 8)
			{
				statement += "agentid = ? and ";
			}
			// The caller pattern is always applied here.
			statement += " callerid like ? and ";	
			
			int p = 1;
			
			statement += " entry > ? and entry < ? and ";
			statement += getACDQueueIDClause()+" and accountid = ?";

			String smartFilter = getSmartFilter();
			statement += smartFilter;
			statement += ringingIDSmartFilter;
			
			ps = cp.getPreparedStatement(c,statement);
			if(type == 7)
			{
				ps.setTimestamp(p++, new java.sql.Timestamp(getStart().getTime()));
				ps.setTimestamp(p++, new java.sql.Timestamp(getEnd().getTime()));
			}
			if(type == 8)
			{
				ps.setInt(p++, agentID);
			}
			ps.setString(p++,"%"+callerID+"%");
			
			ps.setTimestamp(p++, new java.sql.Timestamp(getStart().getTime()));
			ps.setTimestamp(p++, new java.sql.Timestamp(getEnd().getTime()));
			ps.setInt(p++, authUser.accountID);
			if(!"".equals(smartFilter))
			{
				if(!includeLoggedOutAgents)
				{
					ps.setTimestamp(p++,  new java.sql.Timestamp(getStart().getTime()));
					ps.setTimestamp(p++,  new java.sql.Timestamp(getEnd().getTime()));
				}	
				ps.setInt(p++, authUser.accountID);
			}
			if(!"".equals(ringingIDSmartFilter))
			{
				if(!includeLoggedOutAgents)
				{
					ps.setTimestamp(p++,  new java.sql.Timestamp(getStart().getTime()));
					ps.setTimestamp(p++,  new java.sql.Timestamp(getEnd().getTime()));
				}
				ps.setInt(p++, authUser.accountID);
			}
				
			log.info("Statement: "+ps);
			rs = ps.executeQuery();

			// The single row holds the count; no row or an error gives 0.
			if(rs.next())
			{
				return rs.getInt(1);
			}
		} catch(SQLException sqle) {
			log.log(Level.SEVERE,"Error in SQL",sqle);
			
		} catch(NullPointerException npe) {
			log.log(Level.SEVERE,"NullPointer in SQL",npe);
		} catch (Exception e) {
			log.log(Level.WARNING,"Error",e);
			cp.shutdown();
		} finally {
			try {
				if(rs != null)rs.close();
				if(c!=null)cp.freeConnection(c);
			} catch (Exception e) {
				log.log(Level.WARNING,"Error while freeing resources",e);
			}
		}
		return 0;
	}	
	
	
	public TreeMap getAgentsByName() {
		return agentsByName;
	}
	
	/**
	 * Loaded together with the other code maps on first use.
	 */
	public HashMap getNoteCodes(int accountID, String dbName) {
		if (noteCodes == null) {
			getNoteAndWrapCodes(accountID, dbName);
		}
		return noteCodes;
	}

	public HashMap getWrapCodes(int accountID, String dbName) {
		log.info("Getting pause codes: " + wrapCodes);
		if (wrapCodes == null) {
			getNoteAndWrapCodes(accountID, dbName);
		}

		return wrapCodes;
	}

	public HashMap getSourceExtensions(int accountID, String dbName) {
		return getSourceExtensions(accountID, dbName, false);
	}

	public HashMap getSourceExtensions(int accountID, String dbName,
			boolean force) {
		log.info("Getting source extesnions: " + sourceExtensions);
		// force drops every cached map so all of them reload now. noteCodes is dropped on every
		// call, so a following getNoteCodes reloads all four maps even without force.
		if (force) {
			sourceExtensions = null;
			logoutCodes = null;
			wrapCodes = null;
		}
		noteCodes = null;
		if (sourceExtensions == null) {
			getNoteAndWrapCodes(accountID, dbName);
		}
		return sourceExtensions;
	}

	public HashMap getLogoutCodes(int accountID, String dbName) {
		log.info("Getting logout codes: " + logoutCodes);
		if (logoutCodes == null) {
			getNoteAndWrapCodes(accountID, dbName);
		}

		return logoutCodes;
	}

	public void getNoteAndWrapCodes(final int accountID, final String dbName) {
		DatabaseService cp = (DatabaseService) OrderlyCalls.getService(dbName);
		if (cp == null) {
			return;
		}

		if (synchDBCalls(cp)) {
			synchronized (synch) {
				// Under the lock the maps are checked again, so threads asking together load them
				// once; without the lock every call reloads.
				if (logoutCodes == null || noteCodes == null) {
					getNoteAndWrapCodesInner(cp, accountID, dbName);
				}
			}
		} else {
			getNoteAndWrapCodesInner(cp, accountID, dbName);
		}
	}

	private void getNoteAndWrapCodesInner(DatabaseService cp, int accountID,
			String dbName) {
		// All four maps are replaced before the query, so after a failed query they are empty
		// rather than null and the lazy getters do not retry.
		noteCodes = new LinkedHashMap<Integer, String>();
		wrapCodes = new LinkedHashMap<Integer, String>();
		sourceExtensions = new LinkedHashMap<Integer, String>();
		logoutCodes = new LinkedHashMap<Integer, String>();

		String statement;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection c = null;

		try {
			c = cp.getConnection();
			statement = "select id, label ";
			statement += ", type";
			statement += " from orderlystats_notecode where accountid=? order by id asc";
			ps = cp.getPreparedStatement(c, statement);
			ps.setInt(1, accountID);
			log.info("Statement is " + ps);
			rs = ps.executeQuery();
			while (rs.next()) {
				String label = rs.getString(2);
				// Rows labelled UNSET are skipped.
				if ("UNSET".equals(label)) {
					continue;
				}
				int id = rs.getInt(1);
				int type = 0;
				type = rs.getInt(3);

				log.info("Got " + id + " " + label + " " + type);
				// Type 1 is a pause (wrap) code, 2 a logout code and 3 a source extension;
				// anything else, null included, is a note code.
				if (type == 1) {
					wrapCodes.put(id, label);
				} else if (type == 2) {
					logoutCodes.put(id, label);
				} else if (type == 3){
					sourceExtensions.put(id, label);
				} else {
					noteCodes.put(id, label);
				}
			}
			rs.close();
		} catch (SQLException sqle) {
			log.log(Level.SEVERE, "Error in SQL", sqle);
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (Exception e) {
			log.log(Level.WARNING, "Error", e);
			cp.shutdown();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (c != null) {
					cp.freeConnection(c);
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Error while freeing resources", e);
			}
		}
		// Built-in pause codes, added only when the account defines its own
		if (wrapCodes != null && wrapCodes.size() > 0) {
			wrapCodes.put(0x498DA0, "Autopause");
			wrapCodes.put(0x50683, "Paused");
			wrapCodes.put(0xFFFF0000, "");
			wrapCodes.put(0x3A8373, "Manager");
		}
	}

	/**
	 * Returns top-level queues, mapping id to name, ordered by name. As side effects it fills
	 * subQueues, displayNames and the INBOUND, OUTBOUND and INTERNAL ids.
	 */
	public LinkedHashMap getQueues(int accountID, String dbName) {
		return getQueues(accountID, dbName, null);
	}

	public LinkedHashMap getQueues(int accountID, String dbName, User user) {
		DatabaseService cp = (DatabaseService) OrderlyCalls.getService(dbName);
		if (cp == null) {
			return null;
		}

		if (synchDBCalls(cp)) {
			synchronized (synch) {
				return getQueuesInner(cp, accountID, dbName, user);
			}
		} else {
			return getQueuesInner(cp, accountID, dbName, user);
		}

	}

	private LinkedHashMap getQueuesInner(DatabaseService cp, int accountID,
			String dbName, User user) {
		if (cp == null) {
			log.severe("Could not retrieve database: " + dbName);
		}

		LinkedHashMap<Integer, String> ret = new LinkedHashMap<Integer, String>();

		String statement;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Connection c = null;
		// Replaced before the query, so a failure leaves it empty rather than null.
		subQueues = new LinkedHashMap<Integer, String>();
		try {
			statement = "select id, name, parentid, description from orderlystats_acdqueue where accountid=? ";

			// A user with queue ids sees every child queue plus the top-level queues whose names
			// are among its assignments. A user with none is unrestricted and is set to null, so
			// only the account id is bound.
			if (user != null) {
				Collection<Integer> queueIDs = user.getQueueIDs();
				if (queueIDs == null || queueIDs.size() == 0) {
					log.info("User " + user.getEmail() + " is unrestricted.");
					user = null;
				} else {
					statement += " and ((parentid is not null) or (name in (select name from queue where accountid=? and id in (select queueid from userqueue where accountid=? and userid=?) )))";
				}
			}

			statement += " order by name asc";

			c = cp.getConnection();

			ps = cp.getPreparedStatement(c, statement);
			ps.setInt(1, accountID);
			if (user != null) {
				ps.setInt(2, accountID);
				ps.setInt(3, accountID);
				ps.setInt(4, user.getID());
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				String queueName = rs.getString(2);
				int id = rs.getInt(1);
				// UNSET rows are skipped before any map or id is set.
				if ("UNSET".equals(queueName)) {
					continue;
				}
				if ("INBOUND".equals(queueName)) {
					inboundACDQueueID = id;
				} else 	if ("OUTBOUND".equals(queueName)) {
					outboundACDQueueID = id;
				} else if ("INTERNAL".equals(queueName)) {
					internalACDQueueID = id;
				} 
				int parentID = rs.getInt(3);
				// A null parent reads as 0 and marks a top-level queue.
				if (parentID == 0) {
					ret.put(new Integer(id), queueName);
				} else {
					subQueues.put(new Integer(id), queueName);
				}
				String displayName = rs.getString(4);
				if (displayName != null) {
					displayNames.put(queueName, displayName);
				} else {
					displayNames.put(queueName, queueName);
				}
			}
			rs.close();
		} catch (SQLException sqle) {
			log.log(Level.SEVERE, "Error in SQL", sqle);
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (Exception e) {
			log.log(Level.WARNING, "Error", e);
			cp.shutdown();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (c != null) {
					cp.freeConnection(c);
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Error while freeing resources", e);
			}
		}
		return ret;
	}

	public void slasAndRetention() {
		DatabaseService cp = (DatabaseService) OrderlyCalls.getService(dbName);
		if (cp == null) {
			return;
		}
		if (synchDBCalls(cp)) {
			synchronized (synch) {
				slasAndRetentionInner(cp);
			}
		} else {
			slasAndRetentionInner(cp);
		}

	}

	private void slasAndRetentionInner(DatabaseService cp) {
		if (cp == null) {
			log.info("Database " + dbName + " Not Found");
			return;
		}

		String statement;
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Timestamp startTS = new Timestamp(start.getTime());
		Timestamp endTS = new Timestamp(end.getTime());
		// Both maps are cleared first, so hold bins missing from this run's result are absent
		// rather than left over from an earlier run.
		retention.clear();
		slas.clear();
		try {
			c = cp.getConnection();

			double lim = Math.max(holdTime.answered.max, holdTime.unanswered.max);
			log.info("Before Lim: "+lim);
			lim /=10;
			lim = Math.ceil(lim);
			lim *=10;
			log.info("After Lim: "+lim);

			double begin = 0;
			log.info("Begin:" + begin);

			int p = 1;
			String smartFilter = getSmartFilter();

			// Groups calls by floor(holdtime/10): a 27-second hold falls in bin 2, which covers 20
			// to 29 seconds. Column 1 counts answered calls, and column 2 counts calls with no
			// agent and reason null or 4.
			statement = "select count(case when agentid is not null then 1 else null end), "
				+ "count(case when (agentid is null) and (reason is null or reason=4) then 1 else null end), "
				+ "floor(holdtime/10) as bin from orderlystats_call where "+getACDQueueIDClause()+" and entry > ? and entry < ? "
				+ "and accountid=? "
				+ smartFilter
				+ " "
				+ ringingIDSmartFilter
				+ " group by bin";

			ps = cp.getPreparedStatement(c, statement);

			// Binding order: range, account, then the smart and ringing filter placeholders.
			ps.setTimestamp(p++, startTS);
			ps.setTimestamp(p++, endTS);
			ps.setInt(p++, authUser.accountID);
			if (!"".equals(smartFilter)) {
				if (! includeLoggedOutAgents) {
					ps.setTimestamp(p++, new Timestamp(getStart().getTime()));
					ps.setTimestamp(p++, new Timestamp(getEnd().getTime()));
				}
				ps.setInt(p++, authUser.accountID);
			}
			if (!"".equals(ringingIDSmartFilter)) {
				if (! includeLoggedOutAgents) {
					ps.setTimestamp(p++, new Timestamp(getStart().getTime()));
					ps.setTimestamp(p++, new Timestamp(getEnd().getTime()));
				}
				ps.setInt(p++, authUser.accountID);
			}

			log.info("Statement: "+ps);
			rs = ps.executeQuery();
			// Only hold bins with at least one call appear as keys.
			while (rs.next()) {
				int binNum = rs.getInt(3);
				slas.put(binNum, rs.getInt(1));
				retention.put(binNum, rs.getInt(2));
			}
			rs.close();
		} catch (SQLException sqle) {
			log.log(Level.SEVERE, "Error in SQL", sqle);
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (Exception e) {
			log.log(Level.WARNING, "Error", e);
			cp.shutdown();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (c != null) {
					cp.freeConnection(c);
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Error while freeing resources", e);
			}
		}
	}

	public void agents() {
		Iterator it = agentsByID.keySet().iterator();
		while (it.hasNext()) {
			Object key = it.next();
			StatsAgent agent = agentsByID.get(key);
			agent(agent);
		}
	}

	public void agent(StatsAgent agent) {
		log.info("---------------------");
		log.info("Name: " + agent.name);
		ValueSet time;
		// Shares are taken of this bin's answered count. A zero count gives NaN or Infinity rather
		// than an exception, since the division is floating point.
		double percent = agent.answered * 100.0F / calls.answered.count;
		log
				.info("Answered: " + agent.answered + " "
						+ percent+"%");
		double ahup = agent.agentHungUp * 100.0F / calls.answered.count;
		double chup = agent.callerHungUp * 100.0F / calls.answered.count;
		log.info("Hang Up Agent:Caller "
				+ agent.agentHungUp + ":" + agent.callerHungUp + " (" + ahup
				+ "%:" + chup +"%)");
		time = agent.talkTime;
		// Each time line prints total, min, mean, max and standard deviation, separated by
		// slashes.
		log.info("Time on Call: " + time.total + "/"
				+ time.min + "/" + time.getMean() + "/"
				+ time.max + "/" + time.getStdDev());

		time = agent.loggedInTime;
		log.info("Time Logged In: " + time.total
				+ "/" + time.min + "/" + time.getMean()
				+ "/" + time.max + "/" + time.getStdDev());
		log.info("");
	}

    /**
     * Logs the bin's overall, answered and unanswered figures in the same
     * total/min/mean/max/stddev form.
     */
    public void output() {
        ValueSet time = holdTime;

        // Overall
        log.info("Overall: " + calls.count);
        log.info("Time on Hold: " + time.total + "/" + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        time = entryPos.acd;
        log.info("Entry Position: " + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        log.info("");

        // Answered
        time = holdTime.answered;
        log.info("Answered: " + calls.answered.count);
        log.info("Time on Hold: " + time.total + "/" + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        time = talkTime;
        log.info("Time on Call: " + time.total + "/" + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        time = entryPos.acd.answered;
        log.info("Entry Position: " + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        double ahup = agentHungUp * 100.0f / calls.answered.count;
        double chup = callerHungUp * 100.0f / calls.answered.count;
        log.info("Hang Up Agent:Caller " + agentHungUp + ":" + callerHungUp + " (" + ahup + "%:" + chup + "%)");
        log.info("");

        // Unanswered
        time = holdTime.unanswered;
        log.info("Unanswered: " + calls.unanswered.count);
        log.info("Time on Hold: " + time.total + "/" + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        time = entryPos.acd.unanswered;
        log.info("Entry Position: " + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        time = exitPos.acd.unanswered;
        log.info("Exit Position: " + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        log.info("");

        // Retention
        // Retained calls / Total calls received
        double retention = calls.answered.count * 100.0d / calls.count;
        // Answered share of all calls in percent: 45 of 60 gives 75.0.
        log.info("Retention: " + retention + "%");
    }

    /**
     * Short form: all days, breakdown type 0 and no filters.
     */
    public static void quick(OrderlyStats bins[], Timestamp start, Timestamp end, long jump, int groupType) {
        quick(bins, start, end, jump, groupType, 0, 0, null, null, null);
    }

    /**
     * 0 accepts any day, 8 Monday to Friday, and 9 Saturday and Sunday. Any other value must equal
     * Calendar.DAY_OF_WEEK, where Sunday is 1 and Saturday 7. cal is moved to now, so its zone
     * decides which day it is.
     */
    public static boolean isOK(Calendar cal, long now, int dayType) {
        cal.setTimeInMillis(now);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        switch (dayType) {
            case 0: return (true);
            case 8:
                if ((dow == Calendar.SATURDAY) || (dow == Calendar.SUNDAY)) {
                    return (false); // Only Mon - Fri
                }
                return (true);
            case 9:
                if ((dow != Calendar.SATURDAY) && (dow != Calendar.SUNDAY)) {
                    return (false); // Only Sat+Sun
                }
                return (true);
        }

        if (dow != dayType) {
            return (false);
        }
        return (true);
    }
    public static void quick(OrderlyStats bins[], Timestamp start, Timestamp end, long jump, int groupType, int dayType, int breakdownType,
            Set<Integer> groupFilter, Set<Integer> noteFilter, Set<Integer> pauseFilter) {

        DatabaseService cp = (DatabaseService) (Object) OrderlyCalls.getService(dbName);
        if (cp == null) {
            return;
        }
        if (synchDBCalls(cp)) {
            synchronized(synch) {
                quickInner(cp, bins, start, end, jump, groupType, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);
            }
        }
        else {
            quickInner(cp, bins, start, end, jump, groupType, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);
        }
    }

    private static void quickInner(DatabaseService cp, OrderlyStats bins[], Timestamp start, Timestamp end, long jump, int groupType, int dayType,
            int breakdownType, Set<Integer> groupFilter, Set<Integer> noteFilter,
            Set<Integer> pauseFilter) {

        // Copied so the caller's timestamps are not changed.
        start = (Timestamp) start.clone();
        end = (Timestamp) end.clone();

        OrderlyStats stats = bins[0];
        String dbName = OrderlyStats.dbName;
        int acdQueueID = bins[0].acdQueueID;

        if (cp == null) {
            log.info("Database " + dbName + " Not Found");
            return;
        }
        Connection c = null;
        PreparedStatement ps = null, ps2 = null, ps3 = null;
        ResultSet rs = null, rs2 = null, rs3 = null;
        // Set Stats
        int i = 0;
        OrderlyStats bin = bins[0];
        long oneDay = (long) 1000 * 60 * 60 * 24;

        // Set to the user's zone for isOK's day tests.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(bin.authUser.getTimeZone());
        log.info("Running bins: " + jump + " " + noteFilter + " " + pauseFilter);
        try {
            c = cp.getConnection();
            log.info("Length: " + bins.length);
            // A jump of 0 means one run over the whole range, with no occurrence counting or
            // averaging.
            if (jump == 0) { // straight run
                // check difference between start and end times
                // if under 2 hours, the returned range spans all bins, otherwise each bin's own range is used
                boolean returnedByBin = true;
                // For example, hourly bins last under two hours, so every bin gets the whole span
                // as its returned range.
                long delta = bins[0].getEnd().getTime() - bins[0].getStart().getTime();
                if (delta < (1000 * 60 * 60 * 2)) {
                    returnedByBin = false;
                }

                for (i = 0; i < bins.length; i++) {
                    bin = bins[i];
                    if (returnedByBin) {
                        bin.startReturned = new Timestamp(bin.start.getTime());
                        bin.endReturned = new Timestamp(bin.end.getTime());
                    }
                    else {
                        bin.startReturned = new Timestamp(bins[0].start.getTime());
                        bin.endReturned = new Timestamp(bins[bins.length - 1].end.getTime());
                    }
                }
                log.info("BIN RUN");
                long interval = 0;

                if (bins.length > 1) {
                    // Minutes between the first two bin starts: 15-minute bins are 900000 ms
                    // apart, giving 15. A single bin leaves 0, which runInner turns into 60 for
                    // group types 0 and 1.
                    interval = bins[1].getStart().getTime() - bins[0].getStart().getTime();
                    interval /= 60 * 1000;
                }
                // Group and breakdown types pass through, and dayType 0 adds no day filter.
                run(start, end, true, bins, groupType, (int) interval, 0, breakdownType, groupFilter, noteFilter, pauseFilter);
                Thread.yield();
                return;
            }
            // one run over the whole range, then count how often each bin's time of day occurs.
            if (jump == oneDay) {
                // With a jump of one day, each bin is a time slot. run fills the totals with the
                // day filter, then occurrences count how often each slot fell on an accepted day.
                log.info("Start is " + start + " End is " + end);
                int j = 0;
                int lim = 100;

                boolean returnedByBin = true;
                long delta = bins[0].getEnd().getTime() - bins[0].getStart().getTime();
                if (delta < (1000 * 60 * 60 * 2)) {
                    log.info("Setting returned by bin to false.");
                    returnedByBin = false;
                }
                for (i = 0; i < bins.length; i++) {
                    bin = bins[i];
                    if (returnedByBin) {
                        bin.startReturned = new Timestamp(bin.start.getTime());
                        bin.endReturned = new Timestamp(bin.end.getTime());
                    }
                    else {
                        bin.startReturned = new Timestamp(bins[0].start.getTime());
                        bin.endReturned = new Timestamp(bins[bins.length - 1].end.getTime());
                    }
                }

                log.info("BIN RUN");
                long interval = 0;
                if (bins.length > 1) {
                    interval = bins[1].getStart().getTime() - bins[0].getStart().getTime();
                    interval /= 60 * 1000;
                }
                // Unlike the other paths, dayType reaches runInner here, which applies day filters
                // only for group type 3.
                run(start, end, true, bins, groupType, (int) interval, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);

                long startL = start.getTime();
                long endL = end.getTime();
                long now = startL;
                if (bins.length > 1) {
                    // Walks now from start to end in steps of the bin spacing. testCal keeps now's
                    // time of day but puts it on the first bin's date, so it equals the start of
                    // that slot's bin. With dayType 0, hourly bins from 09:00 over three days give
                    // each matching bin 3 occurrences.
                    long diff = bins[1].getStart().getTime() - bins[0].getStart().getTime();

                    int k = 0;
                    int oldk = 0;
                    Calendar startCal = Calendar.getInstance();
                    Calendar testCal = Calendar.getInstance();
                    startCal.setTime(bins[0].getStart());
                    while (now < endL) {
                        testCal.setTimeInMillis(now);
                        testCal.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE));
                        if (isOK(cal, now, dayType)) {
                            OrderlyStats tbin = null;
                            for (int l = 0; l < bins.length; l++) {
                                tbin = bins[l];
                                if (tbin != null) {
                                    if (tbin.start.getTime() == testCal.getTimeInMillis()) {
                                        tbin.occurrences++;
                                        break;
                                    }
                                }
                            }
                        }
                        now += diff;
                    }

                    for (int l = 0; l < bins.length; l++) {
                        bin = bins[l];
                        // Bins seen 0 or 1 times keep their totals.
                        if (bin.occurrences > 1) {
                            averageBins(bin);
                        }
                    }
                }
                return;
            }
            // Remainder of time: by day of week.
            log.info("DOW Start is " + start + " End is " + end);
            // Any other jump means day-of-week bins, filled by one run with dayType 0.
            int j = 0;
            int lim = 100;

            boolean returnedByBin = true;
            long delta = bins[0].getEnd().getTime() - bins[0].getStart().getTime();
            if (delta < (1000 * 60 * 60 * 2)) {
                returnedByBin = false;
            }
            for (i = 0; i < bins.length; i++) {
                bin = bins[i];
                if (returnedByBin) {
                    bin.startReturned = new Timestamp(bin.start.getTime());
                    bin.endReturned = new Timestamp(bin.end.getTime());
                }
                else {
                    bin.startReturned = new Timestamp(bins[0].start.getTime());
                    bin.endReturned = new Timestamp(bins[bins.length - 1].end.getTime());
                }
            }

            log.info("BIN RUN");

            long interval = 0;
            if (bins.length > 1) {
                interval = bins[1].getStart().getTime() - bins[0].getStart().getTime();
                interval /= 60 * 1000;
            }
            run(start, end, true, bins, groupType, (int) interval, 0, breakdownType, groupFilter, noteFilter, pauseFilter);

            long startL = start.getTime();
            long endL = end.getTime();
            long now = startL;
            if (bins.length > 1) {
                // Steps one day at a time. k is DAY_OF_WEEK minus 1, so Sunday is bin 0 and
                // Saturday bin 6, and a 14-day range gives every weekday 2 occurrences.
                long diff = oneDay;
                int k = 0;

                // Get day of week from start
                cal.setTime(start);
                while (now < endL) {
                    k = cal.get(Calendar.DAY_OF_WEEK) - 1;
                    log.info("Now is " + (new Date(now)) + " " + k + " " + diff);
                    bins[k].occurrences++;
                    k++;
                    if (k >= bins.length) {
                        k = 0;
                    }
                    now += diff;
                    cal.setTime(new Date(now));
                }

                for (int l = 0; l < bins.length; l++) {
                    bin = bins[l];
                    log.info("Answered: " + l + " " + bin.occurrences + " " + bin.calls.answered);
                    if (bin.occurrences > 1) {
                        averageBins(bin);
                    }
                }
                // Move Saturday's bin to the head of the list.
                OrderlyStats saturday = bins[6];
                for (int l = bins.length - 1; l >= 1; l--) {
                    bins[l] = bins[l - 1];
                }
                bins[0] = saturday;
            }
            return;
        }
        catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
            return;
        }
        catch (Exception e) {
            log.log(Level.WARNING, "Error", e);
            cp.shutdown();
            return;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (c != null) {
                    cp.freeConnection(c);
                }
            }
            catch (Exception e) {
                log.log(Level.WARNING, "Error while freeing resources", e);
            }
            log.info("Done quick.");
        }
    }

    private static void averageBins(OrderlyStats bin) {
        // Divides only the counts (calls, answered, unanswered, returned, dialled) by occurrences;
        // times, mins and maxes stay totals. Twelve answered calls over 3 occurrences become 4.0.
        int occurrences = bin.occurrences;
        log.info("Bin " + bin.start + " occurrences " + occurrences);
        bin.calls.answered.count /= (float) occurrences;
        bin.returned /= (float) occurrences;
        bin.calls.unanswered.count /= (float) occurrences;
        bin.calls.count /= (float) occurrences;
        bin.dialled /= (float) occurrences;
    }

    private static void copy(ValueSet from, ValueSet to) {
        // Adds from's figures into to. Where to is unset (-1) it takes from's value, and where
        // from is unset it keeps to's. Counts 5 and 3 give 8; mins 2 and 4 give 2.
        sumUpInner(to, from, to);
    }

    private static void sumUpInner(ValueSet vs, ValueSet vs1, ValueSet vs2) {
        // -1 marks an unset figure. Each of count, min, max and total combines vs1 and vs2, uses
        // the other when one is unset, and stays -1 when both are.
        if (vs1.count == -1) {
            vs.count = vs2.count;
        }
        else {
            if (vs2.count == -1) {
                vs.count = vs1.count;
            }
            else {
                vs.count = vs1.count + vs2.count;
            }
        }
        if (vs1.min == -1) {
            vs.min = vs2.min;
        }
        else {
            if (vs2.min == -1) {
                vs.min = vs1.min;
            }
            else {
                vs.min = Math.min(vs1.min, vs2.min);
            }
        }
        if (vs1.max == -1) {
            vs.max = vs2.max;
        }
        else {
            if (vs2.max == -1) {
                vs.max = vs1.max;
            }
            else {
                vs.max = Math.max(vs1.max, vs2.max);
            }
        }

        if (vs1.total == -1) {
            vs.total = vs2.total;
        }
        else {
            if (vs2.total == -1) {
                vs.total = vs1.total;
            }
            else {
                vs.total = vs1.total + vs2.total;
            }
        }
    }

    private static void sumUp(ValueSet vs) {
        // Order matters: the oq and acd figures come first, then answered and unanswered across oq
        // and acd, then the whole from answered and unanswered. Each step reads the values
        // combined just before it.
        if (vs.oq != null) {
            sumUpInner(vs.oq, vs.oq.answered, vs.oq.unanswered);
        }
        if (vs.acd != null) {
            sumUpInner(vs.acd, vs.acd.answered, vs.acd.unanswered);
        }
        if (vs.oq != null && vs.acd != null) {
            sumUpInner(vs.answered, vs.oq.answered, vs.acd.answered);
            sumUpInner(vs.unanswered, vs.oq.unanswered, vs.acd.unanswered);
        }

        sumUpInner(vs, vs.answered, vs.unanswered);
    }

    @Override
    public void run() {
        synchronized(this) {
            procThread = Thread.currentThread();
        }
        log.info("Set procThread to " + procThread);
        progress = 0;
        try {
            long startl = System.currentTimeMillis();
            run(start, end);
            if (acdQueueIDs != null) {
                getBreakdownByQueue();
            }

            long endl = System.currentTimeMillis();
            log.info("REPORT COMPLETE " + ((endl - startl) / 1000.0) + " s");
        }
        catch (Exception e) {
            log.log(Level.WARNING, "Exception while running report", e);
        }
        finally {
            progress = -1;
        }

        synchronized(this) {
            if (reqThread != null) {
                synchronized (reqThread) {
                    reqThread.notify();
                }
            }
        }
    }

    public int runBackground(Date start, Date end, long maxWait) {
        // Starts a run only when none has started and the last one is not finished. A finished
        // instance keeps returning -1 without rerunning until progress is set to another value.
        if (procThread == null && progress != -1) {
            log.info("No report running: " + procThread + " " + this);
            // There's no in progress report
            progress = 0;
            // to run, we need to set start and end.
            this.start = (Date) start.clone();
            this.end = (Date) end.clone();

            ExecutorService es = Service.getExecutorService();
            synchronized(this) {
                reqThread = Thread.currentThread();
            }
            es.execute(this);
            Helper.stack(log);
            try {
                // Same handshake as QuickBackground.go: the check and the wait hold the caller's
                // Thread monitor, which run also takes to notify.
                synchronized (reqThread) {
                    if (progress != -1) {
                        reqThread.wait(maxWait);
                    }
                }
                synchronized(this) {
                    reqThread = null;
                }
            }
            catch (InterruptedException ie) {
                log.info("OrderlyStats thread interrupted.");
            }
            synchronized(this) {
                reqThread = null;
            }
            log.info("Returning " + progress);

            // -1 when finished within maxWait, otherwise 0, and the caller polls again later.
            return progress;
        }
        // report already running or completed.
        log.info("Already running report.  Returning " + progress);
        if (progress == -1) {
            // return the report and clean up.
            log.info("We're done.");
            // Clearing procThread while progress is -1 leaves the instance finished, so the first
            // branch stays closed.
            procThread = null;
        }
        return progress;
    }

    public OrderlyStats[] quickBackground(OrderlyStats bins[], Timestamp start, Timestamp end, long jump, int groupType, int dayType, long maxWait, Set<Integer> groupFilter, Set<Integer> noteFilter, Set<Integer> pauseFilter) {
        if (qb == null) {
            // Uses breakdown type 1. The arguments are taken only when no run is pending; later
            // calls just poll qb.
            qb = new QuickBackground(bins, start, end, jump, groupType, dayType, 1, groupFilter, noteFilter, pauseFilter);
        }
        return qb.go(maxWait);
    }

    public OrderlyStats[] quickBackground(OrderlyStats bins[], Timestamp start, Timestamp end, long jump, int groupType, int dayType, int breakdownType, long maxWait, Set<Integer> groupFilter, Set<Integer> noteFilter, Set<Integer> pauseFilter) {
        if (qb == null) {
            // Same, with the breakdown type given by the caller.
            qb = new QuickBackground(bins, start, end, jump, groupType, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);
        }
        return qb.go(maxWait);
    }

    public void run(Date start, Date end) {
        // Copies the dates, clears earlier results and runs this instance as the only bin, with no
        // grouping.
        this.start = (Date) start.clone();
        this.end = (Date) end.clone();
        reset();
        // These arguments map to groupType -1, breakdownType 1 and interval 0 in the
        // seven-argument form.
        run(start, end, false, new OrderlyStats[] {
                    this}, -1, 1, 0);
    }

    /**
     * Takes breakdownType before interval, the reverse of the eleven-argument form, and reorders
     * them when passing them on.
     */
    public static void run(Date start, Date end, boolean isQuick, OrderlyStats bins[], int groupType, int breakdownType, int interval) {
        run(start, end, isQuick, bins, groupType, interval, 0, breakdownType, null, null, null);
    }

    public static void run(Date start, Date end, boolean isQuick, OrderlyStats bins[], int groupType, int interval, int dayType, int breakdownType,
            Set<Integer> groupFilter, Set<Integer> noteFilter, Set<Integer> pauseFilter) {
        DatabaseService cp = (DatabaseService) (Object) OrderlyCalls.getService(dbName);
        if (cp == null) {
            return;
        }

        if (synchDBCalls(cp)) {
            synchronized(synch) {
                runInner(cp, start, end, isQuick, bins, groupType, interval, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);
            }
        }
        else {
            runInner(cp, start, end, isQuick, bins, groupType, interval, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);
        }
    }

  /**
   * Fills the bins from one grouped query. Unless the run is quick, it then adds SLA bins and
   * per-agent talk, hang-up and login figures to the last bin.
   */
  public static void runInner(DatabaseService cp, Date start, Date end, boolean isQuick, OrderlyStats[] bins, int groupType, int interval, int dayType, int breakdownType, Set<Integer> groupFilter, Set<Integer> noteFilter, Set<Integer> pauseFilter)
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    PreparedStatement ps2 = null;
    ResultSet rs2 = null;

    if (cp == null) return;

    if (cp == null) {
      log.info("Database " + dbName + " Not Found");
      return;
    }

    Connection c = null;

    log.info("Pause Filter: " + pauseFilter);
    try
    {
      c = cp.getConnection();

      PreparedStatement ps3 = null;
      Timestamp startTS = new Timestamp(start.getTime());
      Timestamp endTS = new Timestamp(end.getTime());
      // The first bin supplies the queue clause, smart filters, time zone and account for the
      // whole query, so all bins must share them.
      OrderlyStats bin = bins[0];

      String exitStr = null;
      switch (cp.getDBType()) {
      case 2:
        exitStr = "`exit`"; break;
      default:
        exitStr = "exit";
      }

      log.info("DB TYPE: " + cp.getDBType() + " DayType: " + dayType + " breakdownType " + breakdownType);
      // First block, read in this order below: count, sum, min and max of OrderlyQ hold for
      // answered calls and for unanswered calls (no agent, reason null or 4). The same four follow
      // for ACD hold, then for answered call time. Then come all calls and the announced, working
      // and needed figures.
      String statementStr = "select count(case when oqholdtime is not null and agentid is not null then 1 else null end)," +
        "sum(case when oqholdtime is not null and agentid is not null then oqholdtime else null end), " +
        "min(case when oqholdtime is not null and agentid is not null then oqholdtime else null end), " +
        "max(case when oqholdtime is not null and agentid is not null then oqholdtime else null end), " +
        "count(case when oqholdtime is not null and (agentid is null) and (reason is null or reason = 4) then 1 else null end)," +
        "sum(case when oqholdtime is not null and agentid is null and (reason is null or reason = 4) then oqholdtime else null end), " +
        "min(case when oqholdtime is not null and agentid is null and (reason is null or reason = 4) then oqholdtime else null end), " +
        "max(case when oqholdtime is not null and agentid is null and (reason is null or reason = 4) then oqholdtime else null end), " +
        "count(case when acdholdtime is not null and agentid is not null then 1 else null end)," +
        "sum(case when acdholdtime is not null and agentid is not null then acdholdtime else null end), " +
        "min(case when acdholdtime is not null and agentid is not null then acdholdtime else null end), " +
        "max(case when acdholdtime is not null and agentid is not null then acdholdtime else null end), " +
        "count(case when acdholdtime is not null and agentid is null and (reason is null or reason = 4) then 1 else null end)," +
        "sum(case when acdholdtime is not null and agentid is null and (reason is null or reason = 4) then acdholdtime else null end), " +
        "min(case when acdholdtime is not null and agentid is null and (reason is null or reason = 4) then acdholdtime else null end), " +
        "max(case when acdholdtime is not null and agentid is null and (reason is null or reason =4) then acdholdtime else null end), " +
        "count(case when agentid is not null then 1 else null end)," +
        "sum(case when agentid is not null then calltime else null end), " +
        "min(case when agentid is not null then calltime else null end), " +
        "max(case when agentid is not null then calltime else null end), " +
        "count(1),count(oqannounced),sum(oqannounced), min(oqannounced), max(oqannounced), " +
        "count(working), sum(working), min(working),max(working), count(needed), sum(needed), min(needed),max(needed), ";
      // Non-quick extras: a note count, OrderlyQ calls-to-answer figures, jumped calls (reason 3),
      // unknown-caller splits and distinct caller counts.
      if (!isQuick) {
        statementStr = statementStr + "count(case when note is not null then 1 else null end)," +
          "count(case when agentid is not null then 1 else null end)," +
          "sum(case when agentid is not null then oqnumcalls else null end), " +
          "min(case when agentid is not null then oqnumcalls else null end), " +
          "max(case when agentid is not null then oqnumcalls else null end), " +
          "count(case when reason=3 and reason is not null then 1 else null end), " +
          "count(case when agentid is not null and callerID='unknown' then 1 else null end), " +
          "count(case when agentid is null and reason is null and callerID='unknown' then 1 else null end), " +
          "count(case when agentid is null and reason is not null and reason=3 and callerID='unknown' then 1 else null end), " +
          "count(distinct(case when ((agentid is not null) or (calledback is not null)) then callerID else null end)), " +
          "count(distinct(case when agentid is null and reason is not null and reason = 3 then callerID else null end)), " +
          "count(distinct(callerID)), ";
      }
      // Talk time columns are selected in every run.
      statementStr = statementStr + "sum(talktime),min(talktime),max(talktime)";
      if (!isQuick) {
        // Six wrap and handle columns; a null wrap time counts as 0 in handle time.
        if (doHandleTime) {
          statementStr = statementStr + ",sum(wraptime),min(wraptime),max(wraptime),sum(talktime+(case when wraptime is null then 0 else wraptime end)),min(talktime+(case when wraptime is null then 0 else wraptime end)),max(talktime+(case when wraptime is null then 0 else wraptime end))";
        }
        // Entry positions for answered and unanswered calls, exit positions for unanswered calls,
        // then agent hang-ups (reason 1) and timeouts (reason 4).
        statementStr = statementStr + ", sum(case when agentid is not null then acdentrypos else null end), " +
          "min(case when agentid is not null then acdentrypos else null end), " +
          "max(case when agentid is not null then acdentrypos else null end), " +
          "sum(case when agentid is null and (reason is null or reason=4) then acdentrypos else null end), " +
          "min(case when agentid is null and (reason is null or reason=4) then acdentrypos else null end), " +
          "max(case when agentid is null and (reason is null or reason=4) then acdentrypos else null end), " +
          "sum(case when agentid is null and (reason is null or reason=4) then acdexitpos else null end), " +
          "min(case when agentid is null and (reason is null or reason=4) then acdexitpos else null end), " +
          "max(case when agentid is null and (reason is null or reason=4) then acdexitpos else null end), " +
          "count(case when reason is not null and reason = 1 then 1 else null end), " +
          "count(case when reason = 4 then 1 else null end) ";
      }

      // Returned and dialled are the last two figure columns, read at the end of each row.
      statementStr = statementStr + ", count(case when calledback is not null and agentid is null then 1 else null end)";

      statementStr = statementStr + ", count(case when calledback = 2 and agentid is null then 1 else null end) ";

      log.info("Before Switch groupType: " + groupType + " breakdownType: " + breakdownType);
      // The period column numbers each row's bin. It is written in one of three SQL forms by
      // database type, and each form's placeholders are bound in the switch below.
      switch (groupType)
      {
      case 0:
      case 1:
        switch (cp.getDBType()) {
        case 2:
          // Seconds since start divided by the period length in seconds. With a 15-minute interval
          // the divisor is 900, and a call 40 minutes in gets floor(2400/900) = 2.
          statementStr = statementStr + ", floor((unix_timestamp(entry)-unix_timestamp(?))/?) as period ";
          break;
        case 4:
          statementStr = statementStr + ", floor(" + 
            "timestampdiff(SQL_TSI_SECOND,?,entry)" + 
            "/?) as period ";
          break;
        default:
          statementStr = statementStr + ", floor((extract(epoch from entry - ?))/ ? ) as period "; break;
        }

        statementStr = statementStr + getBreakdownSelectPart(breakdownType);
        break;
      case 2:
        switch (cp.getDBType()) {
        case 2:
        case 4:
          // Months as year times 12 plus month minus 1. The default form reads entry in the user's
          // zone through two placeholders, bound below for database type 1.
          statementStr = statementStr + ", ((extract(year from entry)*12) + extract(month from entry) -1) as period ";
          break;
        default:
          statementStr = statementStr + ", ((extract(year from entry at time zone ? )*12) + extract(month from entry at time zone ?) -1) as period "; break;
        }

        statementStr = statementStr + getBreakdownSelectPart(breakdownType);
        break;
      case 3:
        switch (cp.getDBType()) {
        case 2:
        case 4:
          // Minute of the day divided by interval: 10:45 with 30-minute slots gives floor(645/30)
          // = 21.
          statementStr = statementStr + ", floor(((extract(HOUR from entry)*60) + extract(MINUTE from entry)) / ?) as period ";
          break;
        default:
          statementStr = statementStr + ", floor((extract(hour from entry at time zone ? )*60 + extract(minute from entry at time zone ? )) / ?) as period "; break;
        }

        statementStr = statementStr + getBreakdownSelectPart(breakdownType);
        break;
      case 4:
        switch (cp.getDBType()) {
        case 2:
        case 4:
          // Day of the week with Sunday as 0, in both forms.
          statementStr = statementStr + ", dayofweek(entry)-1 as period "; break;
        default:
          statementStr = statementStr + ", extract(dow from entry at time zone ? ) as period "; break;
        }

        statementStr = statementStr + getBreakdownSelectPart(breakdownType);
      }

      // Queue ids are written in by getACDQueueIDClause; the range and account are placeholders.
      statementStr = statementStr + " from orderlystats_call where " + bin.getACDQueueIDClause() + " and entry > ? and entry < ? and accountid=? ";

      if ((groupFilter != null) && (groupFilter.size() > 0)) {
        // Filter ids are written into the text, not bound, and 0 adds calls with no subqueue. A
        // set holding 0 and 5 gives and (acdsubqueueid in (0,5) or acdsubqueueid is null).
        statementStr = statementStr + " and (acdsubqueueid in (";
        for (Iterator<Integer> it = groupFilter.iterator(); it.hasNext(); ) {
          statementStr = statementStr + it.next();
          if (it.hasNext())
            statementStr = statementStr + ",";
        }
        statementStr = statementStr + ") ";
        if (groupFilter.contains(Integer.valueOf(0))) {
          statementStr = statementStr + " or acdsubqueueid is null ";
        }
        statementStr = statementStr + ") ";
      }

      if ((noteFilter != null) && (noteFilter.size() > 0)) {
        // Same form for note codes, with 0 standing for calls with no note code.
        statementStr = statementStr + " and (notecode in (";
        for (Iterator<Integer> it = noteFilter.iterator(); it.hasNext(); ) {
          statementStr = statementStr + it.next();
          if (it.hasNext())
            statementStr = statementStr + ",";
        }
        statementStr = statementStr + ") ";
        if (noteFilter.contains(Integer.valueOf(0))) {
          statementStr = statementStr + " or notecode is null ";
        }
        statementStr = statementStr + ") ";
      }

      if ((pauseFilter != null) && (pauseFilter.size() > 0)) {
        // Same form for pause codes, with 0 standing for calls with none.
        statementStr = statementStr + " and (wrapcode in (";
        for (Iterator<Integer> it = pauseFilter.iterator(); it.hasNext(); ) {
          statementStr = statementStr + it.next();
          if (it.hasNext())
            statementStr = statementStr + ",";
        }
        statementStr = statementStr + ") ";
        if (pauseFilter.contains(Integer.valueOf(0))) {
          statementStr = statementStr + " or wrapcode is null ";
        }
        statementStr = statementStr + ") ";
      }

      // The day filter applies only to slots of the day. Day types 1 to 7 filter one day through a
      // placeholder; 8 and 9 use fixed lists for weekdays (1 to 5) and weekends (0 and 6).
      if ((dayType != 0) && (groupType == 3)) {
        switch (dayType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          switch (cp.getDBType()) {
          case 2:
          case 4:
            statementStr = statementStr + " and dayofweek(entry)-1 = ? ";
            break;
          default:
            statementStr = statementStr + " and extract(dow from entry at time zone ?) = ? "; break;
          }break;
        case 8:
          switch (cp.getDBType()) {
          case 2:
          case 4:
            statementStr = statementStr + " and dayofweek(entry)-1 in (1,2,3,4,5) ";
            break;
          default:
            statementStr = statementStr + " and extract(dow from entry at time zone ?) in (1,2,3,4,5) "; break;
          }break;
        case 9:
          switch (cp.getDBType()) {
          case 2:
          case 4:
            statementStr = statementStr + " and dayofweek(entry)-1 in (0,6) ";
            break;
          default:
            statementStr = statementStr + " and extract(dow from entry at time zone ?) in (0,6) "; break;
          }break;
        }
      }

      String smartFilter = bin.getSmartFilter();
      log.info("Smartfilter is " + smartFilter + " ringing " + bin.ringingIDSmartFilter);
      // The smart filters come last in the where clause, so their placeholders are bound last.
      statementStr = statementStr + smartFilter;
      statementStr = statementStr + bin.ringingIDSmartFilter;
      // groupType -1 has no period and no grouping, so the query returns a single row for the
      // whole range.
      if (groupType != -1) {
        log.info("BreakdownType is::: " + breakdownType);
        if (breakdownType == 2)
          statementStr = statementStr + " group by period, acdqueueid order by period, acdqueueid asc";
        else if (breakdownType == 3)
          statementStr = statementStr + " group by period, acdsubqueueid order by period, acdsubqueueid asc";
        else {
          statementStr = statementStr + " group by period order by period asc";
        }
      }

      ps = cp.getPreparedStatement(c, statementStr);
      log.info("Group type is " + groupType + " Interval is " + interval);
      log.info("Before set statement is " + ps);
      int p = 1;

      int firstBin = 0;

      Calendar cal = Calendar.getInstance();
      // A calendar in the user's zone at the range start, from which firstBin, the period number
      // of the first bin, is worked out; each row's bin index is its period minus firstBin.
      cal.setTimeZone(bin.authUser.getTimeZone());
      cal.setTime(startTS);
      log.info("GroupType: " + groupType + " BreakdownType: " + breakdownType);
      switch (groupType)
      {
      case 0:
      case 1:
        // An interval of 0 becomes 60 minutes; the divisor is bound in seconds, 3600 in that case.
        if (interval == 0) interval = 60;
        ps.setTimestamp(p++, startTS);
        ps.setInt(p++, interval * 60);
        firstBin = 0;
        break;
      case 2:
        if (cp.getDBType() == 1) {
          ps.setString(p++, bin.authUser.getTimeZone().getID());
          ps.setString(p++, bin.authUser.getTimeZone().getID());
        }
        // cal.get(1) and get(2) are YEAR and zero-based MONTH, matching the SQL month minus 1. A
        // start in month index 3 of year Y gives 12Y+3, and a call two months later lands in
        // bins[2].
        firstBin = cal.get(1) * 12;
        firstBin += cal.get(2);
        break;
      case 3:
        if (cp.getDBType() == 1) {
          ps.setString(p++, bin.authUser.getTimeZone().getID());
          ps.setString(p++, bin.authUser.getTimeZone().getID());
        }
        ps.setInt(p++, interval);
        // HOUR_OF_DAY and MINUTE: a 09:00 start with 30-minute slots gives firstBin 18, and a
        // 10:15 call, in slot 20, lands in bins[2].
        firstBin = cal.get(11) * 60;
        firstBin += cal.get(12);
        firstBin /= interval;
        break;
      case 4:
        if (cp.getDBType() == 1) {
          ps.setString(p++, bin.authUser.getTimeZone().getID());
        }

        // Day-of-week periods start at 0, so the index is the day number itself.
        firstBin = 0;
      }

      log.info("FirstBin: " + firstBin);

      ps.setTimestamp(p++, startTS);
      ps.setTimestamp(p++, endTS);
      ps.setInt(p++, bin.authUser.accountID);
      // Day types 1 to 7 bind day numbers 0 to 6; for database type 1 the zone is bound first.
      if ((dayType != 0) && (groupType == 3)) {
        if (cp.getDBType() == 1) {
          ps.setString(p++, bin.authUser.getTimeZone().getID());
        }
        switch (dayType) {
        case 1:
          ps.setInt(p++, 0);
          break;
        case 2:
          ps.setInt(p++, 1);
          break;
        case 3:
          ps.setInt(p++, 2);
          break;
        case 4:
          ps.setInt(p++, 3);
          break;
        case 5:
          ps.setInt(p++, 4);
          break;
        case 6:
          ps.setInt(p++, 5);
          break;
        case 7:
          ps.setInt(p++, 6);
        }

      }

      log.info("Smartfilter at use is " + p + " " + smartFilter);
      // Binding mirrors the filter text: start and end unless logged-out agents are included, then
      // the account id.
      if (!"".equals(smartFilter)) {
        if (!bin.getIncludeLoggedOutAgents()) {
          ps.setTimestamp(p++, startTS);
          ps.setTimestamp(p++, endTS);
        }
        ps.setInt(p++, bin.authUser.accountID);
      }

      if (!"".equals(bin.ringingIDSmartFilter)) {
        if (!bin.getIncludeLoggedOutAgents()) {
          ps.setTimestamp(p++, startTS);
          ps.setTimestamp(p++, endTS);
        }
        ps.setInt(p++, bin.authUser.accountID);
      }

      log.info("SMARTFILTER Statement: " + ps);
      log.info("Executing query 1");
      rs = ps.executeQuery();
      log.info("Done 1");

      p = 1;

      Thread.yield();
      // Optional columns are found by name. Without a period every row goes to bins[0], and the
      // breakdown columns decide the sub-bins.
      int periodColumnIndex = -1;
      try {
        periodColumnIndex = rs.findColumn("period");
        log.info("Period column index is " + periodColumnIndex);
      } catch (Exception e) {
        log.info("period not found.");
        periodColumnIndex = -1;
      }

      int acdQueueIDColumnIndex = -1;
      try {
        acdQueueIDColumnIndex = rs.findColumn("acdqueueid");
        log.info("acdQueueId column index is " + acdQueueIDColumnIndex);
      }
      catch (Exception e) {
        log.info("acdQueueId not found.");
        acdQueueIDColumnIndex = -1;
      }

      int acdSubQueueIDColumnIndex = -1;
      try {
        acdSubQueueIDColumnIndex = rs.findColumn("acdsubqueueid");
        log.info("acdSubQueueId column index is: " + acdSubQueueIDColumnIndex);
      }
      catch (Exception e) {
        log.info("acdSubQueueId not found.");
        acdSubQueueIDColumnIndex = -1;
      }
      while (rs.next()) {
        p = 1;
        int index = 0;
        if (periodColumnIndex > -1) {
          int period = rs.getInt(periodColumnIndex);
          log.info("Period is " + period);
          // Rows before the first bin or past the last one are skipped: with three bins, period
          // firstBin + 3 is ignored.
          if (period >= firstBin)
          {
            log.info("period is: " + period + " index is: " + index + " firstBin is: " + firstBin + "bin size is: " + bins.length);
            log.info("formula outcome of period - firstbing = index is: " + period + "-" + firstBin + "=" + index);
            index = period - firstBin;
            if ((index < 0) || (index > bins.length - 1)) {
              log.info("Index outside bins - ignoring.");
              continue;
            } else {
              bin = bins[index];
            }
          }
          else
          {
            continue;
          }
        } else {
          bin = bins[0];
        }
        log.info("Bin: " + bin.getStart() + " to " + bin.getEnd());
        if (acdQueueIDColumnIndex != -1) {
          int acdQueueID = rs.getInt(acdQueueIDColumnIndex);
          // Sub-bins are keyed by queue id and created on first sight with the same user; their
          // own start and end stay unset.
          if (bin.subBins == null) {
            bin.subBins = new THashMap();
          }
          OrderlyStats subBin = (OrderlyStats)bin.subBins.get(Integer.valueOf(acdQueueID));
          if (subBin == null) {
            subBin = new OrderlyStats(bin.authUser);
            bin.subBins.put(Integer.valueOf(acdQueueID), subBin);
          }
          bin = subBin;
        }
        else if (acdSubQueueIDColumnIndex != -1) {
          // A null subqueue reads as 0 and gets its own sub-bin.
          int acdSubQueueID = rs.getInt(acdSubQueueIDColumnIndex);
          if (bin.subBins == null) {
            bin.subBins = new THashMap();
          }
          OrderlyStats subBin = (OrderlyStats)bin.subBins.get(Integer.valueOf(acdSubQueueID));
          if (subBin == null) {
            subBin = new OrderlyStats(bin.authUser);
            bin.subBins.put(Integer.valueOf(acdSubQueueID), subBin);
          }
          bin = subBin;
        }

        // p walks the result columns in select order, so any change to the select list must be
        // matched here.
        bin.holdTime.oq.answered.setCount(rs.getInt(p++));
        bin.holdTime.oq.answered.setTotal(rs.getDouble(p++));
        bin.holdTime.oq.answered.setMin(rs.getDouble(p++));
        bin.holdTime.oq.answered.setMax(rs.getDouble(p++));
        bin.holdTime.oq.unanswered.setCount(rs.getInt(p++));
        bin.holdTime.oq.unanswered.setTotal(rs.getDouble(p++));
        bin.holdTime.oq.unanswered.setMin(rs.getDouble(p++));
        bin.holdTime.oq.unanswered.setMax(rs.getDouble(p++));

        bin.holdTime.acd.answered.setCount(rs.getInt(p++));
        bin.holdTime.acd.answered.setTotal(rs.getDouble(p++));
        bin.holdTime.acd.answered.setMin(rs.getDouble(p++));
        bin.holdTime.acd.answered.setMax(rs.getDouble(p++));

        bin.holdTime.acd.unanswered.setCount(rs.getInt(p++));
        bin.holdTime.acd.unanswered.setTotal(rs.getDouble(p++));
        bin.holdTime.acd.unanswered.setMin(rs.getDouble(p++));
        bin.holdTime.acd.unanswered.setMax(rs.getDouble(p++));

        // sumUp combines the totals, mins and maxes. Counts are then replaced by the larger of the
        // OrderlyQ and ACD counts, so OrderlyQ answered 4 and ACD answered 10 give 10, not 14.
        sumUp(bin.holdTime);

        bin.holdTime.setCount(Math.max(bin.holdTime.oq.count, bin.holdTime.acd.count));
        bin.holdTime.answered.setCount(Math.max(bin.holdTime.oq.answered.count, bin.holdTime.acd.answered.count));
        bin.holdTime.unanswered.setCount(Math.max(bin.holdTime.oq.unanswered.count, bin.holdTime.acd.unanswered.count));

        bin.callTime.answered.setCount(rs.getInt(p++));
        bin.callTime.answered.setTotal(rs.getDouble(p++));
        bin.callTime.answered.setMin(rs.getDouble(p++));
        bin.callTime.answered.setMax(rs.getDouble(p++));

        // Unanswered call time takes the unanswered hold figures.
        copy(bin.holdTime.unanswered, bin.callTime.unanswered);
        sumUp(bin.callTime);

        // All rows in the period; non-quick runs replace this below with answered plus unanswered
        // plus jumped.
        bin.calls.count = rs.getInt(p++);

        bin.oqAnnounced.setCount(rs.getInt(p++));
        bin.oqAnnounced.setTotal(rs.getDouble(p++));
        bin.oqAnnounced.setMin(rs.getDouble(p++));
        bin.oqAnnounced.setMax(rs.getDouble(p++));
        bin.working.setCount(rs.getInt(p++));
        bin.working.setTotal(rs.getDouble(p++));
        bin.working.setMin(rs.getDouble(p++));
        bin.working.setMax(rs.getDouble(p++));
        bin.needed.setCount(rs.getInt(p++));
        bin.needed.setTotal(rs.getDouble(p++));
        bin.needed.setMin(rs.getDouble(p++));
        bin.needed.setMax(rs.getDouble(p++));

        // Call counts per path come from the hold counts, and answered and unanswered take the
        // larger of the two paths.
        bin.calls.oq.answered.setCount(bin.holdTime.oq.answered.count);
        bin.calls.acd.answered.setCount(bin.holdTime.acd.answered.count);

        bin.calls.oq.unanswered.setCount(bin.holdTime.oq.unanswered.count);
        bin.calls.acd.unanswered.setCount(bin.holdTime.acd.unanswered.count);

        bin.calls.answered.setCount(Math.max(bin.calls.oq.answered.count, bin.calls.acd.answered.count));
        bin.calls.unanswered.setCount(Math.max(bin.calls.oq.unanswered.count, bin.calls.acd.unanswered.count));

        Thread.yield();

        if (!isQuick)
        {
          int numNotes = rs.getInt(p++);
          if (numNotes > 0) {
            bin.setHasNotes(true);
          }
          else {
            bin.setHasNotes(false);
          }
          bin.oqCallsToAnswer.setCount(rs.getInt(p++));
          bin.oqCallsToAnswer.setTotal(rs.getDouble(p++));
          bin.oqCallsToAnswer.setMin(rs.getDouble(p++));
          bin.oqCallsToAnswer.setMax(rs.getDouble(p++));

          bin.calls.jumped = rs.getInt(p++);
          // For example, 10 answered, 3 unanswered and 2 jumped calls give 15.
          bin.calls.setCount(bin.calls.answered.count + bin.calls.unanswered.count + bin.calls.jumped);

          bin.unknown.answered.setCount(rs.getInt(p++));
          bin.unknown.unanswered.setCount(rs.getInt(p++));
          bin.unknown.jumped = rs.getInt(p++);
          bin.unknown.setCount(bin.unknown.answered.count + bin.unknown.unanswered.count + bin.unknown.jumped);

          bin.callers.answered.setCount(rs.getInt(p++));
          // The distinct-caller counts include unknown as one caller, so one is taken off when
          // that group has unknown calls. 8 distinct answered callers with 3 unknown answered
          // calls give 7.
          if (bin.unknown.answered.count > 0.0D) {
            bin.callers.answered.count -= 1.0D;
          }
          bin.callers.jumped = rs.getInt(p++);
          if (bin.unknown.jumped > 0) {
            bin.callers.jumped--;
          }
          bin.callers.count = rs.getInt(p++);
          if (bin.unknown.count > 0.0D) {
            bin.callers.count -= 1.0D;
          }
          log.info("Callers: " + bin.callers.count + " Answered: " + bin.callers.answered.count + " Jumped: " + bin.callers.jumped);
          // Unanswered callers are all callers minus the answered ones.
          bin.callers.unanswered.setCount(bin.callers.count - bin.callers.answered.count);
        }

        bin.getTalkTime().setTotal(rs.getDouble(p++));
        bin.getTalkTime().setMin(rs.getDouble(p++));
        bin.getTalkTime().setMax(rs.getDouble(p++));
        // The talk count is the answered count, so the mean is total talk per answered call.
        bin.getTalkTime().setCount(bin.calls.answered.count);
        if (!isQuick)
        {
          if (doHandleTime) {
            bin.wrapTime.setTotal(rs.getDouble(p++));
            bin.wrapTime.setMin(rs.getDouble(p++));
            bin.wrapTime.setMax(rs.getDouble(p++));
            bin.wrapTime.setCount(bin.calls.answered.count);

            bin.handleTime.setTotal(rs.getDouble(p++));
            bin.handleTime.setMin(rs.getDouble(p++));
            bin.handleTime.setMax(rs.getDouble(p++));
            bin.handleTime.setCount(bin.calls.answered.count);
          }
          bin.entryPos.acd.answered.setTotal(rs.getDouble(p++));
          bin.entryPos.acd.answered.setMin(rs.getDouble(p++));
          bin.entryPos.acd.answered.setMax(rs.getDouble(p++));
          // Position counts come from the ACD hold counts of the same calls.
          bin.entryPos.acd.answered.setCount(bin.holdTime.acd.answered.count);

          bin.entryPos.acd.unanswered.setTotal(rs.getDouble(p++));
          bin.entryPos.acd.unanswered.setMin(rs.getDouble(p++));
          bin.entryPos.acd.unanswered.setMax(rs.getDouble(p++));
          bin.entryPos.acd.unanswered.setCount(bin.holdTime.acd.unanswered.count);
          sumUp(bin.entryPos.acd);

          bin.exitPos.acd.unanswered.setTotal(rs.getDouble(p++));
          bin.exitPos.acd.unanswered.setMin(rs.getDouble(p++));
          bin.exitPos.acd.unanswered.setMax(rs.getDouble(p++));
          bin.exitPos.acd.unanswered.setCount(bin.holdTime.acd.unanswered.count);

          bin.agentHungUp = rs.getInt(p++);
          // Caller hang-ups are the answered calls not ended by the agent: 20 answered with 6
          // agent hang-ups gives 14.
          bin.callerHungUp = (int)(bin.talkTime.count - bin.agentHungUp);
          bin.timedOut = rs.getInt(p++);
        }
        bin.returned = rs.getInt(p++);
        bin.dialled = rs.getInt(p++);
        p = 1;
        Thread.yield();
      }
      rs.close();
      // Quick runs stop here, with no SLA, agent or login figures.
      if (isQuick) return;
      log.info("NOT QUICK " + bin);

      Helper.stack(log);
      // bin now holds the last row's bin; for run(Date, Date) that is this instance.
      bin.slasAndRetention();

      Thread.yield();
      p = 1;

      // Agent totals grouped by agent and reason. This query has no smart filter, but getAgent
      // applies the id filter, and rows for excluded agents are skipped.
      String statement1 = "select  agentid, reason, count(1), sum(talktime), min(talktime), max(talktime), sum(presented), sum(wraptime), sum(ringtime)";
      if (Helper.trackMusic)
      {
        statement1 = statement1 + ", sum(music)";
      }
      statement1 = statement1 + " from orderlystats_call where entry > ? and entry < ? and ";

      statement1 = statement1 + bin.getACDQueueIDClause();

      statement1 = statement1 + " and (agentid is not null) and accountid = ? group by agentid, reason order by agentid asc";
      ps = cp.getPreparedStatement(c, statement1);
      ps.setTimestamp(1, startTS);
      ps.setTimestamp(2, endTS);
      ps.setInt(3, bin.authUser.accountID);

      log.info("AGENT SELECTION STATEMENT 1 " + ps);
      rs = ps.executeQuery();

      log.info("MAKING AGENT SELECTION 2 " + bin.getSmartFilter());
      // Completed sessions that overlap the range, per agent. Its smart filter placeholders are
      // bound only after the first result has been read, continuing from q.
      String query = "select agentid, count(1), sum(duration), min(duration), max(duration) from orderlystats_agent_log where logout > ? and login < ? and (duration is not null) and accountid = ? ";

      query = query + bin.getSmartFilter();
      if (bin.getACDQueueIDClause() != null) {
        query = query + " and agentid in (select agentid from orderlystats_agentacdqueue where " + bin.getACDQueueIDClause() + ") ";
      }
      query = query + " group by agentid order by agentid asc";

      ps2 = cp.getPreparedStatement(c, query);

      int q = 1;
      ps2.setTimestamp(q++, startTS);
      ps2.setTimestamp(q++, endTS);
      ps2.setInt(q++, bin.authUser.accountID);

      log.info("MAKING AGENT SELECTION 3 " + bin.getSmartFilter());
      // Sessions still open (no duration) that began before the end, with the latest login per
      // agent.
      query = "select agentid, max(login) from orderlystats_agent_log where login < ? and (duration is null) and accountid = ? ";

      query = query + bin.getSmartFilter();
      if (bin.getACDQueueIDClause() != null) {
        query = query + " and agentid in (select agentid from orderlystats_agentacdqueue where " + bin.getACDQueueIDClause() + ") ";
      }
      query = query + " group by agentid order by agentid asc";

      ps3 = cp.getPreparedStatement(c, query);

      int r = 1;
      ps3.setTimestamp(r++, endTS);
      ps3.setInt(r++, bin.authUser.accountID);

      int s = 1;
      while (rs.next()) {
        s = 1;
        int agentID = rs.getInt(s++);
        int reason = rs.getInt(s++);

        StatsAgent agent = bin.getAgent(agentID);
        if (agent == null) continue;
        int count = rs.getInt(s++);
        double totalTalk = rs.getDouble(s++);
        double minTalk = rs.getDouble(s++);
        double maxTalk = rs.getDouble(s++);
        int presented = rs.getInt(s++);
        double totalWrapTime = rs.getDouble(s++);
        double ringTime = rs.getDouble(s++);
        // Reason 1 counts as an agent hang-up and any other reason as a caller hang-up; each row
        // adds to totals kept across the agent's reasons.
        if (reason == 1) agent.setAgentHungUp(agent.getAgentHungUp() + count); else {
          agent.setCallerHungUp(agent.getCallerHungUp() + count);
        }
        agent.setAnswered(agent.getAnswered() + count);

        agent.getTalkTime().total += totalTalk;
        // -1 marks an unset min or max, which the first value seen replaces.
        if (agent.getTalkTime().min == -1.0D) agent.getTalkTime().min = minTalk; else {
          agent.getTalkTime().min = Math.min(minTalk, agent.getTalkTime().min);
        }
        if (agent.getTalkTime().max == -1.0D) agent.getTalkTime().max = maxTalk; else {
          agent.getTalkTime().max = Math.max(maxTalk, agent.getTalkTime().max);
        }
        // The talk count follows the answered total, so mean talk is per answered call.
        agent.getTalkTime().count = agent.getAnswered();

        agent.setPresented(agent.getPresented() + presented);

        agent.setWrapTime(agent.getWrapTime() + totalWrapTime);

        agent.setRingTime(agent.getRingTime() + ringTime);
        if (Helper.trackMusic) {
          // Music is the last column and is present only when selected.
          agent.setMusicTime(agent.getMusicTime() + rs.getDouble(s++));
        }
        Thread.yield();
      }
      rs.close();

      if (!"".equals(smartFilter)) {
        if (!bin.getIncludeLoggedOutAgents()) {
          ps2.setTimestamp(q++, startTS);
          ps2.setTimestamp(q++, endTS);
        }
        ps2.setInt(q++, bin.authUser.accountID);
      }
      log.info("AGENT SELECTION STATEMENT 2 " + ps2);
      rs2 = ps2.executeQuery();

      while (rs2.next()) {
        p = 1;
        int agentID = rs2.getInt(p++);
        StatsAgent agent = bin.getAgent(agentID);
        if (agent == null) {
          log.info("Unattached agent id: " + agentID);
          continue;
        }
        // There is one row per agent, so these fields are set rather than added to.
        agent.getLoggedInTime().count = rs2.getInt(p++);
        agent.getLoggedInTime().total = rs2.getDouble(p++);
        agent.getLoggedInTime().min = rs2.getDouble(p++);
        agent.getLoggedInTime().max = rs2.getDouble(p++);
        Thread.yield();
      }
      rs2.close();

      if (!"".equals(smartFilter)) {
        if (!bin.getIncludeLoggedOutAgents()) {
          ps3.setTimestamp(r++, startTS);
          ps3.setTimestamp(r++, endTS);
        }
        ps3.setInt(r++, bin.authUser.accountID);
      }
      log.info("AGENT SELECTION STATEMENT 3 " + ps3);
      rs2 = ps3.executeQuery();
      while (rs2.next()) {
        p = 1;
        int agentID = rs2.getInt(p++);
        StatsAgent agent = bin.getAgent(agentID);
        if (agent == null) {
          log.info("Unattached agent id: " + agentID);
          continue;
        }
        log.info("UNATTACHED AGENT LOGIN");
        Timestamp login = rs2.getTimestamp(p++);
        // Clamps the open session to the range and to now. A login an hour before start, read two
        // hours after start, gives 7200 seconds when end is later still.
        if (login.getTime() < startTS.getTime()) {
          login = startTS;
        }
        Timestamp logout = new Timestamp(new Date().getTime());
        if (logout.getTime() > endTS.getTime()) {
          logout = endTS;
        }
        double duration = (logout.getTime() - login.getTime());
        duration /= 1000.0D;
        // Added as one more session on top of the completed ones.
        agent.getLoggedInTime().count += 1.0D;
        agent.getLoggedInTime().total += duration;
        if (duration < agent.getLoggedInTime().min) {
          agent.getLoggedInTime().min = duration;
        }
        if (duration > agent.getLoggedInTime().max) {
          agent.getLoggedInTime().max = duration;
        }
      }
      rs2.close();
    }
    catch (SQLException sqle) {
      log.log(Level.SEVERE, "Error in SQL", sqle);
    } catch (NullPointerException npe) {
      log.log(Level.SEVERE, "NullPointer in SQL", npe);
    } catch (Exception e) {
      log.log(Level.WARNING, "Error", e);
      cp.shutdown();
    } finally {
      try {
        if (rs != null) rs.close();
        if (rs2 != null) rs2.close();
        if ((cp != null) && (c != null))
          cp.freeConnection(c);
      }
      catch (Exception e2) {
        log.log(Level.WARNING, "Error while freeing resources", e2);
      }
    }
  }

    public static void main(String[] args) {
        
    }

    public int getAgentHungUp() {
        return agentHungUp;
    }

    public void setAgentHungUp(int agentHungUp) {
        this.agentHungUp = agentHungUp;
    }

    public int getCallerHungUp() {
        return callerHungUp;
    }

    public void setCallerHungUp(int callerHungUp) {
        this.callerHungUp = callerHungUp;
    }

    public ValueSet getTalkTime() {
        return talkTime;
    }

    public ValueSet getWrapTime() {
        return wrapTime;
    }
    
    public ValueSet getHandleTime() {
        return handleTime;
    }

    public void setTalkTime(ValueSet agentTime) {
        this.talkTime = agentTime;
    }

    /**
     * A null end becomes now, with a warning, and stays stored.
     */
    public Date getEnd() {
        if (end == null) {
            log.warning("Null end!");
            end = new Date();
        }
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public ValueSet getEntryPos() {
        return entryPos;
    }

    public void setEntryPos(ValueSet entryPos) {
        this.entryPos = entryPos;
    }

    public ValueSet getHoldTime() {
        return holdTime;
    }

    public void setHoldTime(ValueSet holdTime) {
        this.holdTime = holdTime;
    }

    public ValueSet getCalls() {
        return calls;
    }

    public void setCalls(ValueSet calls) {
        this.calls = calls;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public TreeMap getSlas() {
        return slas;
    }

    public void setSlas(TreeMap<Integer, Integer> slas) {
        this.slas = slas;
    }

    /**
     * A null start becomes now. For users with admin level 2 the stored start is moved forward to
     * at most 730 days before now, so later queries use the moved start too.
     */
    public Date getStart() {
        if (start == null) {
            log.warning("Null start!");
            start = new Date();
        }
        if (authUser != null && authUser.getUser() != null && authUser.getUser().getAdmin() == 2) {
            log.info("User has admin 2");
            // The long cast keeps the product, 63072000000 ms, from overflowing int arithmetic.
            long when =
                System.currentTimeMillis() - ((long) 2 * 365 * 24 * 60 * 60 * 1000);
            if (start.getTime() < when) {
                log.info("Resetting date to two years");
                start = new Date(when);
            }
        }
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public ValueSet getExitPos() {
        return exitPos;
    }

    public void setExitPos(ValueSet exitPos) {
        this.exitPos = exitPos;
    }

    public ValueSet getCallTime() {
        return callTime;
    }

    public void setCallTime(ValueSet allTime) {
        this.callTime = allTime;
    }

    public TreeMap getRetention() {
        return retention;
    }

    public void setRetention(TreeMap<Integer, Integer> retention) {
        this.retention = retention;
    }

    public LinkedHashMap getAgentsByID() {
        return agentsByID;
    }

    public void setAgentsByID(LinkedHashMap<Integer, StatsAgent> agentsByID) {
        this.agentsByID = agentsByID;
    }

    public Map getBreakdownByGroup() {
        if (breakdownByGroup != null)
            return breakdownByGroup;
        // Counts per subqueue id, largest first. The range includes calls exactly at start, and
        // the columns must be count, key and answered to suit getBreakdownInner.
        String statement = "select count(1) as c,  acdsubqueueid, count(case when agentid is not null then 1 else null end) as a from orderlystats_call where ";
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " + getSmartFilter() + " " +
            ringingIDSmartFilter + " group by acdsubqueueid order by c desc";
        breakdownByGroup = getBreakdown(statement);
        return breakdownByGroup;
    }

    private Map getBreakdown(String statement) {
        return getBreakdown(statement, -1);
    }

    private Map getBreakdown(String statement, int agentID) {
        return getBreakdown(statement, agentID, -1);
    }

    /**
     * True only for the database type equal to synchDBType; a null service gives false.
     */
    public static boolean synchDBCalls(DatabaseService cp) {
        if(cp == null)
            return false;
        if (cp.getDBType() == synchDBType)
            return true;
        return false;
    }

    private Map getBreakdown(String statement, int agentID, int type) {
        DatabaseService cp =
            (DatabaseService) OrderlyCalls.getService(OrderlyStats.dbName);
        if (cp == null)
            return null;
        if (synchDBCalls(cp))
            synchronized (synch) {
                return getBreakdownInner(cp, statement, agentID, type);
            }
        else
            return getBreakdownInner(cp, statement, agentID, type);
    }
    
    private Map getBreakdownInner(DatabaseService cp, String statement, int agentID, int type) {
        log.info("Statement before: " + statement);
        LinkedHashMap<Integer, Breakdown> ret =
            new LinkedHashMap<Integer, Breakdown>();
        if (cp == null) {
            log.info("Database " + dbName + " Not Found");
            return null;
        }
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Timestamp startTS = new Timestamp(start.getTime());
        Timestamp endTS = new Timestamp(end.getTime());
        try {
            c = cp.getConnection();
            ps = cp.getPreparedStatement(c, statement);
            int p = 1;

            ps.setTimestamp(p++, startTS);
            ps.setTimestamp(p++, endTS);
            ps.setInt(p++, authUser.accountID);
            // Bound whenever agentID is not -1, which must agree with whether the statement holds
            // an agent placeholder.
            if (agentID != -1)
                ps.setInt(p++, agentID);

            // Reads the smartFilter field, which getSmartFilter filled while the statement was
            // being built; its placeholders follow the range, account and optional agent.
            if (!"".equals(smartFilter)) {
                if (!includeLoggedOutAgents) {
                    ps.setTimestamp(p++, new Timestamp(getStart().getTime()));
                    ps.setTimestamp(p++, new Timestamp(getEnd().getTime()));
                }
                ps.setInt(p++, authUser.accountID);
            }
            if (!"".equals(ringingIDSmartFilter)) {
                if (!includeLoggedOutAgents) {
                    ps.setTimestamp(p++, new Timestamp(getStart().getTime()));
                    ps.setTimestamp(p++, new Timestamp(getEnd().getTime()));
                }
                ps.setInt(p++, authUser.accountID);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                Breakdown b = new Breakdown();
                b.calls = rs.getInt(1);
                b.answered = rs.getInt(3);
                if(type == 1)
                    b.time = rs.getDouble(4);
                // Column 2 is the group key, 0 for null; rows keep the query's count order.
                ret.put(new Integer(rs.getInt(2)), b);
            }
            rs.close();
        } catch (SQLException sqle) {
            log.log(Level.SEVERE, "Error in SQL", sqle);
            // SQL and null-pointer errors return the groups read so far.
            return ret;
        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
            return ret;
        } catch (Exception e) {
            log.log(Level.WARNING, "Error while freeing resources", e);
            cp.shutdown();
        } finally {
        // We have to manually dispose of these things when we're done
            try {
                if (rs != null)
                    rs.close();
                if (c != null)
                    cp.freeConnection(c);
            } catch (Exception e) {
                log.log(Level.WARNING, "Error while freeing resources", e);
            }
        }
        return ret;
    }

    public Map getBreakdownByNoteCode() {
        if (breakdownByNoteCode != null)
            return breakdownByNoteCode;
        // -1 means no agent condition.
        breakdownByNoteCode = getBreakdownByNoteCode( -1);
        return breakdownByNoteCode;
    }

    public Map getBreakdownByWrapCode() {
        if (breakdownByWrapCode != null)
            return breakdownByWrapCode;
        breakdownByWrapCode = getBreakdownByWrapCode( -1);
        return breakdownByWrapCode;
    }
    
    public Map getBreakdownBySourceExtension() {
        if (breakdownBySourceExtension != null)
            return breakdownBySourceExtension;
        breakdownBySourceExtension = getBreakdownBySourceExtension( -1);
        return breakdownBySourceExtension;
    }

    public Map getBreakdownBySourceExtension(int agentID) {
        String statement = "select count(1) as c, source, count(case when agentid is not null then 1 else null end) as a from orderlystats_call where ";
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " ;
        // A non-negative agent id adds the agent placeholder, which getBreakdown binds for any id
        // other than -1.
        if (agentID >= 0)
            statement +=  " and agentid = ? " ;
        statement += getSmartFilter() + ringingIDSmartFilter;
        statement += " group by source ";
        statement += " order by c desc";
        return getBreakdown(statement, agentID);
    }

    public Map getBreakdownByNoteCode(int agentID) {
        String statement = "select count(1) as c,  notecode, count(case when agentid is not null then 1 else null end) as a from orderlystats_call where ";
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " ;
        if (agentID >= 0)
            statement +=  " and agentid = ? " ;
        statement += getSmartFilter() + ringingIDSmartFilter;
        statement += " group by notecode ";
        statement += " order by c desc";
        return getBreakdown(statement, agentID);
    }

    public Map getBreakdownByWrapCode(int agentID) {
        String statement = "select count(1) as c,  wrapcode, count(case when agentid is not null then 1 else null end) as a, sum(wraptime) from orderlystats_call where ";
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " ;
        if (agentID != -1)
            statement +=  " and agentid = ? " ;
        statement += getSmartFilter() + ringingIDSmartFilter;
        statement += " group by wrapcode order by c desc";
        // Type 1 makes getBreakdownInner read the summed wrap time from column 4.
        return getBreakdown(statement, agentID, 1);
    }
    
    public Map getAgentBreakdownByWrapCode() {
        // Per agent and pause code; the columns sit one place later than in getBreakdown because
        // agentid comes first.
        String statement = "select agentid, count(1) as c,  wrapcode, count(case when agentid is not null then 1 else null end) as a, sum(wraptime) from orderlystats_call where ";
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " ;
        statement += getSmartFilter() + ringingIDSmartFilter;
        statement += " group by wrapcode,agentid order by c desc";
        return getAgentBreakdown(statement);
    }

    private Map getAgentBreakdown(String statement) {
        DatabaseService cp =
            (DatabaseService) OrderlyCalls.getService(OrderlyStats.dbName);
        if (cp == null)
            return null;
        if (synchDBCalls(cp))
            synchronized (synch) {
                return getAgentBreakdownInner(cp, statement);
            }
        else
            return getAgentBreakdownInner(cp, statement);
    }

    private Map getAgentBreakdownInner(DatabaseService cp, String statement) {
        log.info("Statement before: " + statement);
        LinkedHashMap<Integer, TreeMap<Integer, Breakdown>> ret =
            new LinkedHashMap<Integer, TreeMap<Integer, Breakdown>>();
        if (cp == null) {
            log.info("Database " + dbName + " Not Found");
            return null;
        }
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        Timestamp startTS = new Timestamp(start.getTime());
        Timestamp endTS = new Timestamp(end.getTime());
        try {
            c = cp.getConnection();
            ps = cp.getPreparedStatement(c, statement);
            int p = 1;

            ps.setTimestamp(p++, startTS);
            ps.setTimestamp(p++, endTS);
            ps.setInt(p++, authUser.accountID);

            if (!"".equals(smartFilter)) {
                if (!includeLoggedOutAgents) {
                    ps.setTimestamp(p++, new Timestamp(getStart().getTime()));
                    ps.setTimestamp(p++, new Timestamp(getEnd().getTime()));
                }
                ps.setInt(p++, authUser.accountID);
            }
            if (!"".equals(ringingIDSmartFilter)) {
                if (!includeLoggedOutAgents) {
                    ps.setTimestamp(p++, new Timestamp(getStart().getTime()));
                    ps.setTimestamp(p++, new Timestamp(getEnd().getTime()));
                }
                ps.setInt(p++, authUser.accountID);
            }
            rs = ps.executeQuery();
            while (rs.next()) {
                int agentID = rs.getInt(1);
                Breakdown b = new Breakdown();
                b.calls = rs.getInt(2);
                b.answered = rs.getInt(4);
                b.time = rs.getDouble(5);
                int wrapcode = rs.getInt(3);
                // Maps agent id to pause code to figures, with agents in query order and codes
                // sorted.
                TreeMap<Integer, Breakdown> agentMap = ret.get(agentID);
                if(agentMap == null) {
                    agentMap = new TreeMap<Integer, Breakdown>();
                    ret.put(agentID, agentMap);
                }
                agentMap.put(wrapcode, b);
            }
            rs.close();
        } catch (SQLException sqle) {
            log.log(Level.SEVERE, "Error in SQL", sqle);
            return ret;
        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
            return ret;
        } catch (Exception e) {
            log.log(Level.WARNING, "Error while freeing resources", e);
            cp.shutdown();
        } finally {
        // We have to manually dispose of these things when we're done
            try {
                if (rs != null)
                    rs.close();
                if (c != null)
                    cp.freeConnection(c);
            } catch (Exception e) {
                log.log(Level.WARNING, "Error while freeing resources", e);
            }
        }
        return ret;
    }
    

    public Map getBreakdownByQueue() {
        if (breakdownByQueue != null)
            return breakdownByQueue;
        String statement = "select count(1) as c, acdqueueid, count(case when agentid is not null then 1 else null end) as a from orderlystats_call where";
        // Counts per queue, largest first.
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " + getSmartFilter() + ringingIDSmartFilter + " group by acdqueueid order by c desc";
        breakdownByQueue = getBreakdown(statement);
        return breakdownByQueue;
    }

    public TreeMap getHistogram(int type, double interval, 
            Object[] data) {
        DatabaseService cp =
            (DatabaseService) OrderlyCalls.getService(OrderlyStats.dbName);
        if (cp == null)
            return null;
        if (synchDBCalls(cp))
            synchronized (synch) {
                return getHistogramInner(cp, type, interval, data);
            }
        else
            return getHistogramInner(cp, type, interval, data);
    }
	
	/**
	 * Builds a histogram of call counts, keyed by the lower bound of each interval,
	 * for the measure selected by type
	 */
	private TreeMap getHistogramInner(DatabaseService cp, int type, double interval, Object[] data) {
		// A talk histogram with interval 30 puts a 95-second call in period 3, keyed 90.0.
		TreeMap<Double, Integer> ret = new TreeMap<Double, Integer>();
		String statement = null;
		boolean acdOnly = false;
		if (type == 0) {
			statement = "select count(1), floor(calltime/?) as period from orderlystats_call where";
		} else if (type == 1) {
			statement = "select count(1), floor(holdtime/?) as period from orderlystats_call where";
		} else if (type == 2) {
			statement = "select count(1), floor(acdentryPos/?) as period from orderlystats_call where";
		} else if (type == 3) {
			statement = "select count(1), floor(calltime/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 4) {
			statement = "select count(1), floor(holdtime/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 5) {
			statement = "select count(1), floor(talktime/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 15) {
			statement = "select count(1), floor(wraptime/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 16) {
			statement = "select count(1), floor((talktime+(case when wraptime > 0 then wraptime else 0 end))/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 6) {
			statement = "select count(1), floor(acdentryPos/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 7) {
			statement = "select count(1), floor(holdtime/?) as period from orderlystats_call where (agentid is null) and";
		} else if (type == 8) {
			statement = "select count(1), floor(acdentryPos/?) as period from orderlystats_call where (agentid is null) and";
		} else if (type == 9) {
			statement = "select count(1), floor(acdexitPos/?) as period from orderlystats_call where (agentid is null) and";
		} else if (type == 10) {
			// Type 10 needs the agent id as data[0], an Integer, bound right after the interval.
			statement = "select count(1), floor(talktime/?) as period from orderlystats_call where agentid =? and";
		} else if (type == 13) {
			statement = "select count(1), floor(oqnumcalls/?) as period from orderlystats_call where (agentid is not null) and ";
		} else if (type == 12) {
			statement = "select count(1), floor(oqannounced/?) as period from orderlystats_call where oqnumcalls=1 and";
			acdOnly = false;
		} else if (type == 14) {
			statement = "select count(1), floor(oqholdtime/?) as period from orderlystats_call where";
			acdOnly = false;
		}
		// Types with no query give null.
		if (statement == null)
			return null;
		
		// The queue clause, range and account follow the type condition, then the smart filters.
		statement = statement + " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and";
		if (acdOnly)
			statement = statement + " and (acdentry is not null) and";
		statement = statement + " accountid = ? ";
		statement = statement + getSmartFilter() + ringingIDSmartFilter;
		statement = statement + " group by period";
		
		if (cp == null) {
			log.info("Database " + dbName + " Not Found");
			return null;
		}
		
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Timestamp startTS = new Timestamp(start.getTime());
		Timestamp endTS = new Timestamp(end.getTime());
		try {
			c = cp.getConnection();
			ps = cp.getPreparedStatement(c, statement);
			int p = 1;
			// The interval appears in the select list, so it is bound first.
			ps.setDouble(p++, interval);
			if (type == 10)
				ps.setInt(p++, (Integer) data[0]);
			ps.setTimestamp(p++, startTS);
			ps.setTimestamp(p++, endTS);
			ps.setInt(p++, authUser.accountID);
			if (!"".equals(smartFilter)) {
				if (!includeLoggedOutAgents) {
					ps.setTimestamp(p++, new Timestamp(getStart().getTime()));
					ps.setTimestamp(p++, new Timestamp(getEnd().getTime()));
				}
				ps.setInt(p++, authUser.accountID);
			}
			if (!"".equals(ringingIDSmartFilter)) {
				if (!includeLoggedOutAgents) {
					ps.setTimestamp(p++, new Timestamp(getStart().getTime()));
					ps.setTimestamp(p++, new Timestamp(getEnd().getTime()));
				}
				ps.setInt(p++, authUser.accountID);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				int bin = rs.getInt(2);
				int val = rs.getInt(1);
				log.info(bin + ":" + val);
				ret.put(new Double(bin * interval), new Integer(val));
			}
			rs.close();
		} catch (SQLException sqle) {
			log.log(Level.SEVERE, "Error in SQL", sqle);
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (Exception e) {
			log.log(Level.WARNING, "Error while freeing resources", e);
			cp.shutdown();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (c != null)
					cp.freeConnection(c);
			} catch (Exception e) {
				log.log(Level.WARNING, "Error while freeing resources", e);
			}
		}
		return ret;
	}
    
    public int[] getACDQueueIDs() {
        return acdQueueIDs;
    }
    
    public void setACDQueueIDs(int[] acdQueueIDs) {
        // Stores the ids and the written-in text that getACDQueueIDClause uses: ids 3, 4 and 9
        // give (3,4,9), and null returns to the single acdQueueID.
        this.acdQueueIDs = acdQueueIDs;
        if (acdQueueIDs == null) {
            acdQueueIDsStr = null;
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i=0; i<acdQueueIDs.length; i++) {
            sb.append(acdQueueIDs[i]);
            if (i != acdQueueIDs.length - 1)
                sb.append(",");
        }
        sb.append(")");
        this.acdQueueIDsStr = sb.toString();
    }
    
    public int getACDQueueID() {
        return acdQueueID;
    }
    
    public void setACDQueueID(int acdQueueID) {
        this.acdQueueID = acdQueueID;
    }
    
	public int getOrderlyQHungUp() {
        return orderlyQHungUp;
    }
    
    public void setOrderlyQHungUp(int orderlyQHungUp) {
        this.orderlyQHungUp = orderlyQHungUp;
    }
	
	public ValueSet getUnknown() {
		return unknown;
	}

	public double getReturned() {
		return returned;
	}

	public void setReturned(double returned) {
		this.returned = returned;
	}

	public double getDialled() {
		return dialled;
	}

	public void setDialled(double dialled) {
		this.dialled = dialled;
	}
	
	public LinkedHashMap<Integer, String> getSubQueues() {
        return subQueues;
    }
    
    public void setSubQueues(LinkedHashMap<Integer, String> subQueues) {
        this.subQueues = subQueues;
    }
    
    public String getSubQueueName(int subQueueID) {
        // 0 means no subqueue; unknown ids and unloaded queues give null.
        if ((subQueueID == 0) || (subQueues == null))
            return null;
        return subQueues.get(subQueueID);
    }

	public int getTimedOut() {
		return timedOut;
	}

	public void setTimedOut(int timedOut) {
		this.timedOut = timedOut;
	}

	public int getUniqueCalls() {
		return uniqueCalls;
	}

	public void setUniqueCalls(int uniqueCalls) {
		this.uniqueCalls = uniqueCalls;
	}

	public AuthUser getAuthUser() {
		return authUser;
	}

	public void setAuthUser(AuthUser authUser) {
		this.authUser = authUser;
	}

	public ValueSet getWorking() {
		return working;
	}

	public void setWorking(ValueSet working) {
		this.working = working;
	}

	public ValueSet getNeeded() {
		return needed;
	}

	public void setNeeded(ValueSet needed) {
		this.needed = needed;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
	public QuickBackground getQuickBackground() {
		return qb;
	}
	/**
	 * Indicator set if event notes exist
	 * @return boolean indicating whether or not account has notes
	 */	
	public boolean hasNotes() {
		return hasNotes;
	}
	public void setHasNotes(boolean hasNotes) {
		this.hasNotes = hasNotes;
	}
	public Map<String, String> getDisplayNames() {
		return displayNames;
	}

    /**
     * The extra column's name is what runInner looks up with findColumn to route rows to sub-bins.
     */
    public static String getBreakdownSelectPart(int breakdownSelect) {
		// Add in breakdown stat if any
		System.out.println("Breakdown type is " + breakdownSelect);
		switch (breakdownSelect) {
        case 2:
            return ",acdqueueid ";
        case 3:
            return ",acdsubqueueid ";
        default:
            return "";
        }
    }
	
	public boolean doLocalise = true;
	public String localise(ResourceBundle messages, String key) {
		// Without localising, the key itself is shown.
		if (doLocalise)
			return messages.getString(key);
		else
			return key;
	}
	
	static private String[] searchChars = { ",", "\"", "\r", "\n"}; 
	
	static public String escapeForCSV(String text) {
		// Quotes a field holding a comma, a quote, CR or LF, and doubles its quotes, so a"b,c
		// becomes "a""b,c"; null gives an empty field.
		boolean hadSearchString = false;
		
		if (text == null)
			return "";
		
		for (String searchChar : searchChars) {
			if (text.contains(searchChar)) {
				hadSearchString = true;
				break;
			}
		}
		if (!hadSearchString)
			return text;
		
		text = text.replaceAll("\"", "\"\"");
		return "\"" + text + "\"";
	}
	
	static public String printTableValue(int val, OrderlyStats os, double dn, int dp, int tableValuesType) {
		return OrderlyStats.printTableOrCSVValue(false, val, os, dn, dp, tableValuesType);
	}

	static public String printCSVValue(int val, OrderlyStats os, double dn, int dp, int tableValuesType) {
		return OrderlyStats.printTableOrCSVValue(true, val, os, dn, dp, tableValuesType);
	}
	
	static public String formatTimeForTableOrCSV(boolean isCSV, double val) {
		// CSV gets seconds with one decimal, and tables get Helper.formatTime text.
		if (isCSV) 
			return Helper.formatDouble(val, 1);
		else
			return Helper.formatTime(val, 0);
	}

	/**
	 * Return a column's value from the statistical data for this period
	 */
	static public String printTableOrCSVValue(boolean isCSV, int val, OrderlyStats os, double dn, int dp, int tableValuesType) {
		// No data prints zero, with a decimal when dp is not 0.
		if (os == null) {
			if (dp == 0)
				return "0";
			else
				return "0.0";
		}
		
		double x = 0;
		switch (val) {
		// Staffing means force one decimal, maxima keep dp, and none of these is divided by dn.
		case -47: 
			x = os.getWorking().getMean();
			dp = 1;
			break;
		case -48: 
			x = os.getWorking().getMax();
			break;
		case -49: 
			x = os.getNeeded().getMean();
			dp = 1;
			break;
		case -50: 
			x = os.getNeeded().getMax();
			break;
		case -5:
			// Percent answered: 45 of 60 gives 75.0.
			if (os.getCalls().count == 0.0)
				return "0.0";
			double pca = os.getCalls().answered.count / os.getCalls().count;
			return Helper.formatDouble(pca * 100.0, 1);
		case 1:
			// Count columns are divided by dn before formatting.
			x = os.getCalls().answered.count / dn;
			break;
		case 2:
			// Returned calls minus dialled ones, divided by dn.
			x = (os.getReturned() - os.getDialled()) / dn;
			break;
		case 3:
			x = os.getDialled() / dn;
			break;
		case 4:
			// Unreturned calls are all calls minus answered minus returned: 60 - 45 - 5 = 10,
			// before dn.
			x = (os.getCalls().count - os.getCalls().answered.count - os.getReturned()) / dn;
			log.info("UNRETURNED " + os.getCalls().count + " " + os.getCalls().answered.count + " " + os.getReturned() + " " + dn + " " + x);
			break;
		case 5:
			if (os.getCalls().count == 0.0)
				return "0.0";
			
			// Percent answered or returned: (60 - 45 - 5) / 60 = 0.167, so 83.3.
			double pcard = (os.getCalls().count - os.getCalls().answered.count - os.getReturned()) / os.getCalls().count;
			pcard = 1.0 - pcard;
			return Helper.formatDouble(pcard * 100.0, 1);
		case 6:
			// Time columns ignore dn and print the total for type 0, the mean otherwise.
			if (tableValuesType == 0)
				return formatTimeForTableOrCSV(isCSV, os.getOQAnnounced().getTotal());
			else
				return formatTimeForTableOrCSV(isCSV, os.getOQAnnounced().getMean());
		case 7:
			if (tableValuesType == 0)
				return formatTimeForTableOrCSV(isCSV, os.getHoldTime().getAnswered().getTotal());
			else
				return formatTimeForTableOrCSV(isCSV, os.getHoldTime().getAnswered().getMean());
		case 8:
			if (tableValuesType == 0)
				return formatTimeForTableOrCSV(isCSV, os.getHoldTime().getUnanswered().getTotal());
			else
				return formatTimeForTableOrCSV(isCSV, os.getHoldTime().getUnanswered().getMean());
		case 9:
			if (tableValuesType == 0)
				return formatTimeForTableOrCSV(isCSV, os.getTalkTime().getTotal());
			else
				return formatTimeForTableOrCSV(isCSV, os.getTalkTime().getMean());
		case 10:
			if (tableValuesType == 0)
				return formatTimeForTableOrCSV(isCSV, os.getCallTime().getTotal());
			else
				return formatTimeForTableOrCSV(isCSV, os.getCallTime().getMean());
		}
		// The staffing columns and any unlisted val end here; an unlisted val prints 0.
		return Helper.formatDouble(x, dp);
	}

	/**
	 * Swaps keys and values into a sorted map. Null values become Unset, and when two keys share a
	 * value the last one iterated wins. The values must be mutually comparable.
	 */
	static public Map transpose(Map m) {
	  TreeMap ret = new TreeMap();
	  for (Object o : m.keySet()) {
	    Object value = m.get(o);
	    if (value == null)
	    	value = "Unset";
	    ret.put(value, o);
	  }
	  return ret;
	}
}
