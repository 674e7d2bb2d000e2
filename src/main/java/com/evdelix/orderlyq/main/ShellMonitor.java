/*
 * Per-queue monitor built on BasicMonitor that also serves as a QueueInfo for one Queue. It loads
 * its agent list by sending an Asterisk CLI queue command through a ManagerClient. It loads
 * today's answered and unanswered counts lazily from the Queue, and records agent log-ons and
 * log-offs through OrderlyStatsACDMonitor. Overdue counts come from the parent QueueExec when one
 * is set.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.action.ManagerResponse;
import com.evdelix.orderlyq.phone.io.BasicMonitor;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMember;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;

public class ShellMonitor extends BasicMonitor implements QueueInfo, TodayListener {
	
	Queue queue = null;
	/**
	 * When false, populateAgents sends no command, so the null response ends in the logged
	 * IOException and no interfaces are initialized.
	 */
	boolean doQueueStatus = true;
	QueueExec parentExec;
	/**
	 * -1 marks a caller count as not loaded, which makes the getter call retrieveCalls.
	 */
	int unansweredCallers =-1;
	int answeredCallers =-1;
	
	public ShellMonitor(String queueName) { 
		super(queueName); 
	}
	
	public ShellMonitor(String queueName, AgentACDMonitor monitor) { 
		super(queueName,monitor); 
	}
	
	/**
	 * Without a parent exec, the overdue count is 0.
	 */
	public int countCallsOverdue() {
		if (parentExec != null)
			return parentExec.countCallsOverdue(getName());
		return 0;
	}
	
	public int getAnsweredCallers() { 
        if (answeredCallers < 0) retrieveCalls();
        return answeredCallers; 
    }

    public int getUnansweredCallers() {
        if (unansweredCallers < 0) retrieveCalls();
        return unansweredCallers; 
    }
    
    public void retrieveCalls() {
        Queue.QueueAnsweredInfo info;
        // Covers 24 hours (86,400,000 ms) from the account's start of today, for this queue's ACD
        // queue ID.
        info = getQueue().getAnsweredCallsAndCallersInfo(getAccount().getToday(),new Timestamp(getAccount().getToday().getTime()+86400000L),getQueue().getACDQueueID());
        // On failure, the caller counts stay at -1, so the next getter tries again.
        if (info == null) {
            log.warning("Could not retrieve stats.");
            return;
        }
        this.setAnsweredCalls(info.answeredCalls);
        this.setUnansweredCalls(info.unansweredCalls);
        this.setAnsweredCallers(info.answeredCallers);
        this.setUnansweredCallers(info.unansweredCallers);
        this.setTotalTalk(info.totalTalk);
        this.setTotalWait(info.totalWait);
    }
    
	public void setUnansweredCallers(int unansweredCallers) { this.unansweredCallers = unansweredCallers; }
	
	public void setAnsweredCallers(int answeredCallers) { this.answeredCallers = answeredCallers; }

	public QueueExec getParentExec() { return parentExec; }

	public void setParentExec(QueueExec parentExec) {
		this.parentExec = parentExec;
	}
	
	public Queue getQueue() { return queue; }

	public void setQueue(Queue queue) {
		this.queue = queue;
	}
	
	public void populateAgents(ManagerClient mc) {
		try {
			ManagerResponse response = null;
			if (doQueueStatus) {
				// Manager versions above 1.0 use the "queue show" command form; older ones use
				// "show queue".
				if (mc.getManagerVersion()>1.0)
					response = mc.command("queue show " + queue.getName(), null);
				else
					response = mc.command("show queue " + queue.getName(), null);
			}
			log.info("Response is " + response);
			if (response == null)
				throw new IOException("NULL RESPONSE to show queues request for " + queue.getName());
			initInterfaces(response.getFreeform().toString());
		} catch (Exception e) {
			log.log(Level.WARNING, "Exception while init agents: ", e);
		} 
		log.info("QueueExecAgents after init: " + getAgents());		
	}
	
	public void agentEvent(ACDMember agent, int status, boolean paused, int penalty, Date date) {
		if (agent==null)
			return;
		// Login state is read before the superclass updates it, so a change can be detected by
		// comparing it with the state afterward.
		boolean wasLoggedIn = false;
		wasLoggedIn = agent.isLoggedIn(getName());
		super.agentEvent(agent,status,paused,penalty,date);
		int newStatus = status;
		if (wasLoggedIn != agent.isLoggedIn(getName())) {
			log.info("Triggering eventAgent " + newStatus + " " + wasLoggedIn);
			// Event type 1 records a log-off, 0 a log-on
			if (!agent.isLoggedIn(getName())) {
				// The agent must be an OrderlyStatsACDMember for these casts. Only a change in
				// login state is recorded, and a log-off also increases the agent's numLogOuts.
				OrderlyStatsACDMember osAgent = (OrderlyStatsACDMember) agent;
				osAgent.numLogOuts ++;
				eventAgent(new Timestamp(date.getTime()),(OrderlyStatsACDMember)agent,1);
			} else
				eventAgent(new Timestamp(date.getTime()),(OrderlyStatsACDMember)agent,0);
		}
	}
	
	public void eventAgent(Timestamp ts, OrderlyStatsACDMember agent, int type) {
		log.info("Trapped Agent Event " + agent + " " + type);
		Helper.stack(log);
		// A null agent is still recorded. A non-null agent is recorded only if
		// ignoreLoginAndLogout() is false, using the queue's account ID.
		if (agent==null || !agent.ignoreLoginAndLogout()) {
			OrderlyStatsACDMonitor.eventAgent(Helper.dbName,false,ts,agent,type,getQueue().getAccountID(),log);
		}
	}
	
	public void join(Call call, Date time) {
		log.info("Shell monitor " + getName() + " joining " + call);
		super.join(call, time);
	}

}
