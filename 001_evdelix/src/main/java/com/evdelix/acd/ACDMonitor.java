/*
 * Declares the contract for a call queue: it tracks callers on hold and the agents logged in. It
 * receives lifecycle events: caller join, hang-up while on hold, agent answer, agent events and
 * call end. It also reports counts such as available, logged-in and working agents. A listener and
 * a factory are attached through setters. replaceCaller and replaceAgent swap one participant for
 * another while keeping the queued channel.
 */
package com.evdelix.acd;

import java.util.Date;

public interface ACDMonitor extends Named
{
    public void setHuntGroup(boolean huntGroup);

    public boolean isHuntGroup();

     public int countCallersOnHold();
 

    public int agentsAvailable();

    public int agentsLoggedIn();

    /**
    * @return Number agents logged in and actively working -- 
    active >= 1, or last used less than maxTalkTime ago 
    */
    public int agentsWorking();  

    /**
     * Same count as agentsWorking(), but the caller supplies the maxTalkTime threshold.
     */
    public int agentsWorking(double maxTalkTime);  

    public void callEnd(ACDMember member, ACDCaller caller, Date     now,   int     reason);

    public void setDoWrapCodes(boolean doWrap);

    public boolean doWrapCodes();

    public ACDCaller callerJoin(Channel channel, ACDCaller caller, Date     now);

    public void callerHangUpOnHold(ACDCaller caller, Date    now);

    public void agentEvent(ACDMember agent, int position, boolean paused, int penalty, Date    now);

    public void agentAnswer(ACDMember agent, ACDCaller caller, Date now);

    public void setListener(ACDListener acdFrame);

    public ACDListener getListener();

    public ACDFactory getFactory();

    public void setFactory(ACDFactory factory);

    public int getCallerPosition(ACDCaller caller);

    @Override
    public String getName();

    @Override
    public void setName(String name);

    public void expireCallers();

    public ACDMember getAgent(String uniqueID);
    
    public ACDCaller getCaller(Channel callerChannel);

    public void warn(String string);

    public boolean containsCaller(ACDCaller newCaller);

    public void clearCaller(ACDCaller result);

    public int countActive();

    public ACDMonitor getMonitorForHangUpMonitor();
    
    public void replaceCaller(ACDCaller defunctCaller, ACDCaller survivingCaller, Channel queuedChannel);
    
    public void replaceAgent(ACDCaller caller, Channel channel, ACDMember member);
}
