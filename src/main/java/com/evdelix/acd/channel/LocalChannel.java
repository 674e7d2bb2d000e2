/*
 * Declares only whether a channel is a local channel.
 */
package com.evdelix.acd.channel;

public interface LocalChannel {

	public abstract boolean isLocalChannel();

}
