/*
 * Declares callbacks for a queue monitor's events. Call joins, answers, abandons and ends each
 * receive the monitor, the call and a timestamp; agent events also receive the member and an int
 * event type.
 */
package com.evdelix.acd.queue;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.channel.Channel;

import java.util.Date;

public interface ACDListener {
    public abstract void handleEnd(ACDMonitor acdmonitor, Call call, Date date, int reason);

    public abstract void handleJoin(ACDMonitor acdmonitor, Call call, Date date);

    public abstract void handleAbandon(ACDMonitor acdmonitor, Call call, Date date);

    public abstract void handleAgentEvent(ACDMonitor acdmonitor, ACDMember acdmember, int eventType, Date date);

    public abstract void handleAnswer(ACDMonitor acdmonitor, Call call, Date date);

    public abstract void safetyHangUp(Channel channel);

    /**
     * Paired with setNextListener, this holds a reference to another listener, so listeners can be
     * linked one after another.
     */
    public abstract ACDListener getNextListener();

    public abstract void setNextListener(ACDListener acdlistener);
}
