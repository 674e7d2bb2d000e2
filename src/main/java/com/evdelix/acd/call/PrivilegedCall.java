/*
 * Declares the mutating side of a call that Call leaves out: linking and dialling other calls, and
 * setting the caller, agents, answer, pickup, transfer and three-way state. It also covers key
 * management, channel replacement and disconnect notification. It extends Release, and CoredCall
 * casts its core to this type before forwarding these operations.
 */
package com.evdelix.acd.call;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.util.Key;
import com.evdelix.util.Release;

public interface PrivilegedCall extends Release
{
	public Call link(Call other);
	
	public Call dial(Call other);

	public void setCaller(ACDCaller caller);

	public void replaceCaller(ACDCaller caller);

	public void setAgent(ACDMember agent);
	
	public void setDiallingAgent(ACDMember agent);
	
	public void setFloatingAgent(ACDMember agent);

	public void setAnswered(boolean state);

	public void setAttendedTransferDetails(TransferDetails attendedTransferDetails);

	public void setPickup(boolean pickup);

	public void swap();

	public int getType();
	
	public void releaseKeysByClass(Class releaseClass);

	public void copyKey(Object from, Object to);
	
	public boolean addKey(Object requester, Key key);

	public void checkSelfTalk();

	public boolean replaceChannel(Channel oldChannel, Channel newChannel);
	
	public void notifyDisconnect(int reason);

	public Channel getAgentChannel(); 
	
	public Channel getDiallingAgentChannel();
	
	public Channel getDialledAgentChannel();

	public Call setThreeway(Call threeway);
}
