/*
 * Declares the view of a call that most code reads: its parties (caller, called, agent, dialling
 * and dialled agent), type, queue, answer and transfer state, a string-keyed property map, flags,
 * a reason code and a linked three-way call. It also extends Consumable and Keyed.
 */
package com.evdelix.acd.call;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.util.Consumable;
import com.evdelix.util.Keyed;

import java.util.Map;
import java.util.logging.Logger;

public interface Call extends Consumable, Keyed 
{
	int TYPE_EMPTY = 0;
	int TYPE_DIALLING = 1;
	int TYPE_DIALLED = 2;
	int TYPE_INBOUND = 3;
	int TYPE_OUTBOUND = 4;
	int TYPE_INTERNAL = 5;
	int TYPE_C2C = 6;
	
	/**
	 * The non-zero values 1, 2 and 4 each take a separate bit.
	 */
	public final static int NORMAL=0;
	public final static int DTMF_WAIT=1;
	public final static int UP=2;
	public final static int IGNORE=4;
	
	public ACDCaller getCaller();
	
	public ACDCaller getCalled();
	
	public ACDMember getAgent();
	
	public int getType();
	
	public String getQueueName();
	
	public long getID();
	
	public boolean isAnswered();
	
	public ACDMember getDiallingAgent();
	
	public ACDMember getDialledAgent();
	
	public boolean isPickup();
	
	public boolean isAttendedTransfer();
	
	public TransferDetails getAttendedTransferDetails();
	
	public void setQueueName(String queueName);
	
	public void setLogger(Logger log);
	
	public Logger getLogger();

	public Object getProperty(String key);

	public Object setProperty(String key, Object property);
	
	public Map getProperties();
	
	public int getFlags();

	public void setFlags(int flags);
	
	public void setReason(int reason);
	
	public int getReason();

	public Call getThreeway();
}
