/*
 * Declares the state kept for one channel leg: group name and value, the attached call, device
 * suitability, link, rename and release flags, the owning factory and manager client, and callers
 * bound to it in several probe roles. Through its parent interfaces it is also keyed, consumable
 * and releasable. Its identity is exposed both as a string ID and as a number. Caller ID names are
 * held separately by source: dial, new channel and new caller ID.
 */
package com.evdelix.acd.channel;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.util.Consumable;
import com.evdelix.util.Keyed;
import com.evdelix.util.Release;

import java.util.logging.Logger;

public interface Channel extends LocalChannel, Keyed, Consumable, Release {
  /**
   * Codes returned by getSuitableForDevice. SUITABLE_NAMES holds each code's label at index code
   * plus one, so UNSET (-1) maps to index 0 and UNSUITABLE (1) to index 2.
   */
  public static final int SUITABILITY_UNSET = -1;
  public static final int SUITABLE = 0;
  public static final int UNSUITABLE = 1;
  public static final String[] SUITABLE_NAMES = {"UNSET","SUITABLE","UNSUITABLE"}; 
  
  
	public String getGroupName();
	public String getGroupValue();

	public void setGroupName(java.lang.String groupName);
	public void setGroupValue(java.lang.String groupValue);


	/**
	 * Return the call we attached to this leg.
	 * Nullable
	 */
	public Call getCall();
	/**
	 * The call may be null, and implementations document getCall as nullable.
	 */
	public void setCall(Call call);

	public int getSuitableForDevice();
	public void setSuitableForDevice(int suitability);

	/**
	 * True when we renamed this channel outside of setID()
	 */
	public boolean isRenamed();
	public void setRenamed(boolean renamed);

	public void setLinked(boolean linked);
	public boolean isLinked();

	public ChannelFactory getFactory();

	public void setFactory(ChannelFactory factory);
  
	
	@Override
	public void release();
	public String getID();
    public void setID(String id);
  
	public int getNumericID();
 
  public void setLogger(Logger log);
  public ACDCaller getACDCaller();
  public void setACDCaller(ACDCaller acdCaller);
  @Override
  public String toString();
  
  public int compareTo(Object arg0);
  
  /**
   * Each getter and setter pair binds one ACDCaller to this channel in a single role: dialler
   * probe, probe, agent-side probe or caller-side probe.
   */
  public ACDCaller getDiallerProbeByProbeChannel();
  public void setDiallerProbeByProbeChannel(ACDCaller caller);
  
  public ACDCaller getProbeByProbeChannel();
  public void setProbeByProbeChannel(ACDCaller caller);
  public ACDCaller getProbeByAgentChannel();
  public void setProbeByAgentChannel(ACDCaller caller);
  
  /**
   * @see ACDCaller
   */
  public ACDCaller getProbeByCallerChannel();
  public void setProbeByCallerChannel(ACDCaller caller);
  
  public ACDMember getRingingAgent();
  public ACDMember getConnectedAgent();
  
  public String getCallerIDFromDial();

  public void setCallerIDFromDial(String callerIDFromDial);
  public String report();

  public ACDCaller getRingingCaller();

  public boolean isRingingSure();

  public void setRingingSure(boolean ringingSure);

  /**
   * {@link #setLocalChannel}
   */
  @Override
  public boolean isLocalChannel();
  public void setLocalChannel(boolean local);

  public boolean isDeprecatedAgentChannel();

  /**
   * The two-argument form also takes a time in milliseconds alongside the unlinked channel.
   */
  public void setUnlinkedChannel(Channel channel,long whenMS);
  public void setUnlinkedChannel(Channel channel);
  public Channel getUnlinkedChannel();

  public ManagerClient getManagerClient();

  public void setManagerClient(ManagerClient managerClient);
  public int getQueuedEnd();
  public void setQueuedEnd(int id);
  public void setPausedAgent(ACDMember pausedAgent);
  public ACDMember getPausedAgent();
  /**
   * The time at which we did an unlink on local channel.
   * @param time
   */
  public void setUnlinkTime(long time);
  public long getUnlinkTime();
  public void setReplacedACDCaller(ACDCaller replacedACDCaller);
  public ACDCaller getReplacedACDCaller();
  /**
   * Links this channel to another local channel, which a later getOtherLocalChannel returns.
   */
  public void setOtherLocalChannel(Channel otherLocalChannel);
  public Channel getOtherLocalChannel();
  
  public boolean isDroppingForSipTransfer();
  public void setDroppingForSipTransfer(boolean droppingForSipTransfer);
  /**
   * @param ignoreNextNewexten
   */
  public void setIgnoreNextNewexten(boolean ignoreNextNewexten);
  public boolean isIgnoreNextNewexten();
  
  public boolean wasBlindTransferred();
  public void setBlindTransferred(boolean wasBlindTransferred);
  
  /**
   * Dial parameters are added one string set at a time but returned as a plain Object, so readers
   * need the implementation's container type.
   */
  public void addDialParameter(String dialParamSet);
  public Object getDialParameters();
  
  public String getCallerIDNameFromNewchannel();
  public void setCallerIDNameFromNewchannel(String callerIDName);
  
  /**
   * A separate getter exposes the first name set from a new caller ID, apart from the latest.
   */
  public void setCallerIDNameFromNewCallerID(String callerIDName);
  public String getCallerIDNameFromNewCallerID();
  
  public String getFirstCallerIDNameFromNewCallerID();
  
  /**
   * The released flag is set and read here, apart from the release method itself.
   */
  public void setReleased(boolean b);
  
  public boolean isReleased();
}
