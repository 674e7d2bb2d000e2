/*
 * Basic contract for a queue member: a mutable name and description, interface-type checks derived
 * from the name, and a replaceable logger.
 */
package com.evdelix.acd.agent;

import java.util.logging.Logger;

public abstract interface Member {
	public abstract void setName(String name);

	public abstract String getName();

	public abstract boolean isInterface();

	public abstract boolean isLocalInterface();

	public abstract String getDescription();

	public abstract void setDescription(String description);

	public abstract Logger getLogger();

	public abstract void setLogger(Logger log);
}
