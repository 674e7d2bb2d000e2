/*
 * Keeps one ChannelMap per manager client, finding each client's map by a small integer stored on
 * the client through setUserInt, plus a separate map for a null client. Every operation resolves
 * the client's map first and then delegates to it. Channel names are therefore validated and
 * normalised by ChannelMap separately within each client's map.
 */
package com.evdelix.acd;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;

import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Maps channels to values, keeping a separate map per client (userInt).
 *
 */
public class MultiClientChannelMap<K,V> {
	
	Logger log = Logger.getLogger("com.evdelix.acd.TMultiClientChannelMap");
	
	/** 
	 * Store the maximum client number allocated
	 */
	int maxIndex = -1;
	
	public ChannelMap maps[] = new ChannelMap[10];
	
	ChannelMap nullClientMap = new ChannelMap();

	/**
	 * A userInt of -1 means no index yet. The first such client gets 0, the next 1, and so on, and
	 * each keeps its number afterwards.
	 */
	public int getIndexFromClient(ManagerClient client) {
		/*
		 * Look up client or allocate if necessary
		 */
		int i = client.getUserInt();
		if (i == -1) {
			// not set
			client.setUserInt(++maxIndex);
			log.info("Client index set to " + client.getUserInt() + " for " + client);
			return maxIndex;
		} else {
			return i;
		}
	}
	/**
	 * Get the map for the specified client. May create 
	 */
	public ChannelMap getMap(ManagerClient client) {

		if (client == null) {
			return nullClientMap;
		}
		
		int i = getIndexFromClient(client);
		
		if (i == -1) {
			return null;
		}
		
		if (i >= maps.length) {
			maps = Arrays.copyOf(maps, Math.max(maps.length * 2, i + 1));
		}

		// Each index gets its map on first use.
		ChannelMap map = maps[i];

		if (map == null) {
			map = new ChannelMap();
			maps[i] = map;
		}

		return map;
	}

	public synchronized V put(ManagerClient client, K key, V value) {
		ChannelMap map = getMap(client);
		// A null value removes the key instead of storing it, so put(client, key, null) acts as
		// remove.
		if (value != null) {
			return (V) map.put(key, value);
		} else {
			return (V) map.remove(key);
		}
	}

	public synchronized V get(ManagerClient client, Object key) {
		ChannelMap map = getMap(client);
		return (V) map.get(key);
	}

	public synchronized V remove(ManagerClient client, Object key) {
		ChannelMap map = getMap(client);
		return (V) map.remove(key);
	}

	public synchronized boolean contains(ManagerClient client, Object value) {
		ChannelMap map = getMap(client);
		return map.containsValue(value);
	}

	public synchronized boolean containsKey(ManagerClient client, Object value) {
		ChannelMap map = getMap(client);
		return map.containsKey(value);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		// Prints every index up to the highest one assigned; a slot whose map was never created
		// prints as null.
		for (int i = 0; i <= maxIndex; i++) {
			sb.append(i);
			sb.append(": ");
			sb.append(maps[i]);
			sb.append("\n");
		}

		return sb.toString();
	}
}
