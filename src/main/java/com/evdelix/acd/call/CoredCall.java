/*
 * Wraps a call core in a shell object that other code holds on to. Nearly every method forwards to
 * core, which starts as a fresh CallImpl. After link, core may instead be another CoredCall,
 * forming a chain that ends at one CallImpl. Linking rewires the innermost shells so that both
 * chains reach the single CallImpl the link produces, letting existing references to either shell
 * see the merged call. Each shell keeps its own numericID for hashCode and toString, while equals
 * goes to the core.
 */
package com.evdelix.acd.call;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.channel.ChannelListener;
import com.evdelix.util.Consumable;
import com.evdelix.util.Key;
import com.evdelix.util.Notifier;
import com.evdelix.util.ReleaseListener;

import java.util.Map;
import java.util.logging.Logger;

public class CoredCall implements Call, PrivilegedCall, Consumable, Notifier, ChannelListener
{
	/**
	 * Holds either a CallImpl or another CoredCall; the privileged methods cast it to
	 * PrivilegedCall.
	 */
	Call core;
	int numericID;
	/**
	 * Shared counter that gives each new shell the next number, starting from 1.
	 */
	static int currentID=1;
	
	public CoredCall(Logger log)
	{
		// The new core's outer points back at this shell; link later moves it to the innermost
		// shell of the linked pair.
		this.core = new CallImpl(log);
		((CallImpl) core).outer = this;
		this.numericID=currentID++;
	}

	public ACDCaller getCaller()
	{
		return core.getCaller();
	}

	public ACDCaller getCalled()
	{
		return core.getCalled();
	}

	public void setCaller(ACDCaller caller)
	{
		((PrivilegedCall)core).setCaller(caller);
	}

	public ACDMember getAgent()
	{
		return core.getAgent();
	}

	public void setAgent(ACDMember agent)
	{
		((PrivilegedCall)core).setAgent(agent);
	}

	public Channel getAgentChannel() 
	{
		return ((PrivilegedCall)core).getAgentChannel();
	}
	
	/**
	 * Walks the core chain and returns the last shell, the one whose core is the CallImpl; for A
	 * -> B -> impl it returns B.
	 */
	CoredCall innermostShell()
	{
		if (core instanceof CallImpl)
			return this;
		else
			return ((CoredCall) core).innermostShell();
	}

	public Call link(Call other)
	{
		getLogger().info("Cored link this " + this);
		getLogger().info("Cored link other " + other);
		
		// A call linked with itself is returned unchanged.
		if (other != null && other.equals(this))
		{
			getLogger().info("Linking same calls - returning.");
			return this;
		}
		
		// let CallImpl actually do the linking, then rewire the shells
		// from the bottom up
		CoredCall thisInnermostShell = innermostShell();
		// Other must be a CoredCall; a null other fails at this call.
		CoredCall otherInnermostShell = ((CoredCall) other).innermostShell();
		
		// The CallImpl link runs first on the bottom core, and its result becomes the shared core.
		CallImpl newCore = (CallImpl) getCore().link(other);
		// With A -> implA and B -> implB, afterwards A -> implNew and B -> A -> implNew, and
		// implNew.outer is A.
		thisInnermostShell.core = newCore;
		otherInnermostShell.core = thisInnermostShell;
		newCore.outer = thisInnermostShell;
		return this;
	}

	public long getID()
	{
		return core.getID();
	}

	public boolean isAnswered()
	{
		return core.isAnswered();
	}

	public void setAnswered(boolean answered)
	{
		((PrivilegedCall)core).setAnswered(answered);
	}

	public int getType()
	{
		return core.getType();
	}

	public void setLogger(Logger log)
	{
		core.setLogger(log);
	}

	public ACDMember getDiallingAgent()
	{
		return core.getDiallingAgent();
	}

	public Channel getDiallingAgentChannel()
	{
		return ((PrivilegedCall)core).getDiallingAgentChannel();
	}
	
	/**
	 * Unlike link, this returns the core's dial result as it is and rewires no shells.
	 */
	public Call dial(Call other)
	{
		return ((PrivilegedCall) core).dial(other);
	}

	
	public void setDiallingAgent(ACDMember agent)
	{
		((PrivilegedCall)core).setDiallingAgent(agent);
	}

	/**
	 * Appends %%% and this shell's number, so two shells over the same core print differently.
	 */
	public String toString()
	{
		return core.toString() + "%%%" + hashCode();
	}
	
	public int hashCode()
	{
		return numericID;
	}
	
	public Logger getLogger()
	{
		return core.getLogger();
	}
	
	/**
	 * Follows the chain of shells down to the CallImpl at its end.
	 */
	CallImpl getCore()
	{
		if ( core instanceof CallImpl)
			return (CallImpl) core;
		else
			return ((CoredCall) core).getCore();
	}

	public boolean isAttendedTransfer()
	{
		return core.isAttendedTransfer();
	}

	public boolean isPickup()
	{
		return core.isPickup();
	}

	public void setPickup(boolean pickup)
	{
		((PrivilegedCall)core).setPickup(pickup);
	}

	public void setAttendedTransferDetails(TransferDetails attendedTransferDetails)
	{
		((PrivilegedCall)core).setAttendedTransferDetails(attendedTransferDetails);
	}

	public TransferDetails getAttendedTransferDetails()
	{
		return core.getAttendedTransferDetails();
	}

	public boolean equals(Object other)
	{
		return core.equals(other);
	}

	public ACDMember getDialledAgent()
	{
		return core.getDialledAgent();
	}

	public Channel getDialledAgentChannel() {
		return ((PrivilegedCall)core).getDialledAgentChannel();
	}

	public Object consume(Object other)
	{
		return core.consume(other);
	}

	public Key makeKey(Object requester)
	{
		return core.makeKey(requester);
	}

	public boolean addKey(Object requester, Key key)
	{
		return ((PrivilegedCall) core).addKey(requester, key);
	}

	public Key searchKey(Object requester)
	{
		return core.searchKey(requester);
	}

	public Key releaseKey(Object requester)
	{
		return core.releaseKey(requester);
	}

	/**
	 * The notifier, listener and channel methods cast core to those interfaces, so a core that
	 * lacks one throws ClassCastException.
	 */
	public void notifyListener(Object listener, Object[] params)
	{
		((Notifier)core).notifyListener(listener, params);
	}

	public void addListener(Object listener)
	{
		((Notifier)core).addListener(listener);
	}

	public void removeListener(Object listener)
	{
		((Notifier)core).removeListener(listener);
	}

	public void onRelease(Object releaser)
	{
		((ReleaseListener)core).onRelease(releaser);
	}

	public void onChannelDisconnect(Object obj)
	{
		((ChannelListener)core).onChannelDisconnect(obj);
	}

	public void release()
	{
		((PrivilegedCall)core).release();
	}

	public void swap()
	{
		((PrivilegedCall)core).swap();
	}

	public void releaseKeysByClass(Class releaseClass)
	{
		((PrivilegedCall)core).releaseKeysByClass(releaseClass);
	}

	public void copyKey(Object from, Object to)
	{
		((PrivilegedCall)core).copyKey(from, to);
	}

	public void replaceCaller(ACDCaller caller)
	{
		((PrivilegedCall)core).replaceCaller(caller);
	}

	public String getQueueName()
	{
		return core.getQueueName();
	}

	public void setQueueName(String name)
	{
		core.setQueueName(name);
	}

	public void checkSelfTalk()
	{
		((PrivilegedCall)core).checkSelfTalk();
	}

	public boolean replaceChannel(Channel oldChannel, Channel newChannel)
	{
		return ((PrivilegedCall)core).replaceChannel(oldChannel, newChannel);
	}

	public void notifyDisconnect(int reason)
	{
		((PrivilegedCall)core).notifyDisconnect(reason);
	}

	public void setFloatingAgent(ACDMember agent)
	{
		((PrivilegedCall)core).setFloatingAgent(agent);
	}

	public Object getProperty(String key)
	{
		return core.getProperty(key);
	}
	
	public Object setProperty(String key, Object property)
	{
		return core.setProperty(key, property);
	}

	public int getFlags() 
	{
		return core.getFlags();
	}

	public void setFlags(int newFlags) 
	{
		core.setFlags(newFlags);
	}

	public Map getProperties() {
		return core.getProperties();
	}

	public void setReason(int reason) {
		core.setReason(reason);
	}

	public int getReason() {
		return core.getReason();
	}

	public Call getThreeway() {
		return core.getThreeway();
	}

	public Call setThreeway(Call threeway) {
		return ((PrivilegedCall)core).setThreeway(threeway);
	}
}
