/*
 * Holds the mutable state of one call and merges two calls into one. Every instance takes its ID
 * from a shared counter when it is built and again when it is reset, so a lower ID means an older
 * call. link keeps the older call and fills its caller, agent channel and agent from the newer one
 * only where the older is missing one or the newer is clearly better. The freeze flags block agent
 * replacement until they are thawed or cleared.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;

import java.util.logging.Logger;

public class ACDCallImpl implements ACDCall
{
	boolean pickup = false;
	ACDCaller caller = null;
	ACDMember agent = null;
	long callID = 0;
	Channel agentChannel = null;
	ACDMember originatingAgent = null;
	Channel originatingAgentChannel = null;
	boolean agentFrozen = false;
	boolean originatingAgentFrozen = false;
	/**
	 * No initializer, so a call starts unanswered; resetAgent sets it back to false.
	 */
	boolean answered;
	boolean attendedTransfer = false;
	public Logger log = Logger.getLogger("com.evdelix.acd.ACDCallImpl");
	/**
	 * Shared by every instance; the constructor and reset each take the current value and then
	 * advance it, so IDs follow creation and reset order. link relies on that order to tell which
	 * call is older.
	 */
	public static long nextCallID = 0;

	
	public ACDCallImpl()
	{
		callID = nextCallID++;
	}
	
	public ACDCaller getCaller()
	{
		return caller;
	}
	
	public void setCaller(ACDCaller caller)
	{
		log.info("Call " + this +  " setting caller to " + caller);
		this.caller = caller;
		Helper.stack(log);
		
	}
		
	public ACDMember getAgent()
	{
		return agent;
	}
	
	public void setAgent(ACDMember agent)
	{
		// While frozen, a non-null agent is ignored, but null both clears the agent and lifts the
		// freeze.
		if (agentFrozen)
		{
			if (agent != null)
			{
				log.info(this + " Ignoring agent " + agent + " - frozen");
				return;
			}
			else
			{
				agentFrozen = false;
			}
		}

		log.info("Call " + this + " setting agent to " + agent);
		this.agent = agent;
		
	}

	@Override
	public Channel getAgentChannel()
	{
		return agentChannel;		
	}
	
	@Override
	public void setAgentChannel(Channel agentChannel)
	{
		// A new channel is refused only when one is already held and the new one is null-free yet
		// local or deprecated. Passing null always clears the channel, and any channel is accepted
		// when none is held.
		if (this.agentChannel != null && agentChannel != null && isBadForLink(agentChannel))
		{
			log.info("Call " + this + " ignoring new agentChannel " + agentChannel + " remaining " + this.agentChannel);
			Helper.stack(log);
			return ;
			
		}
		log.info("Call " + this + " setting agentChannel to " + agentChannel);
		this.agentChannel = agentChannel;
		Helper.stack(log);
	}

	/**
	 * Null, local and deprecated agent channels all count as unsuitable; link uses this to prefer
	 * a real agent channel over one of these.
	 */
	private boolean isBadForLink(Channel channel)
	{
		if (null == channel)
		{
			return true;
		}
		
		if (channel.isLocalChannel() || channel.isDeprecatedAgentChannel())
		{
			return true;
		}
		
		return false;
	}
		
	public ACDCall link(ACDCall other)
	{
		// Unwraps a cored call so that the ID comparison and all setters act on the core call.
		if (other instanceof ACDCoredCall)
		{
			other = ((ACDCoredCall) other).getCore();
		}
		
		ACDCall newer;
		ACDCall older;

		if (other == null)
		{
			log.info("Other call is null!");
			return this;
		}
		
		// Example: if this has ID 7 and other has ID 3, other is older. Equal IDs are taken as the
		// same call, and this is returned with nothing merged.
		if (other.getID() < this.callID)
		{
			newer = this;
			older = other;
		}
		else 
		{
			if (other.getID() > this.callID)
			{
				newer = other;
				older = this;
			}
			else
			{
				log.info("Linking the same calls");
				return this;
			}
		}
		
		log.info("Linking older " + older + " with newer " + newer);
		// Caller creation time overrides ID order: if the newer call's caller was created first,
		// the two roles are swapped.
		if (older.getCaller() != null && newer.getCaller() != null && newer.getCaller().getCreated() < older.getCaller().getCreated())
		{
			log.info("Swapping newer and older as newer.getCaller() was created first");
			ACDCall temp = older;
			older = newer;
			newer = temp;
			log.info("Linking older " + older + " with newer " + newer);
		}
		
		ACDCaller olderCaller = older.getCaller();
		ACDCaller newerCaller = newer.getCaller();
		if (olderCaller != null && newerCaller != null && olderCaller != newerCaller)
		{
			// Two distinct callers are passed to handleRecording, older first, before one of them
			// is dropped.
			AsteriskAgentACDMonitor.handleRecording(olderCaller, newerCaller, log, true);
		}

		// The older call keeps its own caller unless it has none, or the newer caller is in a
		// queue and the older one is not.
		if (olderCaller == null && newerCaller != null)
		{
			older.setCaller(newerCaller);
		}
		else 
		{
			if (olderCaller == newerCaller)
			{
				log.info("Callers are the same.");
			}
			else
			{
				if (newerCaller != null)
				{
					if (newerCaller.getQueueName() != null)
					{
						if (olderCaller != null && olderCaller.getQueueName() == null)
						{
							log.info("Keeping newer caller as it is in queue " + newerCaller.getQueueName());
							older.setCaller(newerCaller);
						}
						else
						{
							log.info("Discarding newer caller even though it's in " + newerCaller.getQueueName() + " as older caller is in " + olderCaller.getQueueName());
						}
					}	
					else
					{
						log.info("Discarding newer caller " + newerCaller);
					}
				}
				else
				{
					if (olderCaller == null || newerCaller != null)
					{
						log.info("UNHANDLED olderCaller: " + olderCaller + " newerCaller: " + newerCaller);
					}
				}
			}
		}
		
		boolean useNewerAgent = false;
		Channel olderAgentChannel = older.getAgentChannel();
		Channel newerAgentChannel = newer.getAgentChannel();
		// Re-read because the caller step may have given older a new caller.
		olderCaller = older.getCaller();
		newerCaller = newer.getCaller();		
		// Channel merge: fill a missing channel, keep equal ones, otherwise prefer whichever side
		// is not local or deprecated.
		if (olderAgentChannel == null && newerAgentChannel != null)
		{
			older.setAgentChannel(newerAgentChannel);
			
		}
		else if (olderAgentChannel != null && olderAgentChannel.equals(newerAgentChannel))
		{
				log.info("Agent channels are the same.");
			
		}
		else
		{
			if (newerAgentChannel != null)
			{
				if (isBadForLink(olderAgentChannel) && ( ! isBadForLink(newerAgentChannel)))
				{
					log.info("Using non-local newer agentChannel " + newerAgentChannel);
					older.setAgentChannel(newerAgentChannel);
				}
				else if (isBadForLink(newerAgentChannel) && (! isBadForLink(olderAgentChannel)) )
				{
					log.info("Using non-local older agentChannel " + olderAgentChannel);
					newer.setAgentChannel(olderAgentChannel);
				}
				else if (olderAgentChannel != null && olderCaller != null && olderAgentChannel.equals(olderCaller.getChannel()))
				{
					log.info("Older has same agentChannel as callerChannel - using newer.");
					older.setAgentChannel(newerAgentChannel);
					useNewerAgent = newerAgentChannel.equals(older.getAgentChannel());
				}
				else
				{
					log.info("Discarding newer agentChannel " + newerAgentChannel);
				}
			
			}
			else
			{
				if (olderAgentChannel == null || newerAgentChannel != null)
				{
					log.info("UNHANDLED AGENTCHANNEL " + olderAgentChannel + " " + newerAgentChannel);
				}
			}
		}
		
		ACDMember olderAgent = older.getAgent();
		ACDMember newerAgent = newer.getAgent();
		if (olderAgent == null && newerAgent != null)
		{
			older.setAgent(newerAgent);
			
		}
		else if (olderAgent == newerAgent)
		{
			log.info("Agents are the same.");
		}
		else
		{
			if (newerAgent != null)
			{
				// The newer agent replaces an existing one only when its channel was also taken;
				// setAgent still ignores it if older's agent is frozen.
				if (useNewerAgent)
				{
					log.info("Using newer agent too");
					older.setAgent(newerAgent);
				}
				else
				{
					log.info("Discarding newer agent " + newerAgent);
				}
			}
			else
			{
				if (olderAgent == null || newerAgent != null)
				{
					log.info("UNHANDLED AGENT " + olderAgent + " " + newerAgent);
				}
			}
		}
		
		// Newer's values are copied into older but never cleared on newer itself.
		return older;
	}
	
	@Override
	public void reset()
	{
		log.info("Resetting " + this);
		this.caller = null;
		resetAgent();		           
		// A reset call gets a fresh, highest ID, so later links treat it as the newest call.
		long i = nextCallID++;
		log.info("Renumbering call " + callID + "| to " + i + "|");
		callID = i;
		this.pickup = false;
		this.attendedTransfer = false;
	}

	@Override
	public void resetAgent()
	{
		// Clears all agent data and both freezes, but keeps the caller, ID, pickup and
		// attended-transfer flags.
		log.info("Agent resetting " + this);
		this.agent = null;
		this.agentChannel = null;
		this.originatingAgent = null;
		this.originatingAgentChannel = null;
		this.answered = false;
		this.agentFrozen = false;
		this.originatingAgentFrozen = false;
	}
	
	public String toString()
	{
		// Pipe-separated: ID, caller, agent channel, agent, answered, then optional ATTENDED and
		// PICKUP markers.
		String ret = callID + "|" + caller + "|" + agentChannel + "|" + agent + "|" + answered;
		if (attendedTransfer)
		{
			ret += "|ATTENDED";
		}
		if (pickup)
		{
			ret += "|PICKUP";
		}
		return ret;
	}

	@Override
	public long getID()
	{
		return callID;
	}
	
	@Override
	public void setID(long newID)
	{
		// Bypasses the counter; a copied ID makes link treat two calls as the same.
		this.callID = newID;
	}

	@Override
	public boolean isAnswered()
	{
		return answered;
	}

	@Override
	public void setAnswered(boolean answered)
	{
		log.info("Call " + this + " setting answered to " + answered);
		this.answered = answered;
	}

	@Override
	public void setLogger(Logger log)
	{
		// Later log lines go to the new logger, which first logs this call's ID.
		this.log = log;
		log.info("I am Call " + callID);
	}

	@Override
	public ACDMember getOriginatingAgent()
	{
		return originatingAgent;
	}

	@Override
	public Channel getOriginatingAgentChannel()
	{
		return originatingAgentChannel;
	}

	@Override
	public ACDCall dial(ACDCall other)
	{
		log.info("Other is " + other + " this is " + this);
		// other's setter ignores the agent if other already has a frozen originating agent; the
		// channel is always copied. Returns this, not other.
		other.setOriginatingAgent(this.getOriginatingAgent());
		other.setOriginatingAgentChannel(this.getOriginatingAgentChannel());
		return this;
	}

	@Override
	public void setOriginatingAgent(ACDMember agent)
	{
		// The freeze protects only an agent that is already set; a null originating agent can
		// always be filled.
		if (originatingAgent == null || ! originatingAgentFrozen)
		{
			log.info(this + " setting originatingAgent to " + agent);
			this.originatingAgent = agent;
		}
	}

	@Override
	public void setOriginatingAgentChannel(Channel channel)
	{
		log.info(this + " setting originatingAgentChannel to " + channel);
		this.originatingAgentChannel = channel;
	}

	@Override
	public Logger getLogger()
	{
		return log;
	}

	@Override
	public void freezeAgent()
	{
		agentFrozen = true;
	}
	
	@Override
	public void thawAgent()
	{
		agentFrozen = false;
	}


	@Override
	public boolean agentFrozen()
	{
		return agentFrozen;
	}

	@Override
	public void freezeOriginatingAgent()
	{
		originatingAgentFrozen = true;
	}
	
	@Override
	public void thawOriginatingAgent()
	{
		originatingAgentFrozen = false;
	}


	@Override
	public boolean originatingAgentFrozen()
	{
		return originatingAgentFrozen;
	}

	@Override
	public boolean isAttendedTransfer()
	{
		return attendedTransfer;
	}

	@Override
	public void setAttendedTransfer(boolean attendedTransfer)
	{
		log.info(this + " setting attendedTransfer to " + attendedTransfer);
		this.attendedTransfer = attendedTransfer;
	}

	@Override
	public boolean isPickup()
	{
		return pickup;
	}

	@Override
	public void setPickup(boolean value)
	{
		log.info(this + " setting pickup to " + value);
		this.pickup = value;
	}

}
