/*
 * Contract for a queue member: a name, a description, an injected logger, and two tests that class
 * the member as an interface or a local interface.
 */
package com.evdelix.acd;

import java.util.logging.Logger;

/**
 * Component who can be a member of an ACDQueue.
 *
 */
public interface Member{

  public void setName(String name);
  public String getName();

	public boolean isInterface();
	public boolean isLocalInterface();

 public String getDescription();
 public void setDescription (String description);

	/* injected properties */

	public java.util.logging.Logger getLogger();
	public void setLogger(Logger log);


}
