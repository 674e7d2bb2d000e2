/*
 * Keeps one account's queue settings and agent-to-queue assignments in the database in step with
 * the in-memory queues, monitors and agents. refreshAllQueues reads every queue row for the
 * account and reuses any ActiveQueue already held under the same name. It then swaps in a new name
 * map under the instance lock and hands each queue to its ActiveMonitor; the constructor runs it
 * up to twice. getActiveQueueByName, and registerMonitor through it, fall back to loading and
 * registering a single row when a name is not yet in the map. Every database method looks up the
 * DatabaseService by name, borrows a connection, runs its statements and frees the connection in
 * finally; a non-SQL exception shuts that service down.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitorDecorator;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.base.Purgeable;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.phone.io.ACDController;
import com.evdelix.orderlystats.acd.OrderlyStatsACDFactory;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMember;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor;
import com.evdelix.util.SingleConcurrentHashMap;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * ActiveFactory keeps the ActiveQueue settings and agent/queue assignments stored in the database
 * in step with the realtime monitors and agents.
 */
public class ActiveFactory extends OrderlyStatsACDFactory
{
    /**
     * Queue name to ActiveQueue, with an initial capacity of 200. Reads and puts happen inside
     * synchronized(this). refreshAllQueues replaces the whole map rather than editing it, so a
     * copy taken under the lock stays consistent.
     */
    private THashMap<String, ActiveQueue> acdQueuesByName = new THashMap<String, ActiveQueue>(200);
    /**
     * Set through setClientName; a change to a new non-null value makes every connected
     * ActiveMember refresh its clients.
     */
    private String clientName = null;
    static boolean debug = true;
    
    /**
     * Adds or replaces the map entry for opName and records the queue's ID and name with
     * OrderlyStatsACDMonitor for this account. Both happen under the instance lock so they run as
     * one step with respect to the map swap in refreshAllQueues. A null name is ignored.
     */
    public void registerACDQueue(String opName, ActiveQueue opQueue)
    {
        if (opName == null)
            return;
        synchronized (this)
        {
        	acdQueuesByName.put(opName, opQueue);
        	OrderlyStatsACDMonitor.registerStatsQueueID(getAccountID(), opQueue.getACDQueueID(), opQueue.getName());
        }
    }
    
    /**
     * Rebuilds the queue map from every orderlystats_acdqueue row of the account and pushes each
     * queue to its monitor. SQLException is rethrown; other failures are logged and leave the
     * current map in place.
     */
    public void refreshAllQueues() throws SQLException
    {
        THashMap<String, ActiveQueue> oldQueues;
        synchronized (this)
        {
        	// A copy is taken under the lock so the rest of the method can query and look up old
        	// queues without holding the lock.
        	oldQueues = new THashMap<String, ActiveQueue>(acdQueuesByName);
        }
        THashMap<String, ActiveQueue> newQueues = new THashMap<String, ActiveQueue>(200);
      
        // If no service is registered under the factory's database service name, the method
        // returns and the current map stays as it is.
        DatabaseService 		cp = DatabaseService.class.cast(OrderlyCalls.getService(getDatabaseServiceName()));
        if (cp == null)
        {
        	return;
        }
        Connection 			c = null;
        PreparedStatement 		ps = null;
        ResultSet 				rs = null;

        try 
        {
        	c = cp.getConnection();
        	// The column order here must match the order of the positional reads below, which
        	// advance a single counter.
        	ps = cp.getPreparedStatement(c,
        			"select name, id, transfercontext, transferextension, popurl, autopause, warntime, waitwarntime, pausewarntime, description from orderlystats_acdqueue where accountid=?");
        	ps.setInt(1, getAccountID());
        	log.info(c + " Refresh statement is " + ps.hashCode() + " " + ps);
        	rs = ps.executeQuery();

        	while (rs.next()) 
        	{
        		ActiveQueue queue = new ActiveQueue();
        		// Column index counter: name is column 1, id is 2, and so on up to description at
        		// 10.
        		int p = 1;

        		queue.setName(rs.getString(p++));
        		// An existing object with the same name is reused and overwritten field by field.
        		// Monitors and other holders of that instance therefore see the new settings
        		// without being handed a new object.
        		ActiveQueue oldQueue = oldQueues.get(queue.getName());
        		if (oldQueue != null)
        			queue = oldQueue;
        		log.info("Used queue is " + queue);

        		queue.setACDQueueID(rs.getInt(p++));
        		queue.setTransferContext(rs.getString(p++));
        		queue.setTransferExtension(rs.getString(p++));
        		queue.setPopURL(rs.getString(p++));
        		queue.setAutoPause(rs.getInt(p++));
        		queue.setWarnTime(rs.getInt(p++));
        		queue.setWaitWarnTime(rs.getInt(p++));
        		queue.setPauseWarnTime(rs.getInt(p++));
        		queue.setDescription(rs.getString(p++));
        		// A row with a null name is kept out of the new map and out of the stats
        		// registration.
        		if (queue.getName() != null)
        		{
        			newQueues.put(queue.getName(), queue);
        			OrderlyStatsACDMonitor.registerStatsQueueID(getAccountID(), queue.getACDQueueID(), queue.getName());
        		}
        		// synch the monitor to the new queue
        		ACDMonitor monitor = getMonitor(queue.getName());
        		// A queue with no monitor still goes into the new map; only the monitor step is
        		// skipped.
        		if (monitor == null)
        		{
        			log.info("No monitor for " + queue.getName());
        			continue;
        		}
        		// Asks for the ActiveMonitor layer of the possibly decorated monitor; null means
        		// no such layer, and the queue is not attached.
        		ActiveMonitor activeMonitor = ActiveMonitor.class.cast(AgentACDMonitorDecorator.getMonitorOfClass(monitor, ActiveMonitor.class));
        		if (activeMonitor != null)
        		{
        			log.info("Found activeMonitor: " + activeMonitor);
        			activeMonitor.setActiveQueue(queue);
        		}
        		else
        			log.info("Monitor is not ActiveMonitor: " + queue.getName());
        	} // while rs.next

        	synchronized (this)
        	{
        		// The swap happens only after all rows are read. Names no longer in the table drop
        		// out of the map, and a failure earlier in the loop leaves the old map in force.
        		acdQueuesByName = newQueues;
        	}

        	rs.close();
        	log.info("Done with " + ps.hashCode());
        }
        catch (NullPointerException npe)
        {
        	// A NullPointerException is logged and the method returns normally, keeping the old
        	// map.
        	log.log(Level.SEVERE, "NullPointer in SQL", npe);
        	return;
        }
        catch (SQLException se)
        {
        	// The connection is closed before the exception is rethrown, and the finally block
        	// still hands it to freeConnection afterwards.
        	log.log(Level.WARNING, "SQL Error on " + c, se);
        	try
        	{
        		c.close();
        	}
        	catch (Exception e)
        	{
        		log.severe("Exception closing " + c);
        	}
        	throw se;
        }
        catch (Exception e)
        {
        	// Any other exception shuts down the whole database service, not just this connection,
        	// and the method returns without rethrowing.
        	log.log(Level.WARNING, "Exception while creating ActiveFactory", e);
        	cp.shutdown();
        	return;
        }
        finally
        {
        	try
        	{
        		// Cleanup runs on every path; a failure here is logged and never replaces an
        		// exception already in flight.
        		if (rs != null)
        			rs.close();
        		if (c != null)
        			cp.freeConnection(c);
        	}
        	catch (Exception e)
        	{
        		log.log(Level.WARNING, "Exception while freeing resources", e);
        	}
        } // finally
    }
  

    /**
     * Uses ActiveMember as the agent class.
     */
    public ActiveFactory(int inAccountID, String inDatabaseServiceName)
    {
        this(inAccountID, inDatabaseServiceName, ActiveMember.class);
    }
    
    /**
     * Field initializers, including the queue map, run after the super constructor returns, so the
     * map exists before refreshAllQueues runs.
     */
    public ActiveFactory(int inAccountID, String inDatabaseServiceName, Class agentClass)
    {
        super(inAccountID, inDatabaseServiceName, agentClass);
    	try
        {
            // The first failed refresh is retried once. If the second also fails, the failure is
            // only logged, and the factory is built with whatever map it had, possibly empty.
            refreshAllQueues();
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, "Exception - Retrying refresh", e);
            try
            {
            	refreshAllQueues();
            }
            catch (Exception ex)
            {
            	log.log(Level.SEVERE, "Refresh failed twice!", ex);
            }
        }
    }

    
    /**
     * Standard Java main method
     */
    public static void main(String args[])
    {
    }

    
    /**
     * Gets the client name set on the factory.
     */
    public String getClientName()
    {
        return clientName;
    }
 
 
    /**
     * Sets the client name and refreshes all agents' clients when the name changes.
     */
    public void setClientName(String clientName)
    {
    	// The field is always assigned, even to null or to the same value; only the agent refresh
    	// is conditional.
    	log.info("Setting client name to " + clientName);
        String oldName = this.clientName;
        this.clientName = clientName;
        log.info("Refreshing agents");
        // Examples: changing from null to a name refreshes agents; setting the same name again, or
        // null, does not.
        if (clientName != null && !clientName.equals(oldName))
        {
         	refreshAllAgents();
         }
         log.info("Done with settingClientName " + clientName);
         Helper.stack(log);
     }
  
 
    /**
     * Refreshes the clients of every agent that has active connections.
     */
    private void refreshAllAgents()
    {
    	// Visits every agent by value. Each call returns true because a Trove procedure that
    	// returns false stops the iteration.
    	THashMap<String, ACDMember> monAgents = getAgentsByName();
     	
    	monAgents.forEachValue(
    			new TObjectProcedure<ACDMember>()
    			{
    																			    @Override
    																			    public boolean execute(ACDMember acdMember)
                    																	    {
    																						    // Members that are not ActiveMember are skipped
    																						    // rather than cast.
    																						    ActiveMember member = (acdMember instanceof ActiveMember) ? (ActiveMember) acdMember : null;
                                                        if (member == null)
    														{
    															return true;
    														}
                                                        if (log != null)
    														log.info("Member is " + member.getName());
                                                        // Only members whose getActiveConnections is
                                                        // non-null are refreshed; the others are just
                                                        // logged.
                                                        if (member.getActiveConnections() != null)
    	                                            	{
    	                                            		if (log != null)
    	                                            			log.info("Refreshing " + member);
    	                                            		member.refreshClients();
    	                                            	}
    	                                            return true;
                    															    }
    			}
    		);
     	
     }

 
    /**
     * Clears all ACD queues from the agent in the database
     */
    public void clearDBACDQueues(ActiveMember agent)
    {
    	// Deletes every queue assignment row for this agent within the account. Errors are logged
    	// and not reported to the caller.
    	log.info("Clearing queues and penalties for " + agent.getName());
       DatabaseService 		cp = DatabaseService.class.cast(OrderlyCalls.getService(getDatabaseServiceName()));
       if (cp == null)
       {
    	   return;
       }
 	   Connection 			c = null;
 	   PreparedStatement 		ps = null;
  	   ResultSet 				rs = null;

  	   Helper.stack(log);
  	   try 
 	   {
 		   c = cp.getConnection();
 		   ps = cp.getPreparedStatement(c,
 				   "delete from orderlystats_agentacdqueue where accountid=? and agentid=?");
 		   ps.setInt(1, getAccountID());
 		   ps.setInt(2, agent.getID());
 		   log.info("Statement: " + ps);
 		   ps.executeUpdate();
  	   }
 	   catch (NullPointerException npe)
 	   {
 		   log.log(Level.SEVERE, "NullPointer in SQL", npe);
 		   return;
 	   }
 	   catch (SQLException se)
 	   {
 		   log.log(Level.WARNING, "SQL Error", se);
 		   return;
 	   }
 	   catch (Exception e)
 	   {
 		   log.log(Level.WARNING, "Exception while synching db agentqueues", e);
 		   // Non-SQL failures shut down the shared database service, as in the other database
 		   // methods.
 		   cp.shutdown();
 		   return;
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
 		   catch (Exception e)
 		   {
 			   log.log(Level.WARNING, "Exception while freeing resources", e);
 		   }
 	   } // finally

    } // clearDBACDQueues
 
 
    /**
     * Deletes the active queue from the database.
     */
    public void deleteActiveQueue(ActiveQueue aq)
    {
    	// Deletes only the queue row by ID within the account. The in-memory map and the agent
    	// assignment rows are left as they are; clearQueueAssignments handles the latter.
    	log.info("Deleting Active Queue " + aq);
       DatabaseService 		cp = DatabaseService.class.cast(OrderlyCalls.getService(getDatabaseServiceName()));

       if (cp == null)
       {
    	   return;
       }
 	   Connection 			c = null;
 	   PreparedStatement 		ps = null;
  	   ResultSet 				rs = null;

  	   Helper.stack(log);
  	   try 
 	   {
 		   c = cp.getConnection();
 		   ps = cp.getPreparedStatement(c,
 				   "delete from orderlystats_acdqueue where accountid=? and id=?");
 		   ps.setInt(1, getAccountID());
 		   ps.setInt(2, aq.getACDQueueID());
  		   log.info("Statement: " + ps);
 		   ps.executeUpdate();
  	   }
 	   catch (NullPointerException npe)
 	   {
 		   log.log(Level.SEVERE, "NullPointer in SQL", npe);
 		   return;
 	   }
 	   catch (SQLException se)
 	   {
 		   log.log(Level.WARNING, "SQL Error", se);
 		   return;
 	   }
 	   catch (Exception e)
 	   {
 		   log.log(Level.WARNING, "Exception while synching db agentqueues", e);
 		   cp.shutdown();
 		   return;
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
 		   catch (Exception e)
 		   {
 			   log.log(Level.WARNING, "Exception while freeing resources", e);
 		   }
 	   } // finally

    } // deleteActiveQueue


    public void clearQueueAssignments(ActiveQueue aq)
    {
    	// Deletes every agent assignment row that points at this queue's ID within the account.
    	log.info("Clearing queues and penalties for " + aq);
       DatabaseService 		cp = DatabaseService.class.cast(OrderlyCalls.getService(getDatabaseServiceName()));
       if (cp == null)
       {
    	   return;
       }
 	   Connection 			c = null;
  	   PreparedStatement 		ps = null;
  	   ResultSet 				rs = null;

  	   Helper.stack(log);
  	   try 
 	   {
 		   c = cp.getConnection();
 		   ps = cp.getPreparedStatement(c,
 				   "delete from orderlystats_agentacdqueue where accountid=? and acdqueueid=?");
 		   ps.setInt(1, getAccountID());
 		   ps.setInt(2, aq.getACDQueueID());
 		   log.info("Statement: " + ps);
 		   ps.executeUpdate();
  	   }
 	   catch (NullPointerException npe)
 	   {
 		   log.log(Level.SEVERE, "NullPointer in SQL", npe);
 		   return;
 	   }
 	   catch (SQLException se)
 	   {
 		   log.log(Level.WARNING, "SQL Error", se);
 		   return;
 	   }
 	   catch (Exception e)
 	   {
 		   log.log(Level.WARNING, "Exception while synching db agentqueues", e);
 		   cp.shutdown();
 		   return;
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
 		   catch (Exception e)
 		   {
 			   log.log(Level.WARNING, "Exception while freeing resources", e);
 		   }
 	   } // finally

    } // clearQueueAssignments


    /**
     * Inserts a queue for the ACDMember, regardless - could be duplicate assignment.
     */
    public void insertDBACDQueue(ActiveMember agent, ActiveQueue queue, int penalty)
    {
    	// Either argument being null is logged and the method returns without writing anything.
    	if (queue == null || agent == null)
    	{
    		log.warning("Null! " + agent + " " + queue);
    		return;
    	}
      
        log.info("Inserting queue " + queue.getName() + " with penalty " + penalty + " for  " + agent.getName());
        DatabaseService 		cp = DatabaseService.class.cast(OrderlyCalls.getService(getDatabaseServiceName()));
       if (cp == null)
       {
    	   return;
       }
 	   Connection 			c = null;
 	   PreparedStatement 		ps = null;
  	   ResultSet 				rs = null;

  	   Helper.stack(log);
  	   try 
 	   {
 		   c = cp.getConnection();
 		   ps = cp.getPreparedStatement(c,
 		   "insert into orderlystats_agentacdqueue (accountid, agentid, acdqueueid, penalty, added) values (?,?,?,?,now())");
 		   ps.setInt(1, getAccountID());
 		   ps.setInt(2, agent.getID());
 		   ps.setInt(3, queue.getACDQueueID());
 		   // A penalty of zero or less is stored as SQL NULL. For example, 0 writes NULL and 5
 		   // writes 5.
 		   if (penalty > 0)
 		   {
 			   ps.setInt(4, penalty);
 		   }
 		   else
 		   {
 			   ps.setNull(4, Types.INTEGER);
 		   }
 		   log.info("Statement: " + ps);
 		   ps.executeUpdate();
  	   }
 	   catch (NullPointerException npe)
 	   {
 		   log.log(Level.SEVERE, "NullPointer in SQL", npe);
 		   return;
 	   }
 	   catch (SQLException se)
 	   {
 		   log.log(Level.WARNING, "SQL Error", se);
 		   return;
 	   }
 	   catch (Exception e)
 	   {
 		   log.log(Level.WARNING, "Exception while synching db agentqueues", e);
 		   cp.shutdown();
 		   return;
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
 		   catch (Exception e)
 		   {
 			   log.log(Level.WARNING, "Exception while freeing resources", e);
 		   }
 	   } // finally

    } // insertDBACDQueue

    /**
     * Synchs an agent/queue pair to the database
     */
    public void synchDBACDQueueToAgent(ActiveMember agent, String queueName, int penalty)
    {
    	// Works in three steps: resolve the queue name to its ID, look for an existing assignment,
    	// then update the penalty or insert a row. Unlike insertDBACDQueue, a penalty of 0 is
    	// written as 0, not NULL.
    	log.info("Storing queues and penalties for " + agent.getName());
       DatabaseService 		cp = DatabaseService.class.cast(OrderlyCalls.getService(getDatabaseServiceName()));

       if (cp == null)
       {
    	   return;
       }
 	   Connection 			c = null;
 	   PreparedStatement 		ps = null;
  	   ResultSet 				rs = null;

  	   Helper.stack(log);
  	   try 
 	   {
 		   c = cp.getConnection();
 		   ps = cp.getPreparedStatement(c,
 				   "select id from orderlystats_acdqueue where accountid=? and name=?");
 		   ps.setInt(1, getAccountID());
 		   ps.setString(2, queueName);
 		   log.info("Statement: " + ps);
 		   rs = ps.executeQuery();

 		   // An unknown queue name is only warned about; no assignment is written.
 		   if (!rs.next())
 		   {
 			   log.warning("ACDQueueID for " + queueName + " not found in orderlystats_acdqueue");
 			   return;
 		   }
 		   
 		   int acdQueueID = rs.getInt(1);
 		   rs.close();
 		   
 		   log.info("Checking to see if " + queueName + " acdqueueid " + acdQueueID + " associated with " + agent);
 		   ps = cp.getPreparedStatement(c,
 				   "select acdqueueid, penalty from orderlystats_agentacdqueue where agentid=? and acdqueueid=? and accountid = ?");
 		   ps.setInt(1, agent.getID());
 		   ps.setInt(2, acdQueueID);
 		   ps.setInt(3, getAccountID());
 		   rs = ps.executeQuery();
 		   log.info("Statement: " + ps);
 		   if (rs.next())
 		   {
 			   // getInt returns 0 for SQL NULL, so a stored NULL penalty compared with a requested
 			   // 0 counts as equal, and nothing is written.
 			   int rPenalty = rs.getInt(2);
 			   rs.close();
 			   log.info("Row already accurate.");
 			   // Example: stored 2 and requested 2 returns here; stored 2 and requested 3 falls
 			   // through to the update.
 			   if (rPenalty == penalty)
 			   {
 				   return;
 			   }
 			   log.info("Row exists with different penalty - updating " + rPenalty + " with " + penalty);
 			   ps = cp.getPreparedStatement(c,
 			   "update orderlystats_agentacdqueue set penalty = ? where agentid = ? and acdqueueid = ? and accountid = ?");
 			   ps.setInt(1, penalty);
 			   ps.setInt(2, agent.getID());
 			   ps.setInt(3, acdQueueID);
 			   ps.setInt(4, getAccountID());
 			   ps.executeUpdate();
 			   return;
 		   }
 			   
 		   log.info("acdqueueid " + acdQueueID + " not found for agent " + agent + " - inserting with penalty " + penalty);
 		   ps = cp.getPreparedStatement(c,
 		   "insert into orderlystats_agentacdqueue (agentid, acdqueueid, accountid, penalty, added) values (?,?,?,?,?)");
 		   ps.setInt(1, agent.getID());
 		   ps.setInt(2, acdQueueID);
 		   ps.setInt(3, getAccountID());
 		   ps.setInt(4, penalty);
 		   // Unlike insertDBACDQueue, the added time comes from the JVM clock, not from the
 		   // database.
 		   ps.setTimestamp(5, new Timestamp(new Date().getTime()));
 		   ps.executeUpdate();
  	   }
 	   catch (NullPointerException npe)
 	   {
 		   log.log(Level.SEVERE, "NullPointer in SQL", npe);
 		   return;
 	   }
 	   catch (SQLException se)
 	   {
 		   log.log(Level.WARNING, "SQL Error", se);
 		   return;
 	   }
 	   catch (Exception e)
 	   {
 		   log.log(Level.WARNING, "Exception while synching db agentqueues", e);
 		   cp.shutdown();
 		   return;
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
 		   catch (Exception e)
 		   {
 			   log.log(Level.WARNING, "Exception while freeing resources", e);
 		   }
 	   } // finally

    } // synchDBACDQueueToAgent

    
    /**
     * Loads the agent's assigned queue names and penalties by joining assignments to queues. The
     * method is synchronized on the factory, so two loads never interleave, and it also holds the
     * lock used around the queue map.
     */
    public synchronized void getACDQueueNamesFromDB(ActiveMember agent)
    {
    	log.info("Getting queues and penalties for " + agent.getName());

       Helper.stack(log);
       DatabaseService 		cp = DatabaseService.class.cast(OrderlyCalls.getService(getDatabaseServiceName()));
       if (cp == null)
       {
    	   return;
       }
 	   Connection 			c = null;
 	   PreparedStatement 		ps = null;
  	   ResultSet 				rs = null;

  	   // Both collections are replaced before the query runs. If the query fails, the agent keeps
  	   // empty or partly filled collections rather than the previous ones.
  	   agent.dbACDQueueNames = new TreeSet<String>();
 	   agent.dbACDQueuePenalties = new SingleConcurrentHashMap(200);
 		   
 	   try 
 	   {
 		   c = cp.getConnection();
 		   ps = cp.getPreparedStatement(c,
 				   "select aq.acdqueueid, q.name, aq.penalty from orderlystats_agentacdqueue as aq, orderlystats_acdqueue as q where aq.agentid= ? and aq.acdqueueid=q.id and aq.accountid = ?");
 		   ps.setInt(1, agent.getID());
 		   ps.setInt(2, getAccountID());
 		   log.info("Statement: " + ps);
 		   rs = ps.executeQuery();

 		   while (rs.next())
 		   {
 			   log.info("Name is " + rs.getString(2) + " penalty " + rs.getInt(3));
 			   // The TreeSet keeps names sorted and holds each name once, even when the join
 			   // returns several rows for it.
 			   if (!agent.dbACDQueueNames.contains(rs.getString(2)))
 			   {
 				   agent.dbACDQueueNames.add(rs.getString(2));
 			   }
 			   // A NULL penalty is read as 0. When a name appears in more than one row, the last
 			   // row read sets its penalty.
 			   agent.dbACDQueuePenalties.put(rs.getString(2), rs.getInt(3));
 		   }
 		   rs.close();
  	   }
 	   catch (NullPointerException npe)
 	   {
 		   log.log(Level.SEVERE, "NullPointer in SQL", npe);
 		   return;
 	   }
 	   catch (SQLException se)
 	   {
 		   log.log(Level.WARNING, "SQL Error", se);
 		   return;
 	   }
 	   catch (Exception e)
 	   {
 		   log.log(Level.WARNING, "Exception while getting acdqueues", e);
 		   cp.shutdown();
 		   return;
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
 		   catch (Exception e)
 		   {
 			   log.log(Level.WARNING, "Exception while freeing resources", e);
 		   }
 		   log.info("Queue names: " + agent.dbACDQueueNames);
 	   } // finally

    } // getACDQueueNamesFromDB

    
    /**
     * Populates the agent; an ActiveMember without a database row gets a default password derived from its name.
     */
    @Override
    public void populateAgent(OrderlyStatsACDMember osAgent)
    {
    	// Agents that are not ActiveMember, including null, go straight to the base
    	// implementation.
    	if (! (osAgent instanceof ActiveMember) )
    	{
    		super.populateAgent(osAgent);
    		return;
    	}
    	
    	ActiveMember agent = ActiveMember.class.cast(osAgent);
     	if (agent == null)
       	{
     		log.log(Level.WARNING, "Agent is null");
    		return;
    	}

    	// Only agents without a database row get the default password. Example: "SIP/1001@host"
    	// becomes "1001@host" after the first '/' is cut and then "1001" after the first '@'. A
    	// name with neither character is used whole.
    	if (!agent.hasRow())
    	{
    		String defaultPassword = agent.getName();
    		int i = -1;
    		// first strip everything up to and including the '/'
    		if ((i = defaultPassword.indexOf('/')) != -1)
    			defaultPassword = defaultPassword.substring(i+1);
    		// then everything from the '@' on
    		if ((i = defaultPassword.indexOf('@')) != -1)
    			defaultPassword = defaultPassword.substring(0, i);
    		agent.setPassword(defaultPassword);
    	}

    	super.populateAgent(agent);
    }

    
    /**
     * Describes the agent; an ActiveMember without a username gets one derived from the description.
     */
    @Override
    public void describeAgent(ACDMember osAgent, String agentDesc)
    {
    	// Other member types go straight to the base implementation.
    	if (!(osAgent instanceof ActiveMember))
    	{
    		super.describeAgent(osAgent, agentDesc);
    		return;
    	}
    	
    	ActiveMember agent = (ActiveMember)osAgent;
     	// A username is derived only when none is set and a description exists. Example: "Sales
     	// Desk" becomes "sales.desk"; only plain spaces are replaced, and lower-casing uses the
     	// default locale. The description is passed to the base class either way.
     	if (agent.getUsername() == null && agentDesc != null)
    	{
     		String defaultUsername = null;
     		defaultUsername = agentDesc.toLowerCase().replace(' ', '.');
    		agent.setUsername(defaultUsername);
    	}

    	super.describeAgent(osAgent, agentDesc);
    }
    
    
    /**
     * Stores the active agent.
     */
    public void updateAgent(ACDMember acdAgent)
    {
    	// The argument must be an ActiveMember; any other member type fails the cast with
    	// ClassCastException.
    	ActiveMember agent = (ActiveMember)acdAgent;
     	agent.store();
    }
    
    
    /**
     * Updates the active queue's settings in the database.
     */
    public void updateActiveQueue(ActiveQueue queue)
    {
    	// Writes the editable settings of one queue by account and ID; name and popurl are not
    	// changed. A null queue is ignored.
    	if (queue == null)
    	{
    		return;
    	}
    	
        DatabaseService 		cp = DatabaseService.class.cast(OrderlyCalls.getService(getDatabaseServiceName()));
        if (cp == null)
        {
        	return;
        }
 	   Connection 			c = null;
 	   PreparedStatement 		ps = null;
  	   ResultSet 				rs = null;

 	  try 
 	   {
 		   c = cp.getConnection();
 		   ps = cp.getPreparedStatement(c,
 				   "update orderlystats_acdqueue set transfercontext=?, transferextension=?, autopause=?, warntime=?, waitwarntime=?, pausewarntime=?, description=? where accountid=? and id=?");
 		   // Parameter counter: the seven settings take 1 to 7, the account 8 and the queue ID 9.
 		   int p = 1;
 		   
 		   if (queue.getTransferContext() == null)
 		   {
 			   ps.setNull(p++, Types.VARCHAR);
 		   }
 		   else
 		   {
 			   ps.setString(p++, queue.getTransferContext());
 		   }
 		   
 		   if (queue.getTransferExtension() == null)
 		   {
 			   ps.setNull(p++, Types.VARCHAR);
 		   }
 		   else
 		   {
 			   ps.setString(p++, queue.getTransferExtension());
 		   }
 		   
 		   // Numeric settings of zero or less are stored as NULL. Because getInt reads NULL back
 		   // as 0, a warnTime of 0 saved here loads back as 0 in refreshAllQueues.
 		   if (queue.getAutoPause() <= 0)
 		   {
 			   ps.setNull(p++, Types.INTEGER);
 		   }
 		   else
 		   {
 			   ps.setInt(p++, queue.getAutoPause());
 		   }

 		   if (queue.getWarnTime() <= 0)
 		   {
 			   ps.setNull(p++, Types.INTEGER);
 		   }
 		   else
 		   {
 			   ps.setInt(p++, queue.getWarnTime());
 		   }
 
 		   if (queue.getWaitWarnTime() <= 0)
 		   {
 			   ps.setNull(p++, Types.INTEGER);
 		   }
 		   else
 		   {
 			   ps.setInt(p++, queue.getWaitWarnTime());
 		   }
 		   
 		   if (queue.getPauseWarnTime() <= 0)
 		   {
 			   ps.setNull(p++, Types.INTEGER);
 		   }
 		   else
 		   {
 			   ps.setInt(p++, queue.getPauseWarnTime());
 		   }
 
 		   if (queue.getDescription() == null)
 		   {
 			   ps.setNull(p++, Types.VARCHAR);
 		   }
 		   else
 		   {
 			   ps.setString(p++, queue.getDescription());
 		   }
 		   
 		   ps.setInt(p++, getAccountID());
 		   ps.setInt(p++, queue.getACDQueueID());

 		   log.info("Updating orderlystats_acdqueue: " + ps);
 		   ps.executeUpdate();
 		   
 		   // Auto-pause is re-evaluated only after a successful update; any failure returns before
 		   // this line.
 		   Account.adjustAutoPause(getAccountID());	// check auto pause after change
  	   }
 	   catch (NullPointerException npe)
 	   {
 		   log.log(Level.SEVERE, "NullPointer in SQL", npe);
 		   return;
 	   }
 	   catch (SQLException se)
 	   {
 		   log.log(Level.WARNING, "SQL Error", se);
 		   return;
 	   }
 	   catch (Exception e)
 	   {
 		   log.log(Level.WARNING, "Exception while getting acctive queue name", e);
 		   cp.shutdown();
 		   return;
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
 		   catch (Exception e)
 		   {
 			   log.log(Level.WARNING, "Exception while freeing resources", e);
 		   }
 	   } // finally
   }

    
    /**
     * Retrieves an active queue by name, loading it from the database if it is not registered yet.
     */
    public ActiveQueue getActiveQueueByName(String name)
    {
    	// Returns the cached queue if one is held under the name, otherwise queries the single row
    	// and registers it. A name with no row returns null and is not remembered, so each later
    	// lookup queries again.
    	if (name == null)
    	{
    		return null;
    	}
        ActiveQueue queue = null;
        synchronized (this)
        {
    	// The map is created here if it is still null, so the lookup below never dereferences a
    	// missing map.
    	if (acdQueuesByName == null)
    	{
    		acdQueuesByName = new THashMap<String, ActiveQueue>(200);
    	}
        queue = acdQueuesByName.get(name);
        }
     	if (queue != null)
    	{
    		return queue;
    	}

        // The database work runs outside the lock; only the map access is guarded.
        DatabaseService 		cp = DatabaseService.class.cast(OrderlyCalls.getService(getDatabaseServiceName()));
        if (cp == null)
        {
        	return null;
        }
 	   Connection 			c = null;
 	   PreparedStatement 		ps = null;
  	   ResultSet 				rs = null;

 	   try 
 	   {
 		   c = cp.getConnection();
 		   ps = cp.getPreparedStatement(c,
 				   "select id, transfercontext, transferextension, popurl, autopause, warntime, waitwarntime, pausewarntime, description from orderlystats_acdqueue where accountid=? and name=?");
 		   ps.setInt(1, getAccountID());
 		   ps.setString(2, name);
 		   rs = ps.executeQuery();

 		   if (rs.next())
 		   {
	   			queue = new ActiveQueue();
	   			queue.setName(name);
	   			queue.setACDQueueID(rs.getInt(1));
	   			queue.setTransferContext(rs.getString(2));
	   			queue.setTransferExtension(rs.getString(3));
	   			queue.setPopURL(rs.getString(4));
	   			queue.setAutoPause(rs.getInt(5));
	   			queue.setWarnTime(rs.getInt(6));
	   			queue.setWaitWarnTime(rs.getInt(7));
	   			queue.setPauseWarnTime(rs.getInt(8));
	   			queue.setDescription(rs.getString(9));
	   			// registerACDQueue stores the new object and registers its stats ID, so the next
	   			// lookup is served from the map.
	   			registerACDQueue(name, queue);
 		   }
 		   rs.close();
 	   
 	   } // try
 	   catch (NullPointerException npe)
 	   {
 		   log.log(Level.SEVERE, "NullPointer in SQL", npe);
 		   // On failure the method returns whatever was built before the error: null if the row
 		   // was not reached.
 		   return queue;
 	   }
 	   catch (SQLException se)
 	   {
 		   log.log(Level.WARNING, "SQL Error", se);
 		   return queue;
 	   }
 	   catch (Exception e)
 	   {
 		   log.log(Level.WARNING, "Exception while getting acctive queue name", e);
 		   cp.shutdown();
 		   return queue;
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
 		   catch (Exception e)
 		   {
 			   log.log(Level.WARNING, "Exception while freeing resources", e);
 		   }
 	   } // finally

 	   return queue;
    } // getActiveQueueByName

    
    /**
     * Gets all registered active queues.
     */
    public THashMap getActiveQueues()
    {
        // Returns the live map object, not a copy. A later refreshAllQueues installs a different
        // map, so a reference held by a caller stops reflecting new queues.
        return acdQueuesByName;
    }
    
   /******** Manager methods ******/
   
    ACDController manager = null;
    
   
    /**
     * Gets the manager associated with the factory
     */
    public ACDController getManager()
    {
       // Returns null until setController has been called.
       return manager;
    }

   
    /**
     * Sets the manager associated with the factory
     */
    public void setController(ACDController manager)
    {
        log.info("Setting manager to " + manager);
    	this.manager = manager;
     }

   
    /**
     * Registers the monitor into the factory
     */
    @Override
    public ACDMonitor registerMonitor(ACDMonitor monitor)
    {
    	// Attaches the ActiveQueue named like the monitor before the base registration. The lookup
    	// may load the queue from the database and register it; monitors without an ActiveMonitor
    	// layer are passed on unchanged.
    	log.info("Registering Monitor" + monitor);
    	ActiveMonitor activeMonitor = ActiveMonitor.class.cast(AgentACDMonitorDecorator.getMonitorOfClass(monitor, ActiveMonitor.class));
    	if (activeMonitor != null)
    	{
    		log.info("Registering Active Monitor " + activeMonitor);
    		ActiveQueue activeQueue = getActiveQueueByName(monitor.getName());
    		if (activeQueue != null)
    		{
    			log.info("Found activeQueue " + activeQueue);
    			activeMonitor.setActiveQueue(activeQueue);
    		}
    	}
    	return super.registerMonitor(monitor);
    }
    
  	@Override
  	public void purge()
	{
  		// Calls purge on each monitor that is Purgeable, then the base purge. An exception from
  		// one monitor ends the loop, so the remaining monitors are skipped, but it is logged and
  		// the base purge still runs.
  		log.info("Purging " + this);
  		try
		{
  			THashMap<String, ACDMonitor> monitors = getMonitors();
  			
  			if (monitors != null)
  			{
  				Iterator<ACDMonitor> it = monitors.values().iterator();
  				while (it.hasNext())
  				{
  					ACDMonitor monitor = it.next();
  					if (monitor instanceof Purgeable)
  					{
  						log.info("Found Purgeable monitor " + monitor);
  						Purgeable p = (Purgeable)monitor;
  						p.purge();
  					}
  					else
  						log.info("Monitor " + monitor + " is not purgeable.");
  				}
  			}

		}
  		catch (Exception e)
  		{
  			log.log(Level.WARNING, "Exeption while purging " + this, e);
  		}

		super.purge();
	}

}
