/*
 * Callbacks that index an ACDMember under one key each: extension-and-context string, outbound
 * caller ID, or Device.
 */
package com.evdelix.acd.agent;

import com.evdelix.acd.factory.Device;

public abstract interface RegistersMembers
{
  public abstract void registerAgentByExtensionAndContext(ACDMember member, String extensionAndContext);
  
  public abstract void registerAgentByOutboundCallerID(ACDMember member, String callerID);
  
  public abstract void registerAgentByDevice(ACDMember member, Device device);
}
