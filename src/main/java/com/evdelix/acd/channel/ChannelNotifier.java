/*
 * Sends channel-disconnect events to registered ChannelListener objects through the
 * NotifierKeyRing base. notifyChannelDisconnect passes type 2 and this notifier as the source to
 * notifyListeners. notifyListener unpacks that pair, handles type 2 itself, and hands any other
 * type to the base class.
 */
package com.evdelix.acd.channel;

import com.evdelix.util.NotifierKeyRing;

import java.util.logging.Logger;

public class ChannelNotifier extends NotifierKeyRing {
	final int TYPE_CHANNEL_DISCONNECT = 2;
	
	public ChannelNotifier(Logger log) {
		super(log);
	}

	public void notifyChannelDisconnect() {
		notifyListeners(new Object[]{TYPE_CHANNEL_DISCONNECT,this});
	}

	@Override
	public void notifyListener(Object listener,Object[] params) {
		// Every listener reaching this method must be a ChannelListener, or the cast fails.
		ChannelListener cl = (ChannelListener)listener;
		int type = (Integer)params[0];
		Object obj = params[1];
		switch(type) {
			case TYPE_CHANNEL_DISCONNECT:
				log.info("Notifiying Disconnect on "+cl+" of "+obj);
				cl.onChannelDisconnect(obj);
				break;
			default:
				super.notifyListener(listener,params);
				break;
		}
	}

}
