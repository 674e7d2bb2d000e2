package com.evdelix.acd.channel;

import com.evdelix.util.ReleaseListener;

public interface ChannelListener extends ReleaseListener {
	/**
	 * Signals that the channel disconnected.
	 * @param source
	 */
	abstract public void onChannelDisconnect(Object source);

}
