/*
 * Adds to the local-channel query the accessors for a channel's agent, caller, call and release
 * channel, plus disconnect; CoredChannel reaches these by casting its core to this type.
 */
package com.evdelix.acd.channel;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;

public interface PrivilegedChannel extends LocalChannel {

	public abstract void setChannelAgent(ACDMember agent);

	public abstract ACDMember getChannelAgent();

	public abstract ACDCaller getChannelCaller();

	public abstract void setChannelCaller(ACDCaller caller);
	
	public abstract void disconnect();

	public abstract void setCall(Call call);

	public abstract void setReleaseChannel(Channel oldChannel);

	public abstract Channel getReleaseChannel();

}
