package com.evdelix.acd.channel;

/**
 * Receives channel tracking notifications.
 */
public interface ChannelTracker {
	public void track(Channel channel, int type);
}
