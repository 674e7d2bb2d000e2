/*
 * Read-only view of one live queue: its Queue and Account, the number of callers waiting and
 * overdue, the agents logged in and working, and the answered and unanswered call and caller
 * counts with total hold and talk time. It also extends Purgeable.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.AgentNotCreatedException;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.orderlycalls.base.Purgeable;

import java.util.Collection;

public interface QueueInfo extends Purgeable {
	
	public Queue getQueue();
	
	public Account getAccount();
	
	public int countWaiting();
	
	public int acdCountWaiting();
	
	public int agentsLoggedIn();
	
	public Collection<ACDMember> getAgents();
        
    public int getAnsweredCalls();
    
    public int getUnansweredCalls();
    
    public int getAnsweredCallers();
    
    public int getUnansweredCallers();
	
	public Object[] toOrderedArray();
	
	public ACDMonitor getACDMonitor();
	
	public ACDMember getAgent(String agentName) throws AgentNotCreatedException;

	public double getTotalHold();

	public double getTotalTalk();
	
	public int countCallsOverdue();
	
	public int agentsWorking();
}
