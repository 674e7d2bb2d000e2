/*
 * Wraps another ACDFactory and forwards every interface method to it with the same arguments,
 * returning its result and letting its exceptions pass through. The decorator keeps no agent,
 * monitor, logger or lock state of its own; all of it lives in the wrapped factory. A subclass can
 * override selected methods and leave the rest delegated. The wrapped factory can be swapped
 * through setFactory, and each later call goes to whichever factory is current then.
 */
package com.evdelix.acd.factory;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.AgentNotCreatedException;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.queue.ACDMonitor;

import gnu.trove.map.hash.THashMap;

import java.util.logging.Logger;

public class ACDFactoryDecorator implements ACDFactory 
{
	/**
	 * Package-private, so subclasses in this package can reach the delegate directly. There is no
	 * null check here or in the constructor, so a null delegate makes every forwarded call throw
	 * NullPointerException.
	 */
	ACDFactory factory;
	
	public ACDFactoryDecorator( ACDFactory f )
	{
		this.factory = f;
	}
	
	/**
	 * Replacing the delegate does not carry over the agents, monitors or lock object held by the
	 * old factory, since none of them are stored in the decorator.
	 */
	public void setFactory( ACDFactory f )
	{
		this.factory = f;
	}
	
	public ACDFactory getFactory()
	{
		return this.factory;
	}

	@Override
	public int countAgents() 
	{
		return this.factory.countAgents();
	}

	/**
	 * InstantiationException and IllegalAccessException from the delegate reach the caller
	 * unchanged; nothing is caught or wrapped.
	 */
	@Override
	public ACDMember getAgentInstance(String agentName)
			throws AgentNotCreatedException, InstantiationException,
			IllegalAccessException 
	{
		return this.factory.getAgentInstance( agentName );
	}

	@Override
	public ACDMember createAgent(String agentName)
			throws AgentNotCreatedException 
	{
		return this.factory.createAgent( agentName );
	}

	@Override
	public ACDMember getOrCreateAgent(String agentName)
			throws AgentNotCreatedException 
	{
		return this.factory.getOrCreateAgent( agentName );
	}

	@Override
	public void prepareAgent(ACDMember member) 
	{
		this.factory.prepareAgent( member );
	}

	@Override
	public void removeAgent(ACDMember member) 
	{
		this.factory.removeAgent( member );
	}

	@Override
	public ACDMember getAgent(String agentName) 
	{
		return this.factory.getAgent( agentName );
	}

	@Override
	public ACDMember getAgent(String agentName, boolean searchDevices) 
	{
		return this.factory.getAgent( agentName, searchDevices );
	}

	@Override
	public void describeAgent(ACDMember member, String description) 
	{
		this.factory.describeAgent( member, description );
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class getAgentClass() 
	{
		return this.factory.getAgentClass();
	}
	
	@Override
	@SuppressWarnings("rawtypes")
	public Class getAgentClass( String agentName )
	{
		return this.factory.getAgentClass( agentName );
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void setAgentClass(Class agentClass) 
	{
		this.factory.setAgentClass( agentClass );
	}

	@Override
	public void purge() 
	{
		this.factory.purge();
	}

	/**
	 * Returns whatever map the delegate returns, with no copy made here, so changes through it act
	 * on that factory's collection.
	 */
	@Override
	public THashMap<String, ACDMember> getAgentsByName() 
	{
		return this.factory.getAgentsByName();
	}

	/**
	 * The interface calls the second argument ignoreAgentRingTime; it is forwarded in the same
	 * position whatever its local name.
	 */
	@Override
	public void endRinging(Call call, boolean isLink) 
	{
		this.factory.endRinging( call, isLink );
	}

	@Override
	public ACDMonitor getMonitor(String monitorId) 
	{
		return this.factory.getMonitor( monitorId );
	}

	@Override
	public ACDMonitor registerMonitor(ACDMonitor m) 
	{
		return this.factory.registerMonitor( m );
	}

	@Override
	public ACDMonitor releaseMonitor(String monitorId) 
	{
		return this.factory.releaseMonitor( monitorId );
	}

	/**
	 * The string is the combined extension-and-context key and is passed on as is, so lookups must
	 * use the same form.
	 */
	@Override
	public void registerAgentByExtensionAndContext(ACDMember agent,	String extension) 
	{
		this.factory.registerAgentByExtensionAndContext(agent, extension);
	}

	@Override
	public ACDMember getAgentByExtensionAndContext(String extension) 
	{
		return this.factory.getAgentByExtensionAndContext( extension );
	}

	@Override
	public void registerAgentByOutboundCallerID(ACDMember agent, String callerId)
	{
		this.factory.registerAgentByOutboundCallerID(agent, callerId);
	}

	@Override
	public ACDMember getAgentByOutboundCallerID(String callerId) 
	{
		return this.factory.getAgentByOutboundCallerID( callerId );
	}

	@Override
	public void registerAgentByDevice(ACDMember agent, Device device) 
	{
		this.factory.registerAgentByDevice( agent, device );
	}

	@Override
	public ACDMember getAgentByDevice(Device device) 
	{
		return this.factory.getAgentByDevice( device );
	}

	@Override
	public Logger getLogger() 
	{
		return this.factory.getLogger();
	}

	@Override
	public void setLogger(Logger log) 
	{
		this.factory.setLogger( log );
	}

	@Override
	public THashMap<String, ACDMonitor> getMonitors() 
	{
		return this.factory.getMonitors();
	}

	@Override
	public void checkAgentDevices() 
	{
		this.factory.checkAgentDevices();
	}

	@Override
	public void setSynch(Object synch) 
	{
		this.factory.setSynch( synch );		
	}

	/**
	 * Callers locking on this object share the lock with the delegate's agents, because the
	 * decorator returns the delegate's object and adds no lock of its own.
	 */
	@Override
	public Object getSynch() 
	{
		return this.factory.getSynch();
	}

}
