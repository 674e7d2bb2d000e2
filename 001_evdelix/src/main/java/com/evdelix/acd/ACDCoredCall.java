/*
 * Wraps an ACDCall and forwards every operation to it, starting from a fresh ACDCallImpl. Linking
 * rewires the wrappers so that several ACDCoredCall objects end up forwarding, directly or through
 * one another, to a single ACDCallImpl. getCore follows that chain to its end, and equals compares
 * those end points.
 */
package com.evdelix.acd;

import java.util.logging.Logger;

public class ACDCoredCall implements ACDCall
{
  /**
   * Either an ACDCallImpl itself or another ACDCoredCall that forwards onward.
   */
  ACDCall core;

  public ACDCoredCall()
  {
    core = new ACDCallImpl();
  }

  public ACDCaller getCaller()
  {
    return core.getCaller();
  }

  public void setCaller(final ACDCaller caller)
  {
    core.setCaller(caller);
  }

  public ACDMember getAgent()
  {
    return core.getAgent();
  }

  public void setAgent(final ACDMember agent)
  {
    core.setAgent(agent);
  }

  public Channel getAgentChannel()
  {
    return core.getAgentChannel();
  }

  public void setAgentChannel(final Channel agentChannel)
  {
    core.setAgentChannel(agentChannel);
  }

  /**
   * The new core is whatever ACDCallImpl.link returns. When other is also a wrapper, it is pointed
   * at this object, so after A.link(B) later calls on B pass through A, and A.equals(B) holds. The
   * self check must come first: linking to itself would set core to this, and getCore would then
   * recurse forever.
   */
  public ACDCall link(final ACDCall other)
  {
    if(other == this)
    {
      getLogger().info("Linking same calls - returning.");
      return this;
    }
    core = getCore().link(other);
    if (other instanceof ACDCoredCall)
    {
      getLogger().info("Setting core on other "+other + " to " + this);
      ((ACDCoredCall) other).core = this;
    }
    
    return this;
  }
  public void reset()
  {
    core.reset();
  }

  public long getID()
  {
    return core.getID();
  }

  public void setID(final long newID)
  {
    core.setID(newID);
  }

  public boolean isAnswered()
  {
    return core.isAnswered();
  }

  public void setAnswered(final boolean answered)
  {
    core.setAnswered(answered);
  }

  /**
   * Only wrappers compare equal, and only when both chains end at the same ACDCallImpl.
   */
  public boolean equals(final Object other)
  {
    if(other == null)
    {
      return false;
    }
    if (other instanceof ACDCoredCall)
    {
      final ACDCoredCall o = (ACDCoredCall) other;
      return equals(o);
    }
    return false;
  }

  public boolean equals(final ACDCoredCall o)
  {
    if(o==null)
    {
      return false;
    }
    if (o.getCore() == getCore())
    {
      return true;
    }
    return false;
  }

  /**
   * Wrappers that share one core hash alike, as equals compares those cores.
   */
  public int hashCode()
  {
    return getCore().hashCode();
  }

  public void setLogger(final Logger log)
  {
    core.setLogger(log);
  }

  public Logger getLogger()
  {
    return core.getLogger();
  }

  public void freezeAgent()
  {
    core.freezeAgent();
  }

  public void freezeOriginatingAgent()
  {
    core.freezeOriginatingAgent();
  }

  public void thawAgent()
  {
    core.thawAgent();
  }

  public void thawOriginatingAgent()
  {
    core.thawOriginatingAgent();
  }

  public boolean agentFrozen()
  {
    return core.agentFrozen();
  }

  public boolean originatingAgentFrozen()
  {
    return core.originatingAgentFrozen();
  }

  public void resetAgent()
  {
    core.resetAgent();
  }

  public ACDMember getOriginatingAgent()
  {
    return core.getOriginatingAgent();
  }

  public Channel getOriginatingAgentChannel()
  {
    return core.getOriginatingAgentChannel();
  }

  public ACDCall dial(final ACDCall other)
  {
    return core.dial(other);
  }

  public void setOriginatingAgent(final ACDMember agent)
  {
    core.setOriginatingAgent(agent);
  }

  public void setOriginatingAgentChannel(final Channel channel)
  {
    core.setOriginatingAgentChannel(channel);
  }

  /**
   * The identity hash code tells apart wrappers that share one core and so print the same core
   * text.
   */
  public String toString()
  {
    return core.toString() + ":" + System.identityHashCode(this);
  }

  /**
   * Recurses through nested wrappers and assumes every core that is not an ACDCallImpl is an
   * ACDCoredCall.
   */
  ACDCallImpl getCore()
  {
    if (core instanceof ACDCallImpl)
    {
      return (ACDCallImpl) core;
    }
    else
    {
      return ((ACDCoredCall) core).getCore();
    }
  }

  public boolean isAttendedTransfer()
  {
    return core.isAttendedTransfer();
  }
  public void setAttendedTransfer(boolean attendedTransfer)
  {
    core.setAttendedTransfer(attendedTransfer);
  }
  
  public boolean isPickup()
  {
    return core.isPickup();
  }
  public void setPickup(boolean pickup)
  {
    core.setPickup(pickup);
  }
  


}
