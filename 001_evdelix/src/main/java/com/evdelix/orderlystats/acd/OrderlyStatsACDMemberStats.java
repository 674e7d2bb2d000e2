/*
 * Fills the base member statistics for one agent over a time window from stored call records, both
 * per queue and in total. Summed times are multiplied by 1000, which treats stored times as
 * seconds. retrieveMemberStats resets, runs a grouped query, sets totals and the retrieved flag,
 * then may call retrievePauseStats for wrap time. SQL and null-pointer errors are only logged,
 * while other exceptions also shut the database service down.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.ACDMemberStats;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrderlyStatsACDMemberStats extends ACDMemberStats
{
	public boolean retrieved = false;
	/**
	 * Static, so it is shared by every instance; it is added to the window start before the
	 * wrap-time query.
	 */
	public static long pauseOffsetMillis = 0L;
	public Logger log = Logger.getLogger("com.evdelix.orderlystats.acd.OrderlyStatsACDMemberStats");
	
	public void reset()
	{
		// Clearing retrieved here means isRetrieved is true only after a retrieval that completed.
		super.reset();
		setRetrieved(false);
	}
	
	public synchronized void retrievePauseStats(OrderlyStatsACDMember agent, int accountID, String dbName, Date from, Date to)
	{
		log.info("Retrieving pause stats for " + agent.getName());
		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
		if (cp == null)
		{
			log.info("Database " + dbName + " Not Found");
			return;
		}
		Connection c = null;
		ResultSet rs = null;
		
		long wrapTotal = 0;
		int totalAnswered = 0;
		// Example: a window starting at midnight with an 8-hour offset queries from 08:00. If
		// 08:00 today is still in the future, it moves back one day to yesterday's 08:00.
		long start = from.getTime() + pauseOffsetMillis;
		if (start > System.currentTimeMillis())
			start -= (1000 * 60 * 60 * 24);
		from = new Date(start);
		try
		{
			c = cp.getConnection();
			String query = "select sum(c.wraptime) from orderlystats_call as c where c.entry > ? and c.entry < ? and c.accountid = ? and c.agentid = ?  ";
			PreparedStatement ps = cp.getPreparedStatement(c, query);
			ps.setTimestamp(1, new Timestamp(from.getTime()));
			ps.setTimestamp(2, new Timestamp(to.getTime()));
			ps.setInt(3, accountID);
			ps.setInt(4, agent.getID());
			log.info("Statement: " + ps);
			rs = ps.executeQuery();
			// The aggregate yields one row; a NULL sum reads as 0, and 45 becomes 45000 ms of
			// total wrap.
			while (rs.next())
			{
				int p = 1;
				double wrapTime = rs.getInt(p++);
				setTotalWrap((long)(1000 * wrapTime));
			}
		}
		catch (SQLException sqle)
		{
			log.log(Level.SEVERE, "Error in SQL", sqle);
		}
		catch (NullPointerException npe)
		{
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Error", e);
			cp.shutdown();
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (cp != null && c != null)
					cp.freeConnection(c);
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Error while freeing resources", e);
			}
		}
	}
	
	public synchronized void retrieveMemberStats(OrderlyStatsACDMember agent, int accountID, String dbName, Date from, Date to)
	{
		log.info("Retrieving stats for " + agent.getName());
		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
		if (cp == null)
		{
			log.info("Database " + dbName + " Not Found");
			return;
		}
		Connection c = null;
		ResultSet rs = null;
		
		// Resetting first means a failed query leaves cleared statistics with retrieved false.
		reset();
		int totalPresented = 0;
		int totalAnswered = 0;
		long talkTotal = 0L;
		try
		{
			c = cp.getConnection();
			// Each row is one queue. It holds the count of calls with an agent, and sums of
			// presented, ring and talk time for this agent in the window.
			String query = "select c.acdqueueid, q.name, count(case when c.agentid is not null then 1 else null end), sum(c.presented), sum(c.ringtime), sum(c.talktime) from orderlystats_call as c, orderlystats_acdqueue as q where c.acdqueueid=q.id and c.entry > ? and c.entry < ? and c.accountid = ? and c.agentid = ? group by c.acdqueueid, q.name ";
			PreparedStatement ps = cp.getPreparedStatement(c, query);
			ps.setTimestamp(1, new Timestamp(from.getTime()));
			ps.setTimestamp(2, new Timestamp(to.getTime()));
			ps.setInt(3, accountID);
			ps.setInt(4, agent.getID());
			log.info("Statement: " + ps);
			rs = ps.executeQuery();
			while (rs.next())
			{
				int p = 1;
				int acdQueueID = rs.getInt(p++);
				String name = rs.getString(p++);
				int answered = rs.getInt(p++);
				int presented = rs.getInt(p++);
				double ringTime = rs.getDouble(p++);
				double talkTime = rs.getDouble(p++);
				// Rows without a queue name are skipped and left out of every total.
				if (name == null)
				{
					log.warning("Could not find name for acdQueueID " + acdQueueID);
					continue;
				}
				totalAnswered += answered;
				totalPresented += presented;
				// Presented, answered and talk are recorded per queue, while ring goes into one
				// total; talk of 90.5 becomes 90500 ms.
				present(name, presented);
				setAnswered(name, answered);
				incTotalRing((long)(ringTime * 1000));
				setTotalTalk(name, (long)(talkTime * 1000));
				talkTotal += (talkTime * 1000);
			}
			// Totals are set only after the whole loop; an exception skips them and leaves
			// retrieved false.
			setTotalAnswered(totalAnswered);
			setRawPresented(totalPresented);
			setTotalTalk(talkTotal);
			setRetrieved(true);
		}
		catch (SQLException sqle)
		{
			log.log(Level.SEVERE, "Error in SQL", sqle);
		}
		catch (NullPointerException npe)
		{
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Error", e);
			cp.shutdown();
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (cp != null && c != null)
					cp.freeConnection(c);
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Error while freeing resources", e);
			}
		}
		// Runs even when the member query failed, whenever no wrap time is recorded yet or the
		// offset is zero.
		if (getTotalWrap() <= 0L || pauseOffsetMillis == 0L)
			retrievePauseStats(agent, accountID, dbName, from, to);
	}
	public void setRetrieved(boolean retrieved)
	{
		this.retrieved = retrieved;
		log.info(this + " setting retrieved to " + retrieved);
	}
	public boolean isRetrieved()
	{
		return retrieved;
	}
}
