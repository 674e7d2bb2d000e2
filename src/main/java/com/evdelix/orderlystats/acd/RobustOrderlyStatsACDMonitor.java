/*
 * Statistics monitor subclass that passes every constructor argument unchanged to its parent and
 * adds no behaviour of its own; its main method does nothing.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.queue.AgentACDMonitor;

import java.util.TimeZone;

public class RobustOrderlyStatsACDMonitor extends OrderlyStatsACDMonitor
{
	public RobustOrderlyStatsACDMonitor(AgentACDMonitor monitor, int queueID,
			int accountID, TimeZone timeZone, String databaseServiceName)
	{
		super(monitor, queueID, accountID, timeZone, databaseServiceName);
	}
	
  public static
  void main(String[] args)
  {
  }

}
