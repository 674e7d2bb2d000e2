/*
 * Wraps a replaceable Channel and forwards every Channel, PrivilegedChannel and Notifier call to
 * it, so other code can keep one stable object while setCore swaps the state behind it. The
 * constructor starts from a new ChannelImpl built with the given manager client and logger. All
 * channel state lives in the core; the wrapper holds only the current core, its logger and a
 * serial number that toString appends. Methods of the privileged and notifier interfaces reach the
 * core through a cast, while the rest go through the Channel type.
 */
package com.evdelix.acd.channel;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.util.Key;
import com.evdelix.util.Notifier;

import java.util.logging.Logger;

/**
 * equals, hashCode and compareTo all forward to the current core, so the wrapper hashes and orders
 * as that core does, and after setCore its hash can change; an instance kept in a hashed
 * collection across a swap may then not be found where it was stored.
 */
public class CoredChannel implements Channel, PrivilegedChannel, Notifier {
	/**
	 * Every forwarding method dereferences this, so passing null to setCore makes each later call
	 * throw NullPointerException.
	 */
	Channel core;
	Logger log;
	/**
	 * Shared by all wrappers and bumped by each construction: the first wrapper gets coreID 0, the
	 * next 1, and so on. coreID is fixed when the wrapper is built and setCore does not change it.
	 */
	static int nextCoreID=0;
	final int coreID=nextCoreID++;
	
	public CoredChannel(ManagerClient mc, Logger log) {
		this.core=new ChannelImpl(mc,log);
		this.log=log;
	}

	/**
	 * Only the reference is swapped and nothing is copied, so caller, agent, flags and listeners
	 * set earlier stay with the old core while every getter now answers from the new one. The log
	 * message is built before the assignment, so it prints the old core's name with this wrapper's
	 * serial, followed by the new core.
	 */
	public void setCore(Channel core) {
		log.info(this+" setting core to "+core);
		this.core=core;
	}

	public Channel getCore() {
		return core;
	}

	public void release() {
		core.release();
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
	 * Sets the logger on both the wrapper and the current core; a core installed later by setCore
	 * keeps whatever logger it already had.
	 */
	public void setLogger(Logger log) {
		this.log=log;
		core.setLogger(log);
	}

	public ACDCaller getACDCaller() {
		return core.getACDCaller();
	}

	public void setACDCaller(ACDCaller caller) {
		core.setACDCaller(caller);
	}

	public int compareTo(Object arg0) {
		return core.compareTo(arg0);
	}

	public boolean equals(Object other) {
		return core.equals(other);
	}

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

	public ACDMember getRingingAgent() {
		return core.getRingingAgent();
	}

	public ACDMember getConnectedAgent() {
		return core.getConnectedAgent();
	}

	public String getCallerIDFromDial() {
		return core.getCallerIDFromDial();
	}

	public void setCallerIDFromDial(String diallingCallerID) {
		core.setCallerIDFromDial(diallingCallerID);
	}

	public String report() {
		return core.report();
	}

	public ACDCaller getRingingCaller() {
		return core.getRingingCaller();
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

	public int hashCode() {
		return core.hashCode();
	}
	
	/**
	 * Appends a percent sign and the wrapper serial, so a core printing as SIP/100-1 inside the
	 * third wrapper built shows as SIP/100-1%2, which tells apart wrappers that hold the same
	 * core.
	 */
	public String toString() {
		return core.toString()+"%"+coreID;
	}

	public ChannelFactory getFactory() {
		return core.getFactory();
	}

	public void setFactory(ChannelFactory factory) {
		core.setFactory(factory);
	}

	public void setReplacedACDCaller(ACDCaller caller) {
		core.setReplacedACDCaller(caller);
	}

	public ACDCaller getReplacedACDCaller() {
		return core.getReplacedACDCaller();
	}

	public void setOtherLocalChannel(Channel channel) {
		core.setOtherLocalChannel(channel);
	}

	public Channel getOtherLocalChannel() {
		return core.getOtherLocalChannel();
	}

	public void setLinked(boolean linked) {
		core.setLinked(linked);
	}

	public boolean isLinked() {
		return core.isLinked();
	}

	public Call getCall() {
		return core.getCall();
	}

	public void setCall(Call call) {
		core.setCall(call);
	}

	public String getGroupName() {
		return core.getGroupName();
	}

	public String getGroupValue() {
		return core.getGroupValue();
	}

	public void setGroupName(String name) {
		core.setGroupName(name);
	}

	public void setGroupValue(String value) {
		core.setGroupValue(value);
	}

	public int getSuitableForDevice() {
		return core.getSuitableForDevice();
	}

	public void setSuitableForDevice(int isSuitable) {
		core.setSuitableForDevice(isSuitable);	
	}

	public boolean isRenamed() {
		return core.isRenamed();
	}

	public void setRenamed(boolean renamed) {
		core.setRenamed(renamed);
	}

	public void setLocalChannel(boolean isLocal) {
		core.setLocalChannel(isLocal);		
	}

	public boolean isDroppingForSipTransfer() {
		return core.isDroppingForSipTransfer();
	}

	public void setDroppingForSipTransfer(boolean isDropping) {
		core.setDroppingForSipTransfer(isDropping);		
	}

	public void setIgnoreNextNewexten(boolean ignore) {
		core.setIgnoreNextNewexten(ignore);
	}

	public boolean isIgnoreNextNewexten() {
		return core.isIgnoreNextNewexten();
	}

	public boolean wasBlindTransferred() {
		return core.wasBlindTransferred();
	}

	public void setBlindTransferred(boolean blindTransferred) {
		core.setBlindTransferred(blindTransferred);
	}

	/**
	 * Casts the core to PrivilegedChannel; a core that does not implement it throws
	 * ClassCastException here, not when it was installed.
	 */
	public void setChannelAgent(ACDMember agent) {
		((PrivilegedChannel)core).setChannelAgent(agent);
	}

	public ACDMember getChannelAgent() {
		return ((PrivilegedChannel)core).getChannelAgent();
	}

	public ACDCaller getChannelCaller() {
		return ((PrivilegedChannel)core).getChannelCaller();
	}

	public void setChannelCaller(ACDCaller caller) {
		((PrivilegedChannel)core).setChannelCaller(caller);
	}

	public Object consume(Object other) {
		return core.consume(other);
	}

	public Key releaseKey(Object requester) {
		return core.releaseKey(requester);
	}

	public Key makeKey(Object requester) {
		return core.makeKey(requester);
	}

	public Key searchKey(Object requester) {
		return core.searchKey(requester);
	}

	/**
	 * Also needs a PrivilegedChannel core.
	 */
	public void disconnect() {
		((PrivilegedChannel)core).disconnect();
	}

	/**
	 * Listener calls cast the core to Notifier and keep the listeners on the core, so listeners
	 * added before setCore are not carried over to the new core.
	 */
	public void notifyListener(Object listener, Object[] params) {
		((Notifier)core).notifyListener(listener, params);
	}

	public void addListener(Object listener) {
		((Notifier)core).addListener(listener);
	}

	public void removeListener(Object listener) {
		((Notifier)core).removeListener(listener);
	}

	public void addDialParameter(String dialstring) {
		core.addDialParameter(dialstring);
	}

	public Object getDialParameters() {
		return core.getDialParameters();
	}

	public String getCallerIDNameFromNewchannel() {
		return core.getCallerIDNameFromNewchannel();
	}

	public void setCallerIDNameFromNewchannel(
			String callerIDNameForOutbound) {
		core.setCallerIDNameFromNewchannel(callerIDNameForOutbound);
	}

	public void setCallerIDNameFromNewCallerID(String callerIDName) {
		core.setCallerIDNameFromNewCallerID(callerIDName);
	}

	public String getCallerIDNameFromNewCallerID() {
		return core.getCallerIDNameFromNewCallerID();
	}

	public String getFirstCallerIDNameFromNewCallerID() {
		return core.getFirstCallerIDNameFromNewCallerID();
	}

	public void setReleased(boolean b) {
		core.setReleased(b);
	}

	public boolean isReleased() {
		return core.isReleased();
	}

	public void setReleaseChannel(Channel oldChannel) {
		((PrivilegedChannel)core).setReleaseChannel(oldChannel);
	}

	public Channel getReleaseChannel() {
		return ((PrivilegedChannel)core).getReleaseChannel();
	}	
}
