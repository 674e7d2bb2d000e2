/*
 * Wraps a queue monitor so that queue events (join, answer, abandon, end, caller replacement) are
 * also pushed as XML to the account's control-panel connections and to the queue's members, on top
 * of the decorated monitor's own handling. Most handlers call the superclass first or last, build
 * XML through ActiveXML, send it and then refresh each member's status display. The first postJoin
 * starts a 10-second Scheduler whose periodic callback renumbers the waiting callers and resends
 * them; purge clears the scheduled flag so the next tick cancels it. Control-panel sends are
 * skipped while the account has no registered control panels.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.caller.ACDCallerImpl;
import com.evdelix.acd.factory.ACDFactory;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.acd.factory.Device;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.acd.queue.AsteriskAgentACDMonitor;
import com.evdelix.acd.queue.ManagerAgentACDMonitorDecorator;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.base.Purgeable;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.QueueExec;
import com.evdelix.orderlyq.main.QueueInfo;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import java.net.URLEncoder;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

public class ActiveMonitor extends ManagerAgentACDMonitorDecorator implements Schedulable, Purgeable
{

    /**
     * Lock for periodic; it starts as a placeholder string and is replaced by the Account object
     * on the first tick that finds the account, so later ticks lock on the shared account.
     */
    public Object synch = "ActiveMonitorSynch";
    public static boolean logXML = ActiveMember.logXML;
    /**
     * Global switch; when true, postJoin also sends queued-call XML to every member of the queue,
     * except in queues named INBOUND or OUTBOUND (see doAlarm()).
     */
    public static boolean doAlarm = false;
    /**
     * Set by the postJoin that starts the scheduler and cleared by purge; periodic cancels the
     * scheduler once it sees false.
     */
    boolean scheduled = false;

    Scheduler scheduler;

    int secCount = 1;
    /**
     * Key used in sendAnsweredXML to look up this queue's QueueExec; -1 until the constructor sets
     * it.
     */
    int queueID = -1;

    /**
     * One-shot flags for the AgentEvents check: warnedAgentCalled is never reset, so this monitor
     * warns at most once, and checkedAgentCalled limits clearing to once after start and once
     * after each warning.
     */
    boolean warnedAgentCalled = false;
    boolean checkedAgentCalled = false;

    /**
     * Returns the factory wrapped by a ChannelFactory, or null for any other factory; the account
     * ID used by send, doSend and periodic comes from it.
     */
    private ActiveFactory getActiveFactory()
    {
        ACDFactory factory = getFactory();
        if (factory instanceof ChannelFactory)
            return (ActiveFactory)((ChannelFactory)factory).getFactory();
        else
            return null;
    }

    /**
     * Broadcasts s to each control panel registered for this monitor's account; a connection that
     * throws is logged and skipped so the others still receive the message. doSend runs first, so
     * the panel list is fetched twice per call.
     */
    public void send(String s)
    {
        if (!doSend()) return;

        Collection<ActiveConnection> controlPanelConnections = null;
        int cpSize = 0;

        int accountID = getActiveFactory().getAccountID();
        controlPanelConnections = Account.getControlPanels(accountID);
        if (controlPanelConnections != null)
        {
            if (logXML)
                log.info(this + "Sending to control panel clients: "+s);

            // Send to control panels
            Iterator<ActiveConnection> it = controlPanelConnections.iterator();
            while (it.hasNext())
            {
                ActiveConnection c = it.next();

                log.info("Connection is "+c);
                try
                {
                    c.send(s);
                }
                catch (Exception e)
                {
                    log.log(Level.WARNING, "Could not send "+s+" to "+c, e);
                }
            }
        }
    }

    /**
     * True only when the account has at least one registered control panel; a null collection
     * counts as zero.
     */
    private boolean doSend()
    {
        int cpSize = 0;
        Collection<ActiveConnection> controlPanelConnections = null;

        int accountID = getActiveFactory().getAccountID();
        controlPanelConnections = Account.getControlPanels(accountID);
        if (controlPanelConnections != null)
        {
            cpSize = controlPanelConnections.size();
        }

        if (cpSize == 0)
        {
            log.info("No control panels");
            return false;
        }
        return true;
    }

    /**
     * A null monitor leaves the decorated monitor unset.
     */
    public ActiveMonitor(String queueName, AgentACDMonitor monitor, int queueID)
    {
        if (monitor != null)
            setMonitor(monitor);

        this.queueID = queueID;
        setName(queueName);
    }

    /**
     * Null calls and calls without a caller return early, so neither the base answer nor any XML
     * happens for them. The call's key is copied under this queue's name and the agent only after
     * the XML has been sent.
     */
    public void answer(Call call, Date time)
    {
        if (call == null)
        {
            log.info("Null call!");
            return;
        }

        ACDMember agent = call.getAgent();
        ACDCaller caller = call.getCaller();

        log.info("Agent Answer "+agent+" "+caller);

        if (caller == null) return;

        super.answer(call, time);

        sendAnsweredXML(call, agent, caller, time);

        ((PrivilegedCall)call).copyKey(getName(), agent);
    }

    /**
     * Sends the established XML and a pop page to the answering agent (which must be an
     * ActiveMember, and the caller an ACDCallerImpl), refreshes displays, then checks whether the
     * queue's Asterisk monitor has seen agent-called events, warning the account if not and
     * clearing that warning once they arrive.
     */
    private void sendAnsweredXML(Call call, ACDMember agent, ACDCaller caller, Date time)
    {
        boolean wasHuntGroup = ((ACDCallerImpl)caller).wasHuntGroup;

        // Notify agent.
        String xml = ActiveXML.createEstablishedXML(this, call);
        ((ActiveMember)agent).send(xml, true);

        // Update stat display.
        updateStatusDisplay();

        // Send Application pop
        String popURL = caller.getPopURL();
        // With no pop URL and clearPopOnBlank set, blank.jsp is popped so a page is still sent.
        if (popURL == null && Helper.clearPopOnBlank)
        {
            // Set to blank.
            popURL = "blank.jsp";
        }
        if (popURL != null)
        {
            log.info("PopURL is "+popURL);
            try
            {
                // The target is URL-encoded as the url parameter of agentpop.jsp, e.g. a/b?x=1
                // becomes agentpop.jsp?url=a%2Fb%3Fx%3D1; an encoding or send error is only
                // logged.
                String popXML = ActiveXML.createGetURLXML("agentpop.jsp?url="+URLEncoder.encode(popURL, "UTF-8"), "agentpop");
                ((ActiveMember)agent).send(popXML, false);
            }
            catch (Exception e)
            {
                log.log(Level.WARNING, "Error while sending popURL "+popURL, e);
            }
        }


        // Check for correct agentEvent firing.
        if (agent.isLineAgent())
        {
            log.info("Not warning as line agent.");
            return;
        }

        // Membership is checked under the agents-map lock, the same lock the other loops over this
        // map take.
        synchronized (getAgentsByName())
        {
            if (!getAgentsByName().containsKey(agent.getName()))
            {
                log.info("Not warning as agent not in this queue.");
                return;
            }
        }

        QueueInfo qInfo = QueueExec.getQueueInfo(queueID);

        if (qInfo == null)
        {
            log.info("No exec for "+queueID);
            return;
        }

        // Only a QueueExec exposes the Asterisk monitor that records agent-called events.
        if (!(qInfo instanceof QueueExec))
            return;

        QueueExec exec = (QueueExec)qInfo;

        // Get AsteriskAgentACDMonitor
        ACDMonitor innerMonitor = exec.getAsteriskAgentACDMonitor();
        log.info("Final Monitor: "+innerMonitor);

        if (innerMonitor == null || !(innerMonitor instanceof AsteriskAgentACDMonitor))
            return;

        boolean hasAgentCalled = ((AsteriskAgentACDMonitor)innerMonitor).hasAgentCalled();
        int accountID = exec.getQueue().getAccountID();

        log.info("HasAgentCalled: "+hasAgentCalled+" WarnedAgentCalled: "+warnedAgentCalled);
        // Warn only when no agent-called event has been seen, this monitor has not warned yet and
        // the caller did not come through a hunt group; resetting checkedAgentCalled lets a later
        // agent-called event clear the warning.
        if (!hasAgentCalled && !warnedAgentCalled && !wasHuntGroup)
        {
            log.info("Sending warning");
            Account.sendMessage(accountID, getName(), "<b>WARNING:</b> "+Helper.productName+" needs AgentEvents to be enabled for this queue to function correctly.<br>Please add <code>eventwhencalled=yes</code> to the <code>["+getName()+"]</code> section of your queues.conf, and RESTART asterisk.", "1");
            warnedAgentCalled = true;
            checkedAgentCalled = false;
        }
        else if (hasAgentCalled && !checkedAgentCalled)
        {
            // Clear notification
            checkedAgentCalled = true;
            Account account = Account.get(accountID);
            Account.AccountMessage lastMessage = account.getMessage(getName());
            // Remove old warning
            if (lastMessage != null && lastMessage.message != null && lastMessage.message.indexOf("AgentEvents") != -1)
            {
                log.info("Cancelling warning");
                Account.sendMessage(accountID, getName(), "", "");
            }
        }

    }

    /**
     * Applies the active queue's caller settings, refreshes displays, announces the waiting call
     * and makes sure the periodic scheduler runs; also used after an answered caller is replaced.
     */
    public void postJoin(Call call, Date time)
    {
        ACDCaller caller = call.getCaller();

        // This will force the wait warn time to the active queue's setting.

        ActiveQueue aq = getActiveQueue();
        if (aq != null)
        {
            // A caller without its own pop URL inherits the active queue's URL.
            if (caller.getPopURL() == null)
            {
                log.info("Active queue is "+aq);
                caller.setPopURL(aq.getPopURL());
            }

            // Wait warning
            if (aq.getWaitWarnTime() > 0 && caller instanceof OrderlyStatsACDCaller)
            {
                OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller)caller;
                log.info("Setting wait warn time for "+osCaller+" to "+aq.getWaitWarnTime()+"s");
                // Overdue time is join time plus the warn seconds in milliseconds, e.g. a join at
                // 1,000,000 ms with a 30 s setting gives 1,030,000 ms.
                osCaller.setOverdueTime(time.getTime() + aq.getWaitWarnTime() * 1000);
            }
        }
        else
            log.warning("Active queue is null");

        if (caller != null) log.info("Calling updateStatusDisplay() "+caller.getQueueName());
        updateStatusDisplay();

        log.info("Caller for send is "+caller);
        boolean doSend = doSend();
        boolean doAlarm = doAlarm();

        if (doSend || doAlarm)
        {
            log.info("Sending now");

            // An already answered call is not announced as queued.
            if (!call.isAnswered())
            {
                String queueXML = ActiveXML.createQueuedXML(this, call);
                if (doSend) send(queueXML);
                if (doAlarm)
                {
                    // Alarm
                    Map monAgents = getAgentsByName();
                    // Alarm: every member of this queue receives the queued XML under the map
                    // lock; a member that fails is logged and the loop goes on.
                    synchronized(monAgents)
                    {
                        Collection agents = monAgents.values();
                        Iterator it = agents.iterator();
                        while (it.hasNext())
                        {
                            ActiveMember agent = null;
                            try
                            {
                                agent = (ActiveMember)it.next();
                                agent.send(queueXML, false);
                            }
                            catch (Exception e)
                            {
                                log.log(Level.WARNING, "Could not update agent: "+agent, e);
                            }
                        }
                    }
                }
            }
        }

        // Only the first postJoin after construction or purge builds a scheduler; any previous one
        // is cancelled first so two never tick together.
        if (scheduled == false) // Cancels and replaces any existing scheduler.
        {
            log.info(this+" Not scheduled - scheduling");
            if (scheduler != null) scheduler.cancel();
            scheduler = new Scheduler(log, this, 10000); // 10s schedules
            scheduled = true;
        }
    }

    public void join(Call call, Date time)
    {
        log.info("ActiveMonitor join "+call);
        // Duplicate joins are ignored, so the base join, queued XML and scheduler check run once
        // per call.
        if (contains(call))
        {
            log.info("Call already joined "+call);
            return;
        }
        super.join(call, time);

        log.info("THROUGH Caller is "+call.getCaller());

        postJoin(call, time);
    }

    // Abandoned
    public void abandon(Call call, Date time)
    {
        // Control panels get unqueued XML, the base monitor records the abandon and displays
        // refresh; the call's XML keys are released last, after the XML has been built from the
        // call.
        log.info("Active monitor abandon "+getName()+" "+call);
        abandon(call, time, true);
        log.info("Releasing XML keys at end of call.");
        releaseXMLCallID(call);
    }

    /**
     * doSuper lets the unqueue notice and display refresh run without the base abandon; the only
     * caller shown passes true.
     */
    private void abandon(Call call, Date time, boolean doSuper)
    {
        if (doSend())
        {
            String queueXML = ActiveXML.createUnqueuedXML(this, call);
            send(queueXML);
        }
        if (doSuper) super.abandon(call, time);

        updateStatusDisplay();
    }

    /**
     * The cleared XML goes to the assigned agent when there is one, otherwise to the control
     * panels, and is built before super.end and before the call's keys are released.
     */
    public void end(Call call, Date time, int reason)
    {
        log.info("ACTIVE MONITOR CALL END "+this);
        ACDMember agent = call.getAgent();

        String xml = ActiveXML.createClearedXML(this, call);
        if (agent != null )
            ((ActiveMember)agent).send(xml, true);
        else
            send(xml);
        super.end(call, time, reason);
        log.info("Releasing XML keys at end of call.");
        releaseXMLCallID(call);
    }

    /**
     * Refreshes every member of this queue under the agents-map lock, logging and skipping any
     * that fail, then the member named LINE if this monitor holds one.
     */
    public void updateStatusDisplay()
    {
        Map monAgents = getAgentsByName();
        synchronized(monAgents)
        {
            Collection agents = monAgents.values();
            Iterator it = agents.iterator();
            while (it.hasNext())
            {
                ActiveMember agent = null;
                try
                {
                    agent = (ActiveMember)it.next();
                    agent.updateStatusDisplay();
                }
                catch (Exception e)
                {
                    log.log(Level.WARNING, "Could not update agent: "+agent, e);
                }
            }
        }

        ACDMember lineAgent = getAgent("LINE");
        if (lineAgent != null)
        {
            ActiveMember activeLineAgent = (ActiveMember)lineAgent;
            activeLineAgent.updateStatusDisplay();
        }
    }

    /**
     * Splits Loginchan at the first @, e.g. 1234@agents gives exten 1234 and context agents; when
     * either differs from the member's stored values, the login channel becomes Local/1234@agents
     * and the factory is asked to update the member. A value without @ is ignored.
     */
    public void handleAgentCallbackLogin(com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent e)
    {
        log.info("Caught "+e);
        String agentNum = e.getValue("Agent");

        ACDMember agent = getAgent("Agent/"+agentNum);
        log.info("Agent is "+agent);
        if (agent != null && agent instanceof ActiveMember)
        {
            ActiveMember activeAgent = (ActiveMember)agent;
            String loginChan = e.getValue("Loginchan");
            int i = loginChan.indexOf("@");
            if (i != -1)
            {
                String exten = loginChan.substring(0, i);
                String context = loginChan.substring(i+1);
                log.info("New values: "+exten+":"+context);
                log.info("Old values: "+activeAgent.getLoginExten()+":"+activeAgent.getLoginContext());
                if (exten != null && context != null)
                {
                    // changed ?
                    if (!exten.equals(activeAgent.getLoginExten()) || !context.equals(activeAgent.getLoginContext()))
                    {
                        String loginChannel = "Local/"+exten+"@"+context;
                        activeAgent.setLoginChannel(Device.make(loginChannel));
                        log.info("Setting agent login details to "+exten+":"+context);
                        // This should save it out.
                        activeAgent.getFactory().updateAgent(activeAgent);
                    }
                }
            }
        }
    }

    public void handleManagerEvent(com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent e)
    {
        // Callback logins are applied here before the base monitor handles the same event.
        if ("Agentcallbacklogin".equals(e.getType()))
        {
            handleAgentCallbackLogin(e);
        }
        super.handleManagerEvent(e);
    }

    /**
     * Resends a call's queued XML to control panels; used for position updates and in-queue caller
     * replacement.
     */
    public void updateCall(Call call)
    {
        log.info("Updating call "+call);
        send(ActiveXML.createQueuedXML(this, call, false, log));
    }

    /**
     * Sends ringing XML for the caller's call, and failed XML as well if the agent is already
     * talking to that caller.
     */
    public void updateAgent(ACDMember agent, ACDCaller caller)
    {
            send(ActiveXML.createRingingXML(agent, caller.getCall()));
            // Failure?
            if (agent.isTalkingTo(caller))
            {
                send(ActiveXML.createFailedXML(agent, caller.getCall()));
            }
    }

    /**
     * Numbers the waiting calls from 1 in getWaiting() order, storing that as both exit positions,
     * then resends each; e.g. three waiting calls get positions 1, 2 and 3. The loop runs over an
     * array copy, and each caller must be an OrderlyStatsACDCaller.
     */
    public void updateACDCallers()
    {
        Object[] calls = null;
        Collection<Call> waiting = getWaiting();
        if (waiting == null)
        {
            log.info("Cannot update - no acdCallers");
            return;
        }

        calls = waiting.toArray();
        for (int i=0; i < calls.length; i++)
        {
            Call call = (Call)calls[i];
            OrderlyStatsACDCaller caller = (OrderlyStatsACDCaller)call.getCaller();
            caller.setOQExitPos(i+1);
            caller.setACDExitPos(i+1);
            // update position
            updateCall(call);
        }
    }

    public void periodicUpdate()
    {
        log.info("Updating ACDCallers");
        updateACDCallers();
    }

    /**
     * Scheduler callback: under the account lock, each tick either cancels the scheduler after a
     * purge or, when control panels are present, resends waiting-call positions. If the account is
     * not found the tick does nothing and the placeholder lock is kept.
     */
    public void periodic()
    {
        log.info("ActiveMonitor periodic");

        if (synch instanceof String)
        {
            int accountID = getActiveFactory().getAccountID();
            Account account = Account.get(accountID);
            if (account == null)
            {
                log.warning("Null account!");
                return;
            }
            synch = account;
        }

        log.info("Synch is "+synch);
        synchronized (synch)
        {
            log.info("Synchronized bit");
            secCount++;
            if (!scheduled && scheduler != null)
            {
                log.info("Cancelling scheduler");
                scheduler.cancel();
                return;
            }
            else
            {
                if (!doSend())
                {
                    log.info("Do send is false");
                    return;
                }

                // Send it.
                log.info("Updating");
                periodicUpdate();
            }
        }
    }

    public void agentEvent(ACDMember acdAgent, int status, boolean paused, int penalty, Date date)
    {
        super.agentEvent(acdAgent, status, paused, penalty, date);

        // A negative penalty skips the member's database check; otherwise the penalty is passed to
        // checkDB with this queue's name.
        if (penalty < 0) return;

        ActiveMember agent = (ActiveMember)acdAgent;
        agent.checkDB(getName(), penalty);
    }

    /**
     * Source of per-queue settings for postJoin; while null, postJoin skips the pop URL and wait
     * warning.
     */
    ActiveQueue activeQueue = null;
    public ActiveQueue getActiveQueue()
    {
        return activeQueue;
    }

    public void setActiveQueue(ActiveQueue activeQueue)
    {
        log.info("Setting activeQueue to "+activeQueue);
        this.activeQueue = activeQueue;
    }

    /**
     * Clearing scheduled makes the next periodic tick cancel the scheduler; the purge is forwarded
     * to the wrapped monitor unless it is this object, which would recurse.
     */
    public void purge()
    {
        log.info("Purging "+this);
        scheduled = false;
        // Push the purge down to the wrapped monitor.
        if (getMonitor() != null && getMonitor() != this && getMonitor() instanceof Purgeable)
        {
            Purgeable p = (Purgeable)getMonitor();
            p.purge();
        }
    }

    public boolean doAlarm()
    {
        // Queues named INBOUND and OUTBOUND never alarm, whatever the static flag says.
        if ("INBOUND".equals(getName()) || "OUTBOUND".equals(getName())) return false;
        return doAlarm;
    }

    /**
     * Releases the call's keys held by the String and ACDMember classes, the same types answer
     * passes to copyKey.
     */
    public void releaseXMLCallID(Call call)
    {
        ((PrivilegedCall)call).releaseKeysByClass(ACDMember.class);
        ((PrivilegedCall)call).releaseKeysByClass(String.class);
    }

    public void onReplaceAnsweredCaller(ACDCaller defunctCaller, ACDCaller survivingCaller)
    {
        log.info("ActiveMonitor replacing answered "+defunctCaller+" with "+survivingCaller);

        super.onReplaceAnsweredCaller(defunctCaller, survivingCaller);

        // After the base swap, postJoin reruns for the surviving call so pop URL, wait warning,
        // displays and scheduler apply to it, then its agent gets ringing, and possibly failed,
        // XML.
        Call call = survivingCaller.getCall();

        // Check queue wait etc
        postJoin(survivingCaller.getCall(), getNow());

        // Update agent
        ACDMember agent = call.getAgent();

        updateAgent(agent, survivingCaller);
    }

    public void onReplaceCallerInQueue(ACDCaller defunctCaller, ACDCaller survivingCaller)
    {
        log.info(" Active Caller in queue.");
        // Errors from the base replacement or the resend are logged rather than thrown.
        try
        {
            super.onReplaceCallerInQueue(defunctCaller, survivingCaller);
            updateCall(survivingCaller.getCall());
        }
        catch (Exception e)
        {
            log.log(Level.SEVERE, "Error in onReplaceCaller", e);
        }
    }
}
