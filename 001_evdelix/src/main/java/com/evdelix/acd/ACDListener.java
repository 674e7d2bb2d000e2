/*
 * Declares the callbacks ACDMonitor fires when a call ends, a caller joins, a caller hangs up on
 * hold, an agent event occurs or an agent answers, plus a safety hang-up for a single channel.
 * getNextListener and setNextListener let listeners form a chain, each holding a reference to the
 * next one.
 */
package com.evdelix.acd;

import java.util.Date;

/**
 * Callbacks invoked by the ACDMonitor class
 * when various ACD events occur.
 */
public interface ACDListener
{
  public abstract void handleCallEnd(ACDMonitor monitor,
                                     ACDMember agent,
                                     ACDCaller caller,
                                     Date time,
                                     int reason);

  public abstract void handleCallerJoin(ACDMonitor monitor,
                                        ACDCaller caller,
                                        Date time);

  public abstract void handleCallerHangUpOnHold(ACDMonitor monitor,
                                                ACDCaller caller,
                                                Date now);

  public abstract void handleAgentEvent(ACDMonitor monitor,
                                        ACDMember agent,
                                        int eventType,
                                        Date time);

  public abstract void handleAgentAnswer(ACDMonitor monitor,
                                         ACDMember agent,
                                         ACDCaller caller,
                                         Date time);
  public void safetyHangUp(Channel channel);

  public ACDListener getNextListener();

  public void setNextListener(ACDListener nextListener);
}
