/*
 * Declares the full contract for a call-distribution queue member, on top of Member's name,
 * description and logger and of Named and EndPoint. State is tracked per queue name: login with a
 * penalty and an ACDMonitor, pause, static or dynamic membership, and presented and answered
 * counts. A call moves through ringing and endRinging while it is offered, then answer and end
 * while it is connected, each taking the call and the time of the event. Implementations also hold
 * the member's Device, extension-and-context and outbound caller ID, plus an ACDMemberStats holder
 * and a wrap-up code.
 */
package com.evdelix.acd.agent;

import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.EndPoint;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.factory.ACDFactory;
import com.evdelix.acd.factory.Device;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.util.Named;

import gnu.trove.map.hash.THashMap;

import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

public abstract interface ACDMember extends Member, Named, EndPoint
{
  public static final int MAX_AGENTS = 200;
  /**
   * Device-state codes, distinct consecutive ints from 0 to 8.
   */
  public static final int DEVICE_UNKNOWN = 0;
  public static final int DEVICE_NOTINUSE = 1;
  public static final int DEVICE_INUSE = 2;
  public static final int DEVICE_BUSY = 3;
  public static final int DEVICE_INVALID = 4;
  public static final int DEVICE_UNAVAILABLE = 5;
  public static final int DEVICE_RINGING = 6;
  public static final int DEVICE_RINGINUSE = 7;
  public static final int DEVICE_ONHOLD = 8;
  /**
   * Integer pause markers: IUNPAUSED 0 and IPAUSED 1 mirror the boolean UNPAUSED and PAUSED below,
   * while INIT -1 lies outside both, so it can't be mistaken for either.
   */
  public static final int INIT = -1;
  public static final int IPAUSED = 1;
  public static final int IUNPAUSED = 0;
  public static final boolean PAUSED = true;
  public static final boolean UNPAUSED = false;
  
  public abstract boolean isLineAgent();
  
  public abstract void queuePresent(String queueName);
  
  /**
   * Per-queue overload; getPresented() and setPresented(int) further down take no queue name.
   */
  public abstract void setPresented(String queueName, int presented);
  
  public abstract int getPresented(String queueName);
  
  public abstract void setTalkStatus(int talkStatus);
  
  public abstract int getTalkStatus();
  
  public abstract ACDFactory getFactory();
  
  public abstract void setFactory(ACDFactory factory);
  
  public abstract boolean isReady();
  
  public abstract boolean isWaiting();
  
  public abstract boolean isActive();
  
  public abstract boolean isDialling();
  
  public abstract ACDCaller getLastHungup();
  
  public abstract ACDCaller getCallerForWrapTime();
  
  public abstract ACDCaller getLastHungup(String queueName);
  
  public abstract ACDCaller getLastAnswered();
  
  public abstract void setPenalty(String queueName, int penalty);
  
  public abstract void setLastHungup(ACDCaller caller);
  
  /**
   * Raw Object parameter, so implementations must cast the argument before comparing members.
   */
  public abstract int compareTo(Object other);
  
  /**
   * Pause is set per queue name; isPaused(String) reads it back and getPaused() returns a Set of
   * names.
   */
  public abstract void setPaused(boolean paused, String queueName);
  
  public abstract boolean isPaused(String queueName);
  
  public abstract boolean isPaused();
  
  public abstract boolean isRinging();
  
  public abstract int countRinging();
  
  /**
   * Map from String to ACDMonitor; setLoggedIn below supplies the monitor together with a penalty
   * and a login flag.
   */
  public abstract THashMap<String, ACDMonitor> getLoggedIn();
  
  public abstract Set<String> getPaused();
  
  public abstract boolean isLoggedIn(String queueName);
  
  public abstract boolean isLoggedIn();
  
  public abstract void setLoggedIn(boolean loggedIn, int penalty, ACDMonitor monitor);
  
  public abstract Collection<Call> getAnswered();
  
  /**
   * answer and end both return boolean and take the monitor, the call and the time of the event;
   * end adds an int reason.
   */
  public abstract boolean answer(ACDMonitor monitor, Call call, Date when);
  
  public abstract boolean end(ACDMonitor monitor, Call call, Date when, int reason);
  
  public abstract int countAnswered();
  
  public abstract int countAnswered(String queueName);
  
  public abstract int countAnswered(String queueName, double period);
  
  public abstract boolean isTalkingTo(ACDCaller caller);
  
  public abstract boolean isTalking();
  
  public abstract boolean isTalkingTo(Call call);
  
  public abstract String getACDQueueName();
  
  public abstract void setACDQueueName(String queueName);
  
  public abstract void purge();
  
  public abstract ManagerEvent getQueueMemberEvent();
  
  public abstract void setQueueMemberEvent(ManagerEvent event);
  
  /**
   * oldCall may be null; CallACDMember passes the defunct call here when a call is replaced, so
   * implementations must handle both a fresh ring and a swap.
   */
  public abstract boolean ringing(Call oldCall, Call call);
  
  /**
   * isLink separates ending because the call connected (CallACDMember passes true on connect) from
   * ending on release or disconnect (false).
   */
  public abstract boolean endRinging(Call call, boolean isLink);
  
  public abstract boolean isBeingRungBy(Call call);
  
  public abstract Object getRinging();
  
  public abstract String showCalls();
  
  public abstract void setLogger(Logger log);
  
  public abstract String getAgentExtension();
  
  public abstract String getAgentContext();
  
  public abstract Device getDevice();
  
  public abstract void setDevice(Device device, boolean update);
  
  /**
   * Current and pending extension-and-context strings have separate accessors, and
   * needsExtensionAndContext flags when one is required.
   */
  public abstract void setExtensionAndContext(String extensionAndContext);
  
  public abstract String getExtensionAndContext();
  
  public abstract void setPendingExtensionAndContext(String extensionAndContext);
  
  public abstract String getPendingExtensionAndContext();
  
  public abstract String getOutboundCallerID();
  
  public abstract void setOutboundCallerID(String outboundCallerID);
  
  public abstract void setNeedsExtensionAndContext(boolean needs);
  
  public abstract boolean needsExtensionAndContext();
  
  public abstract boolean isNoRelease();
  
  public abstract void setNoRelease(boolean noRelease);
  
  public abstract int getPresented();
  
  public abstract void setPresented(int presented);
  
  public abstract double getWrapTime();
  
  public abstract String getRingingUniqueID();
  
  public abstract void setRingingUniqueID(String uniqueID);
  
  public abstract Date getWaitingSince();
  
  public abstract Date getPausedSince();
  
  public abstract Date getLastRing();
  
  public abstract ACDMemberStats getMemberStats();
  
  public abstract void setMemberStats(ACDMemberStats stats);
  
  /**
   * Updates this member from one text line for the named queue.
   */
  public abstract void fromShowQueue(String queueName, String line);
  
  public abstract int getWrapCode();
  
  public abstract int getLastWrapCode();
  
  public abstract void setWrapCode(int wrapCode);
  
  public abstract TreeSet<String> getStaticForQueue();
  
  public abstract void setDynamic(String queueName, boolean dynamic);
  
  public abstract boolean isDynamic();
  
  public abstract boolean isDynamic(String queueName);
  
  public abstract void onAnswerWhilePaused(String queueName);
  
  public abstract Device getReceivedStateInterface();
  
  public abstract void setReceivedStateInterface(Device device);
  
  public abstract void setLoginChannel(Device device);
  
  public abstract String getCallerID();
}
