package com.evdelix.orderlyq.realtime;

import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMember;

public class AgentRow implements Comparable
{
	public String queueName;
	public OrderlyStatsACDMember agent;
	public OrderlyStatsACDCaller caller;
	public String statusStr;

	public int compareTo(Object obj)
	{
		AgentRow other = (AgentRow) obj;
		boolean thisTalking = false;
		boolean otherTalking = false;
		if (agent.getLastHungup(queueName) != caller)
		{
			thisTalking = true;
		}
		if (other.agent.getLastHungup(queueName) != other.caller)
		{
			otherTalking = true;
		}

		if (thisTalking && !otherTalking)
		{
			return 1;
		}
		if (otherTalking && !thisTalking)
		{
			return -1;
		}

		if (!otherTalking && !thisTalking)
		{
			if (this.caller == null && other.caller == null)
			{
				// Neither is taking a call - just sort them alphabetically
				return agent.getName().compareTo(other.agent.getName());
			}
			if (this.caller != null)
			{
				return 1;
			}
			return -1;
		}

		// OK so they're both taking calls. Sort by the callers' exit times.
		int ret = caller.getExit().compareTo(other.caller.getExit());
		if (ret == 0)
		{
			// Same exit time - sort by the agent name.
			return agent.getName().compareTo(other.agent.getName());
		}

		return ret;
	}

	public AgentRow(String queueName)
	{
		this.queueName = queueName;
	}
}
