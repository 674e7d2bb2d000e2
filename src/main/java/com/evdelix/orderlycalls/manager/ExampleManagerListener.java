/*
 * The listener ManagerClient.main uses when none is named: prints every event it receives.
 */
package com.evdelix.orderlycalls.manager;

import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;

public class ExampleManagerListener implements ManagerEventListener {

	public void handleManagerEvent(ManagerEvent event) {
		System.out.println("Event " + event.getType() + ":");
		System.out.println(event);
	}
}
