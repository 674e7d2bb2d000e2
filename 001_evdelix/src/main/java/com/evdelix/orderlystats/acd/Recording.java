/*
 * Holds one recording's path, time and stored flag, the channel it came from, and when the object
 * was created.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.Channel;

import java.util.Date;

public class Recording
{
	String path;
	boolean stored;
	long time;
	
	public Channel recordingChannel;
	public Date created;
	
	public Recording()
	{
		stored = false;
		created = null;
		created = new Date();
	}
	public String toString()
	{
		return path + ":" + time + ":" + stored;
	}
}
