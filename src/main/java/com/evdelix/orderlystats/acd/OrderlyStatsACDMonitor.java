/*
 * Records call-centre queue activity for one queue into SQL tables by wrapping another agent
 * monitor: join, answer, abandon, end and agent login/logout events fill fields on the caller or
 * agent and then write or update rows in orderlystats_call and orderlystats_agent_log. Queue names
 * become numeric stats queue IDs through two static caches keyed by "accountID.name" and
 * "accountID.id", backed by a lookup in orderlystats_acdqueue that creates a row when none exists.
 * Source extension labels become IDs in orderlystats_notecode through a per-account cache and a
 * static counter. A call flows through join and postJoin (entry position, queue ID, daily call
 * count), then answer (exit time), then end or abandon (store), then postStore. Each database
 * method looks up a DatabaseService by name and frees its connection in a finally block, or hands
 * it to executeAndFreeConnection and clears its local reference.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitorDecorator;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.util.SHashMap;

import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrderlyStatsACDMonitor extends AgentACDMonitorDecorator {
        /**
         * Highest source ID handed out so far, shared by every instance and account; -1 means it
         * has not yet been loaded from the database. Reads and writes happen under the class lock
         * in getIDForSourceExten.
         */
        public  static Integer sourceMaxID = -1;


    /**
     * When true, postJoin looks up how many times this caller has already called the queue today
     * for any caller whose count is not yet known.
     */
    public static boolean doRetrieveNumCalls = true;

	long lToday = -1;

	/**
	 * Lower bound for the entry time in doCalledBack when useToday is set, used in place of the
	 * database's current_date.
	 */
	public Timestamp today;

	public boolean useToday = false;
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
	 */
	final long ONEDAY = 86400000;

	/**
	 * When true, join inserts the call row at once, answer updates it, and storeOrInsert uses
	 * store (update, then insert if nothing matched) rather than a plain insert.
	 */
	boolean robust = false;

	/**
	 * Written into the oqid column of every row that insert and update produce.
	 */
	int queueID;
	/**
	 * When true, endStore marks today's earlier unanswered calls from the same caller ID as called
	 * back.
	 */
	public boolean doCalledBack = true;


	protected String databaseServiceName;
	/**
	 * When true, every database method returns before doing any database work.
	 */
	boolean debug = false;

        /**
         * Parent-ID sentinel; createACDQueueID writes a NULL parent for this value.
         */
        public static final int TOP_LEVEL_QUEUE = -20;
        /**
         * Second parent-ID sentinel, chosen by getACDQueueIDForCaller when the caller's stats
         * queue differs from this monitor's queue; it also produces a NULL parent on creation.
         */
        public static final int TOP_LEVEL_QUEUE_NO_ORDERLYQ = -30;

	/**
	 * Shared by all instances: key "accountID.queueName" maps to the stats queue ID, e.g. account
	 * 7 and queue "sales" gives key "7.sales". Filled by registerStatsQueueID, and with -1 for
	 * "UNSET".
	 */
	public static THashMap<String, Integer> statsQueueIDByAccountAndName
			= new SHashMap<String, Integer>(10000);

    /**
     * Reverse of the map above: "accountID.acdQueueID" maps to the queue name, so lookups in both
     * directions agree after registerStatsQueueID.
     */
    private static THashMap<String, String> statsQueueNameByAccountAndID
            = new SHashMap<String, String>(10000);

	public static Logger slog = Logger.getLogger("com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor");

	/**
	 * Holds the statement that insert last added a row to when batching (countLim > 0); updateDB
	 * executes whatever is still pending on it.
	 */
	PreparedStatement newCallStatement;
	/**
	 * Rows added to the batch since its last execution.
	 */
	int newCallCount;



	/**
	 * 0 makes each insert execute immediately; a positive value batches inserts and executes the
	 * batch once the count exceeds it, e.g. with 5 the sixth row triggers the execution.
	 */
	public static int countLim = 0;


	protected int accountID;
	/**
	 * 0 means not yet resolved; getACDQueueID() fills it on first use.
	 */
	protected int acdQueueID = 0;

	/**
	 * -1 means not loaded yet; getDefaultOQID sets 0 when the queue table has no row for this name
	 * and account.
	 */
	int defaultOQID = -1;

	/**
	 * Null means the JVM default zone, through getTimeZone.
	 */
	TimeZone timeZone = null;

	/**
	 * One source-label-to-ID cache per account, created lazily by getSourceMap.
	 */
	private static TIntObjectHashMap<TObjectIntHashMap> sourceMapsByAccountID =
			new TIntObjectHashMap<TObjectIntHashMap>();



	/**
	 * Creates and registers an empty map on the first request for an account, so the result is
	 * never null; the lock keeps two threads from each creating a map for the same account.
	 */
	public static TObjectIntHashMap<String> getSourceMap(int accountID) {
		TObjectIntHashMap ret = null;
		synchronized (sourceMapsByAccountID) {
			ret = sourceMapsByAccountID.get(accountID);
			if (ret == null) {
				ret = new TObjectIntHashMap<String>();
				sourceMapsByAccountID.put(accountID, ret);
			}
		}
		return ret;
	}

    /**
     * Returns TOP_LEVEL_QUEUE (-20) itself for a null caller instead of a real ID. Otherwise it
     * resolves the caller's stats queue name for storage, falling back to this monitor's name, and
     * looks up or creates its ID.
     */
    public int getACDQueueIDForCaller(OrderlyStatsACDCaller caller) {
        if (caller == null) {
            return TOP_LEVEL_QUEUE;
        }
        String nameForID = caller.getStatsQueueNameForStore();
        if (nameForID == null) {
            nameForID = getName();
        }
        Logger log = caller.getLogger();
        log.info("Caller " + caller.getChannel() + " queueName: " + caller.getQueueName() + " "
                    + caller.getAsteriskQueueName() + " "
                    + caller.getStatsQueueName());
        int parentID = TOP_LEVEL_QUEUE;
        // A name that is neither this monitor's queue nor "INTERNAL" gets the NO_ORDERLYQ parent
        // sentinel; either sentinel leads to a NULL parent if a row is created.
        if (!getName().equals(nameForID) && !"INTERNAL".equals(nameForID)) {
            parentID = TOP_LEVEL_QUEUE_NO_ORDERLYQ;
        }
        log.info("Going with " + nameForID + " from " + caller.getQueueName()
                    + " and " + caller.getStatsQueueName());
        int acdQueueID = getACDQueueID(nameForID, parentID);

        return acdQueueID;
    }
	/**
	 * Maps a source extension label to a numeric ID in three steps: the per-account cache, then a
	 * type-3 row in orderlystats_notecode, then a freshly allocated ID that is inserted and
	 * cached. A trove int map returns 0 for a missing key, which is why only values above 0 count
	 * as cache hits.
	 */
	public int getIDForSourceExten(String source) {
		TObjectIntHashMap sourceMap = null;
		synchronized(sourceMapsByAccountID) {
			 sourceMap = getSourceMap(accountID);
		}
		if (sourceMap == null) {
			log.severe("Null source map for " + accountID);
			return -1;
		}
		int ret = sourceMap.get(source);
		if (ret > 0) {
			log.info("Got " + ret + " for "
					+ source + " from cache.");
			return ret;
		}
		ret = getFromSourceTable(source);
		// A database hit is cached so later calls for the same label skip the query.
		if (ret != -1) {
			log.info("Got " + ret + " for "
					+ source + " from db.");
			sourceMap.put(source, ret);
			return ret;
		}
		// Allocation takes the class lock because sourceMaxID is shared by all instances. If the
		// table's max(id) is 41, the first allocation returns 42 and the next 43; an empty table
		// (max read as 0) or a failed read (-1) both lead to 1.
		synchronized (OrderlyStatsACDMonitor.class) {
		if (sourceMaxID == -1) {
			log.info("Determining current max ID");
			sourceMaxID = getSourceMaxIDFromDB();
			log.info("Source max ID is " + sourceMaxID);
		}
		if (sourceMaxID <= 0) {
			sourceMaxID = 1;
		} else {
			sourceMaxID = sourceMaxID+1;
		}
		log.info("New Source max ID is " + sourceMaxID);
		ret = sourceMaxID;
		}

		// The row insert and caching happen outside the lock; only the ID choice is serialised.
		insertIntoSourceTable(source, ret);
		log.info("Caching " + ret + " for " + source);
		sourceMap.put(source, ret);
		return ret;
	}
	/**
	 * Same as the four-argument constructor, then sets the zone used by the date-based queries.
	 */
	public OrderlyStatsACDMonitor(AgentACDMonitor monitor, int queueID, int accountID, TimeZone timeZone,
                                      String databaseServiceName) {
		this(monitor, queueID, accountID, databaseServiceName);
		setTimeZone(timeZone);
	}

	/**
	 * Fields must be assigned before the lookups at the end, since those read accountID and
	 * databaseServiceName. A null monitor makes this object its own monitor. The constructor then
	 * warms the queue-ID cache for this queue's name, unless it is "UNSET", and loads the default
	 * OQ ID.
	 */
	public OrderlyStatsACDMonitor(AgentACDMonitor monitor, int queueID, int accountID,
                                      String databaseServiceName) {
		log = Logger.getLogger("com.orderlyq.QLogger." + queueID);

		if (monitor == null) {
			this.monitor = this;
		} else {
			setMonitor(monitor);
		}
		this.queueID = queueID;
		this.accountID = accountID;
		this.databaseServiceName = databaseServiceName;


		if (!"UNSET".equals(getName())) {
			getACDQueueID(getName());
		}
		getDefaultOQID();
	}

	/**
	 * Returns the cached value once loaded. With no database service it returns 0 without caching,
	 * so a later call retries; an exception also leaves the field at -1 for a retry. The lookup is
	 * synchronized on the shared service object.
	 */
	public int getDefaultOQID() {
		if (defaultOQID != -1) {
			return defaultOQID;
		}

		DatabaseService dbService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
		if (dbService != null) {
			synchronized (dbService) {
				Connection conn = null;
				PreparedStatement ps = null;
				ResultSet rs = null;
				int ret = 0;
				String statement = "select id from queue where name= ? and accountID=?";
				try {
					conn = dbService.getConnection();
					ps = dbService.getPreparedStatement(conn, statement);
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
					dbService.shutdown();
				} finally {
					try {
						if (rs != null) {
							rs.close();
						}
						if (conn != null) {
							dbService.freeConnection(conn);
						}
					} catch (Exception e) {
						slog.log(Level.WARNING, "Exception while freeing resources", e);
					}
				}
			}
		} else {
			return 0;
		}
		return defaultOQID;
	}

	/**
	 * Lazy: a lookup that yields 0 (no service or an SQL error) is not remembered, so the next
	 * call tries again.
	 */
	public int getACDQueueID() {
		if (acdQueueID == 0) {
			acdQueueID = getACDQueueID(getName());
		}
		return acdQueueID;
	}

	public int getACDQueueID(String queueName) {
        int ret = getACDQueueID(queueName, TOP_LEVEL_QUEUE);
        return ret;
	}

    /**
     * "IGNOREME" gives -1 without touching the caches or the database.
     */
    public int getACDQueueID(String queueName, int parentID) {
        if ("IGNOREME".equals(queueName)) {
            return -1;
        }

		return getACDQueueID(databaseServiceName, queueName, accountID, parentID);
	}

    /**
     * Uses the top-level parent sentinel.
     */
    public int getACDQueueID(String databaseServiceName, String queueName, int accountID) {
        return getACDQueueID(databaseServiceName, queueName, accountID, TOP_LEVEL_QUEUE);
	}
    public int getACDQueueID(String databaseServiceName, String queueName, int accountID, int parentID) {
        return staticGetACDQueueID(databaseServiceName, queueName, accountID, parentID);
    }
	/**
	 * Resolution order: "IGNOREME" gives -1; then the static cache; then "UNSET" is cached as -1;
	 * then a select on orderlystats_acdqueue, whose hit is cached in both directions. If no row is
	 * found the queue is created. A missing service gives 0.
	 */
	public static int staticGetACDQueueID(String databaseServiceName, String queueName, int accountID,
                                           int parentID) {
        if ("IGNOREME".equals(queueName)) {
            return -1;
        }
		slog.info("Getting ACDQueueID " + queueName);

		// Hits for any queue name, including ones created by other instances, are returned here
		// without a query.
		Integer cand = statsQueueIDByAccountAndName.get(accountID + "." + queueName);
		if (cand != null) {
			return cand;
		}
		if (queueName.equals("UNSET")) {
			statsQueueIDByAccountAndName.put(accountID + "." + queueName,
							new Integer(-1));
			return -1;
		}
		slog.info("Consulting DB");
		DatabaseService dbService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
		if (dbService != null) {
			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			int ret = 0;
			String statement = "select id from orderlystats_acdqueue where name= ? and accountid=?";
			try {
				conn = dbService.getConnection();
				ps = dbService.getPreparedStatement(conn, statement);
				ps.setString(1, queueName);
				ps.setInt(2, accountID);

				rs = ps.executeQuery();
				if (rs.next()) {
					ret = rs.getInt(1);
					slog.info("DB returns " + ret + " for " + queueName);
					registerStatsQueueID(accountID, ret, queueName);
					// Returning inside the try still runs the finally block, so the connection is
					// freed.
					return ret;
				}
				rs.close();

			} catch (NullPointerException npe) {
				slog.log(Level.SEVERE, "NullPointer in SQL", npe);
			} catch (SQLException se) {
				slog.log(Level.WARNING, "SQL Error", se);
				// An SQL error returns 0 without caching and without creating a row, so the next
				// call queries again.
				return 0;

			} catch (Exception e) {
				slog.log(Level.WARNING, "Exception while getting ID", e);
				dbService.shutdown();
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (conn != null) {
						dbService.freeConnection(conn);
					}
				} catch (Exception e) {
					slog.log(Level.WARNING, "Exception while freeing resources", e);
				}
			}
			// "INTERNAL" is always created with the top-level sentinel, which writes a NULL
			// parent, whatever parent was asked for.
			if ("INTERNAL".equals(queueName)) {
				parentID = TOP_LEVEL_QUEUE;
			}
			// Reached when the select found no row, or after a NullPointerException or other
			// exception in the lookup.
			return createACDQueueID(databaseServiceName, queueName, accountID, parentID);
		}
		return 0;

	}

	/**
	 * Returns null for any ID not registered through registerStatsQueueID in this process.
	 */
	public static String getQueueNameFromACDQueueID(int accountID, int acdQueueID) {
		return statsQueueNameByAccountAndID.get(accountID + "." + acdQueueID);
	}

    /**
     * Creates a stats queue row and returns its ID. Names that are null or contain ": " are
     * refused with -1, as is "IGNOREME"; a missing service gives 0.
     */
    public static int createACDQueueID(String databaseServiceName, String queueName, int accountID,
                                       int parentID) {
        if (queueName == null || queueName.indexOf(": ") != -1) {
            slog.warning("Attempt to create invalid queue name " + queueName);
            return -1;
        }
        if ("IGNOREME".equals(queueName)) {
            return -1;
        }
		DatabaseService dbService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
		if (dbService != null) {
			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			int ret = 0;
			// The new ID is one above the largest ID across all accounts, not per account. With
			// max 12 the new queue gets 13; on an empty table max(id)+1 is NULL, getInt reads it
			// as 0, and the check below raises it to 1.
			String statement = "select max(id)+1 from orderlystats_acdqueue";
			try {
				conn = dbService.getConnection();
				ps = dbService.getPreparedStatement(conn, statement);

				rs = ps.executeQuery();
				if (rs.next()) {
					ret = rs.getInt(1);
				} else {
					ret = 1;
				}
				if (ret < 1) {
					ret = 1;
				}
				rs.close();
				slog.info("New acdqueueid is " + ret + " for " + queueName);

				statement = "insert into orderlystats_acdqueue (id, accountid, name, parentID) values (? , ?, ?, ?)";

				ps = dbService.getPreparedStatement(conn, statement);
				ps.setInt(1, ret);
				ps.setInt(2, accountID);
				ps.setString(3, queueName);
				// Either top-level sentinel is stored as a NULL parent; any other value is stored
				// as the parent's ID.
				if (parentID == TOP_LEVEL_QUEUE || parentID == TOP_LEVEL_QUEUE_NO_ORDERLYQ) {
					ps.setNull(4, Types.INTEGER);
				} else {
					ps.setInt(4, parentID);
				}
				ps.executeUpdate();
			} catch (NullPointerException npe) {
				slog.log(Level.SEVERE, "NullPointer in SQL", npe);
			} catch (SQLException se) {
				slog.log(Level.WARNING, "SQL Error", se);
				// An SQL error in either the select or the insert returns 0 and caches nothing.
				return 0;

			} catch (Exception e) {
				slog.log(Level.WARNING, "Exception while getting ID", e);
				dbService.shutdown();
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (conn != null) {
						dbService.freeConnection(conn);
					}
				} catch (Exception e) {
					slog.log(Level.WARNING, "Exception while freeing resources", e);
				}
			}
			// On other paths the value in ret is cached both ways before returning.
			registerStatsQueueID(accountID, ret, queueName);
			Helper.stack(slog);
			return ret;
		} else {
			return 0;
		}
	}

    /**
     * Writes both caches together so name-to-ID and ID-to-name lookups stay consistent.
     */
    public static void registerStatsQueueID(int accountID, int acdQueueID, String queueName) {
        slog.info("Storing acdQueueID and Name " + accountID + "." + acdQueueID + ":" + queueName);
        Helper.stack(slog);
        statsQueueNameByAccountAndID.put(accountID + "." + acdQueueID,
                queueName);

        statsQueueIDByAccountAndName.put(accountID + "." + queueName,
                new Integer(acdQueueID));
    }
	/**
	 * Runs after the superclass has handled end or abandon. It lets the caller finish its own
	 * post-store work, and clears an "IGNOREME" stats queue name on the called party when that
	 * party is a different object from the caller.
	 */
	private void postStore(Call call) {
		if (call == null) {
			log.info("Null call!");
			return;
		}
		OrderlyStatsACDCaller caller = (OrderlyStatsACDCaller)call.getCaller();
		if (caller != null) {
			caller.postStore();
		}
		OrderlyStatsACDCaller called = (OrderlyStatsACDCaller)call.getCalled();
		if (called != null && called != caller) {
			if ("IGNOREME".equals(called.getStatsQueueName())) {
				called.setStatsQueueName(null);
			}

		}
	}
	/**
	 * Stores an ending call for an OrderlyStatsACDCaller; any other caller type is skipped and
	 * null is returned. If the caller has no reason yet (-1), the call's reason is set from the
	 * argument, with -1 replaced by 0. The call is then stored, optionally marked called back, and
	 * the agent's presented counts, global and for this queue, are reset to 0.
	 */
	private OrderlyStatsACDCaller endStore(ACDMember agent, ACDCaller caller, int reason, Date time) {
		OrderlyStatsACDCaller osCaller = null;
		if (caller instanceof OrderlyStatsACDCaller) {
			boolean ret = false;
			osCaller = (OrderlyStatsACDCaller) caller;
			Timestamp ts = new Timestamp(time.getTime());
			osCaller.setCallEnd(ts);
			log.info("Caller: " + osCaller.getCallerID()
						+ " End Call: " + osCaller.getExit()
						+ " With Agent " + agent);

			if (osCaller.getReason() == -1) {
				if (reason == -1) {
					log.warning("Callend called with reason " + reason + " on "
									+ osCaller);
					if (caller.getCall() == null) {
						log.warning("Caller " + caller + " has no call!");
					} else {
						caller.getCall().setReason(0);
					}
				} else if (osCaller.getCall() == null) {
					log.warning("osCaller " + osCaller + " has no call!");
				} else {
					osCaller.getCall().setReason(reason);
				}

			}
			ret = storeOrInsert(osCaller.getCall());
			if (doCalledBack) {
				doCalledBack(osCaller);
			}
			if (agent != null) {
				agent.setPresented(0);
				agent.setPresented(getName(), 0);
			}
		}
		return osCaller;
	}

	/**
	 * Any exception from storing is logged, and the finally block makes sure super.end still runs.
	 * postStore comes after super.end and also tolerates a null call.
	 */
	public void end(Call call, Date time, int reason) {
		OrderlyStatsACDCaller osCaller = null;
		try {
			ACDCaller caller = call.getCaller();
			ACDMember agent = call.getAgent();
			osCaller = endStore(agent, caller, reason, time);
		} catch (Exception e) {
			log.log(Level.WARNING, "Exception ending call", e);
		} finally {
		    super.end(call, time, reason);
		}
		postStore(call);
	}
	/**
	 * Returns the 1-based ordinal of this call among today's calls from the same caller ID to this
	 * queue: count(1)+1, so two earlier rows give 3. Unknown callers, debug mode, a missing
	 * service or any error give -1, and only a successful query is stored on the caller.
	 */
	public int retrieveOQNumCalls(OrderlyStatsACDCaller caller) {
		if (caller.isUnknown()) {
			return -1;
		}
		log.info("Getting numCalls for " + caller.getCallerID() + " " + getName()
					+ " " + getACDQueueID() + " " + getTimeZone().getID());
		DatabaseService dbService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
		int ret = -1;
		if (dbService != null && debug == false) {
			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;

			boolean doTimezone = false;
			String statement = null;
			try {
				conn = dbService.getConnection();
				// Database types 2 and 4 compare against the server's current_date; the other
				// dialect shifts current_date into this monitor's zone, which needs a fourth
				// parameter.
				switch(dbService.getDBType()) {
					case 2:
					case 4:
						statement = "select count(1)+1 from orderlystats_call "
									+ "where callerid= ? and acdqueueid = ? and accountid = ? "
                                + "and entry > current_date";
						break;
					default:
						statement = "select count(1)+1 from orderlystats_call "
									+ "where callerid= ? and acdqueueid = ? and accountid = ? "
									+ "and entry > current_date at time zone ?";
						doTimezone = true;
						break;
				}
				ps = dbService.getPreparedStatement(conn, statement);
				ps.setString(1, caller.getCallerIDDisplay());
				ps.setInt(2, getACDQueueID());
				ps.setInt(3, accountID);
				if (doTimezone) {
					ps.setString(4, getTimeZone().getID());
				}
				log.info("Statement is " + ps);


				rs = ps.executeQuery();
				if (rs.next()) {
					ret = rs.getInt(1);
				} else {
					ret = 1;
				}
				log.info("Ret is " + ret);
				rs.close();
				caller.setOQNumCalls(ret);
			} catch (NullPointerException npe) {
				log.log(Level.SEVERE, "NullPointer in SQL", npe);
			} catch (SQLException se) {
				log.log(Level.WARNING, "SQL Error", se);
				log.log(Level.WARNING, "Follow On SQL Error", se.getNextException());
			} catch (Exception e) {
				log.log(Level.WARNING, "Exception is ", e);
				dbService.shutdown();
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (conn != null) {
						dbService.freeConnection(conn);
					}
				} catch (Exception e) {
					log.log(Level.WARNING, "Error while freeing resources", e);
				}
			}
		}
		return ret;
	}
	/**
	* Add the call.
	*/
	public void join(Call call, Date time) {
		// Refuses a null call, a null caller, and a call or caller already in the queue, so a
		// duplicate join neither reaches the superclass nor is stored twice.
		if (call == null) {
			log.info("Null call!");
			return;
		}
		if (call.getCaller() == null) {
			log.info("Null caller!");
			return;
		}
		if (contains(call)) {
			log.warning("Call " + call + " already joined.");
			return;
		}
		if (containsCaller(call.getCaller())) {
			log.warning("Caller " + call.getCaller() + " already joined.");
			return;

		}
		super.join(call, time);

		// getPosition is zero-based, hence the +1 for a 1-based queue position.
		int position = getPosition(call) + 1;
		postJoin(call, time, position);

	}

	/**
	 * Fills join-time statistics: entry position from the current queue position, the default OQ
	 * ID when none is set, and the daily call count when it is unknown (0 or below). In robust
	 * mode it also inserts the row right away, so that later store calls update it rather than
	 * insert.
	 */
	private void postJoin(Call call, Date time, int position) {
		ACDCaller caller = call.getCaller();
		if (caller instanceof OrderlyStatsACDCaller) {
			OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;
			osCaller.setACDEntryPos(getPosition(call) + 1);
			if (osCaller.getOQID() == 0) {
				log.info("No OQ associated with caller.  Finding...");
				log.info("ACDQueueID is " + osCaller.getACDQueueID());
				log.info("Default OQID is " + getDefaultOQID());
				osCaller.setOQID(getDefaultOQID());
			}
			if (doRetrieveNumCalls && osCaller.getOQNumCalls() <= 0) {
				retrieveOQNumCalls(osCaller);
			}
			if (robust) {
				insert(call);
			}
		}

	}



	/**
	 * Always runs the superclass abandon after storing.
	 */
	public void abandon(Call call, Date time) {
		abandon(call, time, true);
	   }
	/**
	 * Call end and exit get the same timestamp, and the exit position is read from the queue
	 * before super.abandon runs. The row is stored first, then the superclass is notified, then
	 * postStore runs whether or not the caller type matched.
	 */
	private void abandon(Call call, Date time, boolean doSuper) {
		ACDCaller caller = call.getCaller();
		OrderlyStatsACDCaller osCaller = null;
		boolean ret = false;

		if (caller instanceof OrderlyStatsACDCaller) {
			osCaller = (OrderlyStatsACDCaller) caller;
			Timestamp ts = new Timestamp(time.getTime());
			osCaller.setCallEnd(ts);
			osCaller.setExit(ts);
			osCaller.setACDExitPos(getPosition(call) + 1);
			ret = storeOrInsert(call);

		}
		if (doSuper) {
			super.abandon(call, time);
			log.info("Calling superHangupOnHold");
		}
		postStore(call);

	}
	/**
	 * Writes the agent's wrap time and wrap code onto the last caller's stored row. Nothing
	 * happens unless wrap codes are enabled, a last caller exists and the wrap time is positive.
	 * With checkName, only callers from this queue qualify, and a caller still talking is left for
	 * a later pass. A paused agent supplies its current wrap code, an unpaused one its last wrap
	 * code.
	 */
	private void doWrapTime(ACDMember agent, boolean checkName) {
		OrderlyStatsACDCaller lastCaller = (OrderlyStatsACDCaller) agent.getCallerForWrapTime();
		log.info("LastCaller is " + lastCaller + (lastCaller != null ? " "
				+ lastCaller.isCallEnded() : " null"));
	    if (doWrapCodes()
	             && (lastCaller != null)
	             && lastCaller instanceof OrderlyStatsACDCaller
	             && agent.getWrapTime() > 0) {
			if (checkName) {
				if (!getName().equals(lastCaller.getQueueName())) {
					log.info("lastCaller was not in this queue.");
					return;
				}
			}
			if (!lastCaller.isCallEnded()) {
				log.info("Caller for wrap time " + lastCaller + " is still talking - don't update yet");
				return;
			}
			lastCaller.setWrapTime(agent.getWrapTime());
			if (agent.isPaused()) {
				log.info("Agent is currently paused - using wrapCode " + agent.getWrapCode());
				lastCaller.setWrapCode(agent.getWrapCode());
			} else {
				log.info("Agent is currently unpaused - using wrapCode " + agent.getLastWrapCode());
				lastCaller.setWrapCode(agent.getLastWrapCode());
			}
			updateWrapTime(lastCaller);


		} else {
			log.info("Not doing wrapCode " + lastCaller + " " + agent.getWrapTime());
		}
	}
	/**
	* Wraps the agent event and adds a
	* DB component.
	*/
	public void agentEvent(ACDMember agent, int status, boolean paused, int penalty, Date date) {
		// The login state for this queue is captured before the superclass updates the agent, so a
		// change can be detected afterwards. Only a change triggers a database event: a logout
		// bumps numLogOuts, writes type 1 and then settles wrap time for callers of this queue; a
		// login writes type 0.
		if (agent == null) {
			return ;
		}
		boolean wasLoggedIn = false;
		wasLoggedIn = agent.isLoggedIn(getName());
		super.agentEvent(agent, status, paused, penalty, date);
		int newStatus = status;
		if (wasLoggedIn != agent.isLoggedIn(getName())) {
			log.info("Triggering eventAgent " + newStatus + " " + wasLoggedIn);
			if (!agent.isLoggedIn(getName())) {
				OrderlyStatsACDMember osAgent = (OrderlyStatsACDMember) agent;
				osAgent.numLogOuts++;
				eventAgent(new Timestamp(date.getTime()), (OrderlyStatsACDMember)agent,
						1);
                doWrapTime(agent, true);
			} else {
				eventAgent(new Timestamp(date.getTime()), (OrderlyStatsACDMember)agent,
								0);
			}
		}
	}
	/**
	 * Executes any inserts still waiting in the batch when countLim is in use; does nothing in
	 * debug mode or when nothing has been batched yet.
	 */
	public void updateDB() {

		if (debug) {
			return;
		}

		try {
			log.info("New Call: " + newCallStatement);
			if (newCallStatement != null) {
				newCallStatement.executeBatch();
			}
			log.info("Done");

		} catch (Exception e) {
			log.log(Level.WARNING, "Exception while updating DB", e);
		}
	}

	/**
	* Handles the storing of the orderlyq queue information as well.
	*/
	public void answer(Call call, Date time) {
		// Always notifies the superclass after the statistics work.
		answer(call, time, true);
	}

	/**
	 * Sets the exit time to the answer time and the exit position to 1, the head of the queue. In
	 * robust mode the existing row is updated. It also reports an answer while paused to the
	 * agent, settles the wrap time of the agent's previous caller without a queue-name check, and
	 * calls the superclass last when doSuper is set.
	 */
	private void answer(Call call, Date time, boolean doSuper) {
		ACDMember agent = call.getAgent();
		ACDCaller caller = call.getCaller();

		log.info("OrderlyStatsACDMonitor Agent Answer " + agent + " " + caller);
		if (caller instanceof OrderlyStatsACDCaller) {
			OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;
			OrderlyStatsACDMember osAgent = (OrderlyStatsACDMember) agent;

			Timestamp ts = new Timestamp(time.getTime());
			osCaller.setExit(ts);
			osCaller.setACDExitPos(1);
			if (robust) {
				store(call);
			}

		}
		if (agent.isPaused()) {
			log.info("Trapped answer while paused");
			agent.onAnswerWhilePaused(getName());
		}

		doWrapTime(agent, false);


        if (doSuper) {
			super.answer(call, time);
		}

	}


	/**
	 * Delegates to the static form with this monitor's service, debug flag, account and logger.
	 */
	public void eventAgent(Timestamp ts, OrderlyStatsACDMember agent, int type) {
		eventAgent(databaseServiceName, debug, ts, agent, type, accountID, log);
	}
	/**
	 * Writes agent session rows: type 0 opens a login row and type 1 closes open rows on logout;
	 * any other type only takes and frees a connection. Agents flagged to ignore login/logout are
	 * skipped, and a null agent fails inside the switch with a logged NullPointerException.
	 */
	public static void eventAgent(String databaseServiceName, boolean debug,
					Timestamp ts, OrderlyStatsACDMember agent, int type, int accountID,
					Logger log) {
		DatabaseService dbService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);

		if (dbService != null && debug == false) {
			if (agent != null && agent.ignoreLoginAndLogout()) {
				log.info("Ignoring login/logout event");
				return;
			}
			Connection conn = null;
			PreparedStatement pst = null;
			ResultSet rs = null;
			String statement = null;
			int agentInCount = 0;
			int agentOutCount = 0;

			try {
				conn = dbService.getConnection();
				switch (type) {
					case 0:
						log.info("Agent LOGIN event");
						agent.loginTime = ts;
						int count = 0;
						agent.setLogoutCode(0);
						// The agent caches how many open (logout is null) rows it has; -1 means
						// unknown, so the count is read once from the database and then kept on
						// the agent.
						if (agent.getIsUnterminated() == -1) {
							String agentQuery =
									"select count(1) from "
									+ "orderlystats_agent_log "
                                                + "where (logout is null) "
									+ "and agentid=? and accountid=?";
							pst = dbService.getPreparedStatement(conn, agentQuery);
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
						// A login row is inserted only when no open row exists, so a repeated
						// login does not open a second session. timesince is the number of seconds
						// since the agent's latest logout; each dialect computes it differently,
						// and parameters 4 and 5 repeat agent and account for that subquery.
						if (count == 0) {
							statement = null;
							switch(dbService.getDBType()) {
								case 2:
									statement = "insert into orderlystats_agent_log (agentid, login, accountid, timesince) "
										+ "values (? , ?, ?, unix_timestamp(now()) - unix_timestamp((select l from (select max(logout) as l from orderlystats_agent_log where agentid=? and accountid=? ) as temp limit 1)))";
									break;
								case 4:
									statement = "insert into orderlystats_agent_log (agentid, login, accountid, timesince) "
												+ "values (? , ?, ?,"
												+ "timestampdiff(SQL_TSI_SECOND,"
												+ "(select max(logout) from orderlystats_agent_log where agentid = ? and accountid = ?),"
												+ "now()))";
									break;
								default:
									statement = "insert into orderlystats_agent_log (agentid, login, accountid, timesince) "
												+ "values (? , ?, ?,"
												+ "extract (epoch from (now() - "
												+ "(select max(logout) from orderlystats_agent_log where agentid = ? and accountid = ?))))";
									break;

							}
							pst = dbService.getPreparedStatement(conn, statement);
							pst.setInt(1, agent.getID());
							pst.setTimestamp(2, ts);
							pst.setInt(3, accountID);
							pst.setInt(4, agent.getID());
							pst.setInt(5, accountID);
							log.info("Statement is " + pst);

							pst.addBatch();
							PreparedStatement agentInStatement = pst;
							agentInCount++;
							// The counter is 1 at this point, so the batch always executes at
							// once.
							if (agentInCount > 0) {
								pst.executeBatch();
								agentInCount = 0;
								pst.clearBatch();
							}
							agent.setIsUnterminated(1);
						} else {
							log.info("Ooops!  Unmatched login for agent " + agent);
						}
						break;
					case 1:
						log.info("Agent LOGOUT event");
						// The no-argument isLoggedIn covers all queues; rows are closed only once
						// the agent is logged out everywhere. The update closes every open row for
						// the agent and sets duration to seconds since login, in the dialect's
						// syntax.
						if (!agent.isLoggedIn()) {
							agent.logoutTime = ts;
							String str;
							switch(dbService.getDBType()) {
								case 2:
									str = "update orderlystats_agent_log set logout = ?, "
										+ " logoutcode = ?, duration = unix_timestamp(?) - unix_timestamp(login) "
										+ "where agentid = ? and accountid = ? and logout is null";
									break;
								case 4:
									str = "update orderlystats_agent_log set logout = ?, "
												+ "logoutcode = ?, duration = timestampdiff(SQL_TSI_SECOND,login,?) "
												+ "where agentid = ? and accountid = ? and logout is null";
									break;
								default:
									str = "update orderlystats_agent_log set logout = ?, "
												+ " logoutcode = ?, duration = extract ('epoch' from ? - login) "
												+ "where agentid = ? and accountid = ? and logout is null";
									break;

							}
							pst = dbService.getPreparedStatement(conn, str);
							int index = 1;
							pst.setTimestamp(index++, ts);
							// A logout code of 0 or less is stored as NULL.
							if (agent.getLogoutCode() > 0) {
								pst.setInt(index++, agent.getLogoutCode());
							} else {
								pst.setNull(index++, Types.INTEGER);
							}
							pst.setTimestamp(index++, ts);
							pst.setInt(index++, agent.getID());
							pst.setInt(index++, accountID);
							log.info("Statement is " + pst);

							pst.addBatch();
							PreparedStatement agentOutStatement = pst;
							agentOutCount++;
							agent.setIsUnterminated(0);

							if (agentOutCount > 0) {
								pst.executeBatch();
								agentOutCount = 0;
								pst.clearBatch();
							}
						} else {
							log.info("Agent is still logged into other queues " +
									agent.getLoggedIn() + " - ignoring.");
						}
						break;
				}
			} catch (NullPointerException npe) {
				log.log(Level.SEVERE, "NullPointer in SQL", npe);
			} catch (SQLException se) {
				log.log(Level.WARNING, "SQL Error", se);
				log.log(Level.WARNING, "Follow On SQL Error", se.getNextException());
			} catch (Exception e) {
				log.log(Level.WARNING, "Exception is ", e);
				dbService.shutdown();

			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (conn != null) {
						dbService.freeConnection(conn);
					}
				} catch (Exception e) {
					log.log(Level.WARNING, "Error while freeing resources", e);
				}
			}
		}
	}

	/**
	 * Updates the caller's row first and inserts only when no row matched; more than one updated
	 * row is logged but still counts as success. Null, non-storable and "IGNOREME" callers return
	 * false.
	 */
	public boolean store(Call call) {
		if (call == null) {
			log.warning("Null call!");
			return false;
		}
		OrderlyStatsACDCaller caller = (OrderlyStatsACDCaller) call.getCaller();
		if (caller == null) {
			log.warning("Attempt to store null caller!");
			return false;
		}
		if (!caller.isStorable()) {
			log.info("Not storing non-storable caller " + caller);
			return false;
		}
		if ("IGNOREME".equals(caller.getStatsQueueName())) {
			log.info("Ignoring caller " + caller);
			return false;
		}
		int updated = update(caller);
		if (updated == 0) {
			return insert(call);
		} else if (updated > 1) {
			log.warning("Multiple records updated for caller "
					+ caller);
		}
		return true;
	}

	/**
	 * Besides non-storable callers, callers with reason 7 are never written. Robust mode goes
	 * through store because postJoin may already have inserted the row; otherwise the row is
	 * inserted directly.
	 */
	public boolean storeOrInsert(Call call) {
		if (call == null) {
			log.warning("Null call!");
			return false;
		}
		OrderlyStatsACDCaller caller = (OrderlyStatsACDCaller) call.getCaller();
		if (caller == null) {
			log.warning("Attempt to store null caller!");
			return false;
		}
		if (!caller.isStorable()
				|| caller.getReason() == 7) {
			log.info("Not storing non-storable caller " + caller);
			return false;
		}
		if (robust) {
			return store(call);
		} else {
			return insert(call);
		}


	}

	/**
	 * Marks with value 1.
	 */
	public void doCalledBack(OrderlyStatsACDCaller caller) {
		doCalledBack(caller, 1);
	}

	/**
	 * Sets calledback to value on today's rows from the same caller ID in the caller's stats queue
	 * that have no agent and no calledback yet. Unknown callers, non-storable callers, debug mode
	 * or a missing service do nothing.
	 */
	public void doCalledBack(OrderlyStatsACDCaller caller, int value) {
		if (caller == null) {
			log.warning("Cannot doCalledBack on null caller!");
			return;
		}
		if (!caller.isStorable()) {
			log.info("Cannot doCalledBack on non-storable caller "
						+ caller);
			return;
		}
		DatabaseService dbService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
		if (dbService != null && debug == false) {

			Connection conn = null;
			PreparedStatement ps = null;
			String statement = null;

			if (caller.isUnknown()) {
				log.info("No CallerID - Returning");
				return;
			}
			getNow();

			try {
				conn = dbService.getConnection();
				switch(dbService.getDBType()) {
					case 2:
					case 4:
						// The useToday form compares entry with the today field; otherwise types 2
						// and 4 use the server's current_date, and the other dialect shifts
						// current_date into this monitor's zone.
						if (useToday) {
							statement = "update orderlystats_call set calledback= ? "
										+ " where agentid is null and callerID=? and calledback is null"
										+ " and entry > ? and acdQueueID=? and accountid = ?";
						} else {
							statement = "update orderlystats_call set calledback= ? "
										+ " where agentid is null and callerID=? and calledback is null"
										+ " and entry > current_date and acdQueueID=? and accountid = ?";
						}
						break;
					default:
						if (useToday) {
							statement = "update orderlystats_call set calledback= ? "
										+ " where agentid is null and callerID=? and calledback is null"
										+ " and entry > ? and acdQueueID=? and accountid = ?";
						} else {
							statement = "update orderlystats_call set calledback= ? "
										+ " where agentid is null and callerID=? and calledback is null"
										+ " and entry > current_date at time zone ? and acdQueueID=? and accountid = ?";
						}
						break;
				}
				ps = dbService.getPreparedStatement(conn, statement);
				int p = 1;
				String statsQueueName = caller.getStatsQueueName();

				if (statsQueueName == null) {
					statsQueueName = getName();
				}
				ps.setInt(p++, value);
				ps.setString(p++, caller.getCallerIDDisplay());
				// The parameters must follow the statement chosen above. For the other dialect
				// without useToday the order is value, caller ID, zone ID, queue ID, account (five
				// parameters); types 2 and 4 without useToday have no date parameter, which leaves
				// four.
				switch(dbService.getDBType()) {
					case 2:
					case 4:
						if (useToday) {
							ps.setTimestamp(p++, today);
						}
						break;
					default:
						if (useToday) {
							ps.setTimestamp(p++, today);
						} else {
							ps.setString(p++, getTimeZone().getID());
						}
						break;
				}
				ps.setInt(p++, getACDQueueID(statsQueueName));
				ps.setInt(p++, accountID);
				log.info("Statement is " + ps);


				// executeAndFreeConnection releases the connection, so the local reference is
				// cleared to keep the finally block from freeing it a second time.
				dbService.executeAndFreeConnection(ps);
				conn = null;
			} catch (NullPointerException npe) {
				log.log(Level.SEVERE, "NullPointer in SQL", npe);
			} catch (BatchUpdateException bue) {
				log.log(Level.WARNING, "Bath Error", bue);
				log.log(Level.WARNING, "Follow On", bue.getNextException());
			} catch (SQLException se) {
				log.log(Level.WARNING, "SQL Error", se);
			} catch (Exception e) {
				log.log(Level.WARNING, "Other Error", e);
			} finally {
				if (conn != null) {
					dbService.freeConnection(conn);
				}
			}
		}
	}


	/**
	 * Updates wraptime, and wrapcode when wrap codes are enabled, on the row matched by caller ID,
	 * the ACD call ID written at insert time, entry time and account. A wrap time of -1 is written
	 * as NULL, as is a wrap code of -30 or below. The written flag is set only after the statement
	 * runs without an exception.
	 */
	public void updateWrapTime(OrderlyStatsACDCaller caller) {
		int ret = 0;
		DatabaseService dbService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
		if (dbService != null && debug == false) {
			Connection conn = null;
			PreparedStatement ps = null;
			String statement = null;

			try {
				if (caller.getCallEnd() == null) {
					caller.setCallEnd(new Timestamp(getNow().getTime()));
				}
				conn = dbService.getConnection();
				statement = "update orderlystats_call set wraptime=?";
				if (Helper.doWrapCodes) {
					statement += ", wrapcode=?";
				}
				statement += " where callerid=? and acdcallid=? and entry = ? and accountid = ?";
				ps = dbService.getPreparedStatement(conn, statement);
				int p=1;
				if (caller.getWrapTime() != -1) {
					ps.setDouble(p++, caller.getWrapTime());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}
				if (Helper.doWrapCodes)  {
					if (caller.getWrapCode() > -30) {
						ps.setInt(p++, caller.getWrapCode());
					} else {
						ps.setNull(p++, Types.INTEGER);
					}
				}
				if (caller.isUnknown()) {
					ps.setString(p++, "unknown");
				} else {
					ps.setString(p++, caller.getCallerIDDisplay());
				}
				// Matches on the ID captured by insert, not the caller's current ACD call ID.
				String acdCallID = caller.getWrittenACDCallID();
				if (acdCallID == null) {
					log.warning("Written acdcallid is null - using "
								+ caller.getACDCallID());
				}
				if (acdCallID != null) {
					ps.setString(p++, acdCallID);
				} else {
					ps.setNull(p++, Types.VARCHAR);
				}

				if (caller.getEntry() != null) {
					ps.setTimestamp(p++, caller.getEntry());
				} else {
					ps.setNull(p++, Types.TIMESTAMP);
				}
				ps.setInt(p++, accountID);
				log.info("Statement is " + ps);

				dbService.executeAndFreeConnection(ps);
				conn = null;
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
			} finally {
				if (conn != null) {
					dbService.freeConnection(conn);
				}
			}
		}
	}

	/**
	 * Updates the caller's existing row in place and returns the number of rows changed. A missing
	 * service, debug mode or any error returns 0, which makes store fall back to insert. The call
	 * end is set to now first if it is missing.
	 */
	public int update(OrderlyStatsACDCaller caller) {
		int ret = 0;
		DatabaseService dbService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
		if (dbService != null && debug == false) {

			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;

			try {
				if (caller.getCallEnd() == null) {
					caller.setCallEnd(new Timestamp(getNow().getTime()));
				}
				conn = dbService.getConnection();
				String statementStr = null;
				// Types 1 and 4 write the exit column bare; other types quote it with backquotes.
				// The where clause also accepts a row whose acdcallid is still NULL, so a row
				// inserted before the ID was known still matches.
				switch(dbService.getDBType()) {
					case 1:
					case 4:
						statementStr = "update orderlystats_call set oqid=?, oqnumcalls=?, "
										+ "oqannounced=?, oqentrypos=?, "
										+ "oqexitpos=?,oqholdtime=?, acdEntry=?, acdAgents=?, "
										+ "acdEntryPos=?, acdExitPos=?, "
										+ "acdHoldTime=?,holdtime=?, "
										+ "exit=?, talktime=?, calltime=?, callend=?, reason=?, "
										+ "wraptime=?,acdSubQueueID=?,"
										+ "working=?,needed=?,acdcallid=?, ringtime=?, "
										+ "notecode=?, note=? where callerID = ? and " +
										" (acdcallid is null or acdcallid=?) "
										+ "and entry = ? and acdQueueID=? and accountid = ?";
						break;
					default:
						statementStr = "update orderlystats_call set oqid=?, oqnumcalls=?, "
										+ "oqannounced=?, oqentrypos=?, "
										+ "oqexitpos=?,oqholdtime=?, acdEntry=?, acdAgents=?, "
										+ "acdEntryPos=?, acdExitPos=?, "
										+ "acdHoldTime=?,holdtime=?, "
										+ "`exit`=?, talktime=?, calltime=?, callend=?, reason=?, "
										+ "wraptime=?,acdSubQueueID=?,"
										+ "working=?,needed=?,"
										+ "acdcallid=?, ringtime=?, "
										+ "notecode=?, note=? where callerID = ? "
										+ "and  (acdcallid is null or acdcallid=?) "
										+ "and entry = ? and acdQueueID=? and accountid = ?";
						break;
				}

				// There are 30 placeholders, 25 in the set clause and 5 in the where clause, bound
				// strictly in order by p; a new column needs a change in both dialect strings and
				// a bind at the same position.
				ps = dbService.getPreparedStatement(conn, statementStr);
				int p = 1;
				String statsQueueName = caller.getStatsQueueName();
				if (statsQueueName == null) {
					statsQueueName = getName();
				}
				int acdQueueID = getACDQueueID(statsQueueName);
				ps.setInt(p++, queueID);
				if (caller.getOQNumCalls() != -1) {
					ps.setInt(p++, caller.getOQNumCalls());
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				if (caller.getOQAnnounced() != -1) {
					ps.setDouble(p++, caller.getOQAnnounced());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}

				// The update always writes NULL to oqentrypos and oqexitpos.
				ps.setNull(p++, Types.INTEGER);
				ps.setNull(p++, Types.INTEGER);
				if (caller.getOQHoldTime() >= 0) {
					ps.setDouble(p++, caller.getOQHoldTime());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}
				if (caller.getACDEntry() != null) {
					ps.setTimestamp(p++, caller.getACDEntry());
				} else {
					ps.setNull(p++, Types.TIMESTAMP);
				}

				if (caller.getACDAgents() == -1) {
					ps.setNull(p++, Types.INTEGER);
				} else {
					ps.setInt(p++, caller.getACDAgents());
				}

				if (caller.getACDEntryPos() != -1) {
					ps.setInt(p++, caller.getACDEntryPos());
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				if (caller.getACDExitPos() != -1) {
					ps.setInt(p++, caller.getACDExitPos());
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				// A hold time of exactly 0 is written as 1, a negative one as NULL; for example -1
				// gives NULL and 0 gives 1.
				if (caller.getACDHoldTime() >= 0) {
					if (caller.getACDHoldTime() == 0) {
						ps.setDouble(p++, 1);
					} else {
						ps.setDouble(p++, caller.getACDHoldTime());
					}
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}

				if (caller.getHoldTime() >= 0) {
					ps.setDouble(p++, caller.getHoldTime());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}

				if (caller.getExit() != null) {
					ps.setTimestamp(p++, caller.getExit());
				} else {
					ps.setNull(p++, Types.TIMESTAMP);
				}


				if (caller.getTalkTime() >= 0) {
					ps.setDouble(p++, caller.getTalkTime());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}

				if (caller.getCallTime() >= 0) {
					ps.setDouble(p++, caller.getCallTime());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}



				// Never null here, because it was filled with now at the top of the try.
				ps.setTimestamp(p++, caller.getCallEnd());

				if (caller.getReason() != -1) {
					ps.setInt(p++, caller.getReason());
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				if (caller.getWrapTime() != -1) {
					ps.setDouble(p++, caller.getWrapTime());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}
				// The group name resolves to a child stats queue whose parent is this row's queue
				// ID, and the child is created when it does not exist.
				String statsSubQueueName = caller.getStatsGroupName();

				if (statsSubQueueName != null) {
					ps.setInt(p++, getACDQueueID(statsSubQueueName, acdQueueID));
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				if (caller.getWorking() == -1) {
					ps.setNull(p++, Types.INTEGER);
				} else {
					ps.setInt(p++, caller.getWorking());
				}

				if (caller.getNeeded() == -1) {
					ps.setNull(p++, Types.INTEGER);
				} else {
					ps.setInt(p++, caller.getNeeded());
				}

				if (caller.getACDCallID() != null) {
					ps.setString(p++, caller.getACDCallID());
				} else {
					ps.setNull(p++, Types.VARCHAR);
				}

				if (caller.getRingTime() > 0) {
					ps.setDouble(p++, caller.getRingTime());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}



				// -65536 marks "no note code" and is written as NULL.
				if (caller.getNoteCode() != -65536) {
					ps.setInt(p++, caller.getNoteCode());
				} else {
					ps.setNull(p++, Types.INTEGER);
				}
				if (caller.getNote() != null) {
					ps.setString(p++, caller.getNote());
				} else {
					ps.setNull(p++, Types.VARCHAR);
				}

				// Unknown callers are stored and matched under the literal caller ID "unknown",
				// the same value insert writes.
				if (caller.isUnknown()) {
					ps.setString(p++, "unknown");
				} else {
					ps.setString(p++, caller.getCallerIDDisplay());
				}

				if (caller.getACDCallID() != null) {
					ps.setString(p++, caller.getACDCallID());
				} else {
					ps.setNull(p++, Types.VARCHAR);
				}

				if (caller.getEntry() != null) {
					ps.setTimestamp(p++, caller.getEntry());
				} else {
					ps.setNull(p++, Types.TIMESTAMP);
				}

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
				dbService.shutdown();
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (conn != null) {
						dbService.freeConnection(conn);
					}
				} catch (Exception e) {
					log.log(Level.WARNING, "Error while freeing resources", e);
				}
			}

		}
		return ret;
	}


	/**
	 * Writes one orderlystats_call row for the call. A shell caller's positions and working and
	 * needed counts (when 0 or above) are copied in first. Callers with talk time -1 or below and
	 * a connected agent, and callers already inserted, are refused. Returns true whenever a
	 * service is available outside debug mode, even if the statement fails.
	 */
	public boolean insert(Call call) {
		if (call == null) {
			log.info("Null call!");
			return false;
		}
		OrderlyStatsACDCaller caller = (OrderlyStatsACDCaller) call.getCaller();
		if (caller == null || "IGNOREME".equals(caller.getStatsQueueName())) {
			log.info("Ignoring caller " + caller);
			return false;
		}
		if (caller.getShellCaller() != null
				&& caller.getShellCaller() instanceof OrderlyStatsACDCaller) {
			log.info("Updating " + caller + " with shellCaller " + caller.getShellCaller());
			OrderlyStatsACDCaller shellCaller =
							( OrderlyStatsACDCaller ) caller.getShellCaller();
			if (shellCaller.getOQEntryPos() > -1) {
				caller.setOQEntryPos(shellCaller.getOQEntryPos());
			}
			if (shellCaller.getOQExitPos() > -1) {
				caller.setOQExitPos(shellCaller.getOQExitPos());
			}
			if (shellCaller.getACDEntryPos() > -1) {
				caller.setACDEntryPos(shellCaller.getACDEntryPos());
			}
			if (shellCaller.getACDExitPos() > -1) {
				caller.setACDExitPos(shellCaller.getACDExitPos());
			}
			if (shellCaller.getWorking() > -1) {
				caller.setWorking(shellCaller.getWorking());
			}
			if (shellCaller.getNeeded() > -1) {
				caller.setNeeded(shellCaller.getNeeded());
			}
		}

		log.info("Insert " + caller + " " + caller.getOQNumCalls() + " "
					+ caller.getConnectedAgent());
		if (caller.getTalkTime() <= -1
				&& caller.getConnectedAgent() != null) {
			log.severe("Trying to store caller with negative talktime and null agent! "
					+ caller.getTalkTime() + " " + caller);
			return false;
		}
		if (caller.isInserted()) {
			log.info("Caller " + caller + " inserted already.");
			return false;
		}
		// The inserted flag is set before any database work, so a failed insert is not attempted
		// again for this caller.
		caller.setInserted(true);
		DatabaseService dbService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);
		if (dbService != null && debug == false) {

			Connection conn = null;
			PreparedStatement ps = null;
			ResultSet rs = null;
			String statement = null;

			try {
				if (caller.getCallEnd() == null) {
					caller.setCallEnd(new Timestamp(getNow().getTime()));
				}
				conn = dbService.getConnection();
				// Type 2 quotes exit with backquotes, type 4 leaves it bare, and the default
				// dialect adds an id column filled from orderlystats_call_id_seq. All three list
				// 34 fixed columns plus an optional music column and a source column; the binds
				// below follow that column order.
				switch (dbService.getDBType()) {
					case 2:
						statement = "insert into orderlystats_call (callerID, entry, oqid, oqnumcalls, oqannounced, oqentrypos, oqexitpos,oqholdtime, acdcallid, acdEntry, acdQueueID, acdAgents, acdEntryPos, acdExitPos, acdHoldTime,holdtime, `exit`, agentid, talktime, calltime, callend, reason, wraptime,acdSubQueueID,working,needed,accountid,ringingagentid,presented, ringtime, notecode, note, calledback,recording";
						if (Helper.trackMusic) {
							statement += ",music";
						}
						statement += ",source";
						statement += ")values ( ? , ?, ?, ?, ?,? , ?, ?, ?, ?,? , ?, ?,?, ?,? , ?, ?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?, ?,?";
						if (Helper.trackMusic) {
							statement += ",?";
						}
						statement += ",?";
						statement += ")";
						break;
					case 4:
						statement = "insert into orderlystats_call (callerID, entry, oqid, oqnumcalls, oqannounced, oqentrypos, oqexitpos,oqholdtime, acdcallid, acdEntry, acdQueueID, acdAgents, acdEntryPos, acdExitPos, acdHoldTime,holdtime, exit, agentid, talktime, calltime, callend, reason, wraptime,acdSubQueueID,working,needed,accountid,ringingagentid,presented, ringtime, notecode, note, calledback,recording";
						if (Helper.trackMusic) {
							statement += ",music";
						}
						statement += ",source";
						statement += ")values ( ? , ?, ?, ?, ?,? , ?, ?, ?, ?,? , ?, ?,?, ?,? , ?, ?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?, ?,?";
						if (Helper.trackMusic) {
							statement += ",?";
						}
						statement += ",?";
						statement += ")";
						break;
					default:
						statement = "insert into orderlystats_call (id, callerID, entry, oqid, oqnumcalls, oqannounced, oqentrypos, oqexitpos,oqholdtime, acdcallid, acdEntry, acdQueueID, acdAgents, acdEntryPos, acdExitPos, acdHoldTime,holdtime, exit, agentid, talktime, calltime, callend, reason, wraptime,acdSubQueueID,working,needed,accountid,ringingagentid,presented, ringtime, notecode, note, calledback,recording";
						if (Helper.trackMusic) {
							statement += ",music";
						}
						statement += ",source";
						statement += ")values (nextval('orderlystats_call_id_seq'), ? , ?, ?, ?, ?,? , ?, ?, ?, ?,? , ?, ?,?, ?,? , ?, ?,?, ?,?,?,?,?,?,?,?,?,?,?,?,?, ?,?";
						if (Helper.trackMusic) {
							statement += ",?";
						}
						statement += ",?";
						statement += ")";
						break;
				}
				ps = dbService.getPreparedStatement(conn, statement);

				int p = 1;
				boolean hasAgent = false;

				log.info("Caller agent is " + caller.getConnectedAgent());

				if (caller.isUnknown()) {
					ps.setString(p++, "unknown");
				} else {
					ps.setString(p++, caller.getCallerIDDisplay());
				}

				if (caller.getEntry() != null) {
					ps.setTimestamp(p++, caller.getEntry());
				} else {
					// A missing entry time is replaced with the current time and stored back on
					// the caller before binding.
					log.severe("INSERTING CALL WITH NULL ENTRY "
								+ caller + " " + caller.getChannel() + " "
								+ call);
					Helper.stack(log);
					caller.setEntry(new Timestamp(System.currentTimeMillis()));

					ps.setTimestamp(p++, caller.getEntry());
				}

				ps.setInt(p++, queueID);


				if (caller.getOQNumCalls() != -1) {
					ps.setInt(p++, caller.getOQNumCalls());
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				if (caller.getOQAnnounced() != -1) {
					ps.setDouble(p++, caller.getOQAnnounced());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}

				// Known OQ entry and exit positions overwrite the caller's ACD positions here,
				// before those are bound further down.
				if (caller.getOQEntryPos() != -1) {
					caller.setACDEntryPos(caller.getOQEntryPos());
					ps.setInt(p++, caller.getOQEntryPos());
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				if (caller.getOQExitPos() != -1) {
					caller.setACDExitPos(caller.getOQExitPos());
					ps.setInt(p++, caller.getOQExitPos());
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				if (caller.getOQHoldTime() != -1) {
					ps.setDouble(p++, caller.getOQHoldTime());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}


				log.info("At insert acdCallID is " + caller.getACDCallID());
				// Remembers which ACD call ID went into the row, so updateWrapTime can find the
				// row later.
				if (caller.getACDCallID() != null) {
					ps.setString(p++, caller.getACDCallID());
					caller.setWrittenACDCallID(caller.getACDCallID());
				} else {
					ps.setNull(p++, Types.VARCHAR);
					caller.setWrittenACDCallID(null);
				}


				if (caller.getACDEntry() != null) {
					ps.setTimestamp(p++, caller.getACDEntry());
				} else {
					ps.setNull(p++, Types.TIMESTAMP);
				}
                                // The queue ID comes from the caller's own stats queue name,
                                // falling back to this monitor's queue.
                                int acdQueueID = getACDQueueIDForCaller(caller);
				ps.setInt(p++, acdQueueID);

				if (caller.getACDAgents() == -1) {
					ps.setNull(p++, Types.INTEGER);
				} else {
					ps.setInt(p++, caller.getACDAgents());
				}

				if (caller.getACDEntryPos() != -1) {
					ps.setInt(p++, caller.getACDEntryPos());
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				if (caller.getACDExitPos() != -1) {
					ps.setInt(p++, caller.getACDExitPos());
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				// Zero ACD hold time and zero hold time are each written as 1; -1 is written as
				// NULL.
				if (caller.getACDHoldTime() != -1) {
					if (caller.getACDHoldTime() == 0) {
						ps.setDouble(p++, 1);
					} else {
						ps.setDouble(p++, caller.getACDHoldTime());
					}
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}

				if (caller.getHoldTime() != -1) {
					if (caller.getHoldTime() == 0) {
						ps.setDouble(p++, 1);
					} else {
						ps.setDouble(p++, caller.getHoldTime());
					}
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}

				if (caller.getExit() != null) {
					ps.setTimestamp(p++, caller.getExit());
				} else {
					ps.setNull(p++, Types.TIMESTAMP);
				}


				if (caller.getConnectedAgent() != null) {
					hasAgent = true;
					ps.setInt(p++, ((OrderlyStatsACDMember) caller.getConnectedAgent()).getID());
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				if (caller.getTalkTime() != -1) {
					ps.setDouble(p++, caller.getTalkTime());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}

				if (caller.getCallTime() != -1) {
					ps.setDouble(p++, caller.getCallTime());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}

				ps.setTimestamp(p++, caller.getCallEnd());


				// Reason 0 or 1 without a connected agent is written as NULL and logged.
				if (caller.getReason() != -1) {
					if (!hasAgent && (caller.getReason() == 0
							|| caller.getReason() == 1)) {
						log.severe("Unanswered caller " + caller + " has answered reason!");
						ps.setNull(p++, Types.INTEGER);
					} else {
						ps.setInt(p++, caller.getReason());
					}
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				if (caller.getWrapTime() != -1) {
					ps.setDouble(p++, caller.getWrapTime());
				} else {
					ps.setNull(p++, Types.DOUBLE);
				}

                                String statsSubQueueName = caller.getStatsGroupName();

                                if (statsSubQueueName == null) {
                                    ps.setNull(p++, Types.INTEGER);
                                } else {
                                    ps.setInt(p++, getACDQueueID(statsSubQueueName, acdQueueID));
                                }

				if (caller.getWorking() == -1) {
					ps.setNull(p++, Types.INTEGER);
				} else {
					ps.setInt(p++, caller.getWorking());
				}

				if (caller.getNeeded() == -1) {
					ps.setNull(p++, Types.INTEGER);
				} else {
					ps.setInt(p++, caller.getNeeded());
				}
				ps.setInt(p++, accountID);


                                // Only monitors named INBOUND, OUTBOUND or INTERNAL record the
                                // call's current agent as the ringing agent; others write NULL.
                                if ("INBOUND".equals(getName())
                                            || "OUTBOUND".equals(getName())
                                            || "INTERNAL".equals(getName())) {
                                            if (caller != null && caller.getChannel() != null) {
                                            log.info("Call is " + call);
                                        }
                                        OrderlyStatsACDMember ringingAgent = null;

                                        ringingAgent = (OrderlyStatsACDMember) call.getAgent();
                                        if (ringingAgent != null) {
                                            ps.setInt(p++, ringingAgent.getID());
                                        } else {
                                            ps.setNull(p++, Types.INTEGER);
                                        }
                                    } else {
                                        ps.setNull(p++, Types.INTEGER);
                                    }
                                // Uses the agent's presented count for this queue, falling back to
                                // its overall count when that is -1.
                                if (caller.getConnectedAgent() != null) {
					int pres = caller.getConnectedAgent().getPresented(getName());
					if (pres == -1) {
						pres = caller.getConnectedAgent().getPresented();
					}
					ps.setInt(p++, pres);
				} else {
					ps.setNull(p++, Types.INTEGER);
				}

				if (caller.getRingTime() > 0) {
					ps.setDouble(p++, caller.getRingTime());
				} else {
					log.info("Inserting caller with no ringtime " + caller);
					ps.setNull(p++, Types.DOUBLE);
				}
				// Ring time is reset after binding, so another insert for the same caller object
				// would write NULL.
				caller.setRingTime(0);

			if (caller.getNoteCode() != -65536) {
			    ps.setInt(p++, caller.getNoteCode());
			} else {
			    ps.setNull(p++, Types.INTEGER);
			}
			if (caller.getNote() != null) {
			    ps.setString(p++, caller.getNote());
			} else {
			    ps.setNull(p++, Types.VARCHAR);
			}

			if (caller.getCalledBack() == -1) {
			    ps.setNull(p++, Types.INTEGER);
			} else {
			    ps.setInt(p++, caller.getCalledBack());
			}

				// The recording is flagged as stored once its path has been bound.
				Recording recording = caller.getRecordingForStore();
				if (recording == null) {
					ps.setNull(p++, Types.VARCHAR);
				} else {
					recording.stored = true;
					ps.setString(p++, recording.path);
				}

				if (Helper.trackMusic) {
					if (caller.getMusicTime() == 0) {
						ps.setNull(p++, Types.DOUBLE);
					} else {
						ps.setDouble(p++, caller.getMusicTime());
					}
				}
				// Except in the OUTBOUND monitor, a source extension is resolved to its ID, and
				// the caller's source is then replaced by this row's stats queue name, or
				// "INTERNAL" for "IGNOREME". A later insert for the same caller object therefore
				// records that queue as its source.
				if (caller.getSourceExten() != null
										&& !"OUTBOUND".equals(getName())) {
					ps.setInt(p++, getIDForSourceExten(caller.getSourceExten()));
					String newSource = getName();
					if (caller.getStatsQueueName() != null) {
						newSource = caller.getStatsQueueName();
					}
					if (newSource.equals("IGNOREME")) {
						newSource = "INTERNAL";
					}
					caller.setSourceExten(newSource);
				} else {
					ps.setNull(p++, Types.INTEGER);

				}
				log.info("Caller at insert: " + caller.dump());
				Helper.stack(log);
				log.info("Statement: " + ps);

				// With batching, the row waits until more than countLim rows have been added or
				// updateDB runs; without it, the statement runs now and the connection is released
				// by executeAndFreeConnection.
				if (countLim > 0) {
					log.info("Adding to batch");
					ps.addBatch();
					newCallStatement = ps;
					newCallCount++;
					log.info("Statement: " + ps);


					if (newCallCount > countLim) {
						ps.executeBatch();
						newCallCount = 0;
						ps.clearBatch();
					}
				} else {
					dbService.executeAndFreeConnection(ps);
					conn = null;
				}
			} catch (NullPointerException npe) {
				log.log(Level.SEVERE, "NullPointer in SQL", npe);
			} catch (BatchUpdateException bue) {
				log.log(Level.WARNING, "Bath Error", bue);
				log.log(Level.WARNING, "Follow On", bue.getNextException());
			} catch (SQLException se) {
				log.log(Level.WARNING, "SQL Error", se);
			} catch (Exception e) {
				log.log(Level.WARNING, "Exception is ", e);
				dbService.shutdown();
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
				if (conn != null) {
					log.info("FREEING CONNECTION");
					dbService.freeConnection(conn);
				}
				} catch (Exception e) {
				log.log(Level.WARNING, "Error while freeing resources", e);
				}
			}
			return true;
		} else {
			return false;
		}
	}



 	/**
 	 * Reads max(id) over the whole orderlystats_notecode table, across accounts and types. An
 	 * empty table yields SQL NULL, which getInt reads as 0. No service, debug mode, an interrupted
 	 * connection wait or an SQL error give -1.
 	 */
 	public int getSourceMaxIDFromDB() {
		DatabaseService databaseService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);

		if (databaseService != null && debug == false) {
			int ret = -1;
			Connection conn;
			try {
				conn = databaseService.getConnection();
			} catch (InterruptedException e1) {
				log.log(Level.SEVERE, "Could net get database connection",e1);
				return -1;
			}
			PreparedStatement ps = null;
			ResultSet rs = null;
			String statement = null;

			statement = "select max(id) from orderlystats_notecode";
			ps = databaseService.getPreparedStatement(conn, statement);
			int p = 1;


			try {

				rs = ps.executeQuery();
				if (rs.next()) {
					ret = rs.getInt(1);
				} else {
					ret = 0;
				}
			} catch (SQLException e) {
				log.log(Level.WARNING, "Exception with source ",e);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (conn != null) {
						log.info("FREEING CONNECTION");
						databaseService.freeConnection(conn);
					}
				} catch (Exception e) {
					log.log(Level.WARNING, "Exception with freeing connection ", e);
				}
			}
			return ret;
		} else {
			return -1;
		}
	}


 	/**
 	 * Looks up this account's type-3 row whose label equals the source; returns -1 when there is
 	 * none or on any failure.
 	 */
 	public int getFromSourceTable(String source) {
		DatabaseService databaseService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);

		if (databaseService != null && debug == false) {
			int ret = -1;
			Connection conn;
			try {
				conn = databaseService.getConnection();
			} catch (InterruptedException e1) {
				log.log(Level.SEVERE, "Could net get database connection",e1);
				return -1;
			}
			PreparedStatement ps = null;
			ResultSet rs = null;
			String statement = null;

			statement = "select id from orderlystats_notecode where accountid=? and type=3 and label =?";
			ps = databaseService.getPreparedStatement(conn, statement);
			int p = 1;


			try {

				ps.setInt(p++, accountID);
				ps.setString(p++, source);
				rs = ps.executeQuery();
				if (rs.next()) {
					ret = rs.getInt(1);
				} else {
					ret = -1;
				}
			} catch (SQLException e) {
				log.log(Level.WARNING, "Exception with source ",e);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (conn != null) {
						log.info("FREEING CONNECTION");
						databaseService.freeConnection(conn);
					}
				} catch (Exception e) {
					log.log(Level.WARNING, "Exception with freeing connection ", e);
				}
			}
			return ret;
		} else {
			return -1;
		}
	}

	/**
	 * Inserts a type-3 row with the given ID and label for this account. It returns true whenever
	 * the statement was attempted; an SQL error is only logged.
	 */
	public boolean insertIntoSourceTable(String source, int sourceID) {

		DatabaseService databaseService = (DatabaseService) OrderlyCalls.getService(databaseServiceName);

		if (databaseService != null && debug == false) {
			Connection conn;
			try {
				conn = databaseService.getConnection();
			} catch (InterruptedException e1) {
				log.log(Level.SEVERE, "Could net get database connection",e1);
				return false;
			}
			PreparedStatement ps = null;
			ResultSet rs = null;
			String statement = null;


			statement = "INSERT INTO orderlystats_notecode "
						+ "(id, accountid, type, label)"
						+ "VALUES(?,?,?,?)";


			ps = databaseService.getPreparedStatement(conn, statement);
			int p = 1;

			try {
				ps.setInt( p++, sourceID );
				ps.setInt( p++, accountID );
				ps.setInt( p++, 3 );
				ps.setString( p++, source );

				log.info("Insert statement is " + ps );
				databaseService.executeAndFreeConnection(ps);
				conn = null;
			} catch (SQLException e) {
				log.log(Level.WARNING, "Exception with source ",e);
			} finally {
				try {
					if (rs != null) {
						rs.close();
					}
					if (conn != null) {
						log.info("FREEING CONNECTION");
						databaseService.freeConnection(conn);
					}
				} catch (Exception e) {
					log.log(Level.WARNING, "Exception with freeing connection ", e);
				}
			}
			return true;
		} else {
			return false;
		}

	}

	/**
	* @return Returns the accountID.
	*/
	public int getAccountID() {
		return accountID;
	}
	/**
	* @param accountID The accountID to set.
	*/
	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}
	/**
	* @return Returns the timeZone.
	*/
	public TimeZone getTimeZone() {
		// With no zone set, the JVM default zone is used for the date-based queries.
		if (timeZone == null) {
			return TimeZone.getDefault();
		}
		return timeZone;
	}
	/**
	* @param timeZone The timeZone to set.
	*/
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}


	/**
	* replaces two answered callers - one
	* of which is stale.
	*
	* @param defunctCaller
	* @param survivingCaller
	*/
	public void onReplaceAnsweredCaller(ACDCaller defunctCaller, ACDCaller survivingCaller) {
		// The stale caller's row is stored with its own reason and the current time before the
		// superclass swaps the callers. The survivor then gets the join and answer bookkeeping,
		// with doSuper false so super.answer is not called a second time.
		log.info("OrderlyStatsACDMonitor replaceAnsweredCaller " + defunctCaller + " " + survivingCaller);
		Call call = defunctCaller.getCall();
		endStore(call.getAgent(), defunctCaller, defunctCaller.getReason(), getNow());
		postStore(call);
		super.onReplaceAnsweredCaller(defunctCaller, survivingCaller);
		postJoin(survivingCaller.getCall(), getNow(), 0);
		answer(survivingCaller.getCall(), getNow(), false);
	}

	/**
	* Replaces a call holding in queue with another caller.
	*
	* @param defunctCaller
	* @param survivingCaller
	*/
	public void onReplaceCallerInQueue(ACDCaller defunctCaller, ACDCaller survivingCaller) {
		// The defunct caller's position is read before the superclass replaces it. An exception
		// from the superclass is logged, and join bookkeeping still runs for the survivor.
		log.info("OrderlyStatsACDMonitor replaceCallerInQueue " + defunctCaller + " " + survivingCaller);
		int position = getPosition(defunctCaller.getCall());
		try {
			super.onReplaceCallerInQueue(defunctCaller, survivingCaller);
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error in onReplaceCaller", e);
		}
		postJoin(survivingCaller.getCall(), getNow(), position);
	}

}
