/*
 * Declares a named call queue. Calls move through join, answer, abandon or end, each with a
 * timestamp. It counts waiting calls and agents by state, looks up a call's position, an agent by
 * name or a caller, and has hunt-group and wrap-code switches. A listener and a factory are held
 * through paired accessors.
 */
package com.evdelix.acd.queue;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.factory.ACDFactory;
import com.evdelix.util.Named;

import java.util.Date;

public interface ACDMonitor extends Named
{
    public abstract int countWaiting();

    public abstract void setHuntGroup(boolean flag);

    public abstract boolean isHuntGroup();

    public abstract int agentsAvailable();

    public abstract int agentsLoggedIn();

    public abstract int agentsWorking();

    /**
     * This overload takes a double threshold; how it narrows the working-agent count is up to each
     * implementation.
     */
    public abstract int agentsWorking(double threshold);

    public abstract void setDoWrapCodes(boolean flag);

    public abstract boolean doWrapCodes();

    public abstract void join(Call call, Date date);

    public abstract void abandon(Call call, Date date);

    public abstract void answer(Call call, Date date);

    public abstract void end(Call call, Date date, int reason);

    /**
     * Besides the member, event type and time, this takes a boolean flag and an int code, whose
     * meanings the interface leaves to implementations.
     */
    public abstract void agentEvent(ACDMember acdmember, int eventType, boolean flag, int code, Date date);

    /**
     * Only one listener slot is declared; further listeners can be reached through the listener's
     * own next-listener link.
     */
    public abstract void setListener(ACDListener acdlistener);

    public abstract ACDListener getListener();

    public abstract ACDFactory getFactory();

    public abstract void setFactory(ACDFactory acdfactory);

    public abstract int getPosition(Call call);

    public abstract String getName();

    public abstract void setName(String name);

    public abstract void expireCallers();

    public abstract ACDMember getAgent(String agentName);

    public abstract void warn(String message);

    public abstract boolean contains(Call call);

    public abstract int countActive();

    public abstract ACDMonitor getMonitorForHangUpMonitor();

    public abstract boolean containsCaller(ACDCaller acdcaller);
}
