/*
 * A HashMap keyed by channel name strings. It lowercases keys on put, get, remove and containsKey,
 * and passes them through Helper.stripComma when stripCommas is set, so lookups ignore case. Keys
 * that Helper.isValidChannel rejects are never stored: put, get and remove return null for them,
 * and containsKey returns false. Keys must be Strings, because each method casts them.
 */
package com.evdelix.acd.channel;

import com.evdelix.formatting.Helper;

import java.util.HashMap;
import java.util.logging.Logger;

/**
 * <p>A hash of channels by channel.
 * Keys are forced to lower case.
 */
public class ChannelMap<K,V> extends HashMap<K,V> {
	static final long serialVersionId = 0;
	static Logger log = Logger.getLogger("HashMap log");
	static boolean doStack = false;
	static boolean doLog = false;
	private boolean stripCommas = false;
	
	public ChannelMap() {
		super();
	}
	
	public ChannelMap(int maxSize) {
		super(maxSize);
	}
	
	public ChannelMap(int initialCapacity,float loadFactor,int concurrencyLevel) {
		super(initialCapacity,loadFactor);
	}

	@Override
    public V put(K key,V value) {
		// A rejected key returns null, which looks the same as a put with no previous value.
		String s = (String) key;
		if(!Helper.isValidChannel(s)) return null;
		if(stripCommas) s = Helper.stripComma((String)key);
		if (doLog) log.info("Putting "+key+" : "+value+" in "+this);
		if (doStack) Helper.stack(log);
		return super.put((K) s.toLowerCase(),value);
	}

	@Override
    public V get(Object key) {
		String s = (String) key;
		if(!Helper.isValidChannel(s)) return null;
		s = s.toLowerCase();
		if(stripCommas) s = Helper.stripComma(s);
		return super.get(s);
	}
	
	@Override
    public V remove(Object key) {
		String s = (String) key;
		if(!Helper.isValidChannel(s)) return null;
		if (doLog) log.info("Removing "+key+" from "+this);
		if (doStack) Helper.stack(log);
		s = s.toLowerCase();
	    if(stripCommas)
	            s = Helper.stripComma(s);
	    return super.remove(s);
	}

	@Override
    public boolean containsValue(Object value) {
        return super.containsValue(value);
    }
	
	@Override
    public boolean containsKey(Object value) {
        String s = (String) value;
        if (!Helper.isValidChannel(s)) return false;
        s = s.toLowerCase();
        if(stripCommas) s = Helper.stripComma(s);
        return super.containsKey(s);
    }

	public boolean isStripCommas() {
		return stripCommas;
	}

	public void setStripCommas(boolean stripCommas) {
		this.stripCommas = stripCommas;
	}
	
	/**
	 * Prints the contents only for fewer than 20 keys and otherwise the literal TOOBIG. This
	 * bounds the log lines that include this map, since put and remove log it.
	 */
	@Override
    public String toString() {
	    if(keySet().size()<20) return super.toString();
	    return "TOOBIG";
	}
}
