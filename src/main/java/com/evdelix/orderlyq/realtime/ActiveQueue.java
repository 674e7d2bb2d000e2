/*
 * Holds one queue's settings as plain fields with getters and setters: name, transfer target, ACD
 * queue number, pop URL, auto-pause and three warning times. Only two setters do more than assign.
 * setACDQueueID logs the change and passes the logger to Helper.stack. setDescription stores an
 * empty description as null, so getDisplayName falls back to the queue name.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.formatting.Helper;

import java.util.logging.Logger;

public class ActiveQueue
{
	//TODO: Consider putting all this data in the Queue object.
	String name;
	String transferContext;
	String transferExtension;
	int acdQueueID;
	String popURL;

	int autoPause;
	
	/**
	 * Public and set directly by callers; nothing in this class reads it.
	 */
	public boolean deleted = false;
	
	int warnTime;
	int waitWarnTime;
	int pauseWarnTime;
	
	String description;
	
	Logger log = Logger.getLogger("ActiveQueue");

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTransferContext()
	{
		return transferContext;
	}

	public void setTransferContext(String transferContext)
	{
		this.transferContext = transferContext;
	}

	public String getTransferExtension()
	{
		return transferExtension;
	}

	public void setTransferExtension(String transferExtension)
	{
		this.transferExtension = transferExtension;
	}

	public int getACDQueueID()
	{
		return acdQueueID;
	}

	public void setACDQueueID(int acdQueueID)
	{
		// Logs through toString before the assignment, so the line shows the ACD ID this object
		// held before the change.
		log.info(this+" setting ACDQueueID to "+acdQueueID);
		Helper.stack(log);
		this.acdQueueID = acdQueueID;
	}

	public String getPopURL()
	{
		return popURL;
	}

	public void setPopURL(String popURL)
	{
		this.popURL = popURL;
	}

	public int getAutoPause()
	{
		return autoPause;
	}

	public void setAutoPause(int autoPause)
	{
		this.autoPause = autoPause;
	}
	
	public String toString()
	{
		// super.toString appends the default class-and-hash text, which tells apart two objects
		// with the same name.
		return getName()+":"+getAutoPause()+":"+getACDQueueID()+":"+super.toString();
	}

	public int getWarnTime()
	{
		return warnTime;
	}

	public void setWarnTime(int warnTime)
	{
		this.warnTime = warnTime;
	}

	public int getWaitWarnTime()
	{
		return waitWarnTime;
	}

	public void setWaitWarnTime(int waitWarnTime)
	{
		this.waitWarnTime = waitWarnTime;
	}

	public int getPauseWarnTime()
	{
		return pauseWarnTime;
	}

	public void setPauseWarnTime(int pauseWarnTime)
	{
		this.pauseWarnTime = pauseWarnTime;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		if ("".equals(description))
		{
			description = null;
		}
		this.description = description;
	}
	
	public String getDisplayName()
	{
		// Example: name "sales" with description "" gives "sales", since the empty description was
		// stored as null; with "Sales Desk" it gives "Sales Desk".
		if (description != null)
		{
			return description;
		}
		return getName();
	}

}
