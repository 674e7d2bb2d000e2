package com.evdelix.orderlystats;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

@SuppressWarnings("deprecation")
public class OrderlyStats implements Cloneable, Runnable {
	
	public static boolean hasRecording = true;
	Date start, end;
	boolean doSmartFilter = true;
	String smartFilter = null;
	String idSmartFilterForRetrievingAgentsFromAgentsTable = null;
	String ringingIDSmartFilter = null;
	public static String synch = "Synch";

	public int inboundACDQueueID = -1, outboundACDQueueID = -1, internalACDQueueID=-1;
	int acdQueueID = 1;
	int[] acdQueueIDs = null;
	static Logger log = Logger.getLogger("com.evdelix.orderlystats.OrderlyStats");
	public static String dbName = "OrderlyStatsDB";
	
	AuthUser authUser;
	boolean isOrderlyQ = false;
	
	private boolean includeLoggedOutAgents;

	private static AuthUser authoriseInner(DatabaseService cp, String username, String password, String dbName) {
		log.info("Authorising Full " + username);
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
			String statement = "select password, timezone, hasagents, hasCSV, hasOrderlyQ, hasCustomReport, hasDialler, recordingbase, custom, id from account where email = ?";
			log.info("Statement is " + statement);
			ps = cp.getPreparedStatement(c, statement);
			ps.setString(1, username);
			rs = ps.executeQuery();
			User user = null;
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
		return null;
	}
		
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

	
	private static AuthUser generateAuthUser(ResultSet rs, User user) throws SQLException {
		AuthUser authUser = new AuthUser();
		
		int column = 1;
		authUser.password = rs.getString(column++);
		authUser.pHash = generateHash(authUser.password);
		
		String timeZoneID = rs.getString(column++);
		int hasAgentsInt = rs.getInt(column++);
		int hasCSVInt = rs.getInt(column++);
		int hasOrderlyQInt = rs.getInt(column++);
		authUser.hasCustomReport = rs.getInt(column++);
		authUser.hasDialler = rs.getInt(column++);
		authUser.recordingBase = rs.getString(column++);
		authUser.customReport = rs.getString(column++);
		if(!hasRecording) {
			authUser.recordingBase = null;
		}
		authUser.accountID = rs.getInt(column++);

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
	
	public String getSmartFilter() {
		if(smartFilter != null) {			
			return smartFilter;
		}
		smartFilter = generateSmartFilter2();
		
		// If there is no smart filter, clear idSmartFilterForRetrievingAgentsFromAgentsTable so all agents are retrieved
		if("".equals(smartFilter)) {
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
		if(inboundACDQueueID == -1) {
			getQueues(authUser.accountID, dbName);
		}
		User user = authUser.getUser();
		if(user == null) {
			return "";
		}
		Collection<Integer> queueIDs = user.getQueueIDs();
		if(queueIDs == null || queueIDs.size() == 0) {
			log.info("Unrestricted user.");
			return "";
		}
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
			log.info("Single queue selected " + acdQueueID + " " + inboundACDQueueID);
			if(acdQueueID != inboundACDQueueID && acdQueueID != outboundACDQueueID && acdQueueID != internalACDQueueID) {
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
		
		includeLoggedOutAgents = authUser.getIncludeLoggedOutAgents();
		log.info("IncludeLoggedOutAgent status is: " + includeLoggedOutAgents);
		
		if(includeLoggedOutAgents) {
			String filterOnAgentIDsBasedOnUserAssignments = "(select distinct(agentid) from orderlystats_agentacdqueue where accountid = ? and acdqueueid in " + userQueuesStr + ")";
			log.info("Query is " + filterOnAgentIDsBasedOnUserAssignments);
			String ret = "and (agentid is null or agentid in " + filterOnAgentIDsBasedOnUserAssignments + ") ";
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

}
