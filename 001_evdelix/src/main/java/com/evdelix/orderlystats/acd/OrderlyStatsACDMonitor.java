/*
 * Wraps an agent ACD monitor and writes call and agent-session statistics to a SQL database while
 * passing every queue event on to the wrapped monitor. Queue events such as a caller joining, an
 * agent answering, a call ending, a hang-up on hold, and an agent logging in or out first update
 * the stats caller or member object, then go to super. The caller is then written to
 * orderlystats_call, either by a one-time insert or by update-then-insert in robust mode, followed
 * by called-back marks and wrap-time updates. Queue names are turned into numeric ids through two
 * static caches shared by all instances; a name not found in the database gets a new id of
 * max(id)+1. Every database method looks up a DatabaseService by name, borrows a connection, and
 * releases it in finally, unless executeAndFreeConnection has already taken it back.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.ACDCaller;
import com.evdelix.acd.ACDMember;
import com.evdelix.acd.AgentACDMonitor;
import com.evdelix.acd.AgentACDMonitorDecorator;
import com.evdelix.acd.Channel;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.util.SHashMap;

import gnu.trove.map.hash.THashMap;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Decorator that adds statistics persistence to the queue events of the monitor it wraps; the
 * stats work runs only for callers that are OrderlyStatsACDCaller and for agents cast to
 * OrderlyStatsACDMember.
 */
public class OrderlyStatsACDMonitor extends AgentACDMonitorDecorator {
    /**
     * Global switch read by postJoin: when true, a joining caller that has no positive call count
     * gets one fetched from the database.
     */
    public static boolean doRetrieveNumCalls = true;

    long lToday = -1;

    /**
     * Lower bound on call entry time used by doCalledBack when useToday is set, in place of the
     * database's own current date.
     */
    public Timestamp today;

    public boolean useToday = false;

    /**
     * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000, which still fits in an int before
     * widening.
     */
    final long ONEDAY = 24 * 3600 * 1000;

    /**
     * When true, rows are written early (at join and answer) and later refreshed through store's
     * update-then-insert; when false, storeOrInsert only ever inserts once per caller.
     */
    boolean robust = false;

    /**
     * Written into the oqid column of every call row this monitor inserts or updates.
     */
    int queueID;

    /**
     * Checked in callEnd; when true, each ended call marks this caller's earlier unanswered rows
     * as called back.
     */
    public boolean doCalledBack = true;

    /**
     * Name passed to OrderlyCalls.getService by every database method; if no service has this
     * name, those methods return early.
     */
    protected String databaseServiceName;

    /**
     * When true, the database methods return before touching the database, so events are still
     * passed on but nothing is stored.
     */
    boolean debug = false;

    /**
     * Sentinel parent id meaning "no parent"; createACDQueueID writes NULL into parentID for it.
     */
    public static final int TOP_LEVEL_QUEUE = -20;

    /**
     * Static cache from "accountID.queueName" to stats queue id, shared by all monitors; for
     * example account 5 and queue Sales use the key "5.Sales". registerStatsQueueID fills it
     * together with the reverse map.
     */
    public static THashMap<String, Integer> statsQueueIDByAccountAndName = new SHashMap<String, Integer>(10000);
    
    /**
     * Reverse cache from "accountID.acdQueueID" to queue name, for example "5.42" to "Sales"; it
     * is only filled through registerStatsQueueID.
     */
    private static THashMap<String, String> statsQueueNameByAccountAndID = new SHashMap<String, String>(10000);

    public static Logger slog = Logger.getLogger("com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor");

    /**
     * Most recent batched insert statement; updateDB executes whatever batch it still holds.
     */
    PreparedStatement newCallStatement;

    /**
     * Number of inserts added to the current batch since it was last executed.
     */
    int newCallCount;

    /**
     * Batch threshold shared by all monitors: at 0 every insert runs at once, and above 0 a batch
     * runs when its count goes past the limit, so a limit of 2 runs on the third added row.
     */
    public static int countLim = 0;

    /**
     * Account that scopes every query, cache key and inserted row.
     */
    protected int accountID;

    /**
     * Cached stats queue id for this monitor's own name; 0 means not yet resolved.
     */
    protected int acdQueueID = 0;

    /**
     * Cached id from the queue table: -1 means not looked up yet, 0 means no matching row was
     * found.
     */
    int defaultOQID = -1;

    /**
     * Time zone whose id is passed to the date filters of the default SQL dialect; when null, the
     * JVM default is used.
     */
    TimeZone timeZone = null;
    
    /**
     * Same as the four-argument constructor, with the time zone set afterwards; the lookups the
     * other constructor makes do not read the time zone, so the order does not affect them.
     */
    public OrderlyStatsACDMonitor(AgentACDMonitor monitor, int queueID, int accountID, TimeZone timeZone, String databaseServiceName) {
        this(monitor, queueID, accountID, databaseServiceName);
        setTimeZone(timeZone);
    }

    /**
     * Sets up the per-queue logger and the wrapped monitor, then stores the ids and the service
     * name. The two lookups come last because they read accountID and databaseServiceName.
     */
    public OrderlyStatsACDMonitor(AgentACDMonitor monitor, int queueID, int accountID, String databaseServiceName) {
        super();
        log = Logger.getLogger("com.orderlyq.QLogger." + queueID);
        // With no monitor given, the decorator acts as its own monitor.
        if (monitor == null)
            this.monitor = this;
        else
            setMonitor(monitor);
        this.queueID = queueID;
        this.accountID = accountID;
        this.databaseServiceName = databaseServiceName;
        // The placeholder name UNSET would only cache -1, so the lookup is skipped; for other
        // names the id is warmed into the static cache, and getACDQueueID() later reads it from
        // there.
        if (!"UNSET".equals(getName())) {
            getACDQueueID(getName());
        }
        getDefaultOQID();
    }
    
    /**
     * Returns the id of the queue row whose name equals this monitor's name for this account, and
     * caches it in defaultOQID. A missing service returns 0 without caching, so a later call tries
     * again. An SQL error leaves the field at -1, so -1 is returned and the next call also queries
     * again.
     */
    public int getDefaultOQID() {
        if (defaultOQID != -1)
            return defaultOQID;

        DatabaseService cp = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
        if (cp == null)
            return 0;
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int ret = 0;
        try {
            c = cp.getConnection();
            ps = cp.getPreparedStatement(c, "select id from queue where name= ? and accountID=?");
            ps.setString(1, getName());
            ps.setInt(2, accountID);
            rs = ps.executeQuery();
            if (rs.next()) {
                defaultOQID = rs.getInt(1);
            } else {
                defaultOQID = 0;
            }
            rs.close();
        } catch (NullPointerException npe) {
            slog.log(Level.SEVERE, "NullPointer in SQL", npe);
        } catch (SQLException se) {
            slog.log(Level.WARNING, "SQL Error", se);
        } catch (Exception e) {
            slog.log(Level.WARNING, "Exception while getting ID", e);
            // Only unexpected exception types shut the service down; SQL errors and null pointers
            // are just logged.
            cp.shutdown();
        } finally {
            // Always returns the connection to the pool, including after an exception.
            try {
                if (rs != null)
                    rs.close();
                if (c != null)
                    cp.freeConnection(c);
            } catch (Exception e) {
                slog.log(Level.WARNING, "Exception while freeing resources", e);
            }
        }
        return defaultOQID;
    }

    /**
     * Resolves and caches the stats id for this monitor's own name. Because -1 (UNSET or IGNOREME)
     * is not 0, it is cached too and not looked up again.
     */
    public int getACDQueueID() {
        if (this.acdQueueID == 0) {
            acdQueueID = getACDQueueID(getName());
        }
        return acdQueueID;
    }

    /**
     * Resolves a name as a top-level queue, using this monitor's service and account.
     */
    public int getACDQueueID(String queueName) {
        int ret = getACDQueueID(queueName, TOP_LEVEL_QUEUE);
        return ret;
    }

    public int getACDQueueID(String queueName, int parentID) {
        // IGNOREME never reaches the cache or the database.
        if ("IGNOREME".equals(queueName))
            return -1;
        return getACDQueueID(databaseServiceName, queueName, accountID, parentID);
    }

    /**
     * Same lookup with an explicit service and account, always at top level.
     */
    public int getACDQueueID(String databaseServiceName, String queueName, int accountID) {
        return getACDQueueID(databaseServiceName, queueName, accountID, TOP_LEVEL_QUEUE);
    }

    /**
     * Looks in the static cache first, then the database, then creates a row. The database lookup
     * matches on name and account only, so parentID matters only when a new row is created. A
     * missing service or an SQL error returns 0 uncached, and a name not found falls through to creation.
     */
    public int getACDQueueID(String databaseServiceName, String queueName, int accountID, int parentID) {
    	if ("IGNOREME".equals(queueName))
    		return -1;
        slog.info("Getting ACDQueueID "+queueName);
        // A cache hit returns straight away, whatever the parent; for example "5.Sales" gives the
        // same id for any parentID.
        Integer cand = statsQueueIDByAccountAndName.get(accountID+"."+queueName);
        if (cand != null) 
            return cand;
        // UNSET queues are cached as -1 without consulting the database
        if (queueName.equals("UNSET")) {
            // UNSET is cached as -1, so later calls return from the cache check above.
            statsQueueIDByAccountAndName.put(accountID+"."+queueName, new Integer(-1));
            return -1;
        }
        slog.info("Consulting DB");
        DatabaseService cp = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
        if (cp == null)
            return 0;
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int ret = 0;
        try {
            c = cp.getConnection();
            ps = cp.getPreparedStatement(c, "select id from orderlystats_acdqueue where name= ? and accountid=?");
            ps.setString(1, queueName);
            ps.setInt(2, accountID);
            rs = ps.executeQuery();
            if (rs.next()) {
                ret = rs.getInt(1);
                slog.info("DB returns "+ret+" for "+queueName);
                // Filling both caches here means the next call for this name never reaches the
                // database.
                registerStatsQueueID(accountID, ret, queueName);
                // Returning inside try still runs finally, so the connection is released.
                return ret;
            }
            rs.close();
        } catch (NullPointerException npe) {
            slog.log(Level.SEVERE, "NullPointer in SQL", npe);
        } catch (SQLException se) {
            slog.log(Level.WARNING, "SQL Error", se);
            return 0;
        } catch (Exception e) {
            slog.log(Level.WARNING, "Exception while getting ID", e);
            cp.shutdown();
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (c != null)
                    cp.freeConnection(c);
            } catch (Exception e) {
                slog.log(Level.WARNING, "Exception while freeing resources", e);
            }
        }
        // INTERNAL is always created at top level, whatever parent the caller asked for.
        if ("INTERNAL".equals(queueName))
            parentID = TOP_LEVEL_QUEUE;
        return createACDQueueID(databaseServiceName, queueName, accountID, parentID);
    }

    /**
     * Reads only the reverse cache; a queue never registered in this JVM gives null.
     */
    public static String getQueueNameFromACDQueueID(int accountID, int acdQueueID) {
        return (String)statsQueueNameByAccountAndID.get(accountID+"."+acdQueueID);
    }
    
    /**
     * Creates a stats queue row with id max(id)+1 and caches it. The method is static and
     * synchronized, so concurrent creations in this JVM do not read the same maximum. For example,
     * a largest id of 41 gives 42; an empty table gives a SQL NULL, which getInt reads as 0 and
     * the check below raises to 1.
     */
    public static synchronized int createACDQueueID(String databaseServiceName, String queueName, int accountID, int parentID) {
        // Null names and names containing ": " are refused with -1 and nothing is cached.
        if (queueName == null || queueName.indexOf(": ") != -1) {
            slog.warning("Attempt to create invalid queue name "+queueName);
            return -1;
        } 
        if ("IGNOREME".equals(queueName))
            return -1;
        Integer cand = statsQueueIDByAccountAndName.get(accountID+"."+queueName);
        if (cand != null)
            return cand;
        DatabaseService cp = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
        // With no service the result is 0 and the name is not cached.
        if (cp == null)
            return 0;
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int ret = 0;
        try {
            c = cp.getConnection();
            ps = cp.getPreparedStatement(c, "select max(id)+1 from orderlystats_acdqueue");
            rs = ps.executeQuery();
            if (rs.next()) {
                ret = rs.getInt(1);
            } else 
                ret = 1;
            // Keeps ids at 1 or above even when the maximum is null, zero or negative.
            if (ret < 1)
                ret = 1;
            rs.close();
            slog.info("New acdqueueid is "+ret+" for "+queueName);
            ps = cp.getPreparedStatement(c, "insert into orderlystats_acdqueue (id, accountid, name, parentID) values (? , ?, ?, ?)");
            ps.setInt(1, ret);
            ps.setInt(2, accountID);
            ps.setString(3, queueName);
            // The top-level sentinel is stored as NULL, not as -20.
            if (parentID == TOP_LEVEL_QUEUE)
                ps.setNull(4, java.sql.Types.INTEGER);
            else 
                ps.setInt(4, parentID);
            ps.executeUpdate();
        } catch (NullPointerException npe) {
            slog.log(Level.SEVERE, "NullPointer in SQL", npe);
            return 0;
        } catch (SQLException se) {
            slog.log(Level.WARNING, "SQL Error", se);
            return 0;
        } catch (Exception e) {
            slog.log(Level.WARNING, "Exception while getting ID", e);
            cp.shutdown();
            return 0;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (c != null)
                    cp.freeConnection(c);
            } catch (Exception e) {
                slog.log(Level.WARNING, "Exception while freeing resources", e);
            }
        }
        // Runs after the finally block, so the id in ret goes into both caches once the database
        // step has succeeded.
        registerStatsQueueID(accountID, ret, queueName);
        Helper.stack(slog);
        return ret;
    }

    /**
     * Stores both directions at once, so the name-to-id and id-to-name caches stay paired.
     */
    public static void registerStatsQueueID(int accountID, int acdQueueID, String queueName) {
        slog.info("Storing acdQueueID and Name "+accountID+"."+acdQueueID+":"+queueName);
        statsQueueNameByAccountAndID.put(accountID+"."+acdQueueID, queueName);
        statsQueueIDByAccountAndName.put(accountID+"."+queueName, new Integer(acdQueueID));
    }

    /**
     * Hook run only after a successful store and after super has handled the event.
     */
    private void postStore(OrderlyStatsACDCaller caller) {
        caller.postStore();
    }

    /**
     * On a call end, stamps the stats caller's end time, gives it a reason if it has none, stores
     * it, and marks called-back rows before passing the event on. An agent is attached only for
     * the store and removed again afterwards.
     */
    public void callEnd(ACDMember agent, ACDCaller caller, Date time, int reason) {
    	boolean ret = false;
    	OrderlyStatsACDCaller osCaller = null;
    	if (caller instanceof OrderlyStatsACDCaller) {
            osCaller = (OrderlyStatsACDCaller) caller;
            Timestamp ts = new Timestamp(time.getTime());
            osCaller.setCallEnd(ts);
            boolean agentWasNull = false;
            // A caller with no agent gets the answering agent for the moment, so the stored row
            // and the called-back update see one.
            if (caller.getAgent() == null) {
                agentWasNull = true;
                caller.setAgent(agent);
            }
            log.info("Caller: " + osCaller.getCallerID() + " End Call: " + osCaller.getExit() + " With Agent " + agent);
            // A reason already set on the caller is kept; otherwise the event's reason is used,
            // and -1 from both sides becomes 0.
            if (osCaller.getReason() == -1) {
                if (reason == -1) {
                    log.warning("Callend called with reason " + reason);
                    caller.setReason(0);
                } else
                    osCaller.setReason(reason);
            }

            // The result decides whether postStore runs once super has finished.
            ret = storeOrInsert(osCaller);
            // Runs after the store, so the row just written has its agent id set and is not picked
            // up by the agentid-is-null filter.
            if (doCalledBack)
                doCalledBack(osCaller);
            // Puts the caller's agent back to null, so super sees the caller as it was before.
            if (agentWasNull)
                caller.setAgent(null);
            // Resets the agent's presented counters, both the overall one and the one for this
            // queue, once their values have been written.
            agent.setPresented(0);
            agent.setPresented(getName(), 0);
        }
        // Called for every caller type, stats callers or not.
        super.callEnd(agent, caller, time, reason);
        if (ret) {
            postStore(osCaller);
        }
    }
    
    /**
     * Counts this caller's earlier rows for this queue and account since the start of the day,
     * plus one, and stores the result on the caller. For example, three earlier calls give 4 and
     * none gives 1. Unknown callers, debug mode or a missing service return -1 without touching
     * the caller, and an error also leaves -1.
     */
    public int retrieveOQNumCalls(OrderlyStatsACDCaller caller) {
        if (caller.isUnknown() )
            return -1;
        log.info("Getting numCalls for "+caller.getCallerID()+" "+getName()+" "+getACDQueueID()+" "+getTimeZone().getID());
        DatabaseService cp = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        int ret = -1;
        if (cp == null || debug)
            return ret;
        try {
            c = cp.getConnection();
            boolean doTimezone = false;
            String statement = null;
            // Dialects 2 and 4 compare against current_date directly; every other dialect converts
            // it with the time zone bound as the fourth parameter.
            switch (cp.getDBType()) {
            case 2:
            case 4:
                statement = "select count(1)+1 from orderlystats_call where callerid= ? and acdqueueid = ? and accountid = ? and entry > current_date";
                break;
            default:
                doTimezone = true;
                statement = "select count(1)+1 from orderlystats_call where callerid= ? and acdqueueid = ? and accountid = ? and entry > current_date at time zone ?";
                break;
            }
            ps = cp.getPreparedStatement(c, statement);
            // Matches on the displayed caller id, the same value insert writes for callers that
            // are not unknown.
            ps.setString(1, caller.getCallerIDDisplay());
            ps.setInt(2, getACDQueueID());
            ps.setInt(3, accountID);
            if (doTimezone) {
                ps.setString(4, getTimeZone().getID());
            }
            log.info("Statement is " + ps);
            rs = ps.executeQuery();
            // count(1)+1 always returns one row; the fallback of 1 only covers an empty result.
            if (rs.next()) {
                ret = rs.getInt(1);
            } else
                ret = 1;
            log.info("Ret is "+ret);
            rs.close();
            caller.setOQNumCalls(ret);
        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
        } catch (SQLException se) {
            log.log(Level.WARNING, "SQL Error", se);
            // Also logs the chained exception, which holds details the first SQL error may not.
            log.log(Level.WARNING, "Follow On SQL Error", se.getNextException());
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception is ", e);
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

    /**
     * Joins the caller under the callersByChannel lock, so the check for an existing channel and
     * the join happen as one step. A duplicate join returns the caller already queued and skips
     * postJoin.
     */
    public ACDCaller callerJoin(Channel callerChannel, ACDCaller caller, Date time) {
        int position;
        synchronized (getCallersByChannel()) {
            ACDCaller testCaller = getCaller(callerChannel);
            if (testCaller != null) {
			    log.warning("Caller "+caller+" already joined.");
                return testCaller;
            }
            caller = super.callerJoin(callerChannel, caller, time);
        }
        // Position is 1-based; postJoin runs after the lock is released, so its database calls
        // happen outside it.
        position = getCallerPosition(caller) + 1;
        postJoin(callerChannel, caller, time, position);
        return caller;
    }

    /**
     * Fills in the join-time statistics on a stats caller: entry position, default queue id, count
     * of calls today, and an early insert in robust mode.
     */
    private void postJoin(Channel callerChannel, ACDCaller caller, Date time, int position) {
        if (caller instanceof OrderlyStatsACDCaller) {
            OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;
            // The position is read after the join, so a caller placed first records 1.
            osCaller.setACDEntryPos(getCallerPosition(caller) + 1);
            // An OQID of 0 means no queue was set, so the monitor's default queue id (possibly 0
            // or -1) is used.
            if (osCaller.getOQID() == 0) {
                log.info("No OQ associated with caller.  Finding...");
                log.info("ACDQueueID is "+osCaller.getACDQueueID());
                log.info("Default OQID is "+getDefaultOQID());
                osCaller.setOQID(getDefaultOQID());
            }
            // Only fetched when the caller has no positive count yet, so a replaced caller that
            // keeps its count does not query again.
            if (doRetrieveNumCalls && osCaller.getOQNumCalls() <= 0) {
                retrieveOQNumCalls(osCaller);
            }
            // In robust mode a row exists from the moment of joining; store later updates it.
            if (robust)
                insert(osCaller);
        }
    }

    /**
     * Public entry point that also passes the hang-up on to the wrapped monitor.
     */
    public synchronized void callerHangUpOnHold(ACDCaller caller, Date time) {
        callerHangUpOnHold(caller, time, true);
    }

    /**
     * Closes the statistics for a caller who hung up while waiting: end and exit share one
     * timestamp and the exit position is taken before super removes the caller. doSuper is false
     * when called from onReplaceCallerInQueue, where super handles the removal itself.
     */
    private synchronized void callerHangUpOnHold(ACDCaller caller, Date time, boolean doSuper) {
    	OrderlyStatsACDCaller osCaller = null;
    	boolean ret = false;
    	if (caller instanceof OrderlyStatsACDCaller) {
    		osCaller = (OrderlyStatsACDCaller) caller;
    		Timestamp ts = new Timestamp(time.getTime());
    		osCaller.setCallEnd(ts);
    		osCaller.setExit(ts);
    		// Must run before super removes the caller, or the position would no longer be found.
    		osCaller.setACDExitPos(getCallerPosition(caller) + 1);
    		ret = storeOrInsert(osCaller);
    	}
    	if (doSuper) {
    		super.callerHangUpOnHold(caller, time);
    		log.info("Calling superHangupOnHold");
    	}
    	// postStore runs only after a successful store and after super.
    	if (ret) {
    		postStore(osCaller);
    	}
    }

    /**
     * Copies the agent's wrap time and wrap code onto the last caller that agent handled, then
     * writes them to that caller's row. It needs wrap codes turned on, a last caller, and a
     * positive wrap time. With checkName set, only callers from this queue are updated.
     */
    private void doWrapTime(ACDMember agent, boolean checkName) {
        OrderlyStatsACDCaller lastCaller = ((OrderlyStatsACDCaller) agent.getCallerForWrapTime());
        log.info("LastCaller is " + lastCaller + (lastCaller != null ? " " + lastCaller.isCallEnded() : " null"));
        if (doWrapCodes() && lastCaller != null && lastCaller instanceof OrderlyStatsACDCaller && agent.getWrapTime() > 0) {
            if (!checkName || getName().equals(lastCaller.getQueueName())) {
                // While the call is still going the row is left alone; a later answer or logout
                // will try again.
                if (!lastCaller.isCallEnded()) {
                    log.info("Caller for wrap time " + lastCaller + " is still talking - don't update yet");
                } else {
                    lastCaller.setWrapTime(agent.getWrapTime());
                    // A paused agent is still in wrap-up, so the current code applies; after
                    // unpausing, the last recorded code is the one used.
                    if (agent.isPaused()) {
                        log.info("Agent is currently paused - using wrapCode " + agent.getWrapCode());
                        lastCaller.setWrapCode(agent.getWrapCode());
                    } else {
                        log.info("Agent is currently unpaused - using wrapCode " + agent.getLastWrapCode());
                        lastCaller.setWrapCode(agent.getLastWrapCode());
                    }
                    updateWrapTime(lastCaller);
                }
            } else {
                log.info("lastCaller was not in this queue.");
            }
        } else
            log.info("Not doing wrapCode " + lastCaller + " " + agent.getWrapTime());
    }

    /**
     * Compares the agent's logged-in state for this queue before and after super handles the
     * event. Only a change leads to a login or logout record, so repeated status or pause events
     * write nothing.
     */
    public void agentEvent(ACDMember agent, int status, boolean paused, int penalty, Date date) {
        if (agent == null)
            return;
        boolean wasLoggedIn = false;
        wasLoggedIn = agent.isLoggedIn(getName());
        // Must sit between the two isLoggedIn reads; super is what changes the state being
        // compared.
        super.agentEvent(agent, status, paused, penalty, date);
        int newStatus = status;
        if (wasLoggedIn != agent.isLoggedIn(getName())) {
            log.info("Triggering eventAgent "+newStatus+" "+wasLoggedIn);
            // On logout, bumps the logout counter, records the logout, then writes any wrap time
            // still pending for this queue's caller.
            if (!agent.isLoggedIn(getName())) {
                OrderlyStatsACDMember osAgent = (OrderlyStatsACDMember) agent;
                ++osAgent.numLogOuts;
                // 1 = logout event
                eventAgent(new Timestamp(date.getTime()), osAgent, 1);
                doWrapTime(agent, true);
            } else {
                // 0 = login event
                eventAgent((new Timestamp(date.getTime())), (OrderlyStatsACDMember) agent, 0);
            }
        }
    }

    /**
     * Runs whatever insert batch is still pending; in debug mode nothing runs.
     */
    public void updateDB() {
        if (debug)
            return;
        try {
            log.info("New Call: " + newCallStatement);
            if (newCallStatement != null)
                newCallStatement.executeBatch();
            log.info("Done");
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception while updating DB", e);
        }
    }

    /**
     * Marks the answered caller's exit from the queue, saves it in robust mode, and deals with an
     * answer that arrives while the agent is paused. It then writes wrap time for the agent's
     * previous caller before passing the event on.
     */
    public void agentAnswer(ACDMember agent, ACDCaller caller, Date time) {
        log.info("OrderlyStatsACDMonitor Agent Answer " + agent + " " + caller);
        if (caller instanceof OrderlyStatsACDCaller) {
            OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;
            OrderlyStatsACDMember osAgent = (OrderlyStatsACDMember) agent;
            Timestamp ts = new Timestamp(time.getTime());
            osCaller.setExit(ts);
            // An answered caller leaves from the head of the queue, so its exit position is 1.
            osCaller.setACDExitPos(1);
            if (robust)
                store(osCaller);
        }
        if (agent.isPaused()) {
            log.info("Trapped answer while paused");
            // Lets the agent object handle an answer that came in while it was paused in this
            // queue.
            agent.onAnswerWhilePaused(getName());
        }
        // Without the name check, the previous caller is updated whichever queue it came from.
        doWrapTime(agent, false);
        super.agentAnswer(agent, caller, time);
    }

    /**
     * Instance form that supplies this monitor's service, debug flag, account and logger.
     */
    public void eventAgent(Timestamp ts, OrderlyStatsACDMember agent, int type) {
        eventAgent(databaseServiceName, debug, ts, agent, type, accountID, log);
    }

    /**
     * Writes agent sessions to orderlystats_agent_log. A login inserts a row with timesince set to
     * the seconds since the agent's latest logout; a logout closes open rows with a duration in
     * seconds. The agent's isUnterminated value caches whether a row is open, so a second login
     * does not add a row.
     */
    public static void eventAgent(String databaseServiceName, boolean debug, Timestamp ts, OrderlyStatsACDMember agent, int type, int accountID, Logger log) {
        DatabaseService cp = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
        Connection conn = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        int agentInCount = 0;
        int agentOutCount = 0;

        if (cp == null || debug)
            return;

        if (agent != null && agent.ignoreLoginAndLogout()) {
            log.info("Ignoring login/logout event");
            return;
        }
        try {
            conn = cp.getConnection();
            // Type 0 is a login and type 1 a logout; any other type opens a connection and does
            // nothing.
            if (type == 0) {
                log.info("Agent LOGIN event");
                agent.loginTime = ts;
                int count = 0;
                agent.setLogoutCode(0);
                // -1 means unknown: the open rows are counted once and the count is cached on the
                // agent, and later events reuse it.
                if (agent.getIsUnterminated() == -1) {
                    pst = cp.getPreparedStatement(conn, "select count(1) from orderlystats_agent_log where (logout is null) and agentid=? and accountid=?");
                    pst.setInt(1, agent.getID());
                    pst.setInt(2, accountID);
                    rs = pst.executeQuery();
                    if (rs.next()) {
                        count = rs.getInt(1);
                    }
                    rs.close();
                    agent.setIsUnterminated(count);
                } else {
                    count = agent.getIsUnterminated();
                }

                // An open session already exists, so no second login row is inserted.
                if (count != 0) {
                    log.info("Ooops!  Unmatched login for agent " + agent);
                    return;
                }

                String str = null;
                switch (cp.getDBType()) {
                case 2:
                    // Parameters 4 and 5 repeat the agent and account for the subquery that finds
                    // the latest logout; with no earlier logout that subquery yields NULL, which
                    // makes timesince NULL.
                    str = "insert into orderlystats_agent_log (agentid, login, accountid, timesince) values (? , ?, ?, unix_timestamp(now()) - unix_timestamp((select l from (select max(logout) as l from orderlystats_agent_log where agentid=? and accountid=? ) as temp limit 1)))";
                    break;
                case 4:
                    str = "insert into orderlystats_agent_log (agentid, login, accountid, timesince) values (? , ?, ?,timestampdiff(SQL_TSI_SECOND,(select max(logout) from orderlystats_agent_log where agentid = ? and accountid = ?),now()))";
                    break;
                default:
                    str = "insert into orderlystats_agent_log (agentid, login, accountid, timesince) values (? , ?, ?,extract (epoch from (now() - (select max(logout) from orderlystats_agent_log where agentid = ? and accountid = ?))))";
                }
                pst = cp.getPreparedStatement(conn, str);
                pst.setInt(1, agent.getID());
                pst.setTimestamp(2, ts);
                pst.setInt(3, accountID);
                pst.setInt(4, agent.getID());
                pst.setInt(5, accountID);
                log.info("Statement is " + pst);
                pst.addBatch();
                PreparedStatement agentInStatement = pst;
                ++agentInCount;
                // The counter starts at 0 on every call and the statement is not kept, so the
                // batch runs straight away.
                if (agentInCount > 0) {
                    pst.executeBatch();
                    agentInCount = 0;
                    pst.clearBatch();
                }
                // Marks the agent as having an open session, so the next login is treated as
                // unmatched until a logout.
                agent.setIsUnterminated(1);
            } else if (type == 1) {
                log.info("Agent LOGOUT event");
                // Uses the no-argument isLoggedIn, so the session is closed only once the agent is
                // out of every queue.
                if (!agent.isLoggedIn()) {
                    agent.logoutTime = ts;
                    String str = null;
                    switch (cp.getDBType()) {
                    case 2:
                        str = "update orderlystats_agent_log set logout = ?, " + " logoutcode = ?, " + "duration = unix_timestamp(?) - unix_timestamp(login) "
                                + "where agentid = ? and accountid = ? and logout is null";
                        break;
                    case 4:
                        str = "update orderlystats_agent_log set logout = ?, logoutcode = ?, duration = timestampdiff(SQL_TSI_SECOND,login,?) where agentid = ? and accountid = ? and logout is null";
                        break;
                    default:
                        str = "update orderlystats_agent_log set logout = ?, " + " logoutcode = ?, "
                                + "duration = extract ('epoch' from ? - login) where agentid = ? and accountid = ? and logout is null";
                    }
                    pst = cp.getPreparedStatement(conn, str);
                    // Timestamp is bound twice, first as the logout time and then inside the
                    // duration expression.
                    int index = 1;
                    pst.setTimestamp(index++, ts);
                    // Only positive logout codes are stored; 0 and negatives become NULL.
                    if (agent.getLogoutCode() > 0)
                        pst.setInt(index++, agent.getLogoutCode());
                    else
                        pst.setNull(index++, java.sql.Types.INTEGER);
                    pst.setTimestamp(index++, ts);
                    pst.setInt(index++, agent.getID());
                    pst.setInt(index++, accountID);
                    log.info("Statement is " + pst);
                    pst.addBatch();
                    PreparedStatement agentOutStatement = pst;
                    ++agentOutCount;
                    // Clears the open-session flag, so the next login inserts a new row.
                    agent.setIsUnterminated(0);
                    if (agentOutCount > 0) {
                        pst.executeBatch();
                        agentOutCount = 0;
                        pst.clearBatch();
                    }
                } else {
                    log.info("Agent is still logged into other queues " + agent.getLoggedIn() + " - ignoring.");
                }
            }
        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
        } catch (SQLException se) {
            log.log(Level.WARNING, "SQL Error", se);
            log.log(Level.WARNING, "Follow On SQL Error", se.getNextException());
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception is ", e);
            cp.shutdown();
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (conn != null)
                    cp.freeConnection(conn);
            } catch (Exception e1) {
                log.log(Level.WARNING, "Error while freeing resources", e1);
            }
        }
    }

    /**
     * Writes a caller by updating its row and inserting only when no row matched. More than one
     * matched row is logged but still counts as success. Null, non-storable and IGNOREME callers
     * are refused.
     */
    public synchronized boolean store(OrderlyStatsACDCaller caller) {
        if (caller == null) {
            log.warning("Attempt to store null caller!");
            return false;
        }
        if (caller.isStorable() == false) {
            log.info("Not storing non-storable caller " + caller);
            return false;
        }
        if ("IGNOREME".equals(caller.getStatsQueueName())) {
        	log.info("Ignoring caller "+caller);
        	return false;
        }
        int updated = update(caller);
        if (updated == 0) {
            return insert(caller);
        } else if (updated > 1) {
            log.warning("Multiple records updated for caller " + caller);
            return true;
        }
        return true;
    }

    /**
     * Entry point for end-of-call writes. Callers with reason 7 and non-storable callers are
     * skipped. Robust mode updates the row written earlier; otherwise one insert is done.
     */
    public synchronized boolean storeOrInsert(OrderlyStatsACDCaller caller) {
    	if (caller == null) {
    		log.warning("Attempt to store null caller!");
            return false;
    	}
    	if (!caller.isStorable() || caller.getReason() == 7) {
            log.info("Not storing non-storable caller " + caller);
            return false;
    	}
        if (robust) {
            return store(caller);
        } else {
            return insert(caller);
        }                    	
    }
    
    /**
     * Marks matching rows with a called-back value of 1.
     */
    public synchronized void doCalledBack(OrderlyStatsACDCaller caller) {
        doCalledBack(caller, 1);
    }

    /**
     * Sets calledback on this caller's earlier unanswered rows (agentid null, calledback null) in
     * the same queue since the day's start. Callers with no agent or no caller id are skipped. The
     * date bound is either the today field or the database's current date, depending on useToday.
     */
    public synchronized void doCalledBack(OrderlyStatsACDCaller caller, int value) {
        if (caller == null) {
            log.warning("Cannot doCalledBack on null caller!");
            return;
        }
        if (caller.isStorable() == false) {
            log.info("Cannot doCalledBack on non-storable caller " + caller);
            return;
        }
        DatabaseService cp = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        if (cp == null || debug)
            return;
        if (caller.getAgent() == null) {
            log.info("No Agent - Returning");
            return;
        }
        if (caller.isUnknown()) {
            log.info("No CallerID - Returning");
            return;
        }
        getNow();
        try {
            c = cp.getConnection();
            String statement = null;
            switch (cp.getDBType()) {
            case 2:
            // For dialects 2 and 4, the non-today form uses current_date with no extra parameter.
            case 4:
                if (!useToday)
                    statement = "update orderlystats_call set calledback= ?  where agentid is null and callerID=? and calledback is null and entry > current_date and acdQueueID=? and accountid = ?";
                else
                    statement = "update orderlystats_call set calledback= ?  where agentid is null and callerID=? and calledback is null and entry > ? and acdQueueID=? and accountid = ?";
                break;
            default:
                if (!useToday)
                    statement = "update orderlystats_call set calledback= ?  where agentid is null and callerID=? and calledback is null and entry > current_date at time zone ? and acdQueueID=? and accountid = ?";
                else
                    statement = "update orderlystats_call set calledback= ?  where agentid is null and callerID=? and calledback is null and entry > ? and acdQueueID=? and accountid = ?";
                break;
            }
            ps = cp.getPreparedStatement(c, statement);
            int p = 1;
            String statsQueueName = caller.getStatsQueueName();
            if (statsQueueName == null)
                statsQueueName = getName();
            ps.setInt(p++, value);
            ps.setString(p++, caller.getCallerIDDisplay());
            // Parameters must follow the statement chosen above: dialects 2 and 4 bind a value
            // only for today, while the default dialect binds either today or the time zone id.
            switch (cp.getDBType()) {
            case 2:
            case 4:
                if (useToday)
                    ps.setTimestamp(p++, today);
                break;
            default:
                if (useToday)
                    ps.setTimestamp(p++, today);
                else
                    ps.setString(p++, getTimeZone().getID());
                break;
            }
            // Matches rows by the caller's stats queue, falling back to this monitor's name as
            // insert and update do.
            ps.setInt(p++, getACDQueueID(statsQueueName));
            ps.setInt(p++, accountID);
            log.info("Statement is " + ps);
            cp.executeAndFreeConnection(ps);
            // executeAndFreeConnection has taken the connection back, so finally must not free it
            // a second time.
            c = null;
        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
        } catch (BatchUpdateException bue) {
            log.log(Level.WARNING, "Bath Error", bue);
            log.log(Level.WARNING, "Follow On", bue.getNextException());
        } catch (SQLException se) {
            log.log(Level.WARNING, "SQL Error", se);
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception is ", e);
            cp.shutdown();
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (c != null)
                    cp.freeConnection(c);
            } catch (Exception e1) {
                log.log(Level.WARNING, "Error while freeing resources", e1);
            }
        }
    }

    /**
     * Writes wrap time, and wrap code if turned on, to the call row found by caller id, ACD call
     * id, entry time and account, then marks the wrap time as written. It uses the ACD call id
     * that insert actually wrote, so the match still works if the caller's id has changed since.
     */
    public synchronized void updateWrapTime(OrderlyStatsACDCaller caller) {
        int ret = 0;
        DatabaseService cp = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        if (cp == null || debug)
            return;
        try {
            if (caller.getCallEnd() == null)
                caller.setCallEnd(new Timestamp(getNow().getTime()));
            c = cp.getConnection();
            String statement = "update orderlystats_call set wraptime=?";
            // The wrap code column is added only when enabled, which moves every later parameter
            // index up by one.
            if (Helper.doWrapCodes)
                statement += ", wrapcode=?";
            statement += " where callerid=? and acdcallid=? and entry = ? and accountid = ?";
            ps = cp.getPreparedStatement(c, statement);
            int p = 1;
            if (caller.getWrapTime() != -1)
                ps.setDouble(p++, caller.getWrapTime());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            if (Helper.doWrapCodes) {
                // wrap codes of -30 and below are stored as null
                if (caller.getWrapCode() > -30)
                    ps.setInt(p++, caller.getWrapCode());
                else
                    ps.setNull(p++, java.sql.Types.INTEGER);
            }
            // Matches the literal "unknown" that insert writes for callers without an id.
            if (caller.isUnknown())
                ps.setString(p++, "unknown");
            else
                ps.setString(p++, caller.getCallerIDDisplay());
            String acdCallID = caller.getWrittenACDCallID();
            // No recorded written id means insert never bound one, so the current id is used
            // instead.
            if (acdCallID == null) {
                log.warning("Written acdcallid is null - using " + caller.getACDCallID());
                acdCallID = caller.getACDCallID();
            }
            if (acdCallID != null)
                ps.setString(p++, acdCallID);
            else
                ps.setNull(p++, java.sql.Types.VARCHAR);
            if (caller.getEntry() != null)
                ps.setTimestamp(p++, caller.getEntry());
            else
                ps.setNull(p++, java.sql.Types.TIMESTAMP);
            ps.setInt(p++, accountID);
            log.info("Statement is " + ps);
            cp.executeAndFreeConnection(ps);
            // The connection has already been handed back by executeAndFreeConnection.
            c = null;
            caller.setWrapTimeWritten(true);
        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
        } catch (BatchUpdateException bue) {
            log.log(Level.WARNING, "Batch Error", bue);
            log.log(Level.WARNING, "Follow On", bue.getNextException());
        } catch (SQLException se) {
            log.log(Level.WARNING, "SQL Error", se);
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception is ", e);
            cp.shutdown();
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (c != null)
                    cp.freeConnection(c);
            } catch (Exception e1) {
                log.log(Level.WARNING, "Error while freeing resources", e1);
            }
        }
    }

    /**
     * Overwrites every statistics column of the caller's existing row and returns how many rows
     * changed, or 0 in debug mode, with no service, or on error. The row is found by caller id,
     * entry, stats queue and account, and by an ACD call id that is either NULL or equal to the
     * caller's. store uses a 0 result to decide to insert.
     */
    public synchronized int update(OrderlyStatsACDCaller caller) {
        int ret = 0;
        DatabaseService cp = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        if (cp == null || debug)
            return ret;
        try {
            if (caller.getCallEnd() == null)
                caller.setCallEnd(new Timestamp(getNow().getTime()));
            c = cp.getConnection();
            ps = cp
                    .getPreparedStatement(
                            c,
                            "update orderlystats_call set oqid=?, oqnumcalls=?, oqannounced=?, oqentrypos=?, oqexitpos=?,oqholdtime=?, acdEntry=?, acdAgents=?, acdEntryPos=?, acdExitPos=?, acdHoldTime=?,holdtime=?, " + (cp.getDBType() == 2 ? "`exit`" : "exit") + "=?, agentid=?, talktime=?, calltime=?, callend=?, reason=?, wraptime=?,acdSubQueueID=?,working=?,needed=?,acdcallid=?,ringingagentid=?, presented=?, ringtime=?, notecode=?, note=? where callerID = ? and  (acdcallid is null or acdcallid=?) and entry = ? and acdQueueID=? and accountid = ?");
            // The statement has 28 SET placeholders and 5 WHERE placeholders, bound in order
            // through p; adding a column means binding it in the same position.
            int p = 1;
            String statsQueueName = caller.getStatsQueueName();
            if (statsQueueName == null)
                statsQueueName = getName();
            int acdQueueID = getACDQueueID(statsQueueName);
            // oqid is always this monitor's queueID, not the caller's OQID.
            ps.setInt(p++, queueID);
            if (caller.getOQNumCalls() != -1)
                ps.setInt(p++, caller.getOQNumCalls());
            else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getOQAnnounced() != -1)
                ps.setDouble(p++, caller.getOQAnnounced());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            // oqentrypos and oqexitpos are always written as NULL.
            ps.setNull(p++, java.sql.Types.INTEGER);
            ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getOQHoldTime() >= 0)
                ps.setDouble(p++, caller.getOQHoldTime());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            if (caller.getACDEntry() != null)
                ps.setTimestamp(p++, caller.getACDEntry());
            else
                ps.setNull(p++, java.sql.Types.TIMESTAMP);
            if (caller.getACDAgents() == -1)
                ps.setNull(p++, java.sql.Types.INTEGER);
            else
                ps.setInt(p++, caller.getACDAgents());
            if (caller.getACDEntryPos() != -1)
                ps.setInt(p++, caller.getACDEntryPos());
            else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getACDExitPos() != -1)
                ps.setInt(p++, caller.getACDExitPos());
            else
                ps.setNull(p++, java.sql.Types.INTEGER);
            // A hold time of exactly 0 is written as 1.0, a positive value as given, and a
            // negative one as NULL; for example 0.0 gives 1.0 and 2.5 gives 2.5.
            if (caller.getACDHoldTime() >= 0) {
                if (caller.getACDHoldTime() == 0.0)
                    ps.setDouble(p++, 1.0);
                else
                    ps.setDouble(p++, caller.getACDHoldTime());
            } else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            if (caller.getHoldTime() >= 0)
                ps.setDouble(p++, caller.getHoldTime());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            if (caller.getExit() != null)
                ps.setTimestamp(p++, caller.getExit());
            else
                ps.setNull(p++, java.sql.Types.TIMESTAMP);
            if (caller.getAgent() != null)
                ps.setInt(p++, ((OrderlyStatsACDMember) caller.getAgent()).getID());
            else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getTalkTime() >= 0)
                ps.setDouble(p++, caller.getTalkTime());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            if (caller.getCallTime() >= 0)
                ps.setDouble(p++, caller.getCallTime());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            ps.setTimestamp(p++, caller.getCallEnd());
            if (caller.getReason() != -1)
                ps.setInt(p++, caller.getReason());
            else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getWrapTime() != -1)
                ps.setDouble(p++, caller.getWrapTime());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            // A stats group becomes a sub-queue id created under the main queue's id if it is new.
            String statsSubQueueName = caller.getStatsGroupName();
            if (statsSubQueueName == null)
                ps.setNull(p++, java.sql.Types.INTEGER);
            else
                ps.setInt(p++, getACDQueueID(statsSubQueueName, acdQueueID));
            if (caller.getWorking() == -1)
                ps.setNull(p++, java.sql.Types.INTEGER);
            else
                ps.setInt(p++, caller.getWorking());
            if (caller.getNeeded() == -1)
                ps.setNull(p++, java.sql.Types.INTEGER);
            else
                ps.setInt(p++, caller.getNeeded());
            if (caller.getACDCallID() != null)
                ps.setString(p++, caller.getACDCallID());
            else
                ps.setNull(p++, java.sql.Types.VARCHAR);
            // The ringing agent is recorded only for the INBOUND, OUTBOUND and INTERNAL queues;
            // other queues write NULL.
            if ("INBOUND".equals(getName()) || "OUTBOUND".equals(getName()) || "INTERNAL".equals(getName())) {
                OrderlyStatsACDMember ringingAgent = null;
                if (caller.getChannel() != null) {
                    Object ringingAgents = caller.getChannel().getRingingAgents();
                    if (ringingAgents != null) {
                        // The channel holds either a single member or an ArrayList of them; for a
                        // list, the first entry is used.
                        if (ringingAgents instanceof OrderlyStatsACDMember) {
                            ringingAgent = (OrderlyStatsACDMember) ringingAgents;
                        } else {
                            ArrayList ra = (ArrayList) ringingAgents;
                            ringingAgent = (OrderlyStatsACDMember) ra.get(0);
                        }
                    }
                }
                if (ringingAgent != null)
                    ps.setInt(p++, ringingAgent.getID());
                else
                    ps.setNull(p++, java.sql.Types.INTEGER);
            } else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getAgent() != null) {
                // Uses the agent's overall presented count, unlike insert, which prefers the count
                // for this queue.
                ps.setInt(p++, caller.getAgent().getPresented());
            } else {
                ps.setNull(p++, java.sql.Types.INTEGER);
            }
            // A ring time of 0 or less is written as NULL.
            if (caller.getRingTime() > 0) {
                ps.setDouble(p++, caller.getRingTime());
            } else {
                ps.setNull(p++, java.sql.Types.DOUBLE);
            }
            // -65536 marks an unset note code and is written as NULL.
            if (caller.getNoteCode() != -65536)
                ps.setInt(p++, caller.getNoteCode());
            else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getNote() != null)
                ps.setString(p++, caller.getNote());
            else
                ps.setNull(p++, java.sql.Types.VARCHAR);
            if (caller.isUnknown())
                ps.setString(p++, "unknown");
            else
                ps.setString(p++, caller.getCallerIDDisplay());
            // The same ACD call id is bound for the WHERE test, which also accepts rows whose
            // acdcallid is still NULL.
            if (caller.getACDCallID() != null)
                ps.setString(p++, caller.getACDCallID());
            else
                ps.setNull(p++, java.sql.Types.VARCHAR);
            if (caller.getEntry() != null)
                ps.setTimestamp(p++, caller.getEntry());
            else
                ps.setNull(p++, java.sql.Types.TIMESTAMP);
            ps.setInt(p++, acdQueueID);
            ps.setInt(p++, accountID);
            log.info("Statement is " + ps);
            ret = ps.executeUpdate();
        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
        } catch (BatchUpdateException bue) {
            log.log(Level.WARNING, "Bath Error", bue);
            log.log(Level.WARNING, "Follow On", bue.getNextException());
        } catch (SQLException se) {
            log.log(Level.WARNING, "SQL Error", se);
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception is ", e);
            cp.shutdown();
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (c != null)
                    cp.freeConnection(c);
            } catch (Exception e1) {
                log.log(Level.WARNING, "Error while freeing resources", e1);
            }
        }
        return ret;
    }

    /**
     * Inserts one orderlystats_call row for the caller. Null and IGNOREME callers are skipped, as
     * are callers with an agent and a talk time of -1 or less. The inserted flag is checked and
     * set under the caller's lock, so only one thread gets past it for a given caller. The
     * statement runs at once or joins a batch, depending on countLim.
     */
    public boolean insert(OrderlyStatsACDCaller caller) {
        boolean ret = false;
        if (caller == null || "IGNOREME".equals(caller.getStatsQueueName())) {
        	log.info("Ignoring caller "+caller);
        	return ret;
        }
        log.info("Insert " + caller + " " + caller.getOQNumCalls() + " " + caller.getAgent());
        if (caller.getTalkTime() <= -1.0 && caller.getAgent() != null) {
            log.severe("Trying to store caller with negative talktime and null agent! " + caller.getTalkTime() + " " + caller);
            return ret;
        }
        // Setting the flag inside the lock makes the check and the set one step, so two threads
        // cannot both insert the same caller.
        synchronized (caller) {
            if (caller.isInserted()) {
                log.info("Caller " + caller + " inserted already.");
                return ret;
            }
            caller.setInserted(true);
        }
        DatabaseService cp = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;
        if (cp == null || debug)
            return ret;
        String statsQueueName = null;
        try {
            if (caller.getCallEnd() == null)
                caller.setCallEnd(new Timestamp(getNow().getTime()));
            c = cp.getConnection();
            String statement = null;
            // Dialect 2 quotes the exit column with backticks, and the default dialect takes its
            // id from orderlystats_call_id_seq; the other columns are the same across dialects.
            switch (cp.getDBType()) {
            case 2:
                statement = "insert into orderlystats_call (callerID, entry, oqid, oqnumcalls, oqannounced, oqentrypos, oqexitpos,oqholdtime, acdcallid, acdEntry, acdQueueID, acdAgents, acdEntryPos, acdExitPos, acdHoldTime,holdtime, `exit`, agentid, talktime, calltime, callend, reason, wraptime,acdSubQueueID,working,needed,accountid,ringingagentid,presented, ringtime, notecode, note, calledback,recording";
                // The music column and its placeholder are added together, so the parameter count
                // stays in step with the column list.
                if (Helper.trackMusic)
                    statement += ",music";
                statement += ")values ( ? , ?, ?, ?, ?,? , ?, ?, ?, ?,? , ?, ?,?, ?,? , ?, ?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?, ?,?";
                if (Helper.trackMusic)
                    statement += ",?";
                statement += ")";
                break;
            case 4:
                statement = "insert into orderlystats_call (callerID, entry, oqid, oqnumcalls, oqannounced, oqentrypos, oqexitpos,oqholdtime, acdcallid, acdEntry, acdQueueID, acdAgents, acdEntryPos, acdExitPos, acdHoldTime,holdtime, exit, agentid, talktime, calltime, callend, reason, wraptime,acdSubQueueID,working,needed,accountid,ringingagentid,presented, ringtime, notecode, note, calledback,recording";
                if (Helper.trackMusic)
                    statement += ",music";
                statement += ")values ( ? , ?, ?, ?, ?,? , ?, ?, ?, ?,? , ?, ?,?, ?,? , ?, ?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?, ?,?";
                if (Helper.trackMusic)
                    statement += ",?";
                statement += ")";
                break;
            default:
                statement = "insert into orderlystats_call (id, callerID, entry, oqid, oqnumcalls, oqannounced, oqentrypos, oqexitpos,oqholdtime, acdcallid, acdEntry, acdQueueID, acdAgents, acdEntryPos, acdExitPos, acdHoldTime,holdtime, exit, agentid, talktime, calltime, callend, reason, wraptime,acdSubQueueID,working,needed,accountid,ringingagentid,presented, ringtime, notecode, note, calledback,recording";
                if (Helper.trackMusic)
                    statement += ",music";
                statement += ")values (nextval('orderlystats_call_id_seq'), ? , ?, ?, ?, ?,? , ?, ?, ?, ?,? , ?, ?,?, ?,? , ?, ?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?, ?,?";
                if (Helper.trackMusic)
                    statement += ",?";
                statement += ")";
            }
            ps = cp.getPreparedStatement(c, statement);
            int p = 1;
            log.info("Caller agent is " + caller.getAgent());
            // Callers without an id are stored under the literal "unknown", which updateWrapTime
            // and update match against.
            if (caller.isUnknown())
                ps.setString(p++, "unknown");
            else
                ps.setString(p++, caller.getCallerIDDisplay());
            if (caller.getEntry() != null)
                ps.setTimestamp(p++, caller.getEntry());
            else {
                log.severe("INSERTING CALL WITH NULL ENTRY");
                // A NULL entry is still inserted, but a stack trace is logged showing where it
                // came from.
                Helper.stack(log);
                ps.setNull(p++, java.sql.Types.TIMESTAMP);
            }
            ps.setInt(p++, queueID);
            if (caller.getOQNumCalls() != -1)
                ps.setInt(p++, caller.getOQNumCalls());
            else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getOQAnnounced() != -1)
                ps.setDouble(p++, caller.getOQAnnounced());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            ps.setNull(p++, java.sql.Types.INTEGER);
            ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getOQHoldTime() != -1)
                ps.setDouble(p++, caller.getOQHoldTime());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            log.info("At insert acdCallID is " + caller.getACDCallID());
            // Records the ACD call id actually written, so updateWrapTime can find this row even
            // if the caller's id changes later.
            if (caller.getACDCallID() != null) {
                ps.setString(p++, caller.getACDCallID());
                caller.setWrittenACDCallID(caller.getACDCallID());
            } else {
                ps.setNull(p++, java.sql.Types.VARCHAR);
                caller.setWrittenACDCallID(null);
            }
            if (caller.getACDEntry() != null)
                ps.setTimestamp(p++, caller.getACDEntry());
            else
                ps.setNull(p++, java.sql.Types.TIMESTAMP);
            // Uses the store-specific queue name, falling back to this monitor's name; the queue
            // is resolved or created at top level.
            statsQueueName = caller.getStatsQueueNameForStore();
            if (statsQueueName == null)
                statsQueueName = getName();
            log.info("Caller " + caller.getChannel() + " queueName: " + caller.getQueueName() + " " + caller.getAsteriskQueueName() + " " + caller.getStatsQueueName());
            int parentID = TOP_LEVEL_QUEUE;
            log.info("Going with "+statsQueueName+" from "+caller.getQueueName()+" and "+caller.getStatsQueueName());
            int acdQueueID = getACDQueueID(statsQueueName, parentID);
            ps.setInt(p++, acdQueueID);
            if (caller.getACDAgents() == -1)
                ps.setNull(p++, java.sql.Types.INTEGER);
            else
                ps.setInt(p++, caller.getACDAgents());
            if (caller.getACDEntryPos() != -1)
                ps.setInt(p++, caller.getACDEntryPos());
            else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getACDExitPos() != -1)
                ps.setInt(p++, caller.getACDExitPos());
            else
                ps.setNull(p++, java.sql.Types.INTEGER);
            // Only -1 counts as missing here, so a hold time of 0 becomes 1.0 while other values,
            // including other negatives, are written as they are.
            if (caller.getACDHoldTime() != -1) {
                if (caller.getACDHoldTime() == 0.0)
                    ps.setDouble(p++, 1.0);
                else
                    ps.setDouble(p++, caller.getACDHoldTime());
            } else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            if (caller.getHoldTime() != -1) {
                if (caller.getHoldTime() == 0.0)
                    ps.setDouble(p++, 1.0);
                else
                    ps.setDouble(p++, caller.getHoldTime());
            } else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            if (caller.getExit() != null)
                ps.setTimestamp(p++, caller.getExit());
            else
                ps.setNull(p++, java.sql.Types.TIMESTAMP);
            // Remembered so the reason check below can reject answered reasons on calls with no
            // agent.
            boolean hasAgent = false;
            if (caller.getAgent() != null) {
                hasAgent = true;
                ps.setInt(p++, ((OrderlyStatsACDMember) caller.getAgent()).getID());
            } else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getTalkTime() != -1.0)
                ps.setDouble(p++, caller.getTalkTime());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            if (caller.getCallTime() != -1.0)
                ps.setDouble(p++, caller.getCallTime());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            ps.setTimestamp(p++, caller.getCallEnd());
            if (caller.getReason() != -1) {
                // Reasons 0 and 1 on a call with no agent are logged and stored as NULL; for
                // example, reason 1 with no agent writes NULL.
                if (!hasAgent && (caller.getReason() == 0 || caller.getReason() == 1)) {
                    log.severe("Unanswered caller " + caller + " has answered reason!");
                    ps.setNull(p++, java.sql.Types.INTEGER);
                } else
                    ps.setInt(p++, caller.getReason());
            } else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getWrapTime() != -1.0)
                ps.setDouble(p++, caller.getWrapTime());
            else
                ps.setNull(p++, java.sql.Types.DOUBLE);
            String statsSubQueueName = caller.getStatsGroupName();
            if (statsSubQueueName == null)
                ps.setNull(p++, java.sql.Types.INTEGER);
            else
                ps.setInt(p++, getACDQueueID(statsSubQueueName, acdQueueID));
            if (caller.getWorking() == -1)
                ps.setNull(p++, java.sql.Types.INTEGER);
            else
                ps.setInt(p++, caller.getWorking());
            if (caller.getNeeded() == -1)
                ps.setNull(p++, java.sql.Types.INTEGER);
            else
                ps.setInt(p++, caller.getNeeded());
            ps.setInt(p++, accountID);
            if ("INBOUND".equals(getName()) || "OUTBOUND".equals(getName()) || "INTERNAL".equals(getName())) {
                if (caller != null && caller.getChannel() != null)
                    log.info("Call is " + caller.getChannel().getCall());
                OrderlyStatsACDMember ringingAgent = null;
                // Reads the caller's own direct ringing agent, unlike update, which reads the
                // channel's ringing agents.
                ringingAgent = (OrderlyStatsACDMember) caller.getDirectRingingAgent();
                if (ringingAgent != null)
                    ps.setInt(p++, ringingAgent.getID());
                else
                    ps.setNull(p++, java.sql.Types.INTEGER);
            } else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getAgent() != null) {
                // Prefers the per-queue presented count; -1 means none was kept for this queue, so
                // the overall count is used.
                int pres = caller.getAgent().getPresented(getName());
                if (pres == -1)
                    pres = caller.getAgent().getPresented();
                ps.setInt(p++, pres);
            } else {
                ps.setNull(p++, java.sql.Types.INTEGER);
            }
            if (caller.getRingTime() > 0) {
                ps.setDouble(p++, caller.getRingTime());
            } else {
                log.info("Inserting caller with no ringtime " + caller);
                ps.setNull(p++, java.sql.Types.DOUBLE);
            }
            // Clears the ring time after binding it, so a later update writes NULL for ring time
            // unless a new ring time has been set.
            caller.setRingTime(0);
            if (caller.getNoteCode() != -65536)
                ps.setInt(p++, caller.getNoteCode());
            else
                ps.setNull(p++, java.sql.Types.INTEGER);
            if (caller.getNote() != null)
                ps.setString(p++, caller.getNote());
            else
                ps.setNull(p++, java.sql.Types.VARCHAR);
            if (caller.getCalledBack() == -1) {
                ps.setNull(p++, java.sql.Types.INTEGER);
            } else {
                ps.setInt(p++, caller.getCalledBack());
            }
            Recording recording = caller.getRecordingForStore();
            if (recording == null) {
                ps.setNull(p++, java.sql.Types.VARCHAR);
            } else {
                // Flags the recording as stored once its path is bound to this row.
                recording.stored = true;
                ps.setString(p++, recording.path);
            }
            if (Helper.trackMusic) {
                // A music time of 0.0 is written as NULL.
                if (caller.getMusicTime() == 0.0)
                    ps.setNull(p++, java.sql.Types.DOUBLE);
                else
                    ps.setDouble(p++, caller.getMusicTime());
            }
            log.info("Caller at insert: " + caller.dump());
            log.info("Statement: " + ps);
            // With a positive countLim the row joins a batch, kept in newCallStatement for
            // updateDB; for example, a limit of 2 runs the batch when the third row is added.
            if (countLim > 0) {
                log.info("Adding to batch");
                ps.addBatch();
                newCallStatement = ps;
                ++newCallCount;
                log.info("Statement: " + ps);
                if (newCallCount > countLim) {
                    ps.executeBatch();
                    newCallCount = 0;
                    ps.clearBatch();
                }
            } else {
                cp.executeAndFreeConnection(ps);
                // The connection has already been handed back by executeAndFreeConnection, so
                // finally skips it.
                c = null;
            }
            ret = true;
        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
        } catch (BatchUpdateException bue) {
            log.log(Level.WARNING, "Bath Error", bue);
            log.log(Level.WARNING, "Follow On", bue.getNextException());
        } catch (SQLException se) {
            log.log(Level.WARNING, "SQL Error", se);
            caller.setInserted(false);
        } catch (Exception e) {
            log.log(Level.WARNING, "Exception is ", e);
            cp.shutdown();
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (c != null) {
                    log.info("FREEING CONNECTION");
                    cp.freeConnection(c);
                }
            } catch (Exception e1) {
                log.log(Level.WARNING, "Error while freeing resources", e1);
            }
        }
        // The result is true only once the row has been written or batched;
        // callers use this value to decide whether postStore runs.
        return ret;
    }

    public int getAccountID() {
        return accountID;
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

    /**
     * Falls back to the JVM default time zone whenever none has been set.
     */
    public TimeZone getTimeZone() {
        if (timeZone == null)
            return TimeZone.getDefault();
        else
            return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        log.info(this+" Setting timezone to "+timeZone);
        this.timeZone = timeZone;
    }

    /**
     * When a caller in the queue is replaced by another, writes the departing caller's statistics
     * without the wrapped hang-up, lets super do the swap, then runs the join-time statistics for
     * the caller taking its place. postJoin runs even when the first two steps throw.
     */
    public void onReplaceCallerInQueue(ACDCaller defunctCaller, ACDCaller survivingCaller) {
        log.info(" OS Caller in queue.");
        int position = getCallerPosition(defunctCaller);
        try {
            // doSuper is false because super.onReplaceCallerInQueue, not the hang-up handler,
            // removes the old caller.
            callerHangUpOnHold(defunctCaller, getNow(), false);
            super.onReplaceCallerInQueue(defunctCaller, survivingCaller);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error in onReplaceCaller", e);
        }
        postJoin(survivingCaller.getQueuedChannel(), survivingCaller, getNow(), position);
    }

}
