/*
 * A plain holder for the caller, queue name, both channels and agent involved in a move; toString
 * prints every field.
 */
package com.evdelix.acd.call;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.channel.Channel;

/**
 * Information about the outcome of a Move.
 *
 */
public class MoveResult {

  public ACDCaller caller;
  public String queueName;

  public Channel agentChannel;
  public Channel queuedChannel;
  
  /**
   * The agent.  May be null.
   */
  public ACDMember agent;

  public String toString() {
    return "Caller: " + caller + " queue: " + queueName + " queuedChannel: " + queuedChannel + " agentChannel: " + agentChannel + " agent: " + agent;
  }
	
}
