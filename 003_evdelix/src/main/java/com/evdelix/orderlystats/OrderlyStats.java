package com.evdelix.orderlystats;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.db.DatabaseService;

import gnu.trove.map.hash.THashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrderlyStats implements Cloneable, Runnable {

	public static boolean hasRecording = true;
	
    public THashMap<Integer,OrderlyStats> subBins = null;
    public int acdqueueID =-1;
    
	Date start;
    Date test;
    Date end;
    boolean doSmartFilter = true;
    String smartFilter = null;
    String idSmartFilterForRetrievingAgentsFromAgentsTable = null;
    String ringingIDSmartFilter = null;

    public static boolean showWarnings = false;
    public static boolean doHandleTime = true;
	static int synchDBType = 2;
	public static final int ALL_CALLS = 1;
    public static final int ACD_CALLS = 2;
    public static final int ACD_ANSWERED = 3;
    public static final int ACD_UNANSWERED = 4;
    public static final int ANSWERED = 5;
	public static final int UNANSWERED = 6;
    public static final int UNANSWERED_CALLERS = 7;
    public static final int AGENT = 8;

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

    public static final int HOUR_BY_HOUR = 0;
    public static final int DAY_BY_DAY = 1;
    public static final int MONTH_BY_MONTH = 2;
    public static final int HOUR_OF_DAY = 3;
    public static final int DAY_OF_WEEK = 4;
    public static final int DAY_OF_MONTH = 5;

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

    public static final int WRAPCODE = 1;

	public static final int AGGREGATED = 1;
	public static final int BY_QUEUE = 2;
	public static final int BY_GROUP = 3;

	public static final int MEAN = 1;
	public static final int TOTAL = 0;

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

    public int inboundACDQueueID = -1;
    public int outboundACDQueueID = -1;
    public int internalACDQueueID = -1;

    String queueDisplayName;
    private int progress = 0;

	Timestamp startReturned;
   	Timestamp endReturned;
	double returned;
	double dialled;
	int timedOut = 0;
	int uniqueCalls = 0;
    public int occurrences = 0;
	
	boolean hasNotes;

	Map breakdownByQueue = null;
    Map breakdownByGroup = null;
	Map breakdownByNoteCode = null;
	Map breakdownByWrapCode = null;
	Map breakdownBySourceExtension = null;

    HashMap<Integer, String> noteCodes = null;
    HashMap<Integer, String> wrapCodes = null;
    HashMap<Integer, String> logoutCodes = null;
    HashMap<Integer, String> sourceExtensions = null;

	int jumpedCallers;
	String queueName = "TEST";
	int acdQueueID = 1;
	int[] acdQueueIDs = null;
	static Logger log = Logger.getLogger("com.evdelix.orderlystats.OrderlyStats");
	TreeMap<Integer, Integer> slas = new TreeMap<>();
	TreeMap<Integer, Integer> retention = new TreeMap<>();

	ValueSet calls = new ValueSet(true,true,true,true);
	ValueSet holdTime = new ValueSet(true,true,true,true);
	ValueSet entryPos = new ValueSet(true,true,true,true);
	ValueSet exitPos = new ValueSet(false,true,true,true);
	ValueSet callers = new ValueSet(true,true);
	ValueSet unknown = new ValueSet(true,true);
	ValueSet callTime = new ValueSet(true,true);
	ValueSet talkTime = new ValueSet(true,false);
	ValueSet wrapTime = new ValueSet(true,false);
	ValueSet handleTime = new ValueSet(true,false);
	ValueSet oqCallsToAnswer = new ValueSet();
	ValueSet oqAnnounced = new ValueSet();
	ValueSet working = new ValueSet();
	ValueSet needed = new ValueSet();

	HashMap<String, String> displayNames = new HashMap<>();

	boolean hasSubQueues = false;

    int agentHungUp = 0;
    int callerHungUp = 0;
    int orderlyQHungUp = 0;

    /** Caller hung up */
    public static final int CALLER_HUNGUP = 0;
    /** Agent hung up */
    public static final int AGENT_HUNGUP = 1;

	public static final int AGENT_LOGIN = 0;
	public static final int AGENT_LOGOUT = 1;

	public static String dbName = "OrderlyStatsDB";

	LinkedHashMap<Integer, StatsAgent> agentsByID = new LinkedHashMap<>();
	TreeMap<String, StatsAgent> agentsByName = new TreeMap<>();

	LinkedHashMap<Integer, String> subQueues = null;

	AuthUser authUser;

	boolean isOrderlyQ = false;
	Thread reqThread = null;
	Thread procThread = null;
	QuickBackground qb;

	/**
	* Default OrderlyStats constructor
	* @param authUser AuthUser object
	*/
	public OrderlyStats(AuthUser authUser) {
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
			return (end.getTime()-start.getTime())/1000.0f;
		}
	}

	/**
	* Returns the agent with the given id, loading it from the database
	* the first time it is requested
	*/
	public StatsAgent getAgent(int id) {
        DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
        if (cp==null) {
             return null;
        }

        if (synchDBCalls(cp)) {
			synchronized (synch) {
				return getAgentInner(cp,id);
			}
		}
		return getAgentInner(cp,id);
	}

    private StatsAgent getAgentInner(DatabaseService cp, int id) {
		if (id <= 0) {
			return null;
		}

		Integer key = new Integer(id);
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
			getSmartFilter();
			c = cp.getConnection();
			ps = cp.getPreparedStatement(c,"select name, description, status from orderlystats_agent where id =? and accountid=? "+idSmartFilterForRetrievingAgentsFromAgentsTable);

			int p = 1;
			ps.setInt(p++,id);
			ps.setInt(p++,authUser.accountID);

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
				if (ret.status == null) {
					agentsByName.put(ret.getName(),ret);
				}
				agentsByID.put(key,ret);
				return ret;
			}
			return null;
		}	catch (SQLException sqle) {
			log.log(Level.SEVERE,"Error in SQL",sqle);
			return ret;
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE,"NullPointer in SQL",npe);
			return ret;
		} catch (Exception e) {
			log.log(Level.WARNING,"Error",e);
			cp.shutdown();
			return ret;
		} finally {
			try {
        		if (rs!=null) {
					rs.close();
				}
        		if (c!=null) {
					cp.freeConnection(c);
				}
			} catch (Exception e) {
				log.log(Level.WARNING,"Error while freeing resources",e);
			}
		}
	}

	public static AuthUser authorise(String username,String password, String dbName) {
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

	private boolean includeLoggedOutAgents;
	
	public class QuickBackground implements Runnable {
        		
        OrderlyStats[] bins;
        	
        Timestamp start;
        Timestamp end;
        long jump;
        int groupType;
        int dayType;
        int breakdownType;
        public int quickProgress = -1;

        Thread quickProcThread;
        Thread quickReqThread;			
        	
        Set<Integer> groupFilter;
        Set<Integer> noteFilter;
        Set<Integer> pauseFilter;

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
        			
        public void run() {
        	log.info("Quick running.");
        	Helper.stack(log);
                        		
        	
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
            	log.info("Exception while running report");
           	} finally {
            	quickProgress = -1;
            }
        	synchronized(this) {
	  	     	if (quickReqThread != null) {
	   	        	synchronized(quickReqThread) {
	   	        		quickReqThread.notify();
	   	        	}
	   		    }
        	}
       	}
        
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
					quickReqThread.wait(maxWait);
				}
				synchronized (this)
				{
					quickReqThread = null;
				}
	        } catch (InterruptedException ie) {
	        	log.info("OrderlyStats thread interrupted.");
	        }
	        synchronized (this) {
				quickReqThread = null;
			}
			if (quickProgress == -1) {
				quickProcThread = null;
		        OrderlyStats.this.qb = null;
		        return bins;
			} 
			
			return null;
        }
	}
	
	public class Breakdown {

		public int calls;
		public int answered;
		public double time;

		public String toString() {
			return ""+calls;
		}
	}
}
