/*
 * A database-backed queue member whose kind is worked out from the prefix of its name, ignoring
 * case.
 */
package com.evdelix.acd;

import com.evdelix.util.DatabaseObject;

import java.util.logging.Logger;

/**
 * Implementation of a Member.
 */
public class MemberImpl extends DatabaseObject implements Member {

	/* Injected Properties */

	public Logger log = Logger.getLogger("com.evdelix.acd.ACDAgent");

	String name;
	
	private String description;
	
	/**
	 * Sets the name.
	 * 
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName() {
		return this.name;
	}
	
	/**
	 * Checks if is interface.
	 * 
	 * @return true, if is interface
	 */
	public boolean isInterface() {
		// A null name counts as an interface. Only names beginning with agent/ in any case, such
		// as Agent/1001, are not interfaces.
		if (getName() == null) {
			return true;
		}
		
		if (getName().toLowerCase().startsWith("agent/")) {
			return false;
		}
		
		return true;
	}

	public boolean isLocalInterface() {
		// Unlike isInterface, a null name gives false here. Local/x matches because the prefix
		// test ignores case.
		if (this.getName() == null) {
			return false;
		}
		
		if (this.getName().toLowerCase().startsWith("local/")) {
			return true;
		} else {
			return false;
		}
	}

		
  public String getDescription() {
    return description;
  }
  public void setDescription(String description) {
    // Logs every change of description, including those made while MemberFactory loads rows.
    log.info(getName()  + " setting description to " + description + ".");
    this.description = description;
  }
	public Logger getLogger() {
		return log;
	}

	public void setLogger(Logger log) {
		this.log = log;
	}
	
}
