/*
 * A named member persisted through DatabaseObject, with a description and a replaceable logger.
 * The prefix of the name decides the interface checks, and getCallerID prefers the description
 * over the name.
 */
package com.evdelix.acd.agent;

import com.evdelix.util.DatabaseObject;

import java.util.logging.Logger;

public class MemberImpl extends DatabaseObject implements Member {
	public Logger log = Logger.getLogger("com.evdelix.acd.ACDAgent");

	String name;
	private String description;
	boolean suppress = false;

	public MemberImpl() {
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Case-insensitive: 'Agent/100' gives false, while 'SIP/100' or a null name gives true.
	 */
	public boolean isInterface() {
		if (getName() == null) {
			return true;
		}
		if (getName().toLowerCase().startsWith("agent/")) {
			return false;
		}

		return true;
	}

	/**
	 * Only a name starting with 'local/' in any case, such as 'Local/100@ctx', gives true; null
	 * gives false.
	 */
	public boolean isLocalInterface() {
		if (getName() == null) {
			return false;
		}
		if (getName().toLowerCase().startsWith("local/")) {
			return true;
		}

		return false;
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.log.info(String.valueOf(getName()) + " setting description to "
				+ description + ".");
		this.description = description;
	}

	public Logger getLogger() {
		return this.log;
	}

	public void setLogger(Logger log) {
		this.log = log;
	}

	private static String getCallerIDFromName(String name) {
		if (name == null) {
			return null;
		}
		return name;
	}

	/**
	 * The description wins when it is non-null, non-empty and differs from the name: name
	 * 'SIP/100' with description 'Reception' yields 'Reception', while a description of '' or
	 * 'SIP/100' yields 'SIP/100'.
	 */
	public String getCallerID() {
		String callerID = getName();
		if ((getDescription() != null) && (!getDescription().equals(""))
				&& (!getDescription().equals(callerID))) {
			return getDescription();
		}

		return getCallerIDFromName(callerID);
	}

	/**
	 * Prints each sample name, which getCallerIDFromName returns unchanged.
	 */
	public static void main(String[] args) {
		System.out.println(getCallerIDFromName("Local/something@somewhere"));
		System.out.println(getCallerIDFromName("DAHDI/g1/something"));
		System.out.println(getCallerIDFromName("ZAP/g1/something"));
		System.out.println(getCallerIDFromName("SIP/something@somewhere"));
		System.out.println(getCallerIDFromName("SIP/something"));
		System.out.println(getCallerIDFromName("SIP/somewhere/something"));
		System.out.println(getCallerIDFromName("PJSIP/something@somewhere"));
		System.out.println(getCallerIDFromName("PJSIP/something"));
		System.out.println(getCallerIDFromName("PJSIP/somewhere/something"));
	}
}
