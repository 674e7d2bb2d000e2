/*
 * Extends the privileged caller contract with agent-side details: the agent channel, a source
 * extension, and flags for agent events and device marking. It also has a lag setting that is set
 * and read as a string but queried as a boolean.
 */
package com.evdelix.acd.caller;

import com.evdelix.acd.channel.Channel;

public interface PrivilegedACDCaller extends PrivilegedCaller {

	public abstract Channel getAgentChannel();

	public abstract void setSourceExten(String sourceExten);

	public abstract String getSourceExten();

	public abstract boolean hasAgentEvents();

	public abstract void setAgentEvents(boolean agentEvents);

	public abstract boolean isMarkedForDevice();

	public abstract void setMarkedForDevice(boolean markedForDevice);

	public abstract boolean isLaggy();
	
	public abstract void setLaggy(String laggy);
	
	public abstract String getLaggy();

}
