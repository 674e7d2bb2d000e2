/*
 * A single callback that builds an agent for a channel name under a factory; failure is reported
 * by throwing AgentNotCreatedException.
 */
package com.evdelix.acd;

/**
 * Interface for component responsible for
 * agent creation.
 *
 */
public interface CreationListener {

  public void onCreateAgent(ACDFactory parent, String agentChannel) throws AgentNotCreatedException;
  
}
