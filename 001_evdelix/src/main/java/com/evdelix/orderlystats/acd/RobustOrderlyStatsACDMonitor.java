/*
 * Extends OrderlyStatsACDMonitor, passing every constructor argument straight through without
 * adding behavior; its main method does nothing.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.AgentACDMonitor;

import java.util.TimeZone;

public class RobustOrderlyStatsACDMonitor extends OrderlyStatsACDMonitor
{
	public RobustOrderlyStatsACDMonitor(AgentACDMonitor monitor, int queueID, int accountID, TimeZone timeZone, String databaseServiceName)
	{
		super(monitor, queueID, accountID, timeZone, databaseServiceName);
	}
	
	public static void main(String[] args)
	{
	}
}
