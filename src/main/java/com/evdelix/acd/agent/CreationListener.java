/*
 * Creates an agent for a factory and name, or throws AgentNotCreatedException.
 */
package com.evdelix.acd.agent;

import com.evdelix.acd.factory.ACDFactory;

public abstract interface CreationListener {
	public abstract void onCreateAgent(ACDFactory factory,
			String name) throws AgentNotCreatedException;
}
