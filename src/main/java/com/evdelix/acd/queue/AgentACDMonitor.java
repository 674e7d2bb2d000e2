/*
 * Tracks the calls and agents of one named queue: `calls` holds every joined call, `waiting` holds
 * the unanswered subset in join order, and `agentsByName` maps names to agents. A call's life is
 * `join` (adds it to both sets, then `postJoin` records queue figures on the caller), then
 * `answer` (takes it off `waiting` and hands it to the agent), and finally `end` or `abandon`.
 * Those last two remove it through `clearCall` and tell the caller and the listener. The counting
 * methods walk the agent map or the call set. A factory must be set before agents can be created,
 * since `getOrCreateAgent` returns null without one.
 */
package com.evdelix.acd.queue;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.AgentNotCreatedException;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.TransferDetails;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.factory.ACDFactory;
import com.evdelix.acd.factory.ACDFactoryHelper;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.util.KeyedHashSet;
import com.evdelix.util.KeyedLinkedHashSet;
import com.evdelix.util.Named;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectProcedure;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentACDMonitor implements ACDMonitor 
{
	/**
	 * Turns on the extra agent-map log line in getOrCreateAgent.
	 */
	boolean debug = false;
	boolean debugAgents = true;
	
	/**
	 * agentsLoggedIn recomputes this once more than 8 seconds have passed since
	 * lastLoggedInCountTime, which starts at 0, so the first call always recomputes.
	 */
	int loggedInCache = -1;
	long lastLoggedInCountTime;
	
	public final static int AGENT_LOGIN = 0;
	public final static int AGENT_LOGOUT = 1;
	
	
	public boolean doWrapCodes = true;
	
	public static boolean checkOtherEndOfLocalChannel = false;
	
	/**
	 * 1000 * 60 * 15 = 900000 milliseconds, that is fifteen minutes.
	 */
	public final static long MAX_TALK_TIME = 1000 * 60 * 15;

	public Logger log = Logger.getLogger("com.evdelix.orderlyq.phone.ACDMonitor");

	/**
	 * The shared agent stored under this literal key; the counters add its answered count instead
	 * of counting it as one agent.
	 */
	public static final String LINE_AGENT_NAME = "LINE";

	/**
	 * Holds every call joined to this queue, answered or not, until end or abandon clears it.
	 */
	public KeyedHashSet<Call> calls = new KeyedHashSet<Call> ("Unknown.calls");

	/**
	 * Only calls not yet answered, in join order, which getPosition relies on for queue positions.
	 */
	public KeyedLinkedHashSet<Call> waiting = new KeyedLinkedHashSet<Call> ("Unknown.waiting");
	
	/**
	 * Ordinary agents are keyed by ACDFactoryHelper.agentNameFromName of their name, and getAgent
	 * looks them up with the same normalised key.
	 */
	public THashMap<String,ACDMember> agentsByName = new THashMap<String,ACDMember> ();
	
	// Notified of queue events (join, answer, end, abandon, agent events).
	ACDListener listener;
	
	// Factory used to create agents (the LINE agent for example).
	public ACDFactory factory = null;
	
	private String name = "UNSET";
	private boolean isHuntGroup = false;
	
	/**
	 * A null call is reported as absent rather than passed to the set.
	 */
	public boolean contains(Call call)
	{
		if(call == null) return false;
		return calls.contains(call);
	}
	
	// Removes the call from both the call set and the waiting queue;
	// returns the call if it was in either of them, otherwise null.
	private Call clearCall (Call call)
	{
		log.info("Clear call " + call);
		// Both removals are tried even if the first succeeds, so a call left in only one set is
		// still cleared; end calls this twice, and the second pass just returns null.
		Call ret = null;
		
		// We remove the call in the set.
		if(calls.remove(call)) {
			ret = call;
		}
		// We remove the call in the waiting queue.
		if(waiting.remove(call)) {
			ret = call;
		}
		return ret;
	}
		
	public AgentACDMonitor()
	{
		
	}
	
	public AgentACDMonitor(String name)
	{
		this.name = name;
	}
	
	public String getName()
	{
	    return name;
	}
	
	/**
	 * Renames the two call sets too when they implement Named, giving them log names such as
	 * "Q1.calls" and "Q1.waiting"; only calls is tested, and waiting is cast alongside it.
	 */
	public void setName(String name)
	{	    
	    this.name = name;

	    if(calls instanceof Named) {
	    	Named named = (Named) calls;
	    	named.setName(name + ".calls");
	    	
	    	named = (Named) waiting;
	    	named.setName(name + ".waiting");
	    }
	}
	
	public int countWaiting ()
	{
		int ret = 0;
		ret = waiting.size();
		return ret;
	}
	
	public Collection<Call> getWaiting()
	{
		log.info(this + " getWaiting FINAL");
		return waiting;
	}
	
	/**
	 * Returns null when there is no factory or no map, or when the LINE agent cannot be created.
	 * For other names a factory AgentNotCreatedException propagates, and the new agent gets talk
	 * status -1 and this queue's name.
	 */
	public ACDMember getOrCreateAgent(String agentName)
		throws AgentNotCreatedException
	{
		if(factory == null) {
			log.log(Level.SEVERE, "No factory!!!");
			Helper.stack(log);
			return null;
		}

		if(getAgentsByName() == null) {
			log.warning("Null agentsbyname");
			return null;
		}
		log.info(getName() + "Getting or creating " + agentName);
		
		// The LINE agent is stored under the literal name rather than a normalised key, and its
		// creation failure is swallowed and turned into null.
		if(LINE_AGENT_NAME.equals(agentName)) {
			ACDMember lineAgent = null;
			try {
				lineAgent = factory.getOrCreateAgent(LINE_AGENT_NAME);
			} catch (AgentNotCreatedException e) {
			}
			
			if(lineAgent == null) {
				log.log(Level.SEVERE, "Could not create LINE agent!!!");
				return null;
			}
			lineAgent.setName(agentName);
			lineAgent.setACDQueueName (name);
			
			getAgentsByName().put(LINE_AGENT_NAME, lineAgent);
			agentsByName.put(LINE_AGENT_NAME, lineAgent);
			return lineAgent;
		} 
		log.info("Agent name is " + agentName);
		ACDMember agent = factory.getOrCreateAgent(agentName);
		agent.setTalkStatus(-1);
		agent.setACDQueueName (name);
		
		if(debug) {
			log.info(this + " Agents by name: " + getAgentsByName() + " Agent: " + agent);
		}
		if(agent != null)
			getAgentsByName().put(ACDFactoryHelper.agentNameFromName(agentName), agent);
		return agent;
	}

	public void warn (String warning)
	{
		log.log(Level.WARNING, warning);
		Helper.stack(log);
	}
	
	
	/**
	 * Normalises the name, then prefers the factory's agent if it is logged in to this queue.
	 * Otherwise it falls back to the local map, which may hold a logged-out agent, and creates the
	 * LINE agent through the factory as a last resort.
	 */
	public ACDMember getAgent(String agentName)
	{
		if(agentName == null) {
			log.severe("Attempt to get agent with null name!");
			Helper.stack(log);
			return null;
		}

		if(getAgentsByName() == null) {
			log.severe("Cannot get agent " + agentName + " when getAgentsByName is null");
			Helper.stack(log);
			return null;
		}
		agentName = ACDFactoryHelper.agentNameFromName(agentName);
		
		// Ask the factory first; our cache may be out of date.
		ACDMember agent = getFactory().getAgent(agentName);
		
		log.info("Agent is " + agent);
		if(agent != null) {
			log.info("Logged in: " + agent.isLoggedIn (getName()));
		}
		
		if(agent != null && agent.isLoggedIn(getName())) {
			return agent;
		}
		// If we didn't have an agent active in the factory,
		// lookup our cache
		agent = getAgentsByName().get(agentName);
		log.info("From agentsByName: " + agent);
		if(agent == null && LINE_AGENT_NAME.equals(agentName)) {
			try {
				agent = factory.getOrCreateAgent(LINE_AGENT_NAME);
			} catch (AgentNotCreatedException e) {
			}
		}
		return agent;
	}
	
	
	private void addCall (Call call)
	{
		calls.add(call);
	}
	
	/**
	 * forEachValue stops when execute returns false, so counting ends at the first agent that is
	 * not logged in here or has answered nothing; ready agents after it in the map's order are not
	 * counted.
	 */
	public int agentsAvailable ()
	{
		int readyCount = 0;
		boolean doDisplay = false;
		StringBuffer agentDisplay = null;
		class AgentsAvailableCounter implements TObjectProcedure<ACDMember>
		{
	        int readyCount;
	        StringBuffer agentDisplay;
	        String queueName;
	        public boolean execute(ACDMember agent)
	        {
				if(agent.isReady()) {
					readyCount ++;
				}
				
				if(agent.isLoggedIn (queueName) == false) {
					return false;
				}
				if(agent.countAnswered () == 0) {
					return false;
				}
	            return true;
	        }
	    }
		
		AgentsAvailableCounter aac = new AgentsAvailableCounter ();
		aac.queueName = getName();
		aac.agentDisplay = agentDisplay;
		
		agentsByName.forEachValue (aac);
		
		readyCount = aac.readyCount;
		
		return readyCount;
	}
	
	/**
	 * A limit of 0 counts every answered call regardless of when its caller left.
	 */
	public int agentsWorking ()
	{
		return agentsWorking(0);
	}
	
	/**
	 * Count of answered calls in this queue. If maxTalkTime is positive, a call is only
	 * counted if its caller has not left or left less than maxTalkTime seconds ago.
	 */

	public int agentsWorking (double maxTalkTime)
	{
		int ret = 0;

		log.info("Counting working agents.");
		long now = System.currentTimeMillis ();
		// The limit is given in seconds: 90 becomes 90000 milliseconds.
		long maxTalkTimeMillis = (long) (maxTalkTime * 1000);
		
		for(Iterator<Call> it = calls.iterator (); it.hasNext ();) {
			Call call = it.next ();
			// This counts answered calls whose caller names this queue, not agent objects.
			if(call == null || call.isAnswered() == false)
				continue;
			ACDCaller callerToCount = call.getCaller();
			if(callerToCount == null)
				continue;
			log.info ("Caller " + callerToCount);
			String queueName = callerToCount.getQueueName ();
			
			if(queueName != null && queueName.equals (getName())) {
				if(maxTalkTime <= 0) {
					ret ++;
				} else {
					// A left time of 0 or less means the caller has not left, so the call counts;
					// with a 60 second limit, a caller who left 30 seconds ago counts (30000 <
					// 60000) and one who left 90 seconds ago does not.
					if(callerToCount.getLeft () <= 0) {
						ret ++;
					} else if((now - callerToCount.getLeft ()) < maxTalkTimeMillis) {
						ret ++;
					}
				}
			}
		}
		log.info("Returning " + ret);
		return ret;
	}
	
	public int agentsLoggedIn ()
	{
		log.info("Asked for agentsLoggedIn");
		
		// We cache agents logged in since we are calling this method quite a bit
		long now = System.currentTimeMillis ();
		// For example, a call 5 seconds after the last refresh returns the cached figure, and one
		// 8001 ms after recounts.
		if((now - lastLoggedInCountTime) > (8 * 1000L)) {
			
			lastLoggedInCountTime = now;
			loggedInCache = agentsLoggedInCount ();
		}
		return loggedInCache;
	}
	
	
	/**
	 * Counts logged-in agents over the whole map; the LINE agent adds its answered count, so two
	 * logged-in agents plus a LINE agent with 3 answered give 5.
	 */
	private int agentsLoggedInCount ()
	{
		int loggedInCount = 0;
		
		class AgentsLoggedInCounter implements TObjectProcedure<ACDMember>
		{
	        int loggedInCount;
	        String queueName;
	        public boolean execute(ACDMember agent)
	        {
	        	if(agent.isLoggedIn (queueName)) {
	        		if(LINE_AGENT_NAME.equals(agent.getName ())) {
	        			loggedInCount += agent.countAnswered ();
	        		} else {
	        			loggedInCount ++;
	        		}
	        	}
	        	
	            return true;
	        }
	    }
		
		AgentsLoggedInCounter alic = new AgentsLoggedInCounter ();
		alic.queueName = getName();

		agentsByName.forEachValue (alic);		
		
		loggedInCount = alic.loggedInCount;
		log.info("Agents logged in: " + loggedInCount);
		
		return loggedInCount;
	}
	
	/**
	 * Converts a millisecond span to seconds: begin 1000 and end 2500 give 1.5.
	 */
	public static float duration(long begin, long end)
	{
		return ((float) (end - begin)/1000.0F);
	}

	private void endAgent (ACDMember agent, Call call, Date time, int reason)
	{
		
	}
	
	/**
	 * Ends an answered call. The finally block runs even after the early returns below, so the
	 * call is always cleared and the caller told of its end and its leaving; only the listener and
	 * agent steps are skipped.
	 */
	public void end(Call call, Date time, int reason)
	{
		log.info(this + " end call " + call);
		if(call == null) {
			log.info("Call is null!");
			return;
		}
		ACDMember agent = call.getAgent();
		ACDCaller caller = call.getCaller();
		
		try {
			Helper.stack(log);
			if(agent == null || caller == null) {
				log.warning("Attempt to end call with caller " + caller + " and agent " + agent);
				return;
			}
		
			log.info("Agent " + agent.getName() + " Call End  " + caller + " reason " + reason);
			ACDMember diallingAgent = call.getDiallingAgent();
			ACDMember dialledAgent = call.getDialledAgent();
			
			// Returning here still runs the finally block, so the caller is still ended and
			// removed from this queue.
			if(agent.isTalkingTo(call) == false) {
				log.info("Agent " + agent.getName() + " is not talking to " + call + " - returning");
				return;
			}
	
			call.setReason(reason);
		
			log.info("Agent " + agent.getName() + " Call End  " + call);
		
			log.info("Removing call " + call + " from calls");
			// A null result means the call was in neither set, so the listener is not told of the
			// end.
			Call testCall = clearCall (call);
			if(testCall == null) {
				log.warning("Caller " + caller + " is not in calls (normal for probes)");		
			} else {
				ACDListener listener = getListener();					
				if(listener != null && caller.callListener()) {
					listener.handleEnd(this, call, time, reason);
				}
			}

			// End the agent, then the dialling agent and the dialled agent
			agent.end (this, call, time, reason);
			
			// The dialling and dialled agents are ended only when they are different objects from
			// the main agent, so that agent is not ended twice.
			if(diallingAgent != null && diallingAgent != agent) {
				log.info("Call also has dialling agent " + diallingAgent);
				diallingAgent.end (this, call, time, reason);
			}
			

			if(dialledAgent != null && dialledAgent != agent) {
				log.info("Call also has dialled agent " + dialledAgent);
				dialledAgent.end (this, call, time, reason);
			}				
		} catch (Exception e) {
			log.log(Level.SEVERE, "Exception while ending call: " + agent + " " + caller, e);
		} finally {
			try {
				// Clears again in case an exception left the call in a set; if this fails, the
				// caller is not notified.
				clearCall (call);
			} catch (Exception e) {
				log.log(Level.SEVERE, "Error while clearing " + caller, e);
				return;
			}
			if(caller != null) {
				caller.callEnd(this, agent, time, reason);
				caller.leaveQueue (getName ());
			}
		}
				
	}
	
	/**
	 * Registers a new call. Duplicates already in calls are ignored, while a caller naming another
	 * queue is only warned about and still joins.
	 */
	public void join(Call call, Date time)
	{
		log.info(this + " ONJOIN");
		
		if(call == null) {
			log.info("Null call!");
			return;
		}
	
		ACDCaller caller = call.getCaller();
	
		if(caller == null) {
			log.info("Null caller!"); 
			return;
		}
		
		if(caller != null && caller.getQueueName () != null && caller.getQueueName ().equals (getName ()) == false) {
			log.warning("Caller " + caller  + " already in other queue: " + caller.getQueueName() + " " + getName());
		}
		
		
		log.info("Caller " + caller  + " joining " + getName() + " on call " + call);
		Helper.stack(log);
	
		if(calls.contains (call)) {
			log.warning("Caller " + caller + " already joined.");	
			return;
		}
	
		addCall (call);
		log.info("Caller " + caller + " Joined.");

		// Mark this call as waiting
		waiting.add(call);
	
		// Runs after the call is added to waiting, so the needed figure computed there includes
		// this call.
		postJoin (call, time);
		
		if(listener != null && caller.callListener()) {
			log.info("Caller is " + caller);
			listener.handleJoin(this, call, time);
		}	
	}
	
	
	
	
	/**
	 * Stamps queue figures on the caller: the logged-in count, which may be up to 8 seconds old,
	 * and a needed count of waiting calls plus answered calls. For example, 3 waiting and 2
	 * answered give 5. The caller's ID is frozen afterwards.
	 */
	public void postJoin (Call call, Date time)
	{
		if(call == null) {
			log.info("Null call!"); 
			return;
		}		
		
		
		int loggedIn = agentsLoggedIn ();
		call.getCaller ().setACDAgents (loggedIn);
		
		log.info(this + " POSTJOIN " + call);
		
		ACDCaller caller = call.getCaller();
		
		
		Helper.stack(log);
		
		caller.joinQueue (getName (), time);
		
		int needed = 0;
		log.info(this + " postJoin " + caller);
		needed += countWaiting ();
		needed += agentsWorking ();
		caller.setNeeded (needed);
		
		caller.freezeCallerID ();
	}

	/**
	 * Handles a caller leaving before the call ends normally; time must be non-null, since its
	 * millisecond value becomes the caller's left time.
	 */
	public void abandon(Call call, Date time)
	{
		Helper.stack(log);
		if(call == null) {
			log.warning("Null call!");
			return;
		}
		
		
		ACDCaller caller = call.getCaller();

		
		if(caller == null) {
			log.warning("Attempt to hang up null caller!");
			return;
		}
		
		// When the caller's reason is 5 or 10, the call's reason is reset to -1 before the call is
		// cleared.
		if(caller.getReason () == 5 || caller.getReason () == 10) {
			log.info("Overriding TRANSFER reason with UNSET for " + caller);
			call.setReason (-1);
		}
		
		// A call not in this queue is only logged; it is still cleared and the caller still leaves
		// this queue.
		if(contains(call) == false) {
			log.info("Caller " + caller + " not part of this queue: ");
		}
		
		caller.setLeft(time.getTime());
		caller.setJoinedAsteriskQueue (false);
	
		log.info("Caller " + caller + " Joined At " + new Date(caller.getJoined()) + " " + new Date(caller.getLeft()) + " " + time);
		log.info("Caller " + caller + " left after " + duration (caller.getJoined(), caller.getLeft()) + " seconds.");
	
		log.info("Removing caller " + caller  + " from calls");
		clearCall (call);
	
		// Let our listeners know that the caller is no longer in the queue
		if(listener != null && caller.callListener()) {
			listener.handleAbandon(this, call, time);
		}
	
		// We let the caller know it has left the queue
		caller.leaveQueue (getName ());
	}
	
	
	
	/**
	 * 
	 * Change the agent's state
	 * @param agent
	 * 		the agent that is changing state
	 * @param status
	 * 		one of the status variable of agent
	 * @param paused
	 * 		whether the agent is paused in this queue
	 * @param penalty
	 * 		the agent's penalty in this queue
	 * @param date
	 * 		status change time
	 */
	public void agentEvent(ACDMember agent, int status, boolean paused, int penalty, Date date)
	{
		// Status 5 logs the agent out of this queue and any other status logs it in; the login
		// flag is changed only when it differs from the current state. Penalties of 0 or less
		// leave the stored penalty unchanged.
		if(status == AGENT_LOGIN) {
			agent.setACDQueueName (getName());
		}
		
		if(penalty > 0) {
			agent.setPenalty (getName (), penalty);
		}
		
		boolean wasLoggedIn = agent.isLoggedIn (getName ());
		if(status == 5) {
			if(wasLoggedIn)
				agent.setLoggedIn (false, penalty, this);

		} else {
			if(wasLoggedIn == false)
				agent.setLoggedIn (true, penalty, this);
		}
		
		boolean oldPaused = agent.isPaused (getName ());
		if(oldPaused != paused) {
			log.info("Setting agent " + agent + " paused to " + paused); 
			agent.setPaused (paused, getName ());
		}
		
		// Other statuses become the agent's talk status.
		if(status != 5 && status != 1 && status != 8) {
			agent.setTalkStatus (status);
		}
		
		if(agent.isPaused (getName()) != oldPaused) {
		
			if(paused) {
				log.info("Agent " + agent.getName() + " PAUSED");
			} else {
				log.info("Agent " + agent.getName() + " UNPAUSED");
			}
		}
		
		
		// The listener hears only of changes to login or pause for this queue; a change to the
		// talk status alone is not reported.
		if((agent.isLoggedIn (getName()) != wasLoggedIn) || (agent.isPaused (getName()) != oldPaused)) {
			log.info("AgentEvent: " + agent.getName() + " Logged In: " + agent.isLoggedIn (getName ()));
			if(listener != null) {
				listener.handleAgentEvent(this, agent, status, date);
			}
		}
	}
	
	
	/**
	 * End a caller's hold by assigning it to the call's agent.
	 * Start an agent's talk.	
	 * @param call
	 * 		The call answered; it carries the agent and the caller.
	 * @param time
	 * 		The time of the answer.
	 */
	public void answer(Call call, Date time)
	{
		if(call == null) {
			log.warning("Null call!");
			return;
		}
		
		// A call naming another queue is renamed to this one rather than rejected.
		if(call != null && getName () != null && getName ().equals (call.getQueueName ()) == false) {
			log.warning("Call not named in this queue! " + call);
			call.setQueueName (getName ());
		}
		
		ACDMember agent = call.getAgent();
		ACDCaller caller = call.getCaller();

		log.info("ENTERING AGENT ANSWER " + agent + " " + caller + " " + call);
		Helper.stack(log);
		
		if(caller == null || agent == null) {
			log.warning("Attempt to answer with agent " + agent + " and caller " + caller); 
		}
		
		if(caller == null) {
			log.log(Level.WARNING, "Attempt to answer caller " + caller + " by agent " + agent + " when caller cannot be found.");
			return;
		}

		// The call leaves waiting before the already-answered check, so it is dropped from the
		// hold queue even on that path.
		try {
			// This call is no longer in the hold queue.
			waiting.remove(call);
			
			// Send a warning to debug aberrant code
			if(caller.isAnswered()) {
				log.log(Level.WARNING, "Attempt to answer caller " + caller + " by " + agent + " when caller is already answered");
				Helper.stack(log);
				// This return still runs the finally block, so agent.answer, caller.agentAnswer
				// and the listener are invoked for an already-answered caller too.
				return;
			}
			
			log.info("Agent " + agent + " Answered " + caller);

			log.info("Caller is " + caller);
	
			caller.setTransferred(false);

			log.info("Callers on hold: " + countWaiting ());

			// The agent is busy now
			agent.setTalkStatus(2);

		} catch (Exception e) {
			log.log(Level.WARNING, "Exception while answering " + caller + " with " + agent, e);
		} finally {
			try {
				boolean ret = agent.answer(this, call, time);
				caller.agentAnswer(this, agent, time);
				
				// The working count is taken after the agent and caller have recorded the answer.
				caller.setWorking (agentsWorking ());
				log.info("Added is  " + ret);
			} catch (Exception e) {
				log.log(Level.WARNING, "Exception while answering2 " + caller + " with " + agent, e);
			}
			if(listener != null && caller.callListener()) {
				listener.handleAnswer(this, call, time);
			}			
		}
	}

	public void setListener(ACDListener listener)
	{
		this.listener = listener;
	}
	
	public ACDListener getListener()
	{
		return listener;
	}

	public ACDFactory getFactory()
	{
		return factory;
	}

	/**
	 * Setting a factory immediately creates and registers the LINE agent, so the counters see it;
	 * a creation failure is swallowed.
	 */
	public void setFactory(ACDFactory factory)
	{
		this.factory = factory;
		
		if(factory != null) {
			try {
				getOrCreateAgent(LINE_AGENT_NAME);
			} catch (AgentNotCreatedException e) {
			}
		}
	}
		
	/**
	 * Returns the zero-based place of the call in waiting, so the third waiting call gives 2; a
	 * call that is absent or null gives -1.
	 */
	public int getPosition(Call call)
	{
		int ret = -1;
		int i = 0;
		for(Iterator<Call> it = waiting.iterator (); it.hasNext();) {
			Call candCall = it.next();
			if (call != null && call.equals (candCall)) {
				ret = i;
				break;
			}
			i ++;
		}
		return ret;
	}

	public THashMap<String,ACDMember> getAgentsByName() {
		return agentsByName;
	}

	public void setAgentsByName(THashMap<String,ACDMember> agentsByName) {
		this.agentsByName = agentsByName;
	}

	
	public Collection<Call> getCalls()
	{
		return calls;
	}

	public boolean containsCaller(ACDCaller testCaller)
	{
		return false;
	}

	public void expireCallers()
	{
	}

	public Date getNow()
	{
		return ACDFactoryHelper.getNow ();
	}

	public void setLogger(Logger log)
	{
		// The message goes to the new logger, before it replaces the current one.
		log.info(this + " setting logger to " + log);
		Helper.stack(log);
		this.log  = log;
	}

	public Logger getLogger()
	{
		return log;
	}

	public String toString()
	{
		return getClass().getSimpleName() + ":" + getName(); 
	}

	/**
	 * Counts agents logged in to this queue and not paused; the LINE agent adds its answered count
	 * for this queue. Three logged-in agents, one of them paused, plus a LINE agent with 2
	 * answered give 4.
	 */
	public int countActive() {
		int activeCount = 0;
		
		class AgentsActiveCounter implements TObjectProcedure<ACDMember>
		{
	        int activeCount;
	        String queueName;
	        public boolean execute(ACDMember agent)
	        {
	        	if(agent.isLoggedIn (queueName)) {
	        		if(LINE_AGENT_NAME.equals(agent.getName ())) {
	        			activeCount += agent.countAnswered (queueName);
	        		} else if (agent.isPaused(queueName) == false){
	        			activeCount ++;
	        		}
	        	}
	        	
	            return true;
	        }
	    }
		
		AgentsActiveCounter alic = new AgentsActiveCounter ();
		alic.queueName = getName();

		agentsByName.forEachValue (alic);		
		
		activeCount = alic.activeCount;
		return activeCount;
	}

	public int countCallsOverdue() {
		return countCallsOverdue(null);
	}	
	
	/**
	 * Only waiting calls are checked, and every waiting caller is cast to OrderlyStatsACDCaller. A
	 * null name counts every overdue caller; otherwise only callers whose stats queue name matches
	 * are counted.
	 */
	public int countCallsOverdue(String name) {

		int ret = 0;
		
		for(Iterator<Call> it = waiting.iterator (); it.hasNext ();) {
			Call call = it.next ();

			OrderlyStatsACDCaller caller = (OrderlyStatsACDCaller) call.getCaller();
			if(caller.isOverdue()) {
				if (name == null || name.equals(caller.getStatsQueueName()))
					ret ++;
			}
		}

		return ret;
	}

	public void setHuntGroup (boolean isHuntGroup)
	{
		log.info(this + " setting huntgroup to " + isHuntGroup);
		this.isHuntGroup = isHuntGroup;
	}

	public boolean isHuntGroup ()
	{
		return isHuntGroup;
	}

	public boolean doWrapCodes() {
		return doWrapCodes;
	}
	
	public void setDoWrapCodes(boolean doWrapCodes) {
		this.doWrapCodes = doWrapCodes;
	}
	
	public ACDMonitor getMonitorForHangUpMonitor() {
		return this;
	}
	
	
	/**
	 * Applies when a caller already answered here is replaced, for example by an attended
	 * transfer. The defunct caller's call must be in this queue, and the surviving call is not
	 * added to calls or waiting here. postJoin reruns with the current time, then the transfer
	 * flag, the call reason (-1) and the working count are reset.
	 */
	public void onReplaceAnsweredCaller (ACDCaller defunctCaller, ACDCaller survivingCaller)
	{
		log.info("Attempting to replace defunctCaller " + defunctCaller + " with survivingCaller " + survivingCaller + " on " + (defunctCaller == null ? null : defunctCaller.getCall()));
		if(defunctCaller == null || survivingCaller == null) {
			log.warning("Cannot replace caller " + defunctCaller + " with " + survivingCaller);
			return;
		}

		if(contains(defunctCaller.getCall()) == false) {
			log.warning("Defunct caller " + defunctCaller + " is not in this queue!");
			return;
		}
		
		
		log.info("AgentACDMonitor onReplaceCaller defunct: " + defunctCaller + " surviving: " + survivingCaller);
		Call transferCall = defunctCaller.getCall();
		log.info("Transfer call is " + transferCall);
		
		TransferDetails details = transferCall.getAttendedTransferDetails ();
		if(details != null)
			details.innerComplete(defunctCaller, survivingCaller);
		postJoin(survivingCaller.getCall(), getNow ());
		
		survivingCaller.setTransferred(false);
		if(survivingCaller.getCall() != null)
			survivingCaller.getCall().setReason (-1);
		
		survivingCaller.setWorking (agentsWorking ());
	}
	
	/**
	 * Unlike onReplaceAnsweredCaller this has no null or membership checks, so defunctCaller, its
	 * call and the surviving caller's call must already be valid.
	 */
	public void onReplaceCallerInQueue(ACDCaller defunctCaller, ACDCaller survivingCaller)
	{
		log.info("AgentACDMonitor onReplaceCallerInQueue defunct: " + defunctCaller + " surviving: " + survivingCaller);
		Call transferCall = defunctCaller.getCall();
		
		TransferDetails details = transferCall.getAttendedTransferDetails ();
		if(details != null)
			details.innerComplete(defunctCaller, survivingCaller);
		postJoin(survivingCaller.getCall(), getNow ());
	}
}
