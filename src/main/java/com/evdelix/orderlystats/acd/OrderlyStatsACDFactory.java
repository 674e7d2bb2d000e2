/*
 * Creates and looks up ACD members and callers for one account, backed by a database member
 * factory. When ACDFactoryHelper.handleLoggedOff is set, the static getAllAgents must run first:
 * it bulk-loads members, then sets gotAll and wakes every thread parked in waitForGetMany. The
 * constructor and the lookup and create methods all pass through that wait, so they block until
 * the bulk load is done. The allowAgentCreate field decides how getAgentInstance calls the member
 * factory. describeAgent and populateAgent write members back to the database through store.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.AgentNotCreatedException;
import com.evdelix.acd.factory.ACDFactoryHelper;
import com.evdelix.acd.factory.CallerFactoryImpl;
import com.evdelix.formatting.Helper;
import com.evdelix.util.DatabaseObjectFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class OrderlyStatsACDFactory extends CallerFactoryImpl {
    
    /**
     * allowAgentCreate can be:
     *      0 to refuse names starting with agent/
     *      1 to delegate to the member factory
     *      2 to delegate to the member factory with the create flag set
     */
    int allowAgentCreate = 0;
    
    /**
     * Filters retrieveAgents, is checked against agents in getAgentByID, and is stamped on agents
     * by populateAgent only when it is positive.
     */
    int accountID;
    
    String databaseServiceName;
    
    /**
     * Shared by every factory instance. It is volatile so the unlocked fast path in waitForGetMany
     * sees the update, and it is only ever set to true here.
     */
    public static volatile boolean gotAll = false;
    
    /**
     * Monitor object that getAllAgents and waitForGetMany use for notifyAll and wait.
     */
    static String waitForMe = "WAITFORME";
    
    public OrderlyStatsACDFactory(int accountID, String dbName) {
        this(accountID, dbName, OrderlyStatsACDMember.class);
    }
    
    public OrderlyStatsACDFactory(int accountID, String dbName, Class agentClass) {
        this.accountID = accountID;
        this.databaseServiceName = dbName;
        setAgentClass(agentClass);
        setCallerClass(OrderlyStatsACDCaller.class);
        Helper.stack(log);
        
        log.info("Creating factory "+this);
        // claimAgents begins with waitForGetMany, so in this mode the constructor does not return
        // until getAllAgents has run.
        if (ACDFactoryHelper.handleLoggedOff) {
            claimAgents();
        }
        log.info("Created factory "+this);
    }

    public void checkAgentDevices() {
        log.info("Running agentsByDevice check for "+accountID);
        super.checkAgentDevices();
    }
    
    public void claimAgents() {
        waitForGetMany();
        OrderlyStatsACDMemberFactory agentFactory = (OrderlyStatsACDMemberFactory)DatabaseObjectFactory.getDatabaseObjectFactory(OrderlyStatsACDMember.class);
        // With no member factory registered for OrderlyStatsACDMember, nothing is claimed.
        if (agentFactory == null) {
            return;
        }
        Map agents = agentFactory.retrieveAgents(accountID);
        log.info("Adding agents "+agents+" to "+this);
        if (agents == null) {
            log.warning("No agents found for "+this);
            return; 
        }
        // Each claimed agent is pointed at this factory, so its getFactory, and therefore refresh,
        // reach this instance's populateAgent.
        synchronized (agents) {
            getAgentsByName().putAll(agents);
            for (Iterator it = agents.values().iterator(); it.hasNext(); ) {
                ACDMember agent = (ACDMember)it.next();
                agent.setFactory(this);
            }
        }
    }
    
    /**
     * Loads members with a null status on accounts in status 'C' or 'Pending', newest id first. It
     * loads those on accounts with hasautopause=1 as ctxClass, then the whole account set as
     * nonCtxClass. If this is never called while handleLoggedOff is set, waiters block
     * indefinitely.
     */
    public static void getAllAgents(Class ctxClass, Class nonCtxClass) {
        OrderlyStatsACDMemberFactory agentFactory = (OrderlyStatsACDMemberFactory)DatabaseObjectFactory.getDatabaseObjectFactory(OrderlyStatsACDMember.class);
        agentFactory.getMany(" status is null and accountid in (select id from account where status in ('C','Pending') and hasautopause=1)",
                "id desc",
                ctxClass
                );
        agentFactory.getMany(" status is null and accountid in (select id from account where status in ('C','Pending'))",
                "id desc",
                nonCtxClass
                );
        // The flag is set inside the lock that waiters hold while testing it, so a notifyAll
        // cannot slip in between a waiter's check and its wait.
        synchronized (waitForMe) {
            gotAll = true;
            waitForMe.notifyAll();
        }
    }

    public ACDMember getAgentByID(int agentID) throws AgentNotCreatedException {
        OrderlyStatsACDMemberFactory agentFactory = (OrderlyStatsACDMemberFactory)DatabaseObjectFactory.getDatabaseObjectFactory(OrderlyStatsACDMember.class);
        if (agentFactory == null) {
            log.severe("Null factory!");
            return null;
        }
        waitForGetMany();
        OrderlyStatsACDMember agent = (OrderlyStatsACDMember) agentFactory.get(agentID, getAgentClass());
        // The account check runs before the null check. For example, a factory for account 5 that
        // loads an agent belonging to account 7 throws instead of returning it.
        if ((agent != null) && (agent.getAccountID() != accountID)) {
            throw new IllegalStateException("Agent "+agentID+" "+agent.getName()+" does not belong to "+accountID);
        }
        if (agent == null) {
            return null;
        }
        getOrCreateAgent(agent.getName()); // make sure the agent is also known by name
        return agent;
    }
    public ACDMember createAgent(String agentName)
            throws AgentNotCreatedException {
        waitForGetMany();
        ACDMember agent = super.createAgent(agentName);
        // The cast assumes the configured agent class is OrderlyStatsACDMember or a subclass.
        populateAgent((OrderlyStatsACDMember) agent);
        return agent;
    }
    
    public ACDMember getAgentInstance(String agentName)
        throws InstantiationException, IllegalAccessException, AgentNotCreatedException {
        waitForGetMany();
        OrderlyStatsACDMemberFactory agentFactory = (OrderlyStatsACDMemberFactory)DatabaseObjectFactory.getDatabaseObjectFactory(OrderlyStatsACDMember.class);
        log.info("MemberFactory is "+agentFactory);
        // The prefix test ignores case, so with mode 0 "Agent/1001" is refused while "SIP/1001"
        // goes on to getOrCreate.
        if ((allowAgentCreate == 0) && agentName.toLowerCase().startsWith("agent/")) {
            log.info("Throwing AgentNotCreatedException");
            throw new AgentNotCreatedException(); // we aren't allowed to create this agent
        }
        ACDMember ret = null;
        // Only mode 2 passes the create flag. Mode 1, and any value outside 0 to 2, uses the
        // three-argument form.
        if (allowAgentCreate == 2) {
            ret = agentFactory.getOrCreate(agentName, accountID, true, getAgentClass());
        } else {
            ret = agentFactory.getOrCreate(agentName, accountID, getAgentClass());
        }
        return ret;
    }
    
    private void waitForGetMany() {
        if (gotAll || (!ACDFactoryHelper.handleLoggedOff)) {
            return;
        }
        log.info("Waiting for get all agents to complete"+this);
        try {
            synchronized (waitForMe) {
                // Loops so that a spurious wakeup waits again.
                while (!gotAll) {
                    waitForMe.wait();
                }
            }
        } catch (Exception e) {
            // After an exception such as an interrupt, the method returns with gotAll still false
            // and the caller proceeds anyway.
            log.log(Level.SEVERE, "Exception while waiting for agents: ", e);
        }
    }

    public ACDMember getOrCreateAgent(String name)
    		throws AgentNotCreatedException{
        waitForGetMany();
        return super.getOrCreateAgent(name);
    }    
    
    public void describeAgent(ACDMember acdAgent, String desc) {
        
        String oldDesc = acdAgent.getDescription();
        // An unchanged description is skipped: both null, or equal strings. Old "Sales" with new
        // null still goes through, so the description is cleared and stored.
        if ((oldDesc == null) && (desc == null)) {
        	return;
        }
        if ((desc != null) && (desc.equals(oldDesc))) {
        	return;
        }
        super.describeAgent(acdAgent, desc);
        if (acdAgent instanceof OrderlyStatsACDMember) {
        	OrderlyStatsACDMember osAgent = (OrderlyStatsACDMember)acdAgent;
            osAgent.store();
        }
    }
    
    private static boolean isValid(OrderlyStatsACDMember agent) {
        String name = agent.getName();
        if (!ACDFactoryHelper.isValidAgentName(name)) {
            return false;
        }
        return true;
    }
    public void populateAgent(OrderlyStatsACDMember agent) {
        if (agent == null) {
            log.log(Level.WARNING, "Agent is null");
            return;
        }
        if(!isValid(agent)) {
            log.log(Level.WARNING, "Invalid agent: "+agent);
            return;
        }
        // An account ID of zero or below leaves the agent's own account untouched.
        if (accountID > 0) {
            agent.setAccountID(accountID);
        }
        // A row is written only for a new agent: one that is neither mid-load nor already backed
        // by a database row.
        if (agent.isLoading() || agent.hasRow()) {
            return;
        }
        agent.store();
    }

    public String getDatabaseServiceName() {
        return this.databaseServiceName;
    }

    public int getAccountID() {
        return accountID;
    }

    public void setAccountID(int accountID) {
        this.accountID = accountID;
    }

	public void purge() {
		super.purge();
	}

    public int isAllowAgentCreate() {
        return allowAgentCreate;
    }

    public void setAllowAgentCreate(int allowAgentCreate) {
        log.info(this+" Setting allowAgentCreate to "+allowAgentCreate);
        this.allowAgentCreate = allowAgentCreate;
    }
}
