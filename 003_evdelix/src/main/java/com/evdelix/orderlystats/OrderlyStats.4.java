package com.evdelix.orderlystats;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrderlyStats implements Cloneable, Runnable {

	Date start;
	Date end;

	String smartFilter = null;
	String ringingIDSmartFilter = null;

	public static String synch = "Synch";

	public int inboundACDQueueID = -1;
	public int outboundACDQueueID = -1;
	public int internalACDQueueID = -1;

	HashMap<Integer, String> noteCodes = null;
	HashMap<Integer, String> wrapCodes = null;
	HashMap<Integer, String> logoutCodes = null;
	HashMap<Integer, String> sourceExtensions = null;

	String queueName = "TEST";
	
	static Logger log = Logger.getLogger(OrderlyStats.class.getName());

	TreeMap<Integer, Integer> slas = new TreeMap<Integer, Integer>();
	TreeMap<Integer, Integer> retention = new TreeMap<Integer, Integer>();

	ValueSet calls = new ValueSet(true, true, true, true);
	ValueSet holdTime = new ValueSet(true, true, true, true);

	HashMap<String, String> displayNames = new HashMap<String, String>();

	public static String dbName = "OrderlyStatsDB";

	LinkedHashMap<Integer, StatsAgent> agentsByID = new LinkedHashMap<Integer, StatsAgent>();
	TreeMap<String, StatsAgent> agentsByName = new TreeMap<String, StatsAgent>();

	LinkedHashMap<Integer, String> subQueues = null;

	AuthUser authUser;

	private boolean includeLoggedOutAgents;
	
	
	public TreeMap getAgentsByName() {
		return agentsByName;
	}
	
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
				if (logoutCodes == null) {
					getNoteAndWrapCodesInner(cp, accountID, dbName);
				}
			}
		} else {
			getNoteAndWrapCodesInner(cp, accountID, dbName);
		}
	}

	private void getNoteAndWrapCodesInner(DatabaseService cp, int accountID,
			String dbName) {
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
				if ("UNSET".equals(label)) {
					continue;
				}
				int id = rs.getInt(1);
				int type = 0;
				type = rs.getInt(3);

				log.info("Got " + id + " " + label + " " + type);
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
		subQueues = new LinkedHashMap<Integer, String>();
		try {
			statement = "select id, name, parentid, description from orderlystats_acdqueue where accountid=? ";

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

			statement = "select count(case when agentid is not null then 1 else null end), "
				+ "count(case when (agentid is null) and (reason is null or reason=4) then 1 else null end), "
				+ "floor(holdtime/10) as bin from orderlystats_call where "+getACDQueueIDClause()+" and entry > ? and entry < ? "
				+ "and accountid=? "
				+ smartFilter
				+ " "
				+ ringingIDSmartFilter
				+ " group by bin";

			ps = cp.getPreparedStatement(c, statement);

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
		log.info("Time on Call: " + time.total + "/"
				+ time.min + "/" + time.getMean() + "/"
				+ time.max + "/" + time.getStdDev());

		time = agent.loggedInTime;
		log.info("Time Logged In: " + time.total
				+ "/" + time.min + "/" + time.getMean()
				+ "/" + time.max + "/" + time.getStdDev());
		log.info("");
	}

}
