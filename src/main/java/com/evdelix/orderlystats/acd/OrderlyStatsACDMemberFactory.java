/*
 * Loads agent rows from the database and keeps them cached by account and name, adding account id,
 * outbound caller id and a no-release flag to the generic member factory. load reads these three
 * columns after the base ones and then caches the agent through onLoad, while prepareForUpdate
 * writes them back in the same order. cache and uncache keep a static account-to-name map and a
 * set of reserved names in step with the base cache. getOrCreate looks in that map first, then in
 * the table for a row whose status is null, and only then creates and caches a new agent. init
 * must run first because it extends the list of selected columns.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.ACDMemberImpl;
import com.evdelix.acd.agent.MemberFactory;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.util.DatabaseColumnIndex;
import com.evdelix.util.DatabaseObject;

import gnu.trove.map.hash.THashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * Handles loading and caching of agents from the database.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class OrderlyStatsACDMemberFactory extends MemberFactory
{

	// Set when cache finds a different agent object already stored under the same account and
	// name; the newer object still replaces the old one in the map.
	public boolean hasDupes = false;
	
	// Static, so every factory instance shares it: account id to a map of agent name to agent.
	// Lookups and inserts lock this outer map, and each inner map is locked on itself.
	static TreeMap<Integer, THashMap<String,ACDMember>> agentsByAccountIDAndName = 
	    new TreeMap<Integer, THashMap<String,ACDMember>>();
	
	// Holds the names of cached agents across all accounts; when checkOthers is set, getOrCreate
	// uses it to refuse a name already in use elsewhere.
	TreeSet<String> reservedNames = new TreeSet<String>();		

	/** Handles loading of agents from the database and caching of loaded agents. */
	public OrderlyStatsACDMemberFactory(Class instanceClass)
	{
		super(instanceClass);
	}

	// Column order must match what init appends to selectStr and what prepareForUpdate binds.
	// index.p starts at the first column after the base fields, and it is written back so later
	// readers carry on from there.
	public OrderlyStatsACDMember load(DatabaseObject obj, ResultSet rs, DatabaseColumnIndex index) 
	throws SQLException
	{
		OrderlyStatsACDMember agent = (OrderlyStatsACDMember)super.load(obj, rs, index);
		agent.setLoading(agent.isFlagLoading());
		int p = index.p;
		agent.setAccountID(rs.getInt(p++));
		agent.setOutboundCallerID(rs.getString(p++));
		
		log.info("Got "+agent.getName()+" from database.");
		
		// Any positive value means no release; zero, or an SQL null, which getInt reads as 0,
		// means false.
		int noReleaseInt = rs.getInt(p++);
    if (noReleaseInt > 0)
      agent.setNoRelease(true);
    else
      agent.setNoRelease(false);
		
		// Caching happens while the agent is still flagged as loading, and the flag is cleared
		// afterwards.
		onLoad(agent);
		
		agent.setLoading(false);
		index.p = p;
		return agent; 
	}
	
	public void onLoad(OrderlyStatsACDMember agent)
	{
		cache(agent);
		agent.setHasRow(true);
	}

	public void cache(OrderlyStatsACDMember agent)
	{
		log.info("Caching "+agent+" "+agent.getName()+" at "+agent.getAccountID()+":"+agent.getName());
		
		synchronized (reservedNames)
		{
			reservedNames.add(agent.getName());
		}
		
		THashMap agents = null;
		synchronized (agentsByAccountIDAndName)
		{
			// The inner map for an account is created on its first agent, under the outer lock, so
			// two threads cannot each create one for the same account.
			agents = agentsByAccountIDAndName.get(agent.getAccountID());
			if (agents == null)
			{
				agents = new THashMap();
				agentsByAccountIDAndName.put(agent.getAccountID(), agents);
			}
		}
		
		synchronized (agents)
		{
			// Only a different object under the same name counts as a duplicate; caching the same
			// object again is silent.
			if (agents.get(agent.getName()) != null &&
			    agents.get(agent.getName()) != agent)
			{
				log.severe("Already have live agent for "+agent.getName()+"!!!");
				Helper.stack(log);
				hasDupes = true;
			}
			
			agents.put(agent.getName(),agent);
		}
		
		
		super.cache(agent);
	}

	public DatabaseObject uncache(DatabaseObject o)
	{
		OrderlyStatsACDMember agent = (OrderlyStatsACDMember)o;
		log.info("Uncaching "+agent+" "+agent.getName()+" at "+agent.getAccountID()+":"+agent.getName());
		synchronized (reservedNames)
		{
			reservedNames.remove(agent.getName());
		}
		
		THashMap<String,ACDMember> agents = null;

		synchronized (agentsByAccountIDAndName)
		{
			agents = agentsByAccountIDAndName.get(agent.getAccountID());
		}
		
		if (agents != null)
		{
			synchronized (agents)
			{ 
				agents.remove(agent.getName());
			}
		}
		
		return super.uncache(o);
	}
	
	// Returns the live inner map, not a copy, or null if the account has no cached agents; callers
	// that iterate it should lock it the way cache and uncache do.
	@SuppressWarnings("unchecked")
	public THashMap<String,ACDMember> retrieveAgents(int accountID)
	{
		synchronized (agentsByAccountIDAndName)
		{
			return agentsByAccountIDAndName.get(accountID);
		}	  
	}
	
	private ACDMember retrieveAgent(int accountID, String agentName)
	{
		THashMap<String,ACDMember> agents = retrieveAgents(accountID);
		if (agents == null)
			return null;
		
		synchronized (agents)
		{
			return (ACDMember)agents.get(agentName);
		}
	}
	  
	// The three extra parameters follow the base ones in load's order. An account id of 0 and a
	// false no-release flag are stored as SQL null, which load reads back as 0 and false. Returns
	// the next free parameter index.
	public int prepareForUpdate(PreparedStatement ps, DatabaseObject obj, int p) 
	throws SQLException
	{
		p = super.prepareForUpdate(ps, obj, p);
		OrderlyStatsACDMember agent = (OrderlyStatsACDMember)obj;
		log.info("Preparing "+agent.getName()+" for database write.");
		
		if (agent.getAccountID() == 0)
			ps.setNull(p++, Types.INTEGER);
		else
			ps.setInt(p++, agent.getAccountID());
		
		if (agent.getOutboundCallerID() == null)
			ps.setNull(p++, Types.VARCHAR);
		else
			ps.setString(p++, agent.getOutboundCallerID());
		
		if (agent.isNoRelease())
			ps.setInt(p++, 1);
		else
			ps.setNull(p++, Types.INTEGER);
		
		return p;
	}
	
	public void init()
	{
		super.init();
		// The extra columns have to be added before completeInit so the finished statements
		// include them.
		selectStr += ",accountid,outboundcallerid,norelease";
		super.completeInit();
	}
	
	// Checks the cache first, then only table rows whose status is null, which leaves out rows
	// soft-deleted by getDeleteStatement. Returns null if the database service is missing or no
	// row matches. An SQLException is rethrown as IllegalStateException so callers can tell a
	// failed read from a missing agent.
	public ACDMember
	getByNameAndAccountID(String agentName, int accountID, Class agentClass)
	{
		ACDMemberImpl obj = (ACDMemberImpl)retrieveAgent(accountID, agentName);
		if (obj != null)
		{
			log.info("Found "+obj.getName()+" from cache.");
			return obj;
		}
		
		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
		if (cp == null)
			return null;
		
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		
		try
		{
			c = cp.getConnection();
				
			ps = cp.getPreparedStatement(c, "select id, "+selectStr+" from "+ tableName +
																" where name = ? and accountid = ? "+
																"and status is null");
			ps.setString(1, agentName);
			ps.setInt(2, accountID);
			log.info("Statement is "+ps);
			rs = ps.executeQuery();
			// Only the first matching row is used; the base factory's get builds the agent from
			// it.
			if (rs.next())
			{
				if (obj == null)
					obj = (ACDMemberImpl)get(rs, agentClass);
				else
					load(obj, rs);
				obj.setHasRow(true);
			}
			
			rs.close();
		}
		catch (NullPointerException npe)
		{
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		}
		catch (SQLException se)
		{
			log.log(Level.WARNING, "SQL Error", se);
			throw new IllegalStateException("Could not look up agent " + agentName, se);
		}
		catch(Exception e)
		{
			log.log(Level.WARNING, "Exception while populateAgent", e);
			// Any exception other than the two above also shuts down the database service.
			cp.shutdown();
			
		}
		finally
		{
			try
			{
				if (rs != null)
					rs.close();
				if (c != null)
					cp.freeConnection(c);
			}
			catch (Exception e) { log.log(Level.WARNING, "Exception while freeing resources", e); }
		}

		return obj;
	}

	public ACDMember
	getOrCreate(String agentName, int accountID, Class agentClass)
	{
		return getOrCreate(agentName, accountID, false, agentClass);
	}	
	
	// With checkOthers, a name that is cached under any account is refused, except "LINE". For
	// example, with "alice" cached for account 5, a request for "alice" in account 7 returns null,
	// while "LINE" in account 7 is created.
	public ACDMember getOrCreate(String agentName, int accountID, boolean checkOthers, Class agentClass)
	{
		OrderlyStatsACDMember ret = null;
		try
		{
			ret = (OrderlyStatsACDMember)getByNameAndAccountID(agentName, accountID, agentClass);
		}
		catch (IllegalStateException ise)
		{
			// the agent may have a row that could not be read: create no second one
			return null;
		}
		if (ret == null)
		{
			// new agent - check to see if it's already taken
			log.info("Couldn't find agent "+agentName+" for account "+accountID+" - creating.");

			if (checkOthers && this.reservedNames.contains(agentName) && !"LINE".equals(agentName))
			{
				log.info("Agent name "+agentName+" already reserved.");
				return null;
			}

			// The new agent is cached at once, so the next call with the same name and account
			// finds it in the map; unlike onLoad, hasRow is not set here.
			ret = (OrderlyStatsACDMember)create(agentClass);
			ret.setName(agentName);
			ret.setAccountID(accountID);
			log.info("New agent is "+ret);
			cache(ret);
		}

		return ret;
	}
	
	// Soft delete: marks the row with status 'D' and clears its credentials instead of removing
	// it.
	protected String getDeleteStatement()
	{
		log.info("Returning deleteStatement");
		return "update orderlystats_agent set status='D',username=null,password=null where id=?";
	}
	
	public void remove(DatabaseObject agent)
	{
		log.info("O Removing "+agent);
		super.remove(agent);
	}
	
}
