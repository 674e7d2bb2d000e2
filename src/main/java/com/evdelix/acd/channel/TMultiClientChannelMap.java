/*
 * Uses the same per-client layout as MultiClientChannelMap but with TChannelMap slots, so keys are
 * also normalized as channel names. Index assignment and slot creation are synchronized on this
 * object, so within one instance two threads cannot hand out the same index or create two maps for
 * one slot; the put, get or remove on the returned map runs after the lock is released. A null
 * client gets a shared map after a Helper.stack call.
 */
package com.evdelix.acd.channel;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;

import java.util.Arrays;
import java.util.logging.Logger;

public class TMultiClientChannelMap<K,V> {
	Logger log=Logger.getLogger("com.evdelix.acd.TMultiClientChannelMap");
	int maxIndex=-1;
	static int nextInstance=1;
	int instance=nextInstance++;
	
	public TChannelMap[] maps=new TChannelMap[10];
	
	TChannelMap nullClientMap=new TChannelMap();
	
	public TMultiClientChannelMap() {
		log.info("CREATED MULTICLIENTCHANNELMAP "+toObjectString());
	}
	
	public synchronized int getIndexFromClient(ManagerClient client) {
		int i=client.getUserInt();
		if (i==-1) {
			client.setUserInt(++maxIndex);
			log.info("Client index set to "+client.getUserInt()+" for "+client);
			return maxIndex;
		} else
			return i;
	}
	
	public synchronized TChannelMap getMap(ManagerClient client) {
		if (client==null) {
			Helper.stack(log);
			return nullClientMap;
		}
		int i=getIndexFromClient(client);
		if (i==-1) {
			return null;
		}
		if (i>=maps.length) {
			maps=Arrays.copyOf(maps, Math.max(maps.length*2, i+1));
		}
		TChannelMap map=maps[i];
		if (map==null) {
			map=new TChannelMap();
			maps[i]=map;
		}
		return map;
	}
	
	/**
	 * Calls Helper.stack with the logger on every put; a null value removes the key instead of
	 * storing it.
	 */
	public V put(ManagerClient client, K key, V value) {
		TChannelMap map=getMap(client);	
		Helper.stack(log);
		if (value != null) {
			return (V) map.put(key, value);
		}else {
			return (V) map.remove(key);
		}
	}
	
	public V get(ManagerClient client, Object key) {
		TChannelMap map=getMap(client);
		return (V)map.get(key);
	}
	
	public V remove(ManagerClient client, Object key) {
		TChannelMap map=getMap(client);
		return (V)map.remove(key);
	}
	
	public boolean contains(ManagerClient client, Object value) {
		TChannelMap map=getMap(client);
		return map.contains(value);
	}
	
	public boolean containsKey(ManagerClient client, Object value) {
		TChannelMap map=getMap(client);
		return map.containsKey(value);		
	}
	
	public String toString() {
		StringBuffer sb=new StringBuffer();
		for (int i=0;i<=maxIndex;i++) {
			sb.append(i);
			sb.append(": ");
			sb.append(maps[i].toString());
			sb.append("\n");
		}
		return sb.toString();
	}
	
	/**
	 * Returns Object's default class-and-hash form, since the superclass is Object, giving the
	 * constructor's log line a short identity.
	 */
	public String toObjectString() {
		return super.toString();
	}
}
