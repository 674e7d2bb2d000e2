/*
 * Keeps a separate TChannelMap for each ManagerClient, chosen by an integer index stored on the
 * client itself through its userInt. A client whose userInt is -1 is given the next index on first
 * use, while a null client shares one fallback map. The per-client maps are created lazily, and
 * every operation simply delegates to the chosen map.
 */
package com.evdelix.acd;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;

import java.util.Arrays;
import java.util.logging.Logger;

/** A ChannelMap that maintains different maps for different clients. */
public class TMultiClientChannelMap<K,V> {
    Logger log = Logger.getLogger("com.evdelix.acd.TMultiClientChannelMap");
    /**
     * Starts at -1, so the first client is given index 0, the next 1, and so on.
     */
    int maxIndex=-1;
    /**
     * Starts with ten slots and grows when a client index beyond the last slot is seen.
     */
    public TChannelMap[] maps = new TChannelMap[10]; 
    TChannelMap nullClientMap = new TChannelMap();
    
    public synchronized int getIndexFromClient(ManagerClient client) {
        int i = client.getUserInt();
        
        // -1 marks a client with no index yet; the new index is written back onto the client so
        // later calls reuse it.
        if (i == -1) {
            client.setUserInt(++maxIndex);
            log.info("Client index set to "+client.getUserInt()+" for "+client);
            return maxIndex;
        }
        
        return i;
    }
    
    public synchronized TChannelMap getMap(ManagerClient client) {
        if (client==null) {
            return nullClientMap;
        }
        int i = getIndexFromClient(client);
        if (i==-1) return null;
        if (i >= maps.length) {
            maps = Arrays.copyOf(maps, Math.max(i + 1, maps.length * 2));
        }
        TChannelMap map = maps[i];
        // A client's map is created on its first access and then kept in its slot.
        if (map==null) {
            map = new TChannelMap();
            maps[i]=map;
        }
        return map;
    }

    public synchronized V put(ManagerClient client, K key, V value) {
        TChannelMap map = getMap(client);
        // A null value means removal rather than storing null.
        if (value != null) {
            return (V) map.put(key, value);
        } else {
            return (V) map.remove(key);    
        }
    }
    public V get(ManagerClient client, Object key) {
        TChannelMap map = getMap(client);
        return (V) map.get(key);        
    }

    public synchronized V remove(ManagerClient client, Object key) {
        TChannelMap map = getMap(client);
        return (V) map.remove(key);       
    }

    public boolean contains(ManagerClient client, Object value) {
        TChannelMap map = getMap(client);
        return map.contains(value);        
    }
    
    public boolean containsKey(ManagerClient client, Object value) {
        TChannelMap map = getMap(client);
        return map.containsKey(value);        
    }
    
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // maxIndex is the highest assigned index, so it is included
        for (int i=0;i<=maxIndex && i<maps.length;i++) {
            sb.append(i);
            sb.append(": ");
            sb.append(String.valueOf(maps[i]));
            sb.append("\n");
            
        }
        return sb.toString();
    }
    
    
}
