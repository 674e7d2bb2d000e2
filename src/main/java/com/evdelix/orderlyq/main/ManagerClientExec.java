/*
 * Holds a private ManagerSettings field and declares no methods.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.orderlycalls.asterisk.manager.ManagerSettings;

public class ManagerClientExec {
	private ManagerSettings settings;

}
