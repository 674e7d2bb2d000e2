/*
 * Chains monitors together: each decorator forwards nearly every monitor operation to the object
 * in its monitor field. When that field points back to the decorator itself, the inherited
 * AgentACDMonitor code runs instead. setMonitor links a decorator to the monitor it wraps and
 * copies the wrapped monitor's agent and caller map references, so every link in a chain reads and
 * writes the same collections. A few setters write to both the wrapped monitor and the decorator's
 * own inherited state. getMonitorOfClass walks such a chain looking for a link of a given type.
 * The monitor field must be assigned before any forwarding call; a null field is not this, so it
 * would be dereferenced.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;

import gnu.trove.map.hash.THashMap;

import java.util.Date;
import java.util.HashMap;
import java.util.logging.Logger;

/**
 * Pass-through wrapper around an AgentACDMonitor: while the wrapped monitor is another
 * object, the ACDMonitor calls are forwarded to it; otherwise the base class handles them.
*/
public class AgentACDMonitorDecorator extends AgentACDMonitor
{

    @Override
    public int agentsWorking()
    {
        if (this.monitor != this)
            return monitor.agentsWorking();
        return super.agentsWorking();
    }

    @Override
    public int agentsWorking(double maxTalkTime)
    {
        if (this.monitor != this)
            return monitor.agentsWorking(maxTalkTime);
        return super.agentsWorking(maxTalkTime);
    }

    @Override
    public int countCallersOnHold()
    {
        if (this.monitor != this)
            return monitor.countCallersOnHold();
        return super.countCallersOnHold();
    }

    /**
     * An AgentNotCreatedException thrown by the wrapped monitor passes straight through to the
     * caller.
     */
    @Override
    public ACDMember getOrCreateAgent(String name) throws AgentNotCreatedException
    {
        if (this.monitor != this)
            return monitor.getOrCreateAgent(name);
        return super.getOrCreateAgent(name);
    }

    @Override
    public ACDMember getAgent(String name)
    {
        if (this.monitor != this)
            return monitor.getAgent(name);
        return super.getAgent(name);
    }

    @Override
    public ACDCaller getCaller(Channel callerChannel)
    {
        if (this.monitor != this)
            return monitor.getCaller(callerChannel);
        return super.getCaller(callerChannel);
    }

    @Override
    public ACDCaller getOrCreateCaller(Channel callerChannel)
    {
        if (this.monitor != this)
            return monitor.getOrCreateCaller(callerChannel);
        return super.getOrCreateCaller(callerChannel);
    }

    @Override
    public int agentsAvailable()
    {
        if (this.monitor != this)
            return monitor.agentsAvailable();
        return super.agentsAvailable();
    }

    @Override
    public int agentsLoggedIn()
    {
        if (this.monitor != this)
            return monitor.agentsLoggedIn();
        return super.agentsLoggedIn();
    }



    @Override
    public int getCallerPosition(ACDCaller caller)
    {
        if (this.monitor != this)
            return monitor.getCallerPosition(caller);
        return super.getCallerPosition(caller);
    }

    @Override
    public ACDListener getListener()
    {
        if (this.monitor != this)
            return monitor.getListener();
        return super.getListener();
    }

    @Override
    public void setListener(ACDListener listener)
    {
        if (this.monitor != this)
        {
            monitor.setListener(listener);
            return;
        }
        super.setListener(listener);
    }

    @Override
    public void warn(String string)
    {
        if (this.monitor != this)
        {
            monitor.warn(string);
        }
        else
            super.warn(string);
    }

    @Override
    public ACDFactory getFactory()
    {
        if (this.monitor != this)
            return monitor.getFactory();
        return super.getFactory();
    }

    @Override
    public void setFactory(ACDFactory factory)
    {
        // Unlike most forwarders, this updates both sides: the wrapped monitor and this
        // decorator's inherited factory field, so getFactory answers the same either way.
        if (this.monitor != this)
        {
            monitor.setFactory(factory);
            super.setFactory(factory);
        }
        else
            super.setFactory(factory);
    }


    @Override
    public THashMap getAgentsByName()
    {
        if (this.monitor != this)
            return monitor.getAgentsByName();
        return super.getAgentsByName();
    }

    @Override
    public THashMap<Channel, ACDCaller> getCallersByChannel()
    {
        if (this.monitor != this)
            return monitor.getCallersByChannel();
        return super.getCallersByChannel();
    }

    @Override
    public HashMap<Channel, ACDCaller> getCallersOnHold()
    {
        // Logs through this decorator's own log field on every call, before forwarding, so
        // setLogger must have run first.
        log.info(this+ " GETCALLERSONHOLD");
        if (this.monitor != this)
            return monitor.getCallersOnHold();
        return super.getCallersOnHold();
    }

    @Override
    public void setCallersOnHold(HashMap<Channel, ACDCaller> callersOnHold)
    {
        // Passes the map to the wrapped monitor and then also stores it in the inherited state,
        // with no early return.
        if (this.monitor != this)
        {
            monitor.setCallersOnHold(callersOnHold);
        }
        super.setCallersOnHold(callersOnHold);
    }

    @Override
    public void callEnd(ACDMember member, ACDCaller caller, Date now, int reason)
    {
        if (this.monitor != this)
        {
            monitor.callEnd(member, caller, now, reason);
            return;
        }
        super.callEnd(member, caller, now, reason);
    }

    @Override
    public ACDCaller callerJoin(Channel callerChannel, ACDCaller caller, Date date)
    {
        // Logged through this decorator's own logger whether or not the join is forwarded.
        log.info(this+ " ONJOIN");
        if (this.monitor != this)
            return monitor.callerJoin(callerChannel, caller, date);
        return super.callerJoin(callerChannel, caller, date);
    }

    @Override
    public void callerHangUpOnHold(ACDCaller caller, Date now)
    {
        if (this.monitor != this)
        {
            monitor.callerHangUpOnHold(caller, now);
            return;
        }
        super.callerHangUpOnHold(caller, now);
    }

    @Override
    public void agentEvent(ACDMember member, int event, boolean isPaused, int penalty, Date time)
    {
        if (this.monitor != this)
        {
            monitor.agentEvent(member, event, isPaused, penalty, time);
            return;
        }
        super.agentEvent(member, event, isPaused, penalty, time);
    }

    @Override
    public void agentAnswer(ACDMember member, ACDCaller caller, Date date)
    {
        if (this.monitor != this)
        {
            monitor.agentAnswer(member, caller, date);
            return;
        }
        super.agentAnswer(member, caller, date);
    }

    @Override
    public String getName()
    {
        if (this.monitor != this)
            return monitor.getName();
        return super.getName();
    }

    @Override
    public void setName(String name)
    {
        if (this.monitor != this)
        {
            monitor.setName(name);
            return;
        }
        super.setName(name);
    }

    @Override
    public void expireCallers()
    {
        if (this.monitor != this)
        {
            monitor.expireCallers();
            return;
        }
        super.expireCallers();
    }
    
    @Override
    public void safetyHangUp(ACDManagerEvent event)
    {
        if (this.monitor != this)
        {
            monitor.safetyHangUp(event);
            return;
        }
        super.safetyHangUp(event);
    }



    protected AgentACDMonitor monitor;  /* Monitor that calls are forwarded to; when it is this object, the base class handles them. */

    public AgentACDMonitor getMonitor()
    {
        return monitor;
    }

    /**
     * Requires a non-null argument, because its factory is read immediately.
     */
    public void setMonitor(AgentACDMonitor monitor)
    {
        this.monitor = monitor;
        // By this point the field already holds the new monitor, so the overridden setFactory
        // runs. If the wrapped monitor is another object, that forwards the factory back to it and
        // also stores it here.
        setFactory(monitor.getFactory());
        // These assignments copy references, not contents, so this decorator and the wrapped
        // monitor share the same three collections afterwards.
        this.agentsByName = monitor.agentsByName;
        this.callersByChannel = monitor.callersByChannel;
        this.callersInACD = monitor.callersInACD;
    }

    @Override
    public boolean isDoSafetyHangup()
    {
        if (this.monitor != this)
            return monitor.isDoSafetyHangup();
        return super.isDoSafetyHangup();
    }

    @Override
    public void setDoSafetyHangup(boolean doSafetyHangup)
    {
        if (this.monitor != this)
        {
            monitor.setDoSafetyHangup(doSafetyHangup);
            return;
        }
        super.setDoSafetyHangup(doSafetyHangup);
    }

    /**
     * Logs the change through the new logger, then stores it in this decorator's log field. Its
     * own log calls, such as those in getCallersOnHold and callerJoin, therefore use it even when
     * everything else is forwarded.
     */
    @Override
    public void setLogger(Logger log)
    {
        log.info((monitor != null ? getName() : super.getName()) + " Setting logger to " + log);
        Helper.stack(log);
        this.log = log;
        // Unlike the other forwarders, this tolerates an unset monitor: with a null field, the
        // logger goes to the inherited implementation.
        if (this.monitor != this && monitor != null)
        {
            monitor.setLogger(log);
            return;
        }
        super.setLogger(log);
    }

    @Override
    public Logger getLogger()
    {
        // Returns the wrapped monitor's logger, which is the same object as this.log only when
        // setLogger was called through this decorator.
        if (this.monitor != this)
            return monitor.getLogger();
        return super.getLogger();
    }

    @Override
    public boolean containsCaller(ACDCaller newCaller)
    {
        if (this.monitor != this)
            return monitor.containsCaller(newCaller);
        return super.containsCaller(newCaller);
    }

    @Override
    public void clearCaller(ACDCaller caller)
    {
        if (this.monitor != this)
        {
            monitor.clearCaller(caller);
            return;
        }
        super.clearCaller(caller);
    }

    /**
     * Returns the first link of the chain tested that is an instance of target, or null when none
     * matched. For a chain A to B to C, where A and B are decorators and only B matches, A fails
     * the test and the loop moves to B. B passes, and B is returned.
     */
    public static ACDMonitor getMonitorOfClass(ACDMonitor acdMonitor, Class target)
    {
        AgentACDMonitorDecorator decorator;
        boolean foundStats = false;
        do
        {
            // The starting monitor is tested before anything is cast, so a non-decorator that
            // already matches is returned directly.
            if (target.isInstance(acdMonitor))
            {
                foundStats = true;
                break;
            }
            decorator = (AgentACDMonitorDecorator) acdMonitor;
            acdMonitor = decorator.getMonitor();
            // The walk ends when the next link is not a decorator. The while condition also ends
            // it when a decorator points to itself or the next link is null.
            if (! (acdMonitor instanceof AgentACDMonitorDecorator))
            {
                foundStats = target.isInstance(acdMonitor);
                break;
            }

        } while (decorator != acdMonitor && acdMonitor != null);
        // foundStats is set only where the test succeeds, so reaching the end of the walk without
        // a match returns null.
        if (!foundStats)
            return null;
        else
            return acdMonitor;
    }

    @Override
    public boolean isHuntGroup()
    {
        if (this.monitor != this)
            return monitor.isHuntGroup();
        return super.isHuntGroup();
    }

    @Override
    public void setHuntGroup(boolean isHuntGroup)
    {
        if (this.monitor != this)
        {
            monitor.setHuntGroup(isHuntGroup);
            return;
        }
        super.setHuntGroup(isHuntGroup);
    }

    @Override
    public boolean doWrapCodes()
    {
        if (this.monitor != this)
            return monitor.doWrapCodes();
        return super.doWrapCodes();
    }

    @Override
    public void setDoWrapCodes(boolean doWrapCodes)
    {
        if (this.monitor != this)
        {
            monitor.setDoWrapCodes(doWrapCodes);
            return;
        }
        super.setDoWrapCodes(doWrapCodes);
    }

    @Override
    public void replaceCaller(ACDCaller defunctCaller, ACDCaller survivingCaller, Channel queuedChannel)
    {
        if (this.monitor != this)
        {
            monitor.replaceCaller(defunctCaller, survivingCaller, queuedChannel);
            return;
        }
        super.replaceCaller(defunctCaller, survivingCaller, queuedChannel);
    }

    @Override
    public void onReplaceCallerInQueue(ACDCaller defunctCaller, ACDCaller survivingCaller)
    {
        if (this.monitor != this)
        {
            monitor.onReplaceCallerInQueue(defunctCaller, survivingCaller);
            return;
        }        
        super.onReplaceCallerInQueue(defunctCaller, survivingCaller);
    }
}
