/*
 * Declares what the call center keeps about one channel. This covers its group name and value, the
 * ACDCall and ACDCaller it carries, link, rename and device-suitability flags, and the ACDFactory
 * and ManagerClient it works with. Several ACDCaller slots record probe callers seen from
 * different sides of a transfer, so variables set on one channel can be found from another.
 * Ringing accessors track which ACDMember holds a claim on the channel and for which caller, and
 * isRingingSure marks whether that claim is confirmed. Unlink and queued-end accessors, the paused
 * agent and the paired Local channel cover the channel after it leaves a call, and Caller refers
 * to its channel and queued channel through this type.
 */
package com.evdelix.acd;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;

import java.util.logging.Logger;

/** 
 * 
 * Represents a member channel in the Call Center.
 * 
 * */  
public interface Channel extends Listed {
	/**
	 * The group name and value are read and set as a separate pair.
	 */
	public String getGroupName();
	public String getGroupValue();
	public void setGroupName(String groupName);
	public void setGroupValue(String groupValue);
	/**
	 * Holds the ACDCall on this channel, while getACDCaller below holds an ACDCaller.
	 */
	public ACDCall getCall();
	public void setCall(ACDCall call);
	public boolean isSuitableForDevice();
	public void setSuitableForDevice(boolean suitableForDevice);
	public boolean isRenamed();
	public void setRenamed(boolean renamed);
	public void setLinked(boolean linked);
	public boolean isLinked();
	public void setFactory(ACDFactory factory);
	public ACDFactory getFactory();
	/**
	 * Takes another Channel as input; what is taken from it is left to implementations.
	 */
	public void consume(Channel member);
	public void onRelease();
	public void setID(String channelID);
	public String getID();
	/**
	 * A numeric ID is declared alongside the string ID from setID and getID.
	 */
	public int getNumericID();
	public void setLogger(Logger log);
	public ACDCaller getACDCaller();
	public void setACDCaller(ACDCaller acdCaller);
	public Channel asKey();
	public String toString();
	/**
	 * Declared with an Object parameter rather than through a generic Comparable, so
	 * implementations must cast the argument.
	 */
	public int compareTo(Object o);
	
	/** 
	 * If another channel has completed an attended transfer, and this channel
	 * is used as the target channel, this will contain the probe channel
	 * that initially helped set up the transfer; and thus, contain the
	 * Dialler ACDCallID variable.
	 * @return ACDCaller for the Dialler probe channel, or null if not available.
	 */
	public abstract ACDCaller getDiallerProbeByProbeChannel();

	public abstract void setDiallerProbeByProbeChannel(ACDCaller diallerProbeByProbeChannel);

	/** 
	 * if we're transferring, the channel we're presently transferring with gets
	 * its variables inherited... we have to be careful to keep it up to date 
	 *
	 * Two variables on the two channels reference each other; however,
	 * the ACDCaller has been saved without its ACDCallID, so we keep
	 * it here in case we need it. */
	public abstract ACDCaller getProbeByProbeChannel();
	public abstract void setProbeByProbeChannel(ACDCaller probeByProbeChannel);

	/** If this caller has an agent probe channel, it gets its variables
	 * from a duplicate of that probe channel; but the duplicated
	 * probe channel is torn out of the DOM immediately, so we need to keep
	 * track of it where we can find it. */
	public abstract ACDCaller getProbeByAgentChannel();
	public abstract void setProbeByAgentChannel(ACDCaller probeByAgentChannel);

	/**
	 * Third probe slot, keyed by the caller channel, beside the probe-channel and agent-channel
	 * slots above.
	 */
	public abstract ACDCaller getProbeByCallerChannel();
	public abstract void setProbeByCallerChannel(ACDCaller probeByCallerChannel);

	/** an ACDAgent is ringing on this channel, and for the moment, has a soft claim on us */
	public abstract Object getRingingAgents();

	/** When you don't care which agent is removed as an error, just that one goes */
	public abstract void endRingingAgent(ACDMember member);

	/** 
	 * declare that an agent is ringing on this channel; we don't mess with
	 * the actual list and declare who it is because we want this passed up
	 * through the Asterisk wire.
	 * @param ringingAgent ACDMember of agent ringing on this channel, or null if none.
	 */
	public abstract void setRingingAgent(ACDMember ringingAgent,boolean trust);

	/** if agent is available in queue, return them */
	public ACDMember getConnectedAgent();
	
	
	/** ACD Agent Call Alerts play on Asterisk "Local" channels, so if we are monitoring the Local channel,
	 * we need to distribute that info about the upcoming call to the *real* Agent channel  */
	public abstract String getRingingCallerID();
	public abstract void setRingingCallerID(String ringingCallerID);

	/** report is sent to the CallFlow program for QUEUES; we use the ringingAgent and RingingCallerID  */
	public String report();
	/**
	 * Holds the ringing caller as an ACDCaller, next to its string form from getRingingCallerID.
	 */
	public ACDCaller getRingingCaller();
	public void setRingingCaller(ACDCaller ringingCaller);
	
	/** this channel is claimed and ringing, and we're sure of it. sometimes we have to guess
	 * because our channel claim could get usurped by an unresolved guess for another one;
	 * so we wary at all times, and especially at the end, we demand EVIDENCE.
	 */
	public abstract boolean isRingingSure();
	/**
	 * Setter for the confirmation flag that isRingingSure reads.
	 */
	public abstract void setRingingSure(boolean sure);

	/** is this an Agent Local channel; also includes located whisper channels */
	public abstract boolean isLocalChannel();

	/** is this an Agent channel that is not linked?  (waiting ringing) */
	abstract public boolean isDeprecatedAgentChannel();

	/** what would eventually be a queue channel once it gets unlinked */
	public abstract void setUnlinkedChannel(Channel nextChannel,long unlinkTime);
	/**
	 * Overload without an unlink time; setUnlinkTime and getUnlinkTime carry that time on their
	 * own.
	 */
	public abstract void setUnlinkedChannel(Channel nextChannel);
	public abstract Channel getUnlinkedChannel();
	
    public abstract ManagerClient getManagerClient();
	public void setManagerClient(ManagerClient managerClient);
	
	public abstract int getQueuedEnd();
	/**
	 * The queued end is an int, unlike the long unlink time.
	 */
	public abstract void setQueuedEnd(int queuedEndDate);
	
	/** for agent channels, we set this when the agent goes onBreak so that when they come offBreak, we remember them */
	public abstract void setPausedAgent(ACDMember pausedAgent);
	public abstract ACDMember getPausedAgent();
	/**
	 * Lets the unlink time be set apart from setUnlinkedChannel(Channel, long).
	 */
	public void setUnlinkTime(long unlinkTime);
	public long getUnlinkTime();
	/**
	 * Keeps the ACDCaller that was replaced on this channel.
	 */
	public ACDCaller getReplacedACDCaller();
	public void setReplacedACDCaller(ACDCaller replacedACDCaller);
	/**
	 * Asterisk Local channels come in two halves, and this links one Channel to its other half.
	 */
	public void setOtherLocalChannel(Channel c);
	public Channel getOtherLocalChannel();
	
	
	
}
