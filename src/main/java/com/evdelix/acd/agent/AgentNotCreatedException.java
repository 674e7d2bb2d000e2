/*
 * Checked exception carrying no data; CreationListener.onCreateAgent declares it.
 */
package com.evdelix.acd.agent;

public class AgentNotCreatedException extends Exception {}
