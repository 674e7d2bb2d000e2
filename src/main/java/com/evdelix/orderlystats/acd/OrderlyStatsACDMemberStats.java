/*
 * Gathers one agent's call statistics for a time window from the call and queue tables into the
 * inherited counters. retrieveMemberStats resets the counters, then sums answered count, presented
 * count, ring time and talk time per queue, stores per-queue and total values, and marks the stats
 * as retrieved. It may then call retrievePauseStats, which sums the agent's wrap time over a
 * window whose start is shifted by a static offset. Both methods take a connection from a named
 * database service, log SQL failures instead of throwing, and free the connection in finally.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.agent.ACDMemberStats;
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
	
	/**
	 * True only once retrieveMemberStats has finished its query loop without an exception; reset
	 * clears it.
	 */
	public boolean retrieved = false; // set in reset and setRetrieved
	
	public void reset()
	{
		super.reset();
		setRetrieved(false);
	}	

	/**
	 * Static and shared by all instances. retrievePauseStats adds it to the window start, and a
	 * value of zero also makes retrieveMemberStats call that method.
	 */
	public static long pauseOffsetMillis = 0;

  public Logger log = Logger.getLogger("com.evdelix.orderlystats.acd.OrderlyStatsACDMemberStats");

  public
  void retrievePauseStats(OrderlyStatsACDMember agent, int accountID, String dbName, Date from, Date to)
  {
    log.info("Retrieving pause stats for "+agent.getName());
    
    DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
    if (cp == null)
    {
    	log.info("Database "+dbName+" Not Found");
    	return;
    }

    Connection c = null;
    ResultSet rs = null;
    
    // Example: with from at 00:00, an offset of 6 h and the current time 03:00, start is 06:00
    // today, which is later than now, so it moves back to 06:00 the previous day. Only one day is
    // ever subtracted.
    long start = from.getTime() + pauseOffsetMillis;
    // if the start-time is beyond current time, go back in time to the previous day
    if (start > System.currentTimeMillis())
    	start -= 86400000L;
    from = new Date(start);

    try
    {
	    c = cp.getConnection();
	
	    String query = "select sum(c.wraptime) "+
	                   "from orderlystats_call as c "+
	                   "where c.entry > ? and c.entry < ? and c.accountid = ? and c.agentid = ?  ";
	
	    PreparedStatement ps = cp.getPreparedStatement(c, query);
	    ps.setTimestamp(1, new Timestamp(from.getTime()));
	    ps.setTimestamp(2, new Timestamp(to.getTime()));
	    ps.setInt(3, accountID);
	    ps.setInt(4, agent.getID());
	    
	    long wrapTotal = 0;
	    int totalAnswered = 0;;
	    
	    log.info("Statement: "+ps);
	    
	    rs = ps.executeQuery();
	    // A SUM without grouping gives one row. With no matching calls it is SQL null, which
	    // getDouble reads as 0, so total wrap becomes 0. Seconds become milliseconds, so 12.5
	    // becomes 12500.
	    while (rs.next())
	    {
	    	int p = 1;
	    	double wrapTime = rs.getDouble(p++);
	    	
	    	setTotalWrap((long)(wrapTime * 1000.0));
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
    catch(Exception e)
    {
      log.log(Level.WARNING, "Error", e);
      // Any exception other than SQL or null pointer also shuts down the database service.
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
      catch (Exception e) { log.log(Level.WARNING, "Error while freeing resources", e); }
    }	
  }
	
	public
	void retrieveMemberStats(OrderlyStatsACDMember agent, int accountID, String dbName, Date from, Date to)
	{
		log.info("Retrieving stats for "+agent.getName());
		
	    DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
	    if (cp == null)
	    {
	    	log.info("Database "+dbName+" Not Found");
	    	return;
	    }

	    Connection c = null;
		ResultSet rs = null;
		
		// Clears the counters and the retrieved flag so values from an earlier window are not
		// added to.
		reset();

	    try
	    {
		    c = cp.getConnection();
		
		    // Returns one row per queue the agent took calls from, with the answered count,
		    // presented sum and ring and talk time sums in seconds.
		    String query = "select c.acdqueueid, q.name, "+
		                   "count(case when c.agentid is not null then 1 else null end), "+
		                   "sum(c.presented), "+
		                   "sum(c.ringtime), "+
		                   "sum(c.talktime) "+
		                   "from orderlystats_call as c, orderlystats_acdqueue as q "+
  		                 "where c.acdqueueid=q.id "+
		                   "and c.entry > ? and c.entry < ? and c.accountid = ? and c.agentid = ? "+
		                   "group by c.acdqueueid, q.name ";
		
		    PreparedStatement ps = cp.getPreparedStatement(c, query);
		    ps.setTimestamp(1, new Timestamp(from.getTime()));
		    ps.setTimestamp(2, new Timestamp(to.getTime()));
		    ps.setInt(3, accountID);
		    ps.setInt(4, agent.getID());
		    
		    int totalPresented = 0;
		    int totalAnswered = 0;
		    long talkTotal = 0;
		    
		    log.info("Statement: "+ps);
		    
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
		      
		      // Rows without a queue name are left out of every total.
		      if (name == null)
		      {
		      	// no queue name - skip this row
		        log.warning("Could not find name for acdQueueID "+acdQueueID);
		      	continue;
		      }
		      else
		      {
		      	totalAnswered += answered;
		        totalPresented += presented;
		        
		        present(name, presented);
		        setAnswered(name, answered);
		        // Ring time goes only into one running total, while talk time is stored per queue
		        // and also summed.
		        incTotalRing((long)(ringTime * 1000.0));
		        setTotalTalk(name, (long)(talkTime * 1000.0));
		        // The compound assignment converts the sum back to long each time. Example: 30.2 s
		        // in queue A and 10 s in queue B give 30200 and 10000, for a total of 40200.
		        talkTotal += talkTime * 1000.0;
		      }
		    }
		    
		    setTotalAnswered(totalAnswered);
		    setRawPresented(totalPresented);
		    setTotalTalk(talkTotal);
		    // Reached only when every row has been processed without an exception.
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
	    catch(Exception e)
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
	      catch (Exception e) { log.log(Level.WARNING, "Error while freeing resources", e); }
	    }    

	    // now that we've done this query, let's also get the paused time
	    
	    if (getTotalWrap() <= 0 || pauseOffsetMillis == 0)
	    	retrievePauseStats(agent, accountID, dbName, from, to);

	}
  
	public void setRetrieved(boolean retrieved)
	{
		this.retrieved = retrieved;
		log.info(this+" setting retrieved to "+retrieved);
	}

	public boolean isRetrieved()
	{
		return retrieved;
	}
  
}
