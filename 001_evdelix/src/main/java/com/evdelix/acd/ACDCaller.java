/*
 * Tracks one party's journey through an ACD queue. joinQueue resets the per-queue state and stamps
 * the join time, agentAnswer and setAgent record who took the call, and setCallEnded or callEnd
 * close it out. Agent and ringing details are not stored here; they are read and written through
 * the channel's ACDCall, so each accessor of that kind first checks that a channel and a call
 * exist. The reported reason combines three flags: timeout takes priority over transfer, and both
 * take priority over the stored reason. Music time accumulates only while an agent is assigned and
 * is cleared on each answer.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;

import java.util.Date;

/**
 * The ACDCaller class exists to glue events together over time and parties
 */
public class ACDCaller extends Caller implements Cloneable
{


  /** true if this caller is from an internal source */
  boolean internal = false;
  public boolean isInternal()
  {
    return this.internal;
  }
  public void setInternal(final boolean flag)
  {
    this.internal = flag;
  }

  /**
   * whether an event listener should be used for this caller
   */
  private boolean callListener = true;
  public boolean callListener()
  {
    return this.callListener;
  }
  public void setCallListener(final boolean callListener)
  {
    this.callListener = callListener;
  }
  
  boolean attendedTransfer = false;

  /* reasons a caller left the queue */
  final static public int CALLER = 0;
  final static public int AGENT = 1;
  final static public int HANGUP = 2;
  final static public int JUMPED = 3;
  final static public int TIMEDOUT = 4;
  final static public int TRANSFER = 5;
  final static public int PARKED = 6;
  /** the call should not be stored */
  final static public int DONTSTORE = 7;
  
  /** time started playing a queue music */
  long musicStart = -1;
  /** seconds played of queue music (normal case is 0) */
  double musicTime = 0;

  /** times the caller joined and left the queue */
  private long joined = UNSET;
  private long left = UNSET;

  public final static int MAX_CALLERS = 1000;

  /**
   * reason the caller left the queue, one of the reason constants or UNSET
   */
  private int reason = -1;

  /** set once the call has ended */
  private boolean recycled = false;

  /** was a caller overdue when the agent answered? */
  private boolean overdueAtAnswer = false;

  /** set when the caller is transferred */
  private boolean transferred = false;
  /** used to remember that the call was transferred at some point
   */
  boolean wasTransferred = false;

  /**
   * true for callers we have a real connection to
   */
  public boolean isRealCaller = true;

  /** a transfer is pending; cleared when an agent answers */
  private boolean pendingTransfer = false;

  /**
   * whether agent events were seen for the current queue call
   */
  private boolean hasAgentEvents = false;

  /**
   * Shared sentinel for joined, left and reason. It equals the reason field's initial -1, so a
   * fresh caller reports no reason.
   */
  public static final int UNSET = -1;

  /** the agent that answered the call */
  private ACDMember agent;

  /** true if the caller timed out in the queue */
  boolean timedOut = false;

  public ACDCaller(final ManagerClient client)
  {
    super(client);
  }

  public ACDCaller()
  {
  }

  /**
   * The result is derived rather than stored. A timed-out caller reports TIMEDOUT even if it was
   * also transferred, a transferred one reports TRANSFER, and only otherwise is the stored reason
   * returned. For example, after setReason(AGENT) then setTimedOut(true), this gives 4 (TIMEDOUT),
   * not 1.
   */
  public int getReason()
  {
    if (isTimedOut())
    {
      return ACDCaller.TIMEDOUT;
    }
    else if (isTransferred())
    {
      return ACDCaller.TRANSFER;
    }
    else
    {
      return reason;
    }
  }

  /**
   * Moving into TRANSFER from any other value also sets the wasTransferred flag. joinQueue's reset
   * never clears that flag, so a later setReason(UNSET) still leaves the transfer remembered.
   */
  public void setReason(final int reason)
  {
    if (doLog)
    {
      log.info(getChannel() + " Setting reason to " + reason);
    }
    final int oldReason = this.reason;
    if ((this.reason != TRANSFER) && (reason == TRANSFER))
    {
      setWasTransferred(true);
    }
    // Helper.stack is called only for a real change to a non-UNSET reason, so the reset in
    // joinQueue does not trigger it.
    if ((reason != UNSET) && (reason != oldReason) && doLog)
    {
      Helper.stack(log);
    }
    this.reason = reason;
  }

  @Override
  public String toString()
  {
    return super.toString()
             + ":" + getOQUniqueID() + ":" + getCallerID()
             + ":" + getChannel();
  }

  public long getJoined()
  {
    return joined;
  }

  public void setJoined(final long joined)
  {
    if (doLog)
    {
      log.info("Caller " + this + " Setting joined to " + joined);
    }
    this.joined = joined;
  }

  public synchronized long getLeft()
  {
    return left;
  }

  public void setLeft(final long left)
  {
    this.left = left;
  }

  public ACDMember getAgent()
  {
    return agent;
  }

  /**
   * A non-null agent freezes the caller ID, and clearing the agent with null leaves it frozen.
   * isAnswered is simply whether this field is non-null.
   */
  public void setAgent(final ACDMember agent)
  {
    if (doLog)
    {
      log.info(getChannel() + " Setting agent to " + agent);
    }
    if (agent != null)
    {
      freezeCallerID = true;
    }
    this.agent = agent;
  }

  /**
   * Normally this returns the agent channel held by this caller's call. The exception is a caller
   * with a distinct internal caller whose call lists this caller's own channel as the agent
   * channel; then the internal caller's channel is returned instead. For example, if caller X on
   * channel C has call K whose agent channel is also C, and X has internal caller Y on channel D,
   * the result is D.
   */
  public Channel getAgentChannel()
  {
    if (getChannel() == null)
    {
      return null;
    }
    if (getChannel().getCall() == null)
    {
      return null;
    }
    if ((getInternalCaller() == null)
            || (getInternalCaller() == this)
            || (getChannel().getCall().getAgentChannel() == null)
            || (!getChannel().getCall().getAgentChannel().equals(getChannel())))
    {
      return getChannel().getCall().getAgentChannel();
    }
    else
    {
      log.info("Returning internalCaller's channel ");
      return getInternalCaller().getChannel();
    }
  }

  /**
   * Does nothing when there is no channel or call, because the value lives on the call and not on
   * this object.
   */
  public void setAgentChannel(final Channel agentChannel)
  {
    if (getChannel() == null)
    {
      return;
    }
    if (getChannel().getCall() == null)
    {
      return;
    }
    if (doLog)
    {
      log.info(this + " setting agent channel to " + agentChannel);
    }
    if (doLog)
    {
      Helper.stack(log);
    }
    getChannel().getCall().setAgentChannel(agentChannel);
  }

  public boolean isAnswered()
  {
    if (getAgent() != null)
    {
      return true;
    }
    return false;
  }

  public boolean isTimedOut()
  {
    return timedOut;
  }

  public void setTimedOut(final boolean timedOut)
  {
    if (doLog)
    {
      log.info("Setting timedout to " + timedOut);
    }
    this.timedOut = timedOut;
  }

  private int acdAgents = -1;

  public int getACDAgents()
  {
    return acdAgents;
  }

  public void setACDAgents(final int busyAgents)
  {
    this.acdAgents = busyAgents;
  }

  private int working = -1;

  public int getWorking()
  {
    return working;
  }

  public void setWorking(final int simCalls)
  {
    this.working = simCalls;
  }

  String queueName;

  public String getQueueName()
  {
    return queueName;
  }

  /**
   * Entering any queue while already in one starts a fresh unique ID and freezes the caller ID.
   * The join time changes only when the name differs from the current one, so rejoining the same
   * queue keeps the old join time but still resets the per-queue state. Passing null clears the
   * queue name without a reset.
   */
  public synchronized void joinQueue(final String queueName, final Date time)
  {
    if (doLog)
    {
      log.info(getChannel() + " Setting queue name to "
               + queueName);
    }
    if (this.queueName != null)
    {
      // already in a queue: start a new unique ID for this caller
      changeOQUniqueID();
      freezeCallerID = true;
    }
    if ((queueName != null) && !queueName.equals(getQueueName()))
    {
      setJoined(time.getTime());
    }
    this.queueName = queueName;
    // A null name stops here, leaving the previous call's reason, agent and flags in place.
    if (queueName == null)
    {
      return;
    }
    // reset the per-queue state

    setCallEnded(false);
    setTimedOut(false);
    setLeft(UNSET);
    setReason(UNSET);
    setOverdueAtAnswer(false);
    setTransferred(false);
    setAgentEvents(false);
    setAgent(null);
    setTimedOut(false);
    setWorking(-1);
    setNeeded(-1);
    setACDAgents(-1);
  }

  /**
   * Clears the queue name whatever name is passed, so isInQueue then returns false for every
   * queue. The per-queue state remains until the next joinQueue.
   */
  public synchronized void leaveQueue(final String queueName)
  {
    if (doLog)
    {
      log.info(getChannel() + " Setting queue name to null");
    }
    this.queueName = null;
  }

  /**
   * A null argument always gives false, even while the caller is in no queue.
   */
  public boolean isInQueue(final String queueName)
  {
    if ((queueName != null) && queueName.equals(this.queueName))
    {
      return true;
    }
    return false;
  }

  /**
   * Records the ringing agent and channel on two calls. The first is the call attached to the
   * ringing channel, skipped when that call's caller has an internal caller. The second is this
   * caller's own call, when one exists. getDirectRingingAgent and getDirectRingingChannel read
   * these values back from the call.
   */
  public void directRinging(final ACDMember member, final Channel ringingChannel)
  {
    if (doLog)
    {
      log.info(ringingChannel + " Setting ringing agent to " + member
               + " on channel " + ringingChannel);
    }
    if ((ringingChannel != null) && (ringingChannel.getCall() != null))
    {
      final ACDCall call = ringingChannel.getCall();
      // calls of internal callers keep their agent
      if ((call.getCaller() != null) && 
              (call.getCaller().getInternalCaller() != null))
      {
        if (doLog)
        {
          log.info("Ignoring setAgent for channel " + ringingChannel
                  + " on call " + call
                  + " for INTERNAL caller " + call.getCaller());
        }
      }
      else
      {
        call.setAgent(member);
        call.setAgentChannel(ringingChannel);
      }
    }
    if ((getChannel() != null) && (getChannel().getCall() != null))
    {
      getChannel().getCall().setAgent(member);
      getChannel().getCall().setAgentChannel(ringingChannel);
    }
  }

  public ACDMember getDirectRingingAgent()
  {
    if (getChannel() == null)
    {
      return null;
    }
    if (getChannel().getCall() == null)
    {
      return null;
    }
    return getChannel().getCall().getAgent();
  }

  public Channel getDirectRingingChannel()
  {
    if (getChannel() == null)
    {
      return null;
    }
    if (getChannel().getCall() == null)
    {
      return null;
    }
    return getChannel().getCall().getAgentChannel();
  }

  @Override
  public void setChannel(final Channel channel)
  {
    if (doLog)
    {
      log.info("" + this + " setting channel to " + channel);
    }
    super.setChannel(channel);
  }

  private boolean joinedAsteriskQueue = false;

  public boolean isJoinedAsteriskQueue()
  {
    return this.joinedAsteriskQueue;
  }

  public void setJoinedAsteriskQueue(final boolean joinedAsteriskQueue)
  {
    if (doLog)
    {
      log.info(getChannel() + " Setting joinedAsteriskQueue to "
               + joinedAsteriskQueue);
    }
    this.joinedAsteriskQueue = joinedAsteriskQueue;
  }

  public boolean wasOverdueAtAnswer()
  {
    return overdueAtAnswer;
  }

  public void setOverdueAtAnswer(final boolean timedOut)
  {
    this.overdueAtAnswer = timedOut;
  }

  /**
   * number of agents needed to cover the work
   */
  private int needed = -1;

  public int getNeeded()
  {
    return needed;
  }

  public void setNeeded(final int needed)
  {
    this.needed = needed;
  }

  public boolean hasAgentEvents()
  {
    return hasAgentEvents;
  }

  public void setAgentEvents(final boolean hasAgentEvents)
  {
    this.hasAgentEvents = hasAgentEvents;
  }

  public boolean isTransferred()
  {
    return transferred;
  }

  /**
   * Setting true also sets the reason to TRANSFER, which in turn marks wasTransferred. Setting
   * false only clears this flag and leaves the reason as it was.
   */
  public void setTransferred(final boolean transferred)
  {
    if (transferred)
    {
      if (doLog)
      {
        log.info(getChannel() + " Setting transferred");
      }
      if (doLog)
      {
        Helper.stack(log);
      }
      setReason(TRANSFER);
    }
    this.transferred = transferred;
  }

  /**
   * Marks the call ended, which also sets recycled and clears joinedAsteriskQueue. It then drops
   * the agent, so isAnswered becomes false. The agent argument is read only for the log message.
   */
  public void callEnd(final ACDMonitor monitor, final ACDMember agent,
                      final Date now, final int endType)
  {
    if (doLog)
    {
      log.info(this + " End call with " + agent.getName());
    }
    setCallEnded(true);
    this.setAgent(null);
  }

  /**
   * Reopens the call by writing callEnded directly, which skips setCallEnded's log and likewise
   * leaves recycled set. It then records the agent, clears any timeout so getReason stops
   * reporting TIMEDOUT, zeroes the music time and ends a pending transfer.
   */
  public void agentAnswer(final ACDMonitor monitor,
                          final ACDMember agent, final Date now)
  {
    if (doLog)
    {
      log.info("" + this + " Agent Answer with " + agent.getName());
    }
    callEnded = false;
    this.setAgent(agent);
    setTimedOut(false);
    clearMusicTime();
    if (pendingTransfer)
    {
      setPendingTransfer(false);
    }
  }

  private boolean callEnded = false;

  public synchronized boolean isCallEnded()
  {
    return callEnded;
  }

  /**
   * Ending is one-way for recycled: nothing in this class sets it back to false.
   */
  public void setCallEnded(final boolean callEnded)
  {
    if (doLog)
    {
      log.info(this + " setting callEnded to " + callEnded);
    }
    this.callEnded = callEnded;
    if (callEnded)
    {
      recycled = true;
      setJoinedAsteriskQueue(false);
    }
  }

  @Override
  public Object clone()
    throws CloneNotSupportedException
  {
    final ACDCaller clone = (ACDCaller) super.clone();
    return clone;
  }

  boolean storable = true;

  public boolean isStorable()
  {
    return storable;
  }

  public void setStorable(final boolean storable)
  {
    this.storable = storable;
  }

  public double getRingTime()
  {
    return ringTime;
  }

  public void setRingTime(final double ringTime)
  {
    if (doLog)
    {
      log.info(this + " setting ringTime to " + ringTime);
    }
    this.ringTime = ringTime;
  }

  private double ringTime = 0.0;

  @Override
  public String dump()
  {
    return super.dump() + "\n"
             + "ACDAgents:" + getACDAgents() + ",\n"
             + "Agent:" + getAgent() + ",\n"
             + "AgentChannel:" + getAgentChannel() + ",\n"
             + "Joined:" + getJoined() + ",\n"
             + "Left:" + getLeft() + ",\n"
             + "Needed:" + getNeeded() + ",\n"
             + "QueueName:" + getQueueName() + ",\n"
             + "Reason:" + getReason() + ",\n"
             + "RingingAgent:" + getDirectRingingAgent() + ",\n"
             + "RingTime:" + getRingTime() + ",\n"
             + "Working:" + getWorking();
  }

  private String queueChannelID;

  public boolean isRecycled()
  {
    return recycled;
  }

  public boolean isPendingTransfer()
  {
    return pendingTransfer;
  }

  public void setPendingTransfer(final boolean newVal)
  {
    if (doLog)
    {
      log.info("" + this + " Setting pending transfer to " + newVal);
    }
    if(doLog) Helper.stack(log);
    pendingTransfer = newVal;
  }
  
  public ACDCaller getACDCaller()
  {
    return this;
  }

  /**
   * Timing starts only while an agent is assigned. With no agent the call is ignored, and
   * musicStart keeps its previous value.
   */
  public void musicStart()
  {
    if (doLog)
    {
      log.info("Music start for " + this);
    }
    if (getAgent() != null)
    {
      musicStart = System.currentTimeMillis();
    }
  }

  /**
   * Adds the elapsed milliseconds as seconds; for example, a start at 10,000 and a stop at 13,500
   * adds 3.5. Resetting musicStart to -1 makes a second stop add nothing.
   */
  public void musicStop()
  {
    if (doLog)
    {
      log.info("Music stop for " + this);
    }
    if ((getAgent() != null)
          && (musicStart > -1))
    {
      musicTime += (System.currentTimeMillis() - musicStart) / 1000.0;
      musicStart = -1;
    }
  }

  public double getMusicTime()
  {
    return musicTime;
  }

  public void setMusicTime(final double musicTime)
  {
    this.musicTime = musicTime;
  }

  public void clearMusicTime()
  {
    musicTime = 0;
  }

  public void onSetACDCaller(final Channel channel)
  {
  }

  public boolean wasTransferred()
  {
    return wasTransferred;
  }

  public void setWasTransferred(final boolean wasTransferred)
  {
    if (doLog)
    {
      log.info(this
               + " setting wasTransferred to "
               + wasTransferred);
    }
    this.wasTransferred = wasTransferred;
  }

  /**
   * Consulted by getAgentChannel, and by directRinging through the ringing call's caller.
   */
  private ACDCaller internalCaller;
  public void setInternalCaller(final ACDCaller caller)
  {
    this.internalCaller = caller;
  }
  public ACDCaller getInternalCaller()
  {
    return this.internalCaller;
  }
  public boolean dontHandleTransfer(ACDCaller other)
  {
    return false;
  }
  
  /**
   * The flag is stored on the channel's call. Unlike the other call-backed accessors there is no
   * null check, so a channel and a call must be present; the same holds for setAttendedTransfer.
   */
  public boolean isAttendedTransfer()
  {
    return getChannel().getCall().isAttendedTransfer();
  }
  public void setAttendedTransfer(final boolean endPoint)
  {
    if (doLog)
    {
      log.info(this
               + " setting attendedTransfer to "
               + endPoint);
    }
    getChannel().getCall().setAttendedTransfer(endPoint);
  }
  
  private boolean markedForDevice = false;
  public boolean isMarkedForDevice()
  {
    return markedForDevice;
  }
  public void setMarkedForDevice(boolean markedForDevice)
  {
    this.markedForDevice = markedForDevice;
  }

  
  
}
