/*
 * Passes Asterisk manager events to the wrapped monitor if it also listens for them. Events are
 * dropped when there is no wrapped monitor or the decorator wraps itself.
 */
package com.evdelix.acd.queue;

import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;

public class ManagerAgentACDMonitorDecorator extends AgentACDMonitorDecorator implements ManagerEventListener {

	public void handleManagerEvent(ManagerEvent e) {
		ACDMonitor monitor=getMonitor();
		if (monitor==null||monitor==this)
		{ 
			return;
		}
		
		
		if (monitor instanceof ManagerEventListener) {
			ManagerEventListener mel=(ManagerEventListener) monitor;
			mel.handleManagerEvent(e);
		}
	}

}
