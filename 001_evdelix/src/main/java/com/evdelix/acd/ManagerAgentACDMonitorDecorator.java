/*
 * Passes manager events on to the decorated monitor when that monitor can handle them.
 */
package com.evdelix.acd;

import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;

/**
 * 
 * Just wrap and re-direct manager events to the decorated monitor.
 */

public class ManagerAgentACDMonitorDecorator extends AgentACDMonitorDecorator
		implements ManagerEventListener {

	public synchronized void handleManagerEvent(ManagerEvent e) {

		ACDMonitor monitor = getMonitor();

		// Drops the event when there is no monitor, when the monitor is this decorator (which
		// would recurse without end), or when the monitor cannot take manager events.
		if (monitor == null || monitor == this
				|| !(monitor instanceof ManagerEventListener)) {
			// ignore
		} else {
			ManagerEventListener mel = (ManagerEventListener) monitor;
			mel.handleManagerEvent(e);
		}
	}
}
