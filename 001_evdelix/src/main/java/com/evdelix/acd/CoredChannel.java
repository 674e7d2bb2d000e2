/*
 * A Channel wrapper that forwards almost every call to a core Channel, which setCore can replace
 * so that several wrappers share one underlying channel state. equals and hashCode depend only on
 * the core, so two wrappers holding the same core count as one map key. onRelease, setACDCaller
 * and consume hand the wrapper itself to a ChannelImpl core as an extra argument; any other core
 * gets the plain interface call.
 */
package com.evdelix.acd;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.util.SHashMap;

import java.util.Collection;
import java.util.logging.Logger;

public class CoredChannel implements Channel {

	/**
	 * Starts as a new ChannelImpl made in the constructor. After setCore, every delegated getter
	 * reads the new core's state instead.
	 */
	Channel core;
  	
	public Logger log = Logger.getLogger("CoredChannel");

	public CoredChannel(ManagerClient mc) {
		this.core = new ChannelImpl(mc);
	}

	/**
	 * The hash code follows the core, so a wrapper already stored as a hash key gets a different
	 * hash once its core is replaced.
	 */
	public void setCore(Channel core) {
		this.log.info("" + this + " setting core to " + core);
		this.core = core;
	}

	public Channel getCore() {
		return core;
	}

	/**
	 * A ChannelImpl core receives this wrapper as an extra argument; any other core is released
	 * through the plain interface method.
	 */
	public void onRelease() {
		if (core instanceof ChannelImpl) {
			((ChannelImpl) core).onRelease(this);
		} else {
			core.onRelease();
		}
	}

	public String getID() {
		return core.getID();
	}

	public void setID(String id) {
		core.setID(id);
	}

	public int getNumericID() {
		return core.getNumericID();
	}

	/**
	 * Sets the logger on both the wrapper and its core, so both log to the same place.
	 */
	public void setLogger(Logger log) {
		this.log = log;
		core.setLogger(log);
	}

	public ACDCaller getACDCaller() {
		return core.getACDCaller();
	}
	
	public Channel asKey() {
		return core.asKey();
	}

	/**
	 * Fix up backpointers
	 */
	public void setACDCaller(ACDCaller caller) {
		// Same split as onRelease: a ChannelImpl core receives this wrapper together with the
		// caller.
		if (core instanceof ChannelImpl) {
			((ChannelImpl) core).setACDCaller(caller, this);
		} else {
			core.setACDCaller(caller);
		}
	}

	public int compareTo(Object arg0) {
		return core.compareTo(arg0);
	}

	/**
	 * o is typed CoredChannel, so the call below resolves to the equals(CoredChannel) overload and
	 * does not recurse into this method. Anything that is not a CoredChannel, even a bare core, is
	 * unequal.
	 */
	public boolean equals(Object other) {
		if (other == null) {
			return false;
		}

		if (other instanceof CoredChannel) {
			CoredChannel o = (CoredChannel) other;
			return equals(o);
		}

		return false;
	}

	/**
	 * Compares cores by reference: two wrappers are equal exactly when they hold the same core
	 * object, whatever IDs were set before.
	 */
	public boolean equals(CoredChannel o) {
		if (o == null) {
			return false;
		}

		if (o.getCore() == this.core) {
			return true;
		}

		return false;
	}

	/**
	 * Now we implement a delegate pattern
	 */

	public ACDCaller getDiallerProbeByProbeChannel() {
		return core.getDiallerProbeByProbeChannel();
	}

	public void setDiallerProbeByProbeChannel(ACDCaller diallerProbe) {
		core.setDiallerProbeByProbeChannel(diallerProbe);
	}

	public ACDCaller getProbeByProbeChannel() {
		return core.getProbeByProbeChannel();
	}

	public void setProbeByProbeChannel(ACDCaller probe) {
		core.setProbeByProbeChannel(probe);
	}

	public ACDCaller getProbeByAgentChannel() {
		return core.getProbeByAgentChannel();
	}

	public void setProbeByAgentChannel(ACDCaller probeByAgentChannel) {
		core.setProbeByAgentChannel(probeByAgentChannel);
	}

	public ACDCaller getProbeByCallerChannel() {
		return core.getProbeByCallerChannel();
	}

	public void setProbeByCallerChannel(ACDCaller probeByCallerChannel) {
		core.setProbeByCallerChannel(probeByCallerChannel);
	}

	public Object getRingingAgents() {
		return core.getRingingAgents();
	}

	public void endRingingAgent(ACDMember ringingAgent) {
		core.endRingingAgent(ringingAgent);
	}

	public void setRingingAgent(ACDMember ringingAgent, boolean sure) {
		core.setRingingAgent(ringingAgent, sure);
	}

	public ACDMember getConnectedAgent() {
		return core.getConnectedAgent();
	}

	public String getRingingCallerID() {
		return core.getRingingCallerID();
	}

	public void setRingingCallerID(String ringingCallerID) {
		core.setRingingCallerID(ringingCallerID);
	}

	public String report() {
		return core.report();
	}

	public ACDCaller getRingingCaller() {
		return core.getRingingCaller();
	}

	public void setRingingCaller(ACDCaller ringingCaller) {
		core.setRingingCaller(ringingCaller);
	}

	public boolean isRingingSure() {
		return core.isRingingSure();
	}

	public void setRingingSure(boolean ringingSure) {
		core.setRingingSure(ringingSure);
	}

	public boolean isLocalChannel() {
		return core.isLocalChannel();
	}

	public boolean isDeprecatedAgentChannel() {
		return core.isDeprecatedAgentChannel();
	}

	public void setUnlinkedChannel(Channel unlinked, long time) {
		core.setUnlinkedChannel(unlinked, time);
	}

	public void setUnlinkedChannel(Channel unlinked) {
		core.setUnlinkedChannel(unlinked);
	}

	public Channel getUnlinkedChannel() {
		return core.getUnlinkedChannel();
	}

	public ManagerClient getManagerClient() {
		return core.getManagerClient();
	}

	public void setManagerClient(ManagerClient managerClient) {
		core.setManagerClient(managerClient);
	}

	public int getQueuedEnd() {
		return core.getQueuedEnd();
	}

	public void setQueuedEnd(int queuedEnd) {
		core.setQueuedEnd(queuedEnd);
	}

	public void setPausedAgent(ACDMember pausedAgent) {
		core.setPausedAgent(pausedAgent);
	}

	public ACDMember getPausedAgent() {
		return core.getPausedAgent();
	}

	public void setUnlinkTime(long time) {
		core.setUnlinkTime(time);
	}

	public long getUnlinkTime() {
		return core.getUnlinkTime();
	}

	/**
	 * Demonstration of shared cores. cc2 sets ID CC2 on its own core, then takes cc1's core, after
	 * which cc2.getID() returns ID1 and cc2 equals cc1 with the same hash. The second println
	 * shows whether the map finds cc1's entry through cc2.
	 */
	public static void main(String[] args) {
		CoredChannel cc1 = new CoredChannel(null);
		CoredChannel cc2 = new CoredChannel(null);
		cc1.setID("ID1");
		cc2.setID("CC2");
		SHashMap map = new SHashMap("Dummy");
		map.put(cc1, "String 1");
		cc2.setCore(cc1.getCore());
		System.out.println(map.containsKey(cc1));
		System.out.println(map.containsKey(cc2));
	}

	/**
	 * Keeps hashCode consistent with equals: equal wrappers share a core and so share a hash.
	 */
	public int hashCode() {
		return this.core.hashCode();
	}

	/**
	 * Prints as the core, so wrappers sharing a core look identical in logs.
	 */
	public String toString() {
		return this.core.toString();
	}
	
	/**
	 * Same dispatch as onRelease: a ChannelImpl core receives this wrapper alongside the defunct
	 * channel.
	 */
	public void consume(Channel defunct) {
		if (core instanceof ChannelImpl) {
			((ChannelImpl) core).consume(defunct, this);
		} else {
			core.consume(defunct);
		}
	}

	public void addedToList(Object c) {
		core.addedToList(c);		
	}

	public void removedFromList(Object c) {
		core.removedFromList(c);		
	}

	public Collection getListed() {
		return core.getListed();
	}

	public String getListedString() {
		return core.getListedString();
	}

	public ACDFactory getFactory() {
		return core.getFactory();
	}

	public void setFactory(ACDFactory factory) {
		core.setFactory(factory);
	}

  public void setReplacedACDCaller(ACDCaller caller) {
    core.setReplacedACDCaller(caller);
  }

  public ACDCaller getReplacedACDCaller() {
    return core.getReplacedACDCaller();
  }

  public void setOtherLocalChannel(Channel chan) {
    core.setOtherLocalChannel(chan);
  }

  public Channel getOtherLocalChannel() {
    return core.getOtherLocalChannel();
  }

  /* (non-Javadoc)
   * @see com.evdelix.acd.Channel#setLinked(boolean)
   */
  public void setLinked(boolean linked) {
    core.setLinked(linked);    
  }

  /* (non-Javadoc)
   * @see com.evdelix.acd.Channel#isLinked()
   */
  public boolean isLinked() {
    return core.isLinked();
  }

	/* (non-Javadoc)
	 * @see com.evdelix.acd.Channel#getCall()
	 */
	public ACDCall getCall() {
		return core.getCall();
	}

	/* (non-Javadoc)
	 * @see com.evdelix.acd.Channel#setCall(com.evdelix.acd.ACDCall)
	 */
	public void setCall(ACDCall call) {
		core.setCall(call);
	}

	/* (non-Javadoc)
	 * @see com.evdelix.acd.Channel#getGroupName()
	 */
	public String getGroupName() {
		return core.getGroupName();
	}

	/* (non-Javadoc)
	 * @see com.evdelix.acd.Channel#getGroupValue()
	 */
	public String getGroupValue() {
		return core.getGroupValue();
	}

	/* (non-Javadoc)
	 * @see com.evdelix.acd.Channel#setGroupName(java.lang.String)
	 */
	public void setGroupName(String name) {
		core.setGroupName(name);		
	}

	/* (non-Javadoc)
	 * @see com.evdelix.acd.Channel#setGroupValue(java.lang.String)
	 */
	public void setGroupValue(String value) {
		core.setGroupValue(value);
	}

  /* (non-Javadoc)
   * @see com.evdelix.acd.Channel#isSuitableForDevice()
   */
  public boolean isSuitableForDevice() {
    return core.isSuitableForDevice();
  }

  /* (non-Javadoc)
   * @see com.evdelix.acd.Channel#setSuitableForDevice(boolean)
   */
  public void setSuitableForDevice(boolean isSuitable) {
    core.setSuitableForDevice(isSuitable);    
  }

  /* (non-Javadoc)
   * @see com.evdelix.acd.Channel#isRenamed()
   */
  public boolean isRenamed() {
    return core.isRenamed();
  }

  /* (non-Javadoc)
   * @see com.evdelix.acd.Channel#setRenamed(boolean)
   */
  public void setRenamed(boolean renamed) {
    core.setRenamed(renamed);
  }

}
