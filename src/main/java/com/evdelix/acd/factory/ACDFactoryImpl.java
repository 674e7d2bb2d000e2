package com.evdelix.acd.factory;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.ACDMemberImpl;
import com.evdelix.acd.agent.AgentNotCreatedException;
import com.evdelix.acd.agent.CreationListener;
import com.evdelix.acd.agent.RegistersMembers;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.base.Service;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Default implementation for ACD Agent Factory.
 */
public class ACDFactoryImpl implements Runnable, RegistersMembers, ACDFactory {

	protected Logger log = Logger.getLogger("ACDFactory");
	public static CreationListener creationListener; /* Notified when an agent is created. */
	public boolean running = true;

	private Class agentClass = ACDMemberImpl.class; /* Default implementation of agent */

	Object				synch = "FactorySynch";
	/** Cache for the agent lookup. Keep most recently looked up agent. */
	private String lastAskedGetAgentName;
    private ACDMember lastAskedGetAgent;

	/**
	 * Monitors by name.
	 */
	public THashMap<String, ACDMonitor> monitors = new THashMap<String, ACDMonitor>();

	/** List of all agents, indexed by name. */
	public THashMap<String, ACDMember> agentsByName = new THashMap<String, ACDMember>();

	/** Map between extension/context and agent. */
	public THashMap<String, ACDMember> agentsByExtensionAndContext = new THashMap<String, ACDMember>();

	/** Map between interface and agent - one agent per interface. */
	public THashMap<Device, ACDMember> agentsByDevice = new THashMap<Device, ACDMember>();

	/** Reverse map between agents and devices. */
	public THashMap<ACDMember, Device> devicesByAgent = new THashMap<ACDMember, Device>();

	/** Map between outbound caller ID to agent - one agent per cli. */
	public THashMap<String, ACDMember> agentsByOutboundCallerID = new THashMap<String, ACDMember>();


	/**
	 * Counts agents by name.
	 */
	@Override
	public int countAgents() {
		return agentsByName.size();
	}

	/**
	 * Create a factory and a cleaning task.
	 */
	public ACDFactoryImpl() {
		System.out.println("NEW FACTORY");
		ExecutorService es = Service.getExecutorService();
		es.execute(this);
	}

	/**
	 * Create the entity corresponding to this agent instance.
	 * This can be overriden by subclasses to return a different group member.
	 */
	@Override
	public ACDMember getAgentInstance(String agentName) throws AgentNotCreatedException, InstantiationException, IllegalAccessException {
		return (ACDMember) getAgentClass(agentName).newInstance();
	}

	/**
	 * Clear the last agent accessed if it is the given agent.
	 *
	 * @param agentName the name of the agent being changed
	 */
	private void clearAgentCache(String agentName) {
		if ((agentName!=null) && (agentName.equals(lastAskedGetAgentName))) {
			clearAgentCache();
		}
	}
	/**
	 * Clear the last agent accessed.
	 */
	private void clearAgentCache() {
		lastAskedGetAgentName = null;
        lastAskedGetAgent = null;
	}

	/**
	 * Create an agent, add to agent collections and return an `ACDMember`,
	 * using `getAgentInstance`.
	 * Notifies `creationListener` of agent creation.
	 */
	@Override
	public ACDMember createAgent(String agentName) throws AgentNotCreatedException {

		try {
		    if (creationListener!=null) {
		    	creationListener.onCreateAgent(this,agentName);
		    }
			clearAgentCache(agentName);
			log.info("Factory Creating agent "+agentName);
			ACDMember agent=getAgentInstance(agentName);
			if (agent==null) {
				return null;
			}
			agentsByName.put(agentName, agent);
			agent.setName(agentName);
			prepareAgent(agent);
			return agent;
		} catch (InstantiationException e) {
			log.log(Level.SEVERE, "Could not instantiate new agent "+agentName, e);
		} catch (IllegalAccessException e) {
			log.log(Level.SEVERE, "Could not instantiate new agent "+agentName, e);
		}
        return null;
	}

	/**
	 * Get the named agent, creating it if it does not exist.
	 * @return null, the existing agent or a new agent.
	 */
	@Override
	public ACDMember getOrCreateAgent(String agentName) throws AgentNotCreatedException {

		/* Agent name can be SIP/123 and not the actual agent name */

		boolean noRelease = ACDFactoryHelper.isNoRelease(agentName);
		log.info("Getting agent for "+agentName+" "+noRelease);
		agentName=ACDFactoryHelper.agentNameFromName(agentName);
		if (!ACDFactoryHelper.isValidAgentName(agentName))
			throw new IllegalStateException("Attempt to create invalid agent: "+agentName);
		ACDMember agent=null;
		boolean created=false;
		agent=(ACDMember) agentsByName.get(agentName);
		if (agent==null) {
			agent=createAgent(agentName);
			created=true;
		}

		if (agent!=null && created && noRelease) {
			log.info("Agent has noRelease");
			agent.setNoRelease(noRelease);
		}
		return agent;
	}

	/**
	 * Add logger and set factory.
	 * @param agent
	 */
	@Override
	public void prepareAgent(ACDMember agent) {
		agent.setLogger(log);
		agent.setFactory(this);
	}

	/**
	 * Unregister agent from collections on factory.
	 * @param agent
	 */
	@Override
	public void removeAgent(ACDMember agent) {
		if (agent==null) {
			return;
		}
		log.info("Removing "+agent);
		registerAgentByDevice(agent,null);
		registerAgentByExtensionAndContext(agent,null);
		Iterator<String> it=agentsByOutboundCallerID.keySet().iterator();
		while (it.hasNext()) {
			if (agentsByOutboundCallerID.get(it.next())==agent)
				it.remove();
		}
		agentsByName.remove(agent.getName());
	}

	/**
	 * Note in this implementation getAgent will return null
	 * if the agent does not exist.
	 * @param name - the agent or interface name
	 * @return the result of the agent lookup
	 */
	@Override
	public ACDMember getAgent(String name) {
		return getAgent(name,true);
	}
    @Override
    public ACDMember getAgent(String name, boolean lookup) {
        if (name == null) return null;
        if (!lookup) return realGetAgent(name, false);
        if (name.equals(lastAskedGetAgentName)) return lastAskedGetAgent;
        this.lastAskedGetAgentName = name;
        this.lastAskedGetAgent = realGetAgent(name, lookup);
        return this.lastAskedGetAgent;
    }
	/**
	 * Note in this implementation getAgent will return null
	 * if the agent does not exist, unless this is the LINE agent in which case
	 * it will be created.
	 * @param name the agent or interface name
	 * @return the result of the agent lookup
	 */
	private ACDMember realGetAgent(String name, boolean lookup) {
		name = ACDFactoryHelper.agentNameFromName(name);

		if ("LINE".equals(name)) { // Ensure there is a "LINE" agent.
			try {
				return getOrCreateAgent("LINE");
			} catch (AgentNotCreatedException e) {
			}
		}
		if (ACDFactoryHelper.logAgents && agentsByDevice.size()<10)
			log.info("Agents by interface: "+agentsByDevice);

		ACDMember agent=null;
		if (name.startsWith("Local/")) {
			if (ACDFactoryHelper.logAgents && agentsByExtensionAndContext.size()<10)
				log.info("Agents by extenandcontext: "+agentsByExtensionAndContext);
			// Check extension and context
			String extenAndContext=name.substring(6);
			agent = getAgentByExtensionAndContext(extenAndContext);
			if (agent!=null)
				return agent;
		}

		if (lookup) {
			agent = getAgentByDevice(Device.make(name));
			if (agent!=null)
				return agent;
		}

		// Check agent name
		agent=(ACDMember) agentsByName.get(name);
		return agent;
	}

	/**
	 * Set a description on the passed agent.
	 * @param agent
	 * @param agentDesc
	 */

	@Override
	public void describeAgent(ACDMember agent, String agentDesc) {
		agent.setDescription(agentDesc);
	}

	/**
	 * Gets the agent class of this ACDFactory, either a class passed in setAgentClass
	 * or `ACDMemberImpl`.
	 * @return the agentClass
	 */
	@Override
	public Class getAgentClass() {
		return agentClass;
	}

	/**
	 * Returns an agent class for this agent name.
	 * The default implementation returns the class returned by
	 * getAgentClass().
	 * This can be overriden in a per agent/per device mode if desired.
	 * @param agentName
	 * @return the agentClass
	 */
	@Override
	public Class getAgentClass(String agentName) {
		return agentClass;
	}

	/**
	 * Set the agent class to use.
	 * This can be an `ACDMember` class or a
	 * subclass.
	 *
	 * @param agentClass the agentClass to set
	 */
	@Override
	public void setAgentClass(Class agentClass) {
		this.agentClass = agentClass;
	}

	/**
	 * Purge all agents and clear the lookup maps.
	 */
	@Override
	public void purge() {
		log.info("Purging Factory "+this);
		lastAskedGetAgentName = null;
		lastAskedGetAgent = null;
		agentsByName.forEachValue(new TObjectProcedure<ACDMember>() {
			@Override
			public boolean execute(ACDMember agent) {
				if (agent==null)
					return true;
				agent.purge();
				return true;
			}
		});
		monitors = new THashMap<String, ACDMonitor>();
		agentsByExtensionAndContext = new THashMap<String,ACDMember>();
		agentsByDevice = new THashMap<Device, ACDMember>();
		devicesByAgent = new THashMap<ACDMember, Device>();
		agentsByOutboundCallerID = new THashMap<String, ACDMember>();
	}

	@Override
	public THashMap<String, ACDMember> getAgentsByName() {
		return agentsByName;
	}
	/**
	 * End ringing for the call's agent and, if different, its dialling agent.
	 * Ignored for calls in DTMF mode.
	 */
	@Override
	public void endRinging(Call call,boolean isLink) {
		if ((call.getFlags() & 1)>0) {
			log.info("DTMF mode: Ignoring end of ring on call "+call);
			return;
		}

		ACDMember agent = call.getAgent();
		ACDMember diallingAgent = call.getDiallingAgent();
		log.info("From call we have "+agent+" and dialling is "+diallingAgent);
		if (agent!=null)
			agent.endRinging(call,isLink);
		if (diallingAgent!=agent && diallingAgent!=null) {
			diallingAgent.endRinging(call,isLink);
		}
	}

	/**
	 * Return monitor instance.
	 */

	@Override
	public ACDMonitor getMonitor(String iface) {
		return monitors.get(iface);
	}

	/**
	 * Register monitor instance.
	 * Monitors are indexed by name.
	 */
	@Override
	public ACDMonitor registerMonitor(ACDMonitor monitor) {
		return monitors.put(monitor.getName(), monitor);
	}

	/**
	 * Release given monitor instance.
	 *
	 */
	@Override
	public ACDMonitor releaseMonitor(String monitorID) {
		return monitors.remove(monitorID);
	}

	@Override
	public void registerAgentByExtensionAndContext(ACDMember member, String extensionAndContext) {
		if (member==null) {
			log.warning("Attempt to register null agent at "+extensionAndContext);
		}
		clearAgentCache();
		if (extensionAndContext!=null && agentsByExtensionAndContext.get(extensionAndContext)==member) {
			log.info("Agent "+member+" already available at "+extensionAndContext);
			return;
		}

		log.info("Registering "+member.getName()+" as available at "+extensionAndContext);
		Helper.stack(log);
		if (extensionAndContext!=null) {
			ACDMember oldMember=(ACDMember) agentsByExtensionAndContext.remove(extensionAndContext);
			if (oldMember!=null && !oldMember.equals(member)) {
				if (extensionAndContext.equals(oldMember.getExtensionAndContext())) {
					log.info("Unregistering old member "+oldMember+" from exten "+extensionAndContext);
					oldMember.setExtensionAndContext(null);
				} else {
					log.warning("Extension mismatch: "+extensionAndContext+" "+oldMember.getExtensionAndContext());
				}
			}
		}
		Iterator<String> it=agentsByExtensionAndContext.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			ACDMember candMember = agentsByExtensionAndContext.get(key);
			if (candMember!=member)
				continue;
			if (key.equals(extensionAndContext))
				return;
			it.remove();
			break;
		}
		if (extensionAndContext!=null) {
			agentsByExtensionAndContext.put(extensionAndContext, member);
			member.setExtensionAndContext(extensionAndContext);
		}
	}

	@Override
	public ACDMember getAgentByExtensionAndContext(String extensionAndContext) {
		ACDMember ret = agentsByExtensionAndContext.get(extensionAndContext);
		if (ret!=null) {
			return ret;
		}
		return getAgentByDevice(Device.make("Local/"+extensionAndContext));
	}

	@Override
	public void registerAgentByOutboundCallerID(ACDMember member, String callerID) {
		ACDMember candMember=null;
		ACDMember lineAgent=null;
		clearAgentCache();
		if (member==null) {
			log.info("Attempt to register null agent at "+callerID);
			if (callerID!=null) {
				candMember = agentsByOutboundCallerID.get(callerID);
				lineAgent = getAgent("LINE");
				/** If this is `LINE` then we don't clear it */
				if (lineAgent!=null && candMember==lineAgent) {
					log.info("Leaving LINE as having callerID "+callerID);
					return;
				} else {
					log.info("Clearing callerID "+callerID);
					agentsByOutboundCallerID.remove(callerID);
					return;
				}
			}
			Helper.stack(log);
		}
		if (callerID!=null) {
			candMember = agentsByOutboundCallerID.get(callerID);
			/** Attempt to register the member on the same callerID */
			if (candMember==member) {
				log.info("Agent "+member+" already registered on "+callerID);
				return;
			}
			if (candMember!=null) {
				lineAgent = getAgent("LINE");
				if (lineAgent!=null) {
					/** Registered agent was LINE. Already registered so leave it. */
					if (candMember==lineAgent) {
						log.info("LINE already has callerID "+callerID);
						return;
					} else {
						log.info(candMember.getName()+" already on "+callerID+" - replacing with LINE.");
						member = lineAgent;
					}
				}
			}
		}
		/** Unknown callerIDs are never registered */
		if (Helper.isUnknown(callerID)) {
			log.info("Attempt to register "+member.getName()+" on unknown "+callerID);
			callerID=null;
		}
		log.info("Registering "+member.getName()+" as having callerID "+callerID);
		Iterator<String> it=agentsByOutboundCallerID.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			candMember = agentsByOutboundCallerID.get(key);
			if (candMember!=member)
				continue;
			if (key.equals(callerID))
				return;
			it.remove();
			break;
		}
		if (callerID!=null) {
			agentsByOutboundCallerID.put(callerID, member);
		}
	}

	@Override
	public ACDMember getAgentByOutboundCallerID(String callerID) {
		return agentsByOutboundCallerID.get(callerID);
	}

	@Override
	public void registerAgentByDevice(ACDMember member, Device device) {
		if (member==null) {
			log.warning("Attempt to register null agent on "+device);
		} else {
			log.info("Registering "+member.getName()+" as listening on "+device);
		}
		clearAgentCache();
		Helper.stack(log);
		if (device!=null && agentsByDevice.get(device)==member) {
			log.info("Agent "+member+" already listening on "+device.getFullDeviceID());
			Device storedDevice = devicesByAgent.get(member);

			if (storedDevice!=null) {
				/** This can determine if the device and stored device differ */
				int better = device.isBetterThan(storedDevice);
				switch (better) {
					case 0:
						log.info("Stored device "+storedDevice.getFullDeviceID()+" is different.");
						break;
					case 1:
						log.info("Stored device "+storedDevice.getFullDeviceID()+" is the same.");
						return;
					case 2:
						log.info("Stored device "+storedDevice.getFullDeviceID()+" is better.");
						return;
					case 3:
						log.info("Stored device "+storedDevice.getFullDeviceID()+" is worse.");
						/** Stored one is worse so replace it */
						break;
					case 4:
						log.info("Stored device "+storedDevice.getFullDeviceID()+" is subtly different.");
						break;
					default:
						break;
				}
			}
		}

		/** If we're trying to replace agent we warn if it's different */
		if (device!=null) {
			ACDMember oldMember=agentsByDevice.remove(device);
			devicesByAgent.remove(oldMember);
			if (oldMember!=null && !oldMember.equals(member)) {
				if (device.equals(oldMember.getDevice())) {
					/** Old member has the same device */
					log.info("Unregistering old member "+oldMember+" from "+device);
					oldMember.setDevice(null,true);
				} else {
					log.warning("Device mismatch: "+device+" "+oldMember.getDevice());
				}
			}
		}
		Iterator<Device> it=agentsByDevice.keySet().iterator();
		while (it.hasNext()) {
			Device key = it.next();
			ACDMember candMember = agentsByDevice.get(key);
			if (candMember!=member)
				continue;
			/** Remove other entries for the same agent */
			devicesByAgent.remove(candMember);
			it.remove();
		}

		if (member==null) {
			log.info("Device "+device+" cleared.");
			return;
		}
		if (device==null) {
			log.info("Interfaces for "+member.getName()+" cleared.");
			return;
		}
		agentsByDevice.put(device, member);
		devicesByAgent.put(member, device);

	}

	@Override
	public ACDMember getAgentByDevice(Device device) {
		if (device==null) {
			return null;
		}
		return (ACDMember) agentsByDevice.get(device);
	}

	@Override
	public Logger getLogger() {
		return log;
	}

	@Override
	public void setLogger(Logger log) {
		this.log=log;
		agentsByName.forEachValue(new TObjectProcedure<ACDMember>() {
			@Override
			public boolean execute(ACDMember agent) {
				if (agent==null)
					return true;
				agent.setLogger(log);
				return true;
			}
		});
	}

	@Override
	public THashMap<String, ACDMonitor> getMonitors() {
		return monitors;
	}

	/**
	 * Cleanup task that ensures `agentsByName` and `agentsByDevice`
	 * contain mutually consistent data.
	 */
	@Override
	public void checkAgentDevices() {
		/** Run through declared agents */
		agentsByName.forEachValue(new TObjectProcedure<ACDMember>() {
			@Override
			public boolean execute(ACDMember agent) {
				if (agent==null)
					return true;
				Device device = agent.getDevice();
				if (device==null)
					return true;
				ACDMember testAgent = getAgentByDevice(device);
				if (testAgent==agent)
					return true;
				if (testAgent==null) {
					log.warning("DEVICE MISMATCH Agent "+agent+" has device "+device+" but is not in agentsByDevice - adding.");
				} else {
					log.warning("DEVICE MISMATCH Agent "+agent+" has device "+device+" but agentsByDevice has "+testAgent+" - replacing.");
				}
				registerAgentByDevice(agent,agent.getDevice());
				return true;
			}
		});

		/** Run through agents allocated by interface name */
		new THashMap<Device, ACDMember>(agentsByDevice).forEachEntry(new TObjectObjectProcedure<Device, ACDMember>() {
			@Override
			public boolean execute(Device storedDevice, ACDMember agent) {
				if (storedDevice==null)
					return true;
				if (agent==null)
					return true;

				if (agent.getDevice()==null) {
					if (storedDevice.equals(agent.getDevice()))
						return true;
					log.warning("DEVICE MISMATCH Agent "+agent+" has device "+agent.getDevice()+" but agentsByDevice has "+storedDevice);
					log.info("Unregistering "+storedDevice);
					registerAgentByDevice(null, storedDevice);
				} else {
					/** This can determine if the device and stored device differ */
					int better = agent.getDevice().isBetterThan(storedDevice);
					/** See if we have a new device as against what the agent says */
					boolean reregister = false;
					switch (better) {
						case 0:
							log.warning("DEVICE MISMATCH DIFFERENT Agent "+agent+" has device "+agent.getDevice().getFullDeviceID()+" but agentsByDevice has "+storedDevice.getFullDeviceID());
							reregister = true;
							break;
						case 2:
							log.warning("DEVICE MISMATCH BETTER Agent "+agent+" has device "+agent.getDevice().getFullDeviceID()+" but agentsByDevice has "+storedDevice.getFullDeviceID());
							reregister = true;
							break;
						case 4:
							log.warning("DEVICE MISMATCH BOTHDIFF Agent "+agent+" has device "+agent.getDevice().getFullDeviceID()+" but agentsByDevice has "+storedDevice.getFullDeviceID());
							reregister = true;
							break;
						default:
							break;
					}
					if (reregister) {
						log.info("Unregistering "+storedDevice);
						registerAgentByDevice(null, storedDevice);
						log.info("Reregistering "+storedDevice);
						registerAgentByDevice(agent, agent.getDevice());
					}
				}
				storedDevice.equals(agent.getDevice());
				return true;
			}
		});
	}

	/**
	 * Periodically check agent devices for consistency.
	 */
	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(60000);
				synchronized (synch) {
					checkAgentDevices();
				}
			} catch (Exception e) {
				log.log(Level.SEVERE,"Exception while checking devices",e);
			}
		}
	}

	public static void main(String[] args) {
		Logger log = Logger.getLogger("TestLog");
		System.out.println(ACDFactoryHelper.isValidDevice(Device.make("SIP/12345"),true,true,true,log));
	}

	@Override
	public void setSynch(Object s) {
		this.synch = s;
	}

	@Override
	public Object getSynch() {
		return synch;
	}

}
