/*
 * Keeps ACD agents indexed in memory by account ID and then by name, and keeps a set of every name
 * cached under any account. Loading reads the base columns and then account ID, outbound caller ID
 * and the no-release flag, in the order that init appends them to the select list. Writing binds
 * the same three fields in the same order. Lookups check the in-memory index first and then query
 * for a row whose status is null. getOrCreate falls back to building and caching a new agent.
 * Every public method locks the factory, and index changes also lock the map.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.ACDMember;
import com.evdelix.acd.ACDMemberImpl;
import com.evdelix.acd.MemberFactory;
import com.evdelix.acd.SingleConcurrentHashMap;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.util.DatabaseColumnIndex;
import com.evdelix.util.DatabaseObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;

public class OrderlyStatsACDMemberFactory extends MemberFactory {
	/* Use synchronization */
	public boolean hasDupes = false;

	/* Use synchronization */
	TreeMap<Integer, SingleConcurrentHashMap<String, ACDMember>> agentsByAccountIDAndName;

	/* Use synchronization */
	TreeSet<String> reservedNames;

	public OrderlyStatsACDMemberFactory(Class instanceClass) {
		super(instanceClass);
		agentsByAccountIDAndName = new TreeMap<Integer, SingleConcurrentHashMap<String, ACDMember>>();
		reservedNames = new TreeSet<String>();
	}

	public synchronized OrderlyStatsACDMember load(DatabaseObject obj,
			ResultSet rs, DatabaseColumnIndex index) throws SQLException {
		OrderlyStatsACDMember agent = (OrderlyStatsACDMember) super.load(obj,
				rs, index);
		// The column cursor continues from where super.load stopped, and index.p is written back
		// so later readers start after these three columns.
		int p = index.p;
		agent.setAccountID(rs.getInt(p++));
		agent.setOutboundCallerID(rs.getString(p++));
		log.info("Got " + agent.getName() + " from database.");
		// Any positive value means no release; SQL NULL comes back from getInt as 0 and reads as
		// false.
		int noReleaseInt = rs.getInt(p++);
		if (noReleaseInt > 0)
			agent.setNoRelease(true);
		else
			agent.setNoRelease(false);
		// Caching before returning lets later name lookups find this object instead of querying
		// again.
		onLoad(agent);
		index.p = p;
		return agent;
	}

	public synchronized void onLoad(OrderlyStatsACDMember agent) {
		cache(agent);
		agent.setHasRow(true);
	}

	public synchronized void cache(OrderlyStatsACDMember agent) {
		log.info("Caching " + agent + " " + agent.getName() + " at "
				+ agent.getAccountID() + ":" + agent.getName());
		synchronized (agentsByAccountIDAndName) {
			reservedNames.add(agent.getName());
			SingleConcurrentHashMap<String, ACDMember> agents = agentsByAccountIDAndName
					.get(agent.getAccountID());
			if (agents == null) {
				agents = new SingleConcurrentHashMap<String, ACDMember>();
				agentsByAccountIDAndName.put(agent.getAccountID(), agents);
			}
			// A different object under the same name is logged with a stack trace and flagged, but
			// the new one still replaces it in the index.
			if (agents.get(agent.getName()) != null
					&& agents.get(agent.getName()) != agent) {
				log.severe("Already have live agent for " + agent.getName()
						+ "!!!");
				Helper.stack(log);
				hasDupes = true;
			}
			agents.put(agent.getName(), agent);
		}
		super.cache(agent);
	}

	public synchronized SingleConcurrentHashMap<String, ACDMember> getAgentsByNameForAccount(
			int accountID) {
		return agentsByAccountIDAndName.get(accountID);
	}

	public synchronized DatabaseObject uncache(DatabaseObject o) {
		OrderlyStatsACDMember agent = (OrderlyStatsACDMember) o;
		log.info("Uncaching " + agent + " " + agent.getName() + " at "
				+ agent.getAccountID() + ":" + agent.getName());
		synchronized (agentsByAccountIDAndName) {
			reservedNames.remove(agent.getName());
			SingleConcurrentHashMap<String, ACDMember> agents = agentsByAccountIDAndName
					.get(agent.getAccountID());
			// The account may never have had an agent cached, in which case only the name set and
			// the superclass are updated.
			if (agents != null)
				agents.remove(agent.getName());
		}
		return super.uncache(o);
	}

	public synchronized SingleConcurrentHashMap<String, ACDMember> retrieveAgents(
			int accountID) {
		synchronized (agentsByAccountIDAndName) {
			return agentsByAccountIDAndName.get(accountID);
		}
	}

	private synchronized ACDMember retrieveAgent(int accountID,
			String agentName) {
		SingleConcurrentHashMap<String, ACDMember> agents = retrieveAgents(accountID);
		if (agents == null)
			return null;
		return agents.get(agentName);
	}

	public synchronized int prepareForUpdate(PreparedStatement ps,
			DatabaseObject obj, int p) throws SQLException {
		// Base fields are bound first; the returned index is the next free parameter, and the
		// three bindings below advance it further.
		p = super.prepareForUpdate(ps, obj, p);
		OrderlyStatsACDMember agent = (OrderlyStatsACDMember) obj;
		log.info("Preparing " + agent.getName() + " for database write.");
		// Account ID 0 is stored as NULL, which load reads back as 0, so an unassigned account
		// round-trips.
		if (agent.getAccountID() == 0)
			ps.setNull(p++, Types.INTEGER);
		else
			ps.setInt(p++, agent.getAccountID());
		if (agent.getOutboundCallerID() == null)
			ps.setNull(p++, Types.VARCHAR);
		else
			ps.setString(p++, agent.getOutboundCallerID());

		// True is stored as 1 and false as NULL, matching load, which treats only a positive value
		// as true.
		if (agent.isNoRelease())
			ps.setInt(p++, 1);
		else
			ps.setNull(p++, Types.INTEGER);

		return p;
	}

	public void init() {
		super.init();
		// The appended columns must keep the order that load and prepareForUpdate use, and
		// completeInit runs only once selectStr is final.
		String selectStr = this.selectStr;
		this.selectStr = selectStr
				+ ",accountid,outboundcallerid,norelease";
		super.completeInit();
	}

	/**
	 * Returns the cached agent when present; otherwise it loads the first row matching name and
	 * account whose status is null. It returns null when the database service is missing, no row
	 * matches or the query fails.
	 */
	public synchronized ACDMember getByNameAndAccountID(String agentName,
			int accountID, Class agentClass) {
		ACDMemberImpl obj = (ACDMemberImpl) retrieveAgent(accountID, agentName);
		if (obj != null) {
			log.info("Found " + obj.getName() + " from cache.");
			return obj;
		}
		DatabaseService cp = (DatabaseService) OrderlyCalls
				.getService(dbName);
		if (cp == null)
			return null;
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = cp.getConnection();
			String str = "select id, " + selectStr + " from " + tableName
					+ " where name = ? and accountid = ? and status is null";
			ps = cp.getPreparedStatement(c, str);
			ps.setString(1, agentName);
			ps.setInt(2, accountID);
			log.info("Statement is " + ps);
			rs = ps.executeQuery();

			if (rs.next()) {
				if (obj == null)
					obj = (ACDMemberImpl) get(rs, agentClass);
				else
					load(obj, rs);

				obj.setHasRow(true);
			}
			rs.close();
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (SQLException se) {
			log.log(Level.WARNING, "SQL Error", se);
		} catch (Exception e) {
			log.log(Level.WARNING, "Exception while populateAgent", e);
			cp.shutdown();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (c != null)
					cp.freeConnection(c);
			} catch (Exception e) {
				log
						.log(Level.WARNING, "Exception while freeing resources",
								e);
			}
		}
		return obj;
	}

	public synchronized ACDMember getOrCreate(String agentName, int accountID,
			Class agentClass) {
		return getOrCreate(agentName, accountID, false, agentClass);
	}

	/**
	 * With checkOthers true, a name already reserved under any account makes this return null
	 * instead of creating an agent. The new agent is only cached here, with no row written.
	 */
	public synchronized ACDMember getOrCreate(String agentName, int accountID,
			boolean checkOthers, Class agentClass) {
		OrderlyStatsACDMember ret = (OrderlyStatsACDMember) getByNameAndAccountID(
				agentName, accountID, agentClass);
		if (ret == null) {
			log.info("Couldn't find agent " + agentName + " for account "
					+ accountID + " - creating.");
			if (checkOthers && reservedNames.contains(agentName)
					&& !"LINE".equals(agentName)) {
				log.info("Agent name " + agentName + " already reserved.");
				return null;
			}
			ret = (OrderlyStatsACDMember) create(agentClass);
			ret.setName(agentName);
			ret.setAccountID(accountID);
			log.info("New agent is " + ret);
			cache(ret);
		}
		return ret;
	}

	protected String getDeleteStatement() {
		log.info("Returning deleteStatement");
		// Deletion is soft: the row keeps its ID but gets status 'D' and loses its username and
		// password.
		return "update orderlystats_agent set status='D',username=null,password=null where id=?";
	}

	public synchronized void remove(DatabaseObject agent) {
		log.info("O Removing " + agent);
		super.remove(agent);
	}
}
