package com.evdelix.acd.factory;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.AgentNotCreatedException;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.queue.ACDMonitor;

import gnu.trove.map.hash.THashMap;

import java.util.logging.Logger;

/**
 * This is the interface of an ACDFactory. Different implementaitons can be plugged in to implement different data stores for the 
 * agents.
 *
 */
public interface ACDFactory 
{
	/**
	 * Returns the number of agents currently existing.
	 * @return
	 */
	public int countAgents();
	
	/**
	 * Instantiates a new agent or gets an existing one.
	 * @param agentName
	 * @return
	 * @throws AgentNotCreatedException
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 */
	public ACDMember getAgentInstance( String agentName ) throws AgentNotCreatedException, InstantiationException, IllegalAccessException;
	
	/**
	 * Creates a new agent with the given name.
	 * @param agentName
	 * @return
	 * @throws AgentNotCreatedException
	 */
	public ACDMember createAgent( String agentName ) throws AgentNotCreatedException;
	
	/**
	 * Gets the agent with the given name. If no agent with that name exists, creates one.
	 * @param agentName
	 * @return
	 * @throws AgentNotCreatedException
	 */
	public ACDMember getOrCreateAgent( String agentName ) throws AgentNotCreatedException;
	
	/**
	 * Called after an agent is created or retrieved from the source. Gives the agent a chance to configure itself (set necessary internal variables, etc).
	 * @param member
	 */
	public void prepareAgent( ACDMember member );
	
	/**
	 * Removes the agent from this factory.
	 * @param member
	 */
	public void removeAgent( ACDMember member );
	
	/**
	 * Gets the agent by name. Does not search auxillery collections of agents.
	 * @param agentName
	 * @return
	 */
	public ACDMember getAgent( String agentName );
	
	/**
	 * Gets an agent by name.  Optionally searches auxillery collections of agents. 
	 * (For example, a factory that holds Call Simple Agents or Dial Simple Agents may be searched for all three types using this method.)
	 * @param agentName
	 * @param searchDevices
	 * @return
	 */
	public ACDMember getAgent( String agentName, boolean searchDevices );
	
	/**
	 * Gets a short description of the given agent instance (for the status AGI).
	 * @param member
	 * @param description
	 */
	public void describeAgent( ACDMember member, String description );
	
	/**
	 * Returns the Class of the agent that this factory handles.
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Class getAgentClass();
	
	/**
	 * Returns the Class of an agent with the given name.  This is usually the same regardless of the agent name, but in some implementations, this may vary.
	 * @param agentName
	 * @return
	 */
	@SuppressWarnings("rawtypes")
	public Class getAgentClass( String agentName );
	
	/**
	 * Sets the class of the agent that this factory handles. If your agent class takes extra information to be passed into
	 * its constructor (other than the name of the agent), you must override the createAgent( String ) method.
	 * @param agentClass
	 */
	@SuppressWarnings("rawtypes")
	public void setAgentClass( Class agentClass );
	
	/**
	 * Called to clear this factory's agent cache. Typically called at a regular interval. Each ACD Member factory handles its
	 * own dependency injection and maintenance clean up, so there is no interface method there.
	 */
	public void purge();
	
	/**
	 * Returns the internal collection of agents.
	 * @return
	 */
	public THashMap<String, ACDMember> getAgentsByName();
	
	/**
	 * Called when a ring attempt has ended by: -Answered -Noanswer -Cancel
	 * @param call
	 */
	public void endRinging( Call call, boolean ignoreAgentRingTime );
	
	/**
	 * Gets a monitor object by name, or creates one if it doesn't exist.
	 * @param monitorId
	 * @return
	 */
	public ACDMonitor getMonitor( String monitorId );
	
	/**
	 * Registers a monitor with this monitor factory.
	 * @param m
	 * @return
	 */
	public ACDMonitor registerMonitor( ACDMonitor m );
	
	/**
	 * Releases a named monitor from this monitor factory.
	 * @param monitorId
	 * @return
	 */
	public ACDMonitor releaseMonitor( String monitorId );
	
	/**
	 * Registers an agent by extension and context.
	 * @param agent
	 * @param extensionAndContext
	 */
	public void registerAgentByExtensionAndContext( ACDMember agent, String extensionAndContext );
	
	/**
	 * Gets an agent by extension and context.
	 * @param extensionAndContext
	 * @return
	 */
	public ACDMember getAgentByExtensionAndContext( String extensionAndContext );
	
	/**
	 * Registers an agent by outbound caller ID.
	 * @param agent
	 * @param callerId
	 */
	public void registerAgentByOutboundCallerID( ACDMember agent, String callerId );
	
	/**
	 * Gets an agent by outbound caller ID.
	 * @param callerId
	 * @return
	 */
	public ACDMember getAgentByOutboundCallerID( String callerId );
	
	/**
	 * Registers an agent by device.
	 * @param agent
	 * @param device
	 */
	public void registerAgentByDevice( ACDMember agent, Device device );
	
	/**
	 * Gets an agent by device.
	 * @param device
	 * @return
	 */
	public ACDMember getAgentByDevice( Device device );
	
	/**
	 * Returns the logger used by this agent factory
	 * @return
	 */
	public Logger getLogger();
	
	/**
	 * Sets the logger used by this agent factory
	 * @param log
	 */
	public void setLogger( Logger log );
	
	/**
	 * Returns the monitor hash
	 * @return
	 */
	public THashMap<String, ACDMonitor> getMonitors();
	
	/**
	 * Attempts to repair a device's registration information if we can tell who it belongs to.  See if we can find some stray devices to register
	 * for existing agents.
	 */
	public void checkAgentDevices();
	
	/**
	 * This is the synchonization object under which agents are synchronized.  Should NOT be used outside the agent factory or agent instance.
	 * @param synch
	 */
	public void setSynch( Object synch );
	
	/**
	 * This is the synchonization object under which agents are synchronized.  Should NOT be used outside the agent factory or agent instance.
	 * @return
	 */
	public Object getSynch();
}
