/*
 * Keeps daily call statistics for one queue by listening to a single AgentACDMonitor and answers
 * live questions about that monitor. The four counters start at -100, meaning not loaded. Each
 * getter that finds its counter negative calls retrieveStats, which reads today's totals through
 * the Queue. ACD events then add to the counters, and every change to the call counts runs
 * checkAndShowWarning, which may send the account an answer-rate alarm. Live monitor reads lock
 * the account driver's synch object and return 0 or an empty set when no monitor is attached.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.queue.ACDListener;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

public class QueueInfoACDListener implements ACDListener {
    /**
     * -100 means not yet loaded. An event that arrives before loading only moves the value toward
     * zero (-100 becomes -99), so it stays negative and the next getter still reloads from the
     * database.
     */
    private int answeredCallers = -100, unansweredCallers = -100, answered = -100, unanswered = -100;
    private double totalTalk, totalWait;
    public Logger log;
    protected QueueExec exec;
    protected AgentACDMonitor unsafeMonitor;
    public static boolean showWarnings = true;
    /**
     * Set once an alarm has gone out, so a later good answer rate sends one clearing message and
     * no more.
     */
    public boolean warned = false;
    
    public QueueInfoACDListener() {
    }
    
    public QueueInfoACDListener(QueueExec exec, ACDMonitor monitor) {
        init(exec,monitor);
    }
    
    public void init(QueueExec exec, ACDMonitor monitor) {
        this.exec = exec;
        // log is assigned before addACDMonitor, which writes to it when the monitor is null.
        this.log = exec.log;
        addACDMonitor(monitor);
    }
    
    public AgentACDMonitor getUnsafeMonitor() { return unsafeMonitor; }

    public void addACDMonitor(ACDMonitor acdMonitor) {
        if (acdMonitor == null) {
            log.warning("Monitor is null! Ignoring.");
            return;
        }
        // TODO Figure out how to make thread safe
        unsafeMonitor = (AgentACDMonitor) acdMonitor;
        acdMonitor.setListener(this);
    }

    public ACDListener getNextListener() {
        return null;
    }

    public void handleAnswer(ACDMonitor monitor, Call call, Date time) {
        if (call == null) { 
            log.info("Null call!"); 
            return; 
        }
        // Adds to the running count, which runs the answer-rate check through the setter.
        setAnsweredCalls(answered+1);
        log.info("Set answered to " + answered + " for " + call);
    }

    public void handleAgentEvent(ACDMonitor monitor, ACDMember agent, int status, Date loginTime) {
    }

    public void handleEnd(ACDMonitor monitor, Call call, Date time, int reason) {
        if (call == null) { 
            log.info("Null call!"); 
            return;
        }
        ACDCaller caller = call.getCaller();
        if (caller== null) return;
        // Hold and talk times are only available from OrderlyStatsACDCaller, so other callers add
        // nothing to the totals.
        if (!(caller instanceof OrderlyStatsACDCaller)) return;
        OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller)caller;
        double wait = osCaller.getHoldTime();
        totalWait += wait;
        log.info("Caller wait: " + wait + " seconds.");
        double talk = osCaller.getTalkTime();
        log.info("Caller talk: "+  talk + " seconds.");
        totalTalk  += talk;
    }

    public void handleAbandon(ACDMonitor monitor, Call call, Date time) {
        if (call == null) {
            log.info("Null call!");
            return;
        }
        ACDCaller caller = call.getCaller();
        log.info("Inc unanswered.");
        // Counted before the caller checks, so an abandon with no usable caller still counts as
        // unanswered but adds no hold time.
        setUnansweredCalls(unanswered+1);
        if (caller== null) return;
        if (!(caller instanceof OrderlyStatsACDCaller)) return;
        OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller)caller;
        double wait = osCaller.getHoldTime();
        log.info("Caller wait: " + wait + " seconds.");
        totalWait += wait;
    }
    
    public void handleJoin(ACDMonitor acdMonitor, Call call, Date date) {
    }
    
    public void safetyHangUp(Channel callerChannel) { }

    public void setNextListener(ACDListener listener) { }

    public void setTotalTalk(double totalTalk) { this.totalTalk = totalTalk;  }

    public void setTotalWait(double totalWait) { this.totalWait = totalWait; }

    public int getAnsweredCalls() {
        if (answered < 0) retrieveStats();
        return answered;
    }

    public void setAnsweredCalls(int answered) {
    	this.answered = answered;
        log.info("Set answered to " + answered);
        checkAndShowWarning();
    }

    public int getUnansweredCalls() {
        if (unanswered < 0) retrieveStats();
        return unanswered;
    }

    public void setUnansweredCalls(int unanswered) {
        this.unanswered = unanswered;
        checkAndShowWarning();
    }
    
    public void retrieveStats() {
    	boolean measureCallers = false;
    	if (exec==null)
    		return;
    	if (exec.getQueue() == null)
    		return;
    	Queue queue = exec.getQueue();
        // Stats cover the account's current day
        Queue.QueueAnsweredInfo info = queue.getAnsweredInfo(exec.getAccount().getToday(),new Timestamp(exec.getAccount().getToday().getTime()+86400000L));
        // With no info, the counters keep their old values, so negative counters make the next
        // getter try again.
        if (info == null) {
            log.warning("Could not retrieve stats.");
            return;
        }
        // The warning check after this setter still sees the old unanswered count; the check after
        // the next setter sees both new values.
        this.setAnsweredCalls(info.answeredCalls);
        this.setUnansweredCalls(info.unansweredCalls);
        this.setAnsweredCallers(info.answeredCallers);
        this.setUnansweredCallers(info.unansweredCallers);
        this.totalTalk = info.totalTalk;
        this.totalWait = info.totalWait;
    }
	
	public double getTotalTalk() { return totalTalk; }
	
	public double  getTotalWait() { return totalWait; }
    
    public void removeACDMonitor(ACDMonitor acdMonitor)  {
        unsafeMonitor = null;
        // The monitor's listener is cleared only if it is still this object, so a listener set
        // later by other code stays in place.
        if (acdMonitor.getListener() == this) acdMonitor.setListener(null);   
    }

    public ACDMonitor getUnsafeACDMonitor(String queueName) {
        // Returns the attached monitor only when its name matches queueName; otherwise it returns
        // null.
        if (unsafeMonitor != null && queueName.equals(unsafeMonitor.getName())) return unsafeMonitor;
        return null;
    }

    public int countWaiting() {
        int ret = 0;
        if (unsafeMonitor != null) {
        	// Monitor state is read while holding the account driver's synch object, the same lock
        	// every live read in this class takes.
        	synchronized (exec.getAccount().getDriver().getSynch()) {
        		ret += unsafeMonitor.countWaiting();
        	}
        }
        return ret;
    }

    public int agentsAvailable() {
        int ret = 0;
        if (unsafeMonitor != null) {
        	synchronized (exec.getAccount().getDriver().getSynch()) {
        		ret += unsafeMonitor.agentsAvailable();
        	}
        }
        return ret;
    }

    public int agentsLoggedIn() {
        int ret = 0;
        if (unsafeMonitor != null) {
        	synchronized (exec.getAccount().getDriver().getSynch()) {
                ret = unsafeMonitor.agentsLoggedIn();
            }
        }   
        return ret;
    }

    public int agentsWorking(double maxTalkTime) {
        int ret = 0;
        if (unsafeMonitor != null) {
            synchronized (exec.getAccount().getDriver().getSynch()) {
        		ret = unsafeMonitor.agentsWorking(maxTalkTime);
        	}
        }
        return ret;
    }
    
    public int agentsWorking() {
    	return agentsWorking(0);
    }

    public Set getAgents() {
        // The result is a copy built under the lock, sorted by the agents' natural order, so
        // callers can walk it after the lock is released.
        TreeSet agents = new TreeSet();
        if (unsafeMonitor == null) return agents;
        synchronized (exec.getAccount().getDriver().getSynch()) {
            Map monAgents = unsafeMonitor.getAgentsByName();
            agents.addAll(monAgents.values());
        }
        return agents;
    }
    
    public void purge() {
    	return;
    }
	
	public void expireCallers() {
		if (unsafeMonitor != null) {
			synchronized (exec.getAccount().getDriver().getSynch()) {
				unsafeMonitor.expireCallers();
			}
		}
	}

    public int getAnsweredCallers() { 
        if (answeredCallers < 0) retrieveStats();
        return answeredCallers; 
    }

    public void setAnsweredCallers(int answeredCallers) {
        log.info("Setting Ananswered Callers to " + answeredCallers);
        this.answeredCallers = answeredCallers; 
    }

    public int getUnansweredCallers() {
        // Reloads when either the unanswered call count or the unanswered caller count is still
        // unloaded.
        if (unanswered < 0 || unansweredCallers < 0) retrieveStats();
        return unansweredCallers; 
    }

    public void setUnansweredCallers(int unansweredCallers) {
        log.info("Setting Unanswered Callers to " + unansweredCallers);
        this.unansweredCallers = unansweredCallers;
    }
	
    public void checkAndShowWarning() {
    	if (!showWarnings) return;
        if (unsafeMonitor==null) {
            log.warning("Null monitor!");
            return;
        }
        String name = this.unsafeMonitor.getName();
        if ("INBOUND".equals(name) || "OUTBOUND".equals(name))
            return;
        // Before loading, both counts are -100, giving -200, so the check exits here until at
        // least 20 real calls exist.
        int total = answered+unanswered;
        if (total<20) return;
        float answerRate = (float)answered/(float)total;
        
        Account account = exec.getAccount();
        // Alarms are sent only for accounts where hasOrderlyQ() is not 1.
        if (account.hasOrderlyQ() != 1) {
        	if (answerRate<=0.9) {
	            // The divisor is at least about 0.1 here, so it is never zero. Example: 50
	            // answered of 100 gives rate 0.5, floor(1/0.5) = 2, plus one, so the message reads
	            // "more than 1 in 3".
	            int abandonedInt = (int)Math.floor(1.0/(1.0-answerRate));
	            abandonedInt++;
	            Account.sendMessage(exec.getAccount().getID(),name, "<b>ALARM:</b> Your answer rate for " + name + " is poor, with more than 1 in " +
	                abandonedInt +" calls not answered. You need to assign more staff immediately, or use the " + 
	                Helper.qProductName + " or " + Helper.diallerProductName + " add-ons to increase your answer rate.", "2");
	            warned = true;
	        }
	        else if (answerRate<=0.95) {
	            Account.sendMessage(exec.getAccount().getID(),name, "<b>ALARM:</b> Your answer rate for " + name + 
	                " is below the national average.  You should consider assigning more staff to this queue " +
	                "to avoid creating a negative impression with your callers, or use the " + Helper.qProductName + " or " + 
	            Helper.diallerProductName + " add-ons to increase your answer rate.", "1");
        	warned = true;
	        }
	        else if (warned) {
	            // A rate above 0.95 after an earlier alarm sends an empty message with an empty
	            // level, and warned is cleared so this happens only once.
	            Account.sendMessage(exec.getAccount().getID(),name,"","");
	            warned = false;
	        }
    	}
    }
    
	public int countCallsOverdue(String name) {
		if (this.unsafeMonitor != null) {	
			synchronized (exec.getAccount().getDriver().getSynch()) {
				// Returns while still inside the synchronized block, and the lock is released on
				// return.
				return unsafeMonitor.countCallsOverdue(name);
			}
		}
		return 0;
	}

}
