/*
 * Holds one recording's path, stored flag, time and channel, and stamps the creation time on
 * construction.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.channel.Channel;

import java.util.Date;

public class Recording
{
	String path;
	boolean stored = false;
	long time; 
	public Channel recordingChannel;
  public Date created = null;

	public Recording()
	{
	  created = new Date();
	}

  public String toString()
	{
		return path+":"+time+":"+stored;
	}
}
