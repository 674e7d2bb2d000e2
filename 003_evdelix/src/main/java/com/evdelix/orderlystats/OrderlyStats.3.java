package com.evdelix.orderlystats;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrderlyStats implements Cloneable, Runnable
{
	String smartFilter = null;
	String ringingIDSmartFilter = null;

	public static String synch = "Synch";

	static Logger log = Logger.getLogger("com.evdelix.orderlystats.OrderlyStats");
	
	ValueSet callers = new ValueSet(true,true);
	boolean hasSubQueues = false;
	
	public static String dbName = "OrderlyStatsDB";
	
	LinkedHashMap<Integer,String> subQueues = null;
	
	AuthUser authUser;
	
	boolean isOrderlyQ = false;
	
	private boolean includeLoggedOutAgents;

	
	private ArrayList<OrderlyStatsACDCaller> getCallsInner(DatabaseService cp, int accountID, String callerID, 
			int offset, int type, int numReturn, int agentID)
	{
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
		
		switch(cp.getDBType())
		{
		case 2:
			exitStr = "`exit`";
			break;
		default:
			exitStr = "exit";
		}		
		if(subQueues == null)
			getQueues(accountID,dbName);
		try {
			c = cp.getConnection();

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
				statement += "(agentid is null and reason is not null) and (reason is null or reason=4) and ";
			}
			else if(type == 7)
			{
				statement += "(oqnumcalls=1 or oqnumcalls is null) and agentid is null and calledback is null and " +
						"(callerid='unknown' or callerid not in (select distinct callerid from orderlystats_call where agentid is not null and entry>? and entry<?)) "
						+ " and ";
				statement += getACDQueueIDClause()+" and ";
			}
			else if(type == 8)
			{
				statement += "(agentid = ? or ringingagentid = ?) and";
			}
			
			if(callerID != null)
				statement += " callerid like ? and ";

			int p = 1;
			
			statement += " entry > ? and entry < ? and ";
			statement += getACDQueueIDClause()+" and accountid = ? ";

			String smartFilter = getSmartFilter();
			statement += smartFilter;
			statement += ringingIDSmartFilter;
			
			statement += " order by ";

			if(type == 8)
			{
				statement+=" "+exitStr+" ";
				statement+=" desc ";
			}
			else
			{
				// sorting on anything but the entry time adds entry as a secondary key
				boolean appendEntry = true;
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
				if(noteCode != 0)
					caller.setNoteCode(noteCode);
				caller.setNote(rs.getString(p++));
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
				if(c!=null)cp.freeConnection(c);
			} catch (Exception e) {
				log.log(Level.WARNING,"Error while freeing resources",e);
			}
		}
		return callers;
	}	

	
	public ArrayList<OrderlyStatsACDCaller> getCalls(int accountID, int offset, int type)
	{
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
}
