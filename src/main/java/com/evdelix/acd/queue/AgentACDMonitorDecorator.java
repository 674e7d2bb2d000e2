/*
 * Each monitor call is passed along a chain of wrapped monitors until it reaches one that wraps
 * itself; that monitor runs the inherited AgentACDMonitor logic. setMonitor links the chain and
 * must run before any forwarding method is used. It also copies the wrapped monitor's factory and
 * points this object's agent map, calls and waiting collections at the wrapped monitor's objects,
 * so every link reads the same queue state. Setters and events move down the chain the same way.
 * getMonitorOfClass and showMonitors walk the chain to find one link or print all of them.
 */
package com.evdelix.acd.queue;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.AgentNotCreatedException;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.factory.ACDFactory;
import com.evdelix.formatting.Helper;

import gnu.trove.map.hash.THashMap;

import java.util.Collection;
import java.util.Date;
import java.util.logging.Logger;

public  class AgentACDMonitorDecorator extends AgentACDMonitor {
	/**
	 * The next link in the chain. When it is this object, the decorator uses its own inherited
	 * state and logic instead of forwarding.
	 */
	protected AgentACDMonitor monitor;
	
	public int agentsWorking() {
		if (monitor!=this) return monitor.agentsWorking();
		return super.agentsWorking();
	}
	
    /**
     * Example: decorator A wraps decorator B, which wraps plain monitor M. A gives A's text, then
     * "->", then B's result, and B gives its own text followed directly by M's text. A decorator
     * that wraps itself returns only its own text, which stops the recursion.
     */
    public String showMonitors() {
        String ret=toString();
        if (getMonitor() instanceof AgentACDMonitorDecorator) {
        	if (getMonitor()==this) return ret;
            ret+="->"+((AgentACDMonitorDecorator) getMonitor()).showMonitors();
        } else ret+=monitor.toString();
        return ret;
    }
    
    public int agentsWorking(double maxTalkTime) {
		if (monitor!=this) return monitor.agentsWorking(maxTalkTime);
		return super.agentsWorking(maxTalkTime);
    
    }
    

    public int countWaiting() {
    	if (monitor!=this) return monitor.countWaiting();
    	return super.countWaiting();
    }

    public ACDMember getOrCreateAgent(String agentName)
            throws AgentNotCreatedException {
       	if (monitor!=this) return monitor.getOrCreateAgent(agentName);
    	return super.getOrCreateAgent(agentName);
    }

    public ACDMember getAgent(String agentName) {
       	if (monitor!=this) return monitor.getAgent(agentName);
    	return super.getAgent(agentName);
    }

    public int agentsAvailable() {
		if (monitor!=this) return monitor.agentsAvailable();
    	return super.agentsAvailable();
    }

    public int agentsLoggedIn() {
		if (monitor!=this) return monitor.agentsLoggedIn();
    	return super.agentsLoggedIn();
    }

    public int getPosition(Call call) {
		if (monitor!=this) return monitor.getPosition(call);
    	return super.getPosition(call);
    }

    public ACDListener getListener() {
		if (monitor!=this) return monitor.getListener();
    	return super.getListener();
    }

    public void setListener(ACDListener listener) {
		if (monitor!=this) monitor.setListener(listener);	
		else super.setListener(listener);
    	
    }

    public void warn(String warning) {
		if (monitor!=this) monitor.warn(warning);	
		else super.warn(warning);
    }

    public ACDFactory getFactory() {
		if (monitor!=this) return monitor.getFactory();
    	return super.getFactory();
    }

    public void setFactory(ACDFactory acdfactory) {
		// When forwarding, the factory is also stored in this object's inherited field, so
		// getFactory on either object gives the same factory.
		if (monitor!=this) { monitor.setFactory(acdfactory); super.setFactory(acdfactory);}
		else super.setFactory(acdfactory);
    	
    }

    public THashMap getAgentsByName() {
		if (monitor!=this) return monitor.getAgentsByName();
    	return super.getAgentsByName();
    }

    public Collection<Call> getCalls() {
		if (monitor!=this) return monitor.getCalls();
    	return super.getCalls();
    }

    public Collection<Call> getWaiting() {
		// Each decorator logs before forwarding, so one request writes one line per link it passes
		// through.
		log.info(this+" getWaiting");
		if (monitor!=this) return monitor.getWaiting();
    	return super.getWaiting();
    }

    public void end(Call call, Date date, int endCode) 
    	{
		if (monitor!=this) monitor.end(call, date,endCode);
		else super.end(call,date,endCode);
    		
    }

    public void join(Call call, Date date) {
    	log.info(this+" ONJOIN");
		if (monitor!=this) monitor.join(call,date);
		else super.join(call,date);
    }

    public void abandon(Call call, Date date){
		if (monitor!=this) monitor.abandon(call,date);
		else super.abandon(call,date);
    }


    public void agentEvent(ACDMember agent,int status,boolean paused,
				int penalty,Date date) {
			if (monitor!=this) monitor.agentEvent(agent,status,paused,penalty,date);
			else super.agentEvent(agent,status,paused,penalty,date);
    }

    public void answer(Call call, Date date) {
		if (monitor!=this) monitor.answer(call,date);
		else super.answer(call,date);
    }

    public String getName() {
		if (monitor!=this) return monitor.getName();
		return super.getName();
    }

    public void setName(String name) {
		if (monitor!=this) monitor.setName(name);
		else super.setName(name);
    }

    public void expireCallers(){
		if (monitor!=this) monitor.expireCallers();
		else super.expireCallers();
    }

	public AgentACDMonitor getMonitor() {
		return monitor;
	}

	/**
	 * Passing null makes the getFactory call below throw, and the shared fields would not be set.
	 */
	public void setMonitor(AgentACDMonitor monitor) {
		this.monitor = monitor;
		// monitor is already assigned here, so this goes through the forwarding branch of
		// setFactory and stores the wrapped monitor's factory in both objects.
		setFactory(monitor.getFactory());
		
		// share the wrapped monitor's state
		this.agentsByName=monitor.agentsByName;
		this.calls=monitor.calls;
	    this.waiting=monitor.waiting;
	}

	/**
	 * The parameter, not the field, is used for the first log line. getName is only called when
	 * monitor is non-null, because it would forward to a null monitor. So a logger can be set
	 * before setMonitor, and then only this object's inherited logger is set.
	 */
	public void setLogger(Logger log) {
		log.info((monitor!=null?getName():super.getName())+" Setting logger to "+log);
		Helper.stack(log);
		this.log=log;
		// Every link stores the logger in its own field and passes it on. The link that wraps
		// itself, or one not yet linked, sets it through super.
		if (monitor!=this&&monitor!=null) monitor.setLogger(log);
		else super.setLogger(log);
	}
	
	public Logger getLogger() {
		if (monitor!=this) return monitor.getLogger();
		else return super.getLogger();	}

	public boolean contains(Call call) {
		if (monitor!=this) return monitor.contains(call);
		else return super.contains(call);
	}
	
	// walks the decorator chain until a monitor of the given class is found
	public static ACDMonitor getMonitorOfClass(ACDMonitor monitor, Class cls) {
		// found tells a match apart from running off the end of the chain, because monitor is left
		// pointing at the last link in both cases.
		boolean found=false;

		do {
			// Example: A wraps B, which wraps plain monitor M, and the class asked for is M's
			// class. A and B fail this test and are unwrapped in turn. M matches and is returned.
			// The argument itself can also match.
			if (cls.isInstance(monitor)) {found =true; break;}
			if (!(monitor instanceof AgentACDMonitorDecorator)) break;
			AgentACDMonitorDecorator old=(AgentACDMonitorDecorator) monitor;
			monitor=((AgentACDMonitorDecorator) monitor).getMonitor();
			// A link that wraps itself, or has no next link, ends the search without a match.
			if (old==monitor||monitor==null) break; 
			} while (true);
		if (!found) return null;
		return monitor;
	}

	public boolean isHuntGroup() {
		if (monitor!=this) return monitor.isHuntGroup();
		else return super.isHuntGroup();
	}

	public void setHuntGroup(boolean isHuntGroup) {
		if (monitor!=this) monitor.setHuntGroup(isHuntGroup);
		else super.setHuntGroup(isHuntGroup);
	}

	public boolean doWrapCodes() {
		if (monitor!=this) return monitor.doWrapCodes();
		else return super.doWrapCodes();
	}

	public void setDoWrapCodes(boolean doWrapCodes) {
		if (monitor!=this) monitor.setDoWrapCodes(doWrapCodes);
		else super.setDoWrapCodes(doWrapCodes);
	}

	
	/**
	 * Like the other events, a caller replacement is applied only by the last link, the one whose
	 * inherited logic runs.
	 */
	public void onReplaceAnsweredCaller(ACDCaller defunctCaller,
			ACDCaller survivingCaller) {
		if (monitor!=this) monitor.onReplaceAnsweredCaller(defunctCaller, survivingCaller);
		else super.onReplaceAnsweredCaller(defunctCaller,survivingCaller);
		
	}

	public void onReplaceCallerInQueue(ACDCaller defunctCaller,
			ACDCaller survivingCaller) {
		if (monitor!=this) monitor.onReplaceCallerInQueue(defunctCaller, survivingCaller);
		else super.onReplaceCallerInQueue(defunctCaller,survivingCaller);
	}

	public boolean containsCaller(ACDCaller testCaller) {
		if (monitor!=this) return monitor.containsCaller(testCaller);
		else return super.containsCaller(testCaller);
	}
    
}
