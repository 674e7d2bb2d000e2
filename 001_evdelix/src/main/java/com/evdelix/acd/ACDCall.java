/*
 * Declares the state a call carries: its caller, the handling agent and that agent's channel, the
 * originating agent and its channel, a numeric ID, and flags for answered, attended transfer and
 * pickup. Implementations merge two calls with link, pass the originating agent on with dial, and
 * use freeze and thaw to protect agents from being replaced.
 */
package com.evdelix.acd;

import java.util.logging.Logger;

public interface ACDCall
{
	public ACDCaller getCaller();
	public void setCaller(ACDCaller caller);
	public ACDMember getAgent();
	public void setAgent(ACDMember agent);
	public Channel getAgentChannel();
	public void setAgentChannel(Channel channel);
	/**
	 * Returns the call that survives the merge; ACDCallImpl returns the older of the two.
	 */
	public ACDCall link(ACDCall beta);
	public long getID();
	public boolean isAnswered();
	public void setAnswered(boolean answered);
	public void setLogger(Logger log);
	public Logger getLogger();
	public ACDMember getOriginatingAgent();
	public Channel getOriginatingAgentChannel();
	public void setOriginatingAgent(ACDMember agent);
	public void setOriginatingAgentChannel(Channel channel);
	public ACDCall dial(ACDCall other);
	public void reset();
	public void resetAgent();
	public void freezeAgent();
	public boolean agentFrozen();
	public void thawAgent();
	public void freezeOriginatingAgent();
	public void thawOriginatingAgent();
	public boolean originatingAgentFrozen();
	public void setID(long newID);
	public boolean isAttendedTransfer();
	public void setAttendedTransfer(boolean value);
	public boolean isPickup();
	public void setPickup(boolean value);
}
