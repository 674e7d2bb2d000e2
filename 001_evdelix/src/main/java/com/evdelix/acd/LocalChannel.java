/*
 * A ChannelImpl that keeps a package-visible reference to the LocalChannel at its other end,
 * readable through getOtherEnd.
 */
package com.evdelix.acd;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;

public class LocalChannel extends ChannelImpl {

	LocalChannel otherEnd;

	public LocalChannel getOtherEnd() {
		LocalChannel temp = otherEnd;
		return temp;
	}

	public LocalChannel(ManagerClient client) {
		super(client);
	}

}
