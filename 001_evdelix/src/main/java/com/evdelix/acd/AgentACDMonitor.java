/*
 * Tracks one ACD queue or hunt group: which callers this queue manages, which of them are still on
 * hold, and which agents belong to it, and reports joins, answers, hang-ups, call ends and agent
 * status changes to an optional ACDListener. Callers live in two maps keyed by their queued
 * channel: callersByChannel holds every caller joined here, and callersInACD holds only those
 * still waiting for an agent. A caller normally passes through callerJoin, agentAnswer and
 * callEnd, or leaves early through callerHangUpOnHold or safetyHangUp, and each exit removes it
 * from both maps before its queued channel is cleared. Agents and callers come from the
 * ACDFactory, which must be set before agents, callers or the current time are asked for. The maps
 * are shared between threads, and every access locks the map it touches.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.util.KeyedLinkedHashMap;
import com.evdelix.util.KeyedSHashMap;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class monitors an ACD queue by tracking the various ACDCallers and
 * ACDMembers involved.
 * <p/>
 * Callers are tracked by their queued channel, both in callersByChannel and,
 * while on hold, in callersInACD.  Agents are tracked by name.
 * <p/>
 * AgentACDMonitor requires the following inputs:
 * <p/>
 * <ul>
 * <li> Caller join, setting queued channels
 * <li> Answer - with agent, caller
 * <li> Hang - with caller
 * </ul>
 * <p/>
 * AgentACDMonitor does not expire callers who have hung up in the queue.
 *
 * @see com.evdelix.acd.ACDCaller
 * @see com.evdelix.acd.ACDMember
 */

public class AgentACDMonitor implements ACDMonitor {

    /**
     * When true, safetyHangUp hands the hung-up channel to the listener's safetyHangUp before
     * cleaning up any caller still tracked on it.
     */
    boolean doSafetyHangup = true;
    /**
     * Only adds the agent map and the agent to the log line in getOrCreateAgent.
     */
    boolean debug = false;
    boolean debugAgents = true;
    /**
     * Last result of agentsLoggedInCount, served by agentsLoggedIn for up to eight seconds; -1
     * until the first count, which always happens on the first call because lastLoggedInCountTime
     * starts at zero.
     */
    int loggedInCache = -1;
    long lastLoggedInCountTime;


    public boolean containsCaller(ACDCaller caller) {
        // Membership is decided only by the caller's queued channel as a key of callersByChannel,
        // so a caller with no queued channel counts as absent, and a different caller object
        // stored under the same channel counts as present.
        if (caller == null) {
            return false;
        }

        if (getCallersByChannel() != null) {
            synchronized (getCallersByChannel()) {
                if (caller.getQueuedChannel() != null && getCallersByChannel().containsKey(caller.getQueuedChannel())) {
                    log.info("Found in callersByChannel by queuedChannel " + caller.getQueuedChannel());
                    return true;
                }
            }
        }
        return false;
    }

    public void clearCaller(ACDCaller caller) {
        log.info("Clear caller " + caller);
        // Both maps are keyed by the queued channel, so the entries must be removed before the
        // channel is set to null below; once it is null they can no longer be found by key.
        synchronized (getCallersByChannel()) {
            if (getCallersByChannel() != null && caller.getQueuedChannel() != null) {
                getCallersByChannel().remove(caller.getQueuedChannel());
            }
        }

        if (callersInACD != null) {
            synchronized (callersInACD) {
                if (caller.getQueuedChannel() != null) {
                    callersInACD.remove(caller.getQueuedChannel());
                }
            }
        }

        if (caller.getQueuedChannel() != null) {
            caller.setQueuedChannel(null);
        }

        if (containsCaller(caller)) {
            throw new IllegalStateException("Monitor " + this + " still contains " + caller + "!");
        }
    }

    /**
     * Status values for agentEvent: AGENT_LOGIN also sets the agent's queue name to this queue,
     * and AGENT_LOGOUT is one of the statuses that leave the agent's talk status unchanged.
     */
    public static final int AGENT_LOGIN = 0;
    public static final int AGENT_LOGOUT = 1;

    /**
     * Only read through doWrapCodes() and changed through setDoWrapCodes.
     */
    public boolean doWrapCodes = true;

    /**
     * Fifteen minutes in milliseconds: 1000 ms times 60 s times 15 gives 900000.
     */
    public static final long MAX_TALK_TIME = 1000 * 60 * 15;

    /**
     * The logger for this monitor.
     */
    public Logger log = Logger.getLogger("com.evdelix.orderlyq.phone.ACDMonitor");

    /**
     * This is the name of the LINE agent.
     */
    public static final String LINE_AGENT_NAME = "LINE";

    /**
     * The listener, if there is one.
     */
    ACDListener listener;

    /**
     * The callers on this queue.
     */
    public KeyedSHashMap<Channel, ACDCaller> callersByChannel = new KeyedSHashMap<Channel, ACDCaller>("Unknown.callersByChannel");

    /**
     * The callers in the ACD.
     */
    public KeyedLinkedHashMap<Channel, ACDCaller> callersInACD = new KeyedLinkedHashMap<Channel, ACDCaller>();

    /**
     * The agents known to this queue, by name.
     */
    public THashMap<String, ACDMember> agentsByName = new THashMap<String, ACDMember>();

    /**
     * The factory.
     */
    public ACDFactory factory = null;

    /**
     * The name.
     */
    private String name = "UNSET";

    /**
     * If this is a hunt group (true) or an ACD queue (false).
     */
    private boolean isHuntGroup = false;

    /**
     * Default constructor.
     */
    public AgentACDMonitor() {

    }

    /**
     * Create an ACDMonitor with a particular name.
     *
     * @param name
     */
    public AgentACDMonitor(String name) {
        this.name = name;
    }

    /**
     * The name of this monitor (queue name).
     *
     * @return the name of this monitor
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name of this monitor (queue name)/
     *
     * @param name the name of the monitor
     */
    public void setName(String name) {
        this.name = name;
        // The map names follow the queue name, so a queue named sales gives sales.callersByChannel
        // and sales.callersInACD; callersInACD is renamed only when callersByChannel is Named.
        if (getCallersByChannel() instanceof Named) {
            Named named = (Named) getCallersByChannel();
            named.setName(name + ".callersByChannel");
            named = callersInACD;
            named.setName(name + ".callersInACD");
        }
    }


    /**
     * Return count of callers on hold, that is the size of the hold queue hash map.
     *
     * @return the count of callers on hold.
     */
    @SuppressWarnings("ConstantConditions")
    public int countCallersOnHold() {
        // The size is read under the map's own lock so it does not race with the puts and removes
        // done elsewhere under that lock.
        int ret = 0;
        synchronized (callersInACD) {
            ret = callersInACD.size();
        }
        return ret;
    }

    /**
     * Get the callers on hold hash.
     *
     * @return the callers on hold hash.
     */
    public HashMap<Channel, ACDCaller> getCallersOnHold() {
        log.info(this + " GETCALLERSONHOLD FINAL");
        // The lock is released as the method returns, so callers get the live callersInACD object
        // itself and must lock it for compound steps, as postJoin and onReplaceCallerInQueue do.
        synchronized (callersInACD) {
            return callersInACD;
        }
    }

    /**
     * Set the callers on hold hash.
     *
     * @param newCallersOnHold the new callersOnHold hash.
     */
    public void setCallersOnHold(HashMap<Channel, ACDCaller> newCallersOnHold) {
        // The lock held is the outgoing map's; the new map must be a KeyedLinkedHashMap, otherwise
        // the cast throws ClassCastException and the field keeps its old map.
        synchronized (callersInACD) {
            log.info(this + " Setting callersOnHold to " + newCallersOnHold);
            callersInACD = (KeyedLinkedHashMap) newCallersOnHold;
        }
    }

    /**
     * Get an agent or create it if it does not exist, using the factory.
     *
     * @param agentName - the name of the agent we want (from code, etc.)
     * @return the agent or null if some bad things have occurred.
     * @throws AgentNotCreatedException
     */
    public synchronized ACDMember getOrCreateAgent(String agentName) throws AgentNotCreatedException {
        // Without a factory no agent can be made, so null is returned after logging a stack trace;
        // setFactory is where the factory is supplied.
        if (factory == null) {
            log.log(Level.SEVERE, "No factory!!!");
            Helper.stack(log);
            return null;
        }

        if (getAgentsByName() == null) {
            log.warning("Null agentsbyname");
            return null;
        }

        log.info(getName() + "Getting or creating " + agentName);

        // The LINE agent is handled apart: a factory failure is swallowed and becomes a null
        // return, and the agent is stored under the literal name LINE rather than under a key from
        // agentNameFromName.
        if (LINE_AGENT_NAME.equals(agentName)) {
            ACDMember lineAgent = null;
            try {
                lineAgent = this.factory.getOrCreateAgent(LINE_AGENT_NAME);
            } catch (AgentNotCreatedException e) {
            }
            if (lineAgent == null) {
                log.log(Level.SEVERE, "Could not create LINE agent!!!");
                return null;
            }
            lineAgent.setName(agentName);
            lineAgent.setACDQueueName(name);

            //noinspection SynchronizeOnNonFinalField
            synchronized (getAgentsByName()) {
                getAgentsByName().put(LINE_AGENT_NAME, lineAgent);
            }
            synchronized (agentsByName) {
                agentsByName.put(LINE_AGENT_NAME, lineAgent);
            }

            return lineAgent;
        }

        log.info("Agent name is " + agentName);

        // For any other name an AgentNotCreatedException from the factory propagates out of this
        // method; the agent's talk status is reset to -1 and its queue name set to this monitor's
        // before it is stored.
        ACDMember agent = factory.getOrCreateAgent(agentName);

        agent.setTalkStatus(-1);
        agent.setACDQueueName(name);
        synchronized (getAgentsByName()) {
            if (debug) log.info(this + " Agents by name: " + getAgentsByName() + " Agent: " + agent);
            // The key comes from ACDFactory.agentNameFromName, the same key getAgent computes
            // before its lookup, so the two methods find agents under the same names.
            if (agent != null)
                getAgentsByName().put(ACDFactory.agentNameFromName(agentName), agent);
        }

        return agent;
    }

    /**
     * Issue a warning and print a stack trace in the log.
     *
     * @param warning The warning to issue.
     */
    public void warn(String warning) {
        log.log(Level.WARNING, warning);
        Helper.stack(log);
    }

    /**
     * Get an agent by its name.  The factory's agent is returned if it is logged in to this
     * queue, otherwise the one in agentsByName.
     *
     * @param agentName the name of the agent
     * @return the agent, if the agent exists in this monitor, null otherwise.
     */
    public ACDMember getAgent(String agentName) {
        // Lookup order: the factory's agent when it is logged in to this queue, then this
        // monitor's own entry, then for LINE a factory LINE agent; any other unknown name gives
        // null.
        if (agentName == null) {
            log.severe("Attempt to get agent with null name!");
            Helper.stack(log);
            return null;
        }

        if (getAgentsByName() == null) {
            log.severe("Cannot get agent " + agentName + " when getAgentsByName is null");
            Helper.stack(log);
            return null;
        }

        agentName = ACDFactory.agentNameFromName(agentName);

        // The factory is asked first, so an agent logged in to this queue is found even when
        // agentsByName holds nothing under its name.
        ACDMember agent = getFactory().getAgent(agentName);

        log.info("Agent is " + agent);

        if (agent != null) {
            log.info("Logged in: " + agent.isLoggedIn(getName()));
        }

        if (agent != null && agent.isLoggedIn(getName())) {
            return agent;
        }
        synchronized (getAgentsByName()) {
            agent = getAgentsByName().get(agentName);
        }
        log.info("From agentsByName: " + agent);

        if (agent == null && LINE_AGENT_NAME.equals(agentName)) {
            try {
                return this.factory.getOrCreateAgent(LINE_AGENT_NAME);
            } catch (AgentNotCreatedException e) {
                return agent;
            }
        }

        return agent;
    }


    /**
     * Get the ACDCaller from the callerChannel.
     *
     * @param callerChannel The channel
     * @return the caller
     */
    public ACDCaller getCaller(Channel callerChannel) {
        // Returns null when the channel is not a key of callersByChannel; keys are the callers'
        // queued channels.
        ACDCaller caller;
        synchronized (getCallersByChannel()) {
            caller = getCallersByChannel().get(callerChannel);
        }
        return caller;
    }

    /**
     * Add caller only.
     *
     * @param queuedChannel the queued channel
     * @param caller        the caller
     */
    private void addCaller(Channel queuedChannel, ACDCaller caller) {
        // Both callers of this method already hold the callersByChannel lock, which keeps the put
        // atomic with their lookup just before it. A null channel is refused because both maps are
        // keyed by it.
        if (queuedChannel == null) {
            log.warning("Attempt to add caller " + caller + " on null queuedChannel!");
            Helper.stack(log);
            return;
        }

        getCallersByChannel().put(queuedChannel, caller);
        caller.setQueuedChannel(queuedChannel);
        log.info("Added caller " + caller + " to callersByChannel");
        // The caller records how many agents were logged in when it was added; the figure comes
        // from the cached count and so can be up to eight seconds old.
        int loggedIn = agentsLoggedIn();
        caller.setACDAgents(loggedIn);
    }

    /**
     * Get or create an ACDCaller from a Channel.  A new caller is created by the
     * factory and added to this monitor.
     *
     * @param callerChannel the channel in inbound queue
     * @return The caller.
     */
    public synchronized ACDCaller getOrCreateCaller(Channel callerChannel) {
        // Lookup and creation happen under one lock, so two threads asking for the same channel
        // get the same caller instead of each adding one; a new caller takes this channel as its
        // queued channel.
        ACDCaller caller = null;
        //noinspection SynchronizeOnNonFinalField
        synchronized (getCallersByChannel()) {
            caller = getCallersByChannel().get(callerChannel);
            if (caller != null) {
                return caller;
            }
            caller = factory.getOrCreateCaller(callerChannel);
            addCaller(callerChannel, caller);
        }
        return caller;
    }

    /**
     * Count of agents available.
     *
     * @return A conservative (too small) number of agents available.
     */
    public int agentsAvailable() {

        // Trove's forEachValue stops the walk as soon as execute returns false, which happens at
        // the first agent that is not logged in to this queue or has no callers. Ready agents are
        // counted only up to and including that agent, which is why the result can be smaller than
        // the true number.
        int readyCount = 0;

        boolean doDisplay = false;

        StringBuffer agentDisplay = null;

        class AgentsAvailableCounter implements TObjectProcedure<ACDMember> {
            int readyCount;
            StringBuffer agentDisplay;
            String queueName;

            public boolean execute(ACDMember agent) {

                if (agent.isReady()) {
                    readyCount++;
                }

                if (!agent.isLoggedIn(queueName)) {
                    return false;
                }

                if (agent.countCallers() == 0) {
                    return false;
                }

                return true;

            }
        }

        AgentsAvailableCounter aac = new AgentsAvailableCounter();
        aac.queueName = getName();
        aac.agentDisplay = agentDisplay;
        agentsByName.forEachValue(aac);
        readyCount = aac.readyCount;

        return readyCount;
    }

    /**
     * Count of calls worked by agents logged in to this queue.
     *
     * @return the count of calls being worked.
     */
    public int agentsWorking() {
        return agentsWorking(0);
    }

    /**
     * Count of calls worked by agents logged in to this queue.
     *
     * @return the count of calls being worked.
     */
    public int agentsWorking(double maxTalkTime) {
        // Sums countCallers(queueName, maxTalkTime) over every agent logged in to this queue;
        // execute always returns true, so the walk covers all agents.
        int ret = 0;
        log.info("Counting working agents.");

        class AgentsWorkingCounter implements TObjectProcedure<ACDMember> {
            int workingCount;
            String queueName;
            double maxTalkTime;

            public boolean execute(ACDMember agent) {
                if (agent.isLoggedIn(queueName)) {
                    workingCount += agent.countCallers(queueName, maxTalkTime);
                }
                return true;
            }
        }
        AgentsWorkingCounter awc = new AgentsWorkingCounter();
        awc.queueName = getName();
        awc.maxTalkTime = maxTalkTime;
        synchronized (agentsByName) {
            agentsByName.forEachValue(awc);
        }
        ret = awc.workingCount;
        log.info("Returning " + ret);
        return ret;
    }


    /**
     * Count of agents logged in.
     *
     * @return the count of agents on this queue.
     */
    public int agentsLoggedIn() {
        log.info("Asked for agentsLoggedIn");
        // A recount happens only when more than 8000 ms have passed since the last one: with a
        // count taken at 10000, calls at 15000 and 18000 get the cached value and a call at 18001
        // recounts.
        long now = System.currentTimeMillis();


        if ((now - lastLoggedInCountTime) > 1000 * 8)	// Set cache invalid every eight seconds
        {
            lastLoggedInCountTime = now;
            loggedInCache = agentsLoggedInCount();
        }

        return loggedInCache;
    }

    /**
     * Count the agents logged in to this queue; the LINE agent counts once per caller.
     *
     * @return the count of agents logged in.
     */
    private int agentsLoggedInCount() {
        // Regular agents count one each, while the LINE agent counts once per caller it holds:
        // three logged-in agents plus a LINE agent holding two callers give 5.
        int loggedInCount = 0;

        class AgentsLoggedInCounter implements TObjectProcedure<ACDMember> {
            int loggedInCount;
            String queueName;

            public boolean execute(ACDMember agent) {
                if (agent.isLoggedIn(queueName)) {
                    if (LINE_AGENT_NAME.equals(agent.getName()))
                        loggedInCount += agent.countCallers();
                    else
                        loggedInCount++;
                }
                return true;
            }
        }
        AgentsLoggedInCounter alic = new AgentsLoggedInCounter();
        alic.queueName = getName();
        agentsByName.forEachValue(alic);
        loggedInCount = alic.loggedInCount;
        log.info("Agents logged in: " + loggedInCount);

        return loggedInCount;
    }


    /**
     * Convert a start/end date to a duration in seconds.
     *
     * @param begin start date
     * @param end   end date
     * @return duration
     */
    public static float duration(long begin, long end) {
        // Milliseconds to seconds as a float: begin 1000 and end 3500 give 2.5; an end before the
        // begin gives a negative value.
        return (float) (end - begin) / 1000.f;
    }


    /**
     * Agent ends call.
     * <p/>
     * If this agent is talking to this caller, then end the call, removing the
     * caller from callersInACD and callersByChannel and informing the listener
     * if the caller was in callersByChannel.  In any case the caller is then
     * cleared from this monitor and leaves the queue.
     *
     * @param agent  the agent ending the call
     * @param caller the caller
     * @param time   the time of the event
     * @param reason the reason the call ended
     */
    public void callEnd(ACDMember agent, ACDCaller caller, Date time, int reason) {
        // The finally block runs on every path out of the try, including both early returns and
        // any caught exception, so the caller is cleared and leaves the queue even when its agent
        // is not talking to it; the checks inside only decide whether the agent side and the
        // listener are updated.
        try {
            log.info("Agent " + (agent != null ? agent.getName() : null) + " Call End  " + caller + " reason " + reason);
            Helper.stack(log);

            if (agent == null || caller == null) {
                log.warning("Attempt to end call with caller " + caller + " and agent " + agent);
                return;
            }

            if (caller.getChannel() != null)
                caller.getChannel().setRingingCallerID(null);
            if (caller.getAgentChannel() != null)
                caller.getAgentChannel().setRingingCallerID(null);

            // Only the agent actually talking to this caller ends the call here; for any other
            // agent neither the agent nor the listener is touched.
            if (!agent.isTalkingTo(caller)) {
                log.info("Agent " + agent.getName() + " is not talking to " + caller + " - returning");
                return;
            }

            // Indicate call end logic...

            caller.setReason(reason);


            if (caller.getQueuedChannel() == null) {
                log.severe("Caller " + caller + " has no queuedChannel!");
            } else {
                // TODO: Write -1 (unknown) or get code from caller

                caller.getQueuedChannel().setQueuedEnd(-1);
            }

            log.info("Agent " + agent.getName() + " Call End  " + caller);


            // Removal uses the queued channel, which must still be set at this point; clearCaller
            // in the finally block removes again and only then sets it to null.
            synchronized (callersInACD) {
                callersInACD.remove(caller.getQueuedChannel());
            }

            log.info("Removing caller " + caller + " from callersByChannel");

            ACDCaller testCaller = null;
            synchronized (getCallersByChannel()) {
                testCaller = getCallersByChannel().remove(caller.getQueuedChannel());
            }
            ACDListener listener = null;
            // The listener hears of the end only when this call took the caller out of
            // callersByChannel, so a caller never joined here, or already removed, produces no
            // handleCallEnd.
            if (testCaller != null) {
                listener = getListener();
                if (listener != null && caller.callListener()) {
                    listener.handleCallEnd(this, agent, caller, time, reason);
                }
            } else {
                log.warning("Caller " + caller + " is not in callersByChannel (normal for probes)");
            }


            // The agent's own bookkeeping runs after the listener, still inside the try, so an
            // exception from it is logged and the finally block carries on.
            agent.callEnd(this, caller, time, reason);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Exception while ending call: " + agent + " " + caller, e);
        } finally {
            try {
                // If clearing throws, everything after it is skipped, including telling the caller
                // that the call ended and leaving the queue.
                clearCaller(caller);
            } catch (Exception e) {
                log.log(Level.SEVERE, "Error while clearing " + caller, e);
                return;
            }
            caller.callEnd(this, agent, time, reason);
            if (caller.getQueuedChannel() != null) {
                caller.setQueuedChannel(null);
            }
            caller.leaveQueue(this.getName());

            // Reset the caller's current call and attach it to the caller again.

            if (caller.getChannel() == null) return;
            ACDCall call = caller.getChannel().getCall();
            // The caller's channel must hold a call; after the reset the call is attached to the
            // caller's ACDCaller and that caller's channel when there is one, otherwise to this
            // caller and its own channel, so channel and caller point at the same reset call.
            call.reset();

            if (caller != null) {
                if (caller.getACDCaller() != null) {
                    call.setCaller(caller.getACDCaller());
                    if (caller.getACDCaller().getChannel() != null)
                        caller.getACDCaller().getChannel().setCall(call);
                } else if (caller.getChannel() != null) {
                    call.setCaller(caller);
                    caller.getChannel().setCall(call);
                }
            }

        }
    }


    /**
     * Finishes a join: records the join time, sets the queued channel, puts the caller on hold and
     * stores its needed count, the callers on hold including itself plus the calls agents are
     * working. With two callers already on hold and four calls worked, needed is 3 + 4 = 7; a null
     * channel leaves the caller off the hold map, so needed is just the working count.
     */
    private void postJoin(Channel callerChannel, ACDCaller caller, Date time) {
        log.info(this + " POSTJOIN");
        caller.joinQueue(getName(), time);
        caller.setQueuedChannel(callerChannel);
        int needed = 0;
        log.info(this + " postJoin " + caller);
        // Explicitly allow null channel in certain circumstances, but warn
        if (callerChannel == null) {
            log.warning("Attempt to put " + caller + " in callersOnHold with null callerChannel!");
            Helper.stack(log);
        } else {
            synchronized (getCallersOnHold()) {
                getCallersOnHold().put(callerChannel, caller);
                needed += countCallersOnHold();
            }
        }
        needed += agentsWorking();
        caller.setNeeded(needed);

        // Freeze the caller ID so later updates are ignored.

        caller.freezeCallerID = true;
    }

    /**
     * Register a caller with the queue.  Receives Channel and ACDCaller objects,
     * if present.  Adds ACDCaller to callersOnHold Queue.
     *
     * @param callerChannel on this channel
     * @param caller        the caller
     * @param time          this time
     * @return the caller that joined, or the caller already joined on this channel.
     */
    public ACDCaller callerJoin(Channel callerChannel, ACDCaller caller, Date time) {
        log.info(this + " ONJOIN");
        // A caller whose queue name names another queue is only warned about and still joins this
        // one.
        if (caller != null && caller.getQueueName() != null && !caller.getQueueName().equals(getName())) {
            log.warning("Caller " + caller + " already in other queue: " + caller.getQueueName() + " " + getName());
        }

        if (caller == null) {
            log.warning("Trying to join with null caller " + callerChannel);
            return null;
        }
        log.info("Caller " + caller + " joining " + getName() + " on channel " + callerChannel + " call " + callerChannel.getCall());

        Helper.stack(log);
        // The duplicate check and the add happen under one lock, so a second join on the same
        // channel returns the first caller and skips postJoin and the listener.
        synchronized (getCallersByChannel()) {

            ACDCaller testCaller = getCaller(callerChannel);


            if (testCaller != null) {
                log.warning("Caller " + testCaller + " already joined.");
                return testCaller;
            }
            addCaller(callerChannel, caller);
        }
        log.info("Caller " + caller + " Joined.");

        // postJoin runs outside the callersByChannel lock and takes the callersInACD lock for the
        // hold map.
        postJoin(callerChannel, caller, time);

        // The caller's callListener() decides whether the listener hears this event; answer,
        // hang-up and call end use the same gate.
        if (listener != null && caller.callListener()) {
            log.info("Caller is " + caller);
            listener.handleCallerJoin(this, caller, time);
        }

        return caller;
    }


    /**
     * Hang up a caller in the hold queue.  This clears the queuedChannel
     * member and removes the caller from the callersOnHold hashmap.
     * <p/>
     * Callers not in callersByChannel are not managed by this queue and are ignored.
     *
     * @param caller Caller to hang up
     * @param time   Time of call
     */
    public synchronized void callerHangUpOnHold(ACDCaller caller, Date time) {

        Helper.stack(log);

        if (caller == null) {
            log.warning("Attempt to hang up null caller!");
            return;
        }

        // Per the log line, reason 5 is a TRANSFER and -1 is UNSET, so a caller hanging up while
        // on hold is not recorded with a transfer reason.
        if (caller.getReason() == 5) {
            log.info("Overriding TRANSFER reason with UNSET for " + caller);
            caller.setReason(-1);
        }


        // A caller whose queued channel is not a key of callersByChannel was not joined on this
        // monitor and is left untouched.
        synchronized (getCallersByChannel()) {
            if (!getCallersByChannel().containsKey(caller.getQueuedChannel())) {
                log.info("Caller " + caller + " not part of this queue: ");
                return;
            }
        }

        caller.getQueuedChannel().setQueuedEnd(-1);
        // The left time is set first so the duration logged below runs from the join time to this
        // event, in seconds.
        caller.setLeft(time.getTime());
        log.info("Caller " + caller + " Joined At " + new Date(caller.getJoined()) + " " + new Date(caller.getLeft()) + " " + time);
        log.info("Caller " + caller + " left after " + duration(caller.getJoined(), caller.getLeft()) + " seconds.");
        log.info("Removing caller " + caller + " from callersByChannel");
        synchronized (getCallersByChannel()) {
            getCallersByChannel().remove(caller.getQueuedChannel());
        }
        synchronized (callersInACD) {
            callersInACD.remove(caller.getQueuedChannel());
        }
        // The listener is called while the caller still has its queued channel; the channel is
        // cleared only afterwards.
        if (listener != null && caller.callListener()) {
            listener.handleCallerHangUpOnHold(this, caller, time);
        }

        if (caller.getQueuedChannel() != null) {
            caller.setQueuedChannel(null);
        }
        caller.leaveQueue(this.getName());
    }


    /**
     * Safety Hangup of a caller still tracked by this monitor when its channel hangs up.
     * Ends the call with the caller's agent, if there is one.
     *
     * @param caller The hung up caller.
     */

    private void safety(ACDCaller caller) {
        log.severe("SAFETY " + caller);

        // Any agent found ends the call with reason 0 whether or not it reports talking to the
        // caller; callEnd then skips the agent side for an agent not talking to it but still
        // clears the caller. With no agent only a log line is written.
        ACDMember agent = caller.getAgent();
        log.info("Hangup: Agent is " + agent);
        if (agent != null) {
            if (agent.isTalkingTo(caller)) {
                callEnd(agent, caller, getNow(), 0);
                log.info("Hangup " + agent + " " + caller + " Done.");
            } else {
                log.warning("Mismatch 2 agent " + agent + " caller " + caller);
                callEnd(agent, caller, getNow(), 0);
            }
        } else if (!caller.isCallEnded()) {
            log.info("Hangup " + caller + " Done.");
        } else {
            log.severe("Caller " + caller + " SAFETY having already call ended.");
        }

    }

    public void safetyHangUp(ACDManagerEvent e) {
        // Runs when a channel hangs up: tells the listener if enabled, then ends and removes any
        // caller still tracked on that channel, first in callersByChannel and then in
        // callersInACD.
        Channel callerChannel = e.getChannel();

        if (callerChannel == null) return;

        if (isDoSafetyHangup() && listener != null) {
            listener.safetyHangUp(callerChannel);
        }

        ACDCaller caller = null;
        synchronized (getCallersByChannel()) {
            if (getCallersByChannel() != null && callerChannel != null) {
                synchronized (getCallersByChannel()) {
                    caller = getCallersByChannel().get(callerChannel);
                    if (caller != null) {
                        log.info("Caller " + caller + " still in callersByChannel on " + callerChannel + " - removing!");
                        // safety runs while the callersByChannel lock is held, and callEnd takes
                        // that lock again; this works because Java monitors are reentrant for the
                        // same thread.
                        safety(caller);
                        ACDCaller removed = getCallersByChannel().remove(callerChannel);
                        if (removed != null)
                            log.info("Removed " + removed + " from callersByChannel.");
                    }
                }
            }
        }
        if (callersInACD != null) {
            Channel channel = callerChannel;

            if (channel == null) return;

            synchronized (callersInACD) {
                if (callersInACD.containsKey(channel)) {
                    // Here the caller is taken from the channel itself and is handled only if its
                    // queued channel is this same channel, so a channel linked to a caller queued
                    // elsewhere is left alone.
                    caller = channel.getACDCaller();
                }
            }
            if (caller != null && callerChannel != null && callerChannel.equals(caller.getQueuedChannel())) {
                log.info("Caller " + caller + " still in callersInACD on " + callerChannel + " - removing!");
                safety(caller);

                //noinspection SynchronizeOnNonFinalField
                synchronized (callersInACD) {
                    callersInACD.remove(channel);
                }
            }
        }
    }

    /*
    * Updates an agent's queue, penalty, logged in, paused and talk status for this queue,
    * and informs the listener when the logged in or paused state changes.
    *
    * @param agent The agent whose status is updated.
    * @param status The status of the agent.
    * @param paused Whether the agent is paused.
    * @param penalty The penalty, or -1 to leave it unchanged.
    * @param date The time of the event
    */

    public void agentEvent(ACDMember agent, int status, boolean paused, int penalty, Date date) {
        // Only status 5 marks the agent logged out of this queue; every other status marks it
        // logged in if it was not. Statuses 5, AGENT_LOGOUT and 8 leave the talk status unchanged,
        // and any other status becomes it.
        if (status == AgentACDMonitor.AGENT_LOGIN) {
            agent.setACDQueueName(getName());
        }

        // A penalty of -1 leaves the current penalty as it is.
        if (penalty != -1) {
            agent.setPenalty(this.getName(), penalty);
        }

        // The old login and pause states are captured first so the listener hears only real
        // changes: a logged-in, unpaused agent sent status 5 with paused false is logged out and
        // reported, while the same agent sent AGENT_LOGIN again changes nothing and nothing is
        // reported.
        boolean wasLoggedIn = agent.isLoggedIn(getName());

        if (status == 5) {
            if (wasLoggedIn) {
                agent.setLoggedIn(false, this);
            }
        } else {
            if (!wasLoggedIn) {
                agent.setLoggedIn(true, this);
            }
        }

        boolean oldPaused = agent.isPaused(getName());

        if (oldPaused != paused) {
            log.info("Setting agent " + agent + " paused to " + paused);
            agent.setPaused(paused, this.getName());
        }

        if (status != 5 && status != AGENT_LOGOUT && status != 8) {
            agent.setTalkStatus(status);
        }

        if (agent.isPaused(getName()) != oldPaused) {
            if (paused) {
                log.info("Agent " + agent.getName() + " PAUSED");
            } else {
                log.info("Agent " + agent.getName() + " UNPAUSED");
            }
        }

        if ((agent.isLoggedIn(getName()) != wasLoggedIn) || (agent.isPaused(getName()) != oldPaused)) {
            log.info("AgentEvent: " + agent.getName() + " Logged In: " + agent.isLoggedIn(getName()));

            if (listener != null) {
                listener.handleAgentEvent(this, agent, status, date);
            }
        }
    }

    /**
     * Agent answers.
     * <p/>
     * We warn if the caller is null, then we skip all operations.  Otherwise the
     * agent answers the caller and the listener is informed, even if an exception
     * occurred while preparing the answer.
     *
     * @param agent  the agent answering
     * @param caller the caller answered
     * @param time   the time of the event
     */
    public void agentAnswer(ACDMember agent, ACDCaller caller, Date time) {
        log.info("ENTERING AGENT ANSWER " + agent + " " + caller);

        Helper.stack(log);

        if (caller == null || agent == null) {
            log.warning("Attempt to answer with agent " + agent + " and caller " + caller);
        }

        // A null caller returns before the try, so none of the answer steps, the finally block or
        // the listener run.
        if (caller == null) {
            log.log(Level.WARNING, "Attempt to answer caller " + caller + " by agent " + agent +
                    " when caller cannot be found.");
            return; // Cannot answer
        }

        try {
            //noinspection SynchronizeOnNonFinalField
            synchronized (callersInACD) {
                // The caller leaves the hold map first, so it no longer counts toward
                // countCallersOnHold or getCallerPosition even if answering fails afterwards.
                callersInACD.remove(caller.getQueuedChannel());
            }

            // This return still runs the finally block below, so agent.answer, caller.agentAnswer
            // and the listener are called for an already answered caller as well.
            if (caller.isAnswered()) {
                // Safety block -- should be impossible

                log.log(Level.WARNING, "Attempt to answer caller " + caller + " by " + agent +
                        " when caller is already answered");
                return;
            }

            log.info("Agent " + agent + " Answered " + caller);

            if (!agent.isInterface()) {
                // For agents that are not interfaces, ringing for this call is ended on the
                // channel the factory finds for the caller's manager client and the agent's name.
                agent.endRingingCallerByRingingChannel(getFactory().getChannelByID(caller.getManagerClient(), agent.getName()), true);
            }


            log.info("Caller is " + caller);

            caller.setTransferred(false);


            log.info("Callers on hold: " + countCallersOnHold());
            agent.setTalkStatus(2);

        } catch (Exception e) {
            log.log(Level.WARNING, "Exception while answering " + caller + " with " + agent, e);
        } finally {
            try {
                // The finally block performs the answer itself, so it happens even when the
                // preparation above threw; the caller's working count is taken after the agent has
                // the call.
                ACDCaller oldCaller = agent.answer(getName(), caller, time);
                caller.agentAnswer(this, agent, time);
                caller.setWorking(agentsWorking());
                log.info("Old caller is " + oldCaller);
            } catch (Exception e) {
                log.log(Level.WARNING, "Exception while answering2 " + caller + " with " + agent, e);
            }
            if (listener != null && caller.callListener()) {
                listener.handleAgentAnswer(this, agent, caller, time);
            }
        }
    }

    public void setListener(ACDListener listener) {
        this.listener = listener;
    }

    public ACDListener getListener() {
        return listener;
    }

    public ACDFactory getFactory() {
        return factory;
    }

    public void setFactory(ACDFactory factory) {
        this.factory = factory;
        // Setting a factory also creates and stores the LINE agent; a failure to create it is
        // ignored and leaves it absent from agentsByName.
        if (factory != null) {
            try {
                getOrCreateAgent(LINE_AGENT_NAME);
            } catch (AgentNotCreatedException e) {
            }
        }
    }

    public int getCallerPosition(ACDCaller caller) {
        // Returns the zero-based index of the caller's queued channel among callersInACD's keys in
        // iteration order, or -1 when the caller is not on hold or has no queued channel; a caller
        // third in that order gets 2.
        int ret = -1;
        Channel channel = caller.getQueuedChannel();
        synchronized (callersInACD) {
            int i = 0;
            for (Iterator<Channel> it = callersInACD.keySet().iterator(); it.hasNext(); ) {
                Channel candChannel = it.next();
                if (channel != null && channel.equals(candChannel)) {
                    ret = i;
                    break;
                }

                i++;
            }
        }
        return ret;
    }

    public THashMap<String, ACDMember> getAgentsByName() {
        return agentsByName;
    }

    public void setAgentsByName(THashMap<String, ACDMember> agentsByName) {
        this.agentsByName = agentsByName;
    }

    public THashMap<Channel, ACDCaller> getCallersByChannel() {
        return callersByChannel;
    }

    public HashMap<Channel, ACDCaller> getChannelsOnHold() {
        // Returns the same callersInACD map as getCallersOnHold, without the log line.
        return callersInACD;
    }

    public void expireCallers() {

    }

    public Date getNow() {
        // Needs a factory; the time comes from it rather than from the system clock.
        return getFactory().getNow();
    }

    public boolean isDoSafetyHangup() {
        return doSafetyHangup;
    }

    public void setDoSafetyHangup(boolean doSafetyHangup) {
        this.doSafetyHangup = doSafetyHangup;
    }

    public void setLogger(Logger log) {
        // The parameter shadows the field, so this message and the stack go to the new logger; the
        // field is assigned only afterwards.
        log.info(this + " setting logger to " + log);
        Helper.stack(log);
        this.log = log;
    }

    public Logger getLogger() {
        return log;
    }

    public void newAgents() {
        // Walks the agent names under the agentsByName lock, removing each entry and looking the
        // name up again through getAgent, which asks the factory first.
        synchronized (getAgentsByName()) {

            Iterator<String> it = new ArrayList<String>(getAgentsByName().keySet()).iterator();

            agentsByName = getAgentsByName();

            while (it.hasNext()) {
                String agentName = it.next();
                ACDMember oldAgent = agentsByName.remove(agentName);
                ACDMember agent = getAgent(agentName);
                agentsByName.put(agentName, agent != null ? agent : oldAgent);
            }

        }

    }

    public String toString() {
        // Appends the queue name to Object's identity string, which is what the log lines printing
        // this monitor show.
        return super.toString() + ":" + getName();
    }

    public int countActive() {
        // Like agentsLoggedInCount but paused regular agents are left out, and the LINE agent
        // counts by its callers for this queue whether paused or not: two unpaused and one paused
        // agent plus LINE with one caller give 3.
        log.info("Counting logged in and not paused agents.");
        int activeCount = 0;

        class AgentsActiveCounter implements TObjectProcedure<ACDMember> {

            int activeCount;
            String queueName;

            public boolean execute(ACDMember agent) {
                if (agent.isLoggedIn(queueName)) {
                    if (LINE_AGENT_NAME.equals(agent.getName()))
                        activeCount += agent.countCallers(queueName);
                    else if (!agent.isPaused(queueName))
                        activeCount++;
                }
                return true;
            }
        }
        AgentsActiveCounter alic = new AgentsActiveCounter();
        alic.queueName = getName();
        agentsByName.forEachValue(alic);
        activeCount = alic.activeCount;
        log.info("Returning " + activeCount);
        return activeCount;
    }

    public int countCallersOverdue(String name) {
        // Only callers still on hold are counted, and every value in callersInACD must be an
        // OrderlyStatsACDCaller or the cast throws ClassCastException. A null name counts every
        // overdue caller; otherwise only those whose stats queue name equals it.
        int ret = 0;

        synchronized (callersInACD) {
            Iterator<ACDCaller> it = callersInACD.values().iterator();

            if (name == null) {
                while (it.hasNext()) {
                    OrderlyStatsACDCaller caller = (OrderlyStatsACDCaller) it.next();
                    if (caller.isOverdue()) {
                        ret++;
                    }
                }
            } else {
                while (it.hasNext()) {
                    OrderlyStatsACDCaller caller = (OrderlyStatsACDCaller) it.next();
                    if (caller.isOverdue() && name.equals(caller.getStatsQueueName())) {
                        ret++;
                    }
                }
            }
        }
        return ret;
    }

    public void setHuntGroup(boolean isHuntGroup) {
        log.info(this + " setting huntgroup to " + isHuntGroup);
        this.isHuntGroup = isHuntGroup;
    }

    public boolean isHuntGroup() {
        return isHuntGroup;
    }

    public boolean doWrapCodes() {
        return doWrapCodes;
    }

    public void setDoWrapCodes(boolean doWrapCodes) {
        this.doWrapCodes = doWrapCodes;
    }

    public ACDMonitor getMonitorForHangUpMonitor() {
        // The hang-up monitor for this monitor is itself.
        return this;
    }

    public void replaceCaller(ACDCaller defunctCaller, ACDCaller survivingCaller, Channel queuedChannel) {
        log.info("Attempting to replace defunctCaller " + defunctCaller + " with survivingCaller " + survivingCaller);
        if (defunctCaller == null || survivingCaller == null) {
            log.warning("Cannot replace caller " + defunctCaller + " with " + survivingCaller);
            return;
        }

        if (!containsCaller(defunctCaller)) {
            log.warning("Defunct caller " + defunctCaller + " is not in this queue!");
            return;
        }

        // Only an answered defunct caller is replaced: its call ends with reason 5, the survivor
        // joins on the given channel and the same agent answers it. An unanswered defunct caller
        // is left in place and nothing happens.
        if (defunctCaller.isAnswered()) {
            ACDMember agent = defunctCaller.getAgent();
            callEnd(agent, defunctCaller, getNow(), 5);
            callerJoin(queuedChannel, survivingCaller, getNow());
            agentAnswer(agent, survivingCaller, getNow());
        }
    }

    public void replaceAgent(ACDCaller caller, Channel newAgentChannel, ACDMember newAgent) {
        // Moves a caller to another agent by ending its call with the old agent with reason 5,
        // joining it to this queue again and letting the new agent answer; newAgentChannel is used
        // only in the log line.
        ACDMember oldAgent = caller.getAgent();
        log.info("Replacing agent " + oldAgent + " with agent " + newAgent + " on channel " + newAgentChannel + " for caller " + caller);
        Channel queuedChannel = caller.getQueuedChannel();
        callEnd(oldAgent, caller, getNow(), 5);
        callerJoin(queuedChannel, caller, getNow());
        agentAnswer(newAgent, caller, getNow());
    }

    public void onReplaceCallerInQueue(ACDCaller defunctCaller, ACDCaller survivingCaller) {
        // The queued channel is saved before any change so postJoin can use it at the end. The
        // survivor takes the defunct caller's place under the same key in callersByChannel and, if
        // present, in callersInACD.
        Channel queuedChannel = defunctCaller.getQueuedChannel();
        try {
            synchronized (getCallersByChannel()) {
                if (!getCallersByChannel().containsKey(defunctCaller.getQueuedChannel())) {
                    log.warning("Defunct caller " + defunctCaller + " is not part of callersByChannel on queuedChannel " +
                            defunctCaller.getQueuedChannel());
                    return;
                }

                log.info("Replacing " + defunctCaller + " with " + survivingCaller + " in callersByChannel");


                if (defunctCaller.getQueuedChannel() == null) {
                    log.warning("Attempt to place " + defunctCaller + " in callersByChannel but null queuedChannel!");
                    Helper.stack(log);
                } else {
                    getCallersByChannel().put(defunctCaller.getQueuedChannel(), survivingCaller);
                }
            }

            synchronized (getCallersOnHold()) {
                if (getCallersOnHold().containsKey(defunctCaller.getQueuedChannel())) {
                    log.info("Replacing " + defunctCaller + " with " + survivingCaller + " in callersOnHold");


                    if (defunctCaller.getQueuedChannel() == null) {
                        log.warning("Attempt to place " + defunctCaller + " in callersOnHold but null queuedChannel!");
                        Helper.stack(log);
                    } else {
                        getCallersOnHold().put(defunctCaller.getQueuedChannel(), survivingCaller);
                    }
                } else {
                    log.warning("Defunct caller " + defunctCaller + " is not part of callersInACD on queuedChannel " +
                            defunctCaller.getQueuedChannel());
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error in onReplaceCaller", e);
        }
        // Reached after a caught exception but not after the early return above; postJoin puts the
        // survivor on hold under the saved channel and sets its join time and needed count, even
        // if the defunct caller was not on hold.
        postJoin(queuedChannel, survivingCaller, getNow());
    }


}
