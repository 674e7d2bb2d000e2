/*
 * Keeps one ChannelMap per manager client, so the same key can map to different values on
 * different clients. A client's slot number is stored on the client itself through its user int,
 * where -1 means none assigned yet; the first lookup hands out the next number and later lookups
 * reuse it. Lookups with a null client all share one separate map.
 */
package com.evdelix.acd.channel;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;

import java.util.Arrays;
import java.util.logging.Logger;

public class MultiClientChannelMap<K,V> {
	Logger log=Logger.getLogger("com.evdelix.acd.TMultiClientChannelMap");
	int maxIndex=-1;
	
	public ChannelMap[] maps=new ChannelMap[10];
	
	ChannelMap nullClientMap=new ChannelMap();
	
	public int getIndexFromClient(ManagerClient client) {
		int i=client.getUserInt();
		if (i==-1) {
			client.setUserInt(++maxIndex);
			log.info("Client index set to "+client.getUserInt()+" for "+client);
			return maxIndex;
		} else
			return i;
	}
	
	public ChannelMap getMap(ManagerClient client) {
		if (client==null) return nullClientMap;
		int i=getIndexFromClient(client);
		if (i==-1) {
			return null;
		}
		// Grows to at least twice the length or just past the index: index 10 with length 10 gives
		// max(11, 20) = 20; index 45 with length 20 gives 46.
		if (i>=maps.length) {
			maps=Arrays.copyOf(maps, Math.max(i+1, maps.length*2));
		}
		ChannelMap map=maps[i];
		if (map==null) {
			map=new ChannelMap();
			maps[i]=map;
		}
		return map;
	}
	
	public V put(ManagerClient client, K key, V value) {
		log.info("Putting "+key+" "+value);
		ChannelMap map=getMap(client);	
		// A null value removes the key instead of storing null, and returns what was removed.
		if (value != null)
			return (V) map.put(key, value);
		else 
			return (V) map.remove(key);
	}
	public V get(ManagerClient client, Object key) {
		ChannelMap map=getMap(client);
		return (V)map.get(key);
	}
	public V remove(ManagerClient client, Object key) {
		log.info("Removing "+key);
		ChannelMap map=getMap(client);
		return (V)map.remove(key);
	}
	public boolean contains(ManagerClient client, Object value) {
		ChannelMap map=getMap(client);
		return map.containsValue(value);
	}
	public boolean containsKey(ManagerClient client, Object value) {
		ChannelMap map=getMap(client);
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
}
