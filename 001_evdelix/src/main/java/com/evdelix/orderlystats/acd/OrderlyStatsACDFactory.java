/*
 * Binds ACD agents to one account ID and loads and stores them through the
 * OrderlyStatsACDMemberFactory returned by DatabaseObjectFactory. The static getAllAgents
 * bulk-loads agents for every qualifying account, then sets gotAll and wakes threads waiting on
 * waitForMe. While handleLoggedOff is set, each agent-touching instance method first calls
 * waitForGetMany, so it blocks until that bulk load has finished. getAgentInstance decides from
 * allowAgentCreate whether a name may create a new agent.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.ACDFactory;
import com.evdelix.acd.ACDMember;
import com.evdelix.acd.AgentNotCreatedException;
import com.evdelix.formatting.Helper;
import com.evdelix.util.DatabaseObjectFactory;

import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class OrderlyStatsACDFactory extends ACDFactory {
    /**
     * Account that every agent of this factory belongs to; getAgentByID rejects agents from other
     * accounts, and populateAgent stamps it on agents that have no row yet.
     */
    int accountID;
    String databaseServiceName;
    /**
     * 0 rejects names starting with "agent/" in any case, 2 calls getOrCreate with the extra true
     * flag, and any other value uses the plain getOrCreate.
     */
    int allowAgentCreate = 0;
    public OrderlyStatsACDFactory(int accountID, String databaseServiceName) {
        this(accountID, databaseServiceName,
                OrderlyStatsACDMember.class);
    }
    public OrderlyStatsACDFactory(int accountID, String databaseServiceName,
            Class agentClass) {
        this.accountID = accountID;
        this.databaseServiceName = databaseServiceName;
        setAgentClass(agentClass);
        setCallerClass(OrderlyStatsACDCaller.class);
        Helper.stack(log);
        log.info("Creating factory " + this);

        // When handleLoggedOff is set, agents already stored for this account are put in the name
        // map during construction, which first waits for getAllAgents.
        if (handleLoggedOff) {
            claimAgents();
        }
        log.info("Created factory " + this);
    }

    public void checkAgentDevices() {
        log.info("Running agentsByDevice check for " + accountID);
        super.checkAgentDevices();
    }

    /**
     * Merges the account's agents into getAgentsByName with putAll, so an entry with the same key
     * is replaced, then points each agent back at this factory. Returns quietly when no member
     * factory exists and logs a warning when the map is null.
     */
    public synchronized void claimAgents() {
        waitForGetMany();
        OrderlyStatsACDMemberFactory factory = (OrderlyStatsACDMemberFactory)
                DatabaseObjectFactory.getDatabaseObjectFactory(OrderlyStatsACDMember.class);
        if (factory == null)
            return;
        Map agents = factory.retrieveAgents(accountID);
        log.info("Adding agents " + agents + " to " + this);
        if (agents == null) {
            log.warning("No agents found for " + this);
            return;
        }

        getAgentsByName().putAll(agents);
        for (Iterator<ACDMember> it = agents.values().iterator(); it.hasNext();) {
            ACDMember agent = it.next();
            agent.setFactory(this);
        }
    }
    /**
     * Shared by all factories: gotAll stays true once set, and waitForMe serves only as the
     * monitor for waiting and notifying.
     */
    public static boolean gotAll = false;
    static String waitForMe = "WAITFORME";
    /**
     * Runs two bulk loads in order, newest IDs first: agents of accounts with autopause enabled as
     * pausedAgentClass, then all agents of accounts in status C or Pending as agentClass.
     */
    public static synchronized void getAllAgents(
            Class pausedAgentClass, Class agentClass) {
        OrderlyStatsACDMemberFactory factory = (OrderlyStatsACDMemberFactory)
                DatabaseObjectFactory.getDatabaseObjectFactory(OrderlyStatsACDMember.class);
        factory.getMany(" status is null and accountid in (select id from account where status in ('C','Pending') and hasautopause=1)",
                "id desc", pausedAgentClass);
        factory.getMany(" status is null and accountid in (select id from account where status in ('C','Pending'))",
                "id desc", agentClass);
        // gotAll is set before notifyAll, so a woken thread, or any later caller, finds it true
        // and does not wait again.
        gotAll = true;
        synchronized (waitForMe) {
            waitForMe.notifyAll();
        }
    }

    /**
     * Loads the agent by ID as the current agent class and returns that loaded object, after
     * getOrCreateAgent registers its name. Example: in a factory for account 5, agent 12 stored
     * under account 7 throws IllegalStateException, and an unknown ID returns null.
     */
    public synchronized ACDMember getAgentByID(int agentID) throws AgentNotCreatedException {
        OrderlyStatsACDMemberFactory factory = (OrderlyStatsACDMemberFactory)
                DatabaseObjectFactory.getDatabaseObjectFactory(OrderlyStatsACDMember.class);
        if (factory == null) {
            log.severe("Null factory!");
            return null;
        }
        waitForGetMany();
        OrderlyStatsACDMember agent = (OrderlyStatsACDMember)
                factory.get(agentID, getAgentClass());
        if (agent != null && agent.getAccountID() != accountID)
            throw new IllegalStateException("Agent " + agentID + " " + agent.getName()
                    + " does not belong to " + accountID);
        if (agent == null) return null;
        getOrCreateAgent(agent.getName());
        return agent;
    }

    public synchronized ACDMember createAgent(String agentName) throws AgentNotCreatedException {
        waitForGetMany();
        // The cast in populateAgent throws ClassCastException if the agent class is not an
        // OrderlyStatsACDMember.
        ACDMember agent = super.createAgent(agentName);
        populateAgent((OrderlyStatsACDMember) agent);
        return agent;
    }

    public synchronized ACDMember getAgentInstance(String agentName)
    throws InstantiationException, IllegalAccessException, AgentNotCreatedException {
        waitForGetMany();
        OrderlyStatsACDMemberFactory factory = (OrderlyStatsACDMemberFactory)
                DatabaseObjectFactory.getDatabaseObjectFactory(OrderlyStatsACDMember.class);
        log.info("MemberFactory is " + factory);
        // Example: "Agent/1001" lowercases to "agent/1001" and is refused while allowAgentCreate
        // is 0, while "SIP/1001" goes on to getOrCreate.
        if (allowAgentCreate == 0 && agentName.toLowerCase().startsWith("agent/")) {
            log.info("Throwing AgentNotCreatedException");
            throw new AgentNotCreatedException();
        }
        ACDMember ret = null;
        if (allowAgentCreate == 2) {
            ret = factory.getOrCreate(agentName, accountID, true, getAgentClass());
        } else {
            ret = factory.getOrCreate(agentName, accountID, getAgentClass());
        }

        return ret;
    }

    /**
     * Waits only while the bulk load is unfinished and handleLoggedOff is set; an interruption or
     * other exception is logged and the method returns without waiting further.
     */
    private void waitForGetMany() {
        if (!gotAll && handleLoggedOff) {
            log.info("Waiting for get all agents to complete" + this);
            try {
                synchronized (waitForMe) {
                    while (!gotAll) {
                        waitForMe.wait();
                    }
                }
            } catch (Exception e) {
                log.log(Level.SEVERE, "Exception while waiting for agents: ", e);
            }
        }

    }
    public synchronized ACDMember getOrCreateAgent(String agentName) throws AgentNotCreatedException {
        // Waiting first means name lookups in the base class see the agents added by the bulk
        // load.
        waitForGetMany();

        return super.getOrCreateAgent(agentName);
    }

    /**
     * Skips an unchanged description and stores the agent after the base update. Example: "Sales"
     * to "Sales" or null to null does nothing, while null to "Sales" or "Sales" to null is stored.
     */
    @Override
    public void describeAgent(ACDMember acdAgent, String agentDesc) {
        String oldDesc = acdAgent.getDescription();
        if (oldDesc == null && agentDesc == null) {
            return;
        }
        if (agentDesc != null && agentDesc.equals(oldDesc)) {
            return;
        }
        super.describeAgent(acdAgent, agentDesc);
        if (acdAgent instanceof OrderlyStatsACDMember) {
            OrderlyStatsACDMember osAgent = (OrderlyStatsACDMember) acdAgent;
            osAgent.store();
        }
    }


    /**
     * Delegates to the inherited isValidAgentName check on the agent's name.
     */
    private static boolean isValid(OrderlyStatsACDMember agent) {
        String name = agent.getName();
        if (!isValidAgentName(name)) return false;
        return true;
    }

    /**
     * If the agent has no row in the database yet, assigns it
     * this factory's account ID and stores it.
     *
     * @param agent The agent to populate and store
     */
    public synchronized void populateAgent(OrderlyStatsACDMember agent) {
        if (agent == null) {
            log.log(Level.WARNING, "Agent is null");
            return;
        }
        if (!isValid(agent)) {
            log.log(Level.WARNING, "Invalid agent: " + agent);
            return;
        }
        // Only an agent without a database row gets this account ID and is stored; an existing row
        // keeps its account.
        if (!agent.hasRow()) {
            agent.setAccountID(accountID);
            agent.store();
        }
    }

    public String getDatabaseServiceName() {
        return databaseServiceName;
    }

    public static void setDatabaseServiceName(String databaseServiceName) {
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
        log.info(this + " Setting allowAgentCreate to " + allowAgentCreate);
        this.allowAgentCreate = allowAgentCreate;
    }

}
