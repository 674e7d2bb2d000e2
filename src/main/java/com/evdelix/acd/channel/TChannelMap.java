/*
 * A Trove hash map keyed by channel name strings that normalizes each key before storing or
 * looking it up: names Helper.isValidChannel rejects are refused, the rest are lowercased and,
 * when stripCommas is set, passed through Helper.stripComma. Because put, get, remove and
 * containsKey all lowercase the key, names differing only in letter case reach the same entry. The
 * logging switches are static and shared by every instance.
 */
package com.evdelix.acd.channel;

import com.evdelix.formatting.Helper;

import gnu.trove.map.hash.THashMap;

import java.util.logging.Logger;

public class TChannelMap<K,V> extends THashMap<K,V> {
	
	static final long serialVersionId=0L;
	
	static Logger log=Logger.getLogger("HashMap log");
	
	static boolean doStack=false;
	static boolean doLog=false;
	private boolean stripCommas=false;
	static int nextInstance=1;
	int instance=nextInstance++;
	
	public TChannelMap () {
		this(8,0.75f,1);
	}
	
	public TChannelMap(int maxSize) {
		super(maxSize);
		log.info("Created "+toObjectString());
	}
	
	public TChannelMap(int initialCapacity, float loadFactor, int concurrencyLevel) {
		super(initialCapacity, loadFactor);
		log.info("Created "+toObjectString());
	}

	@Override
	public V put(K key, V value) {
		// Keys must be Strings, or the cast throws ClassCastException. A rejected key stores
		// nothing and returns null, the same result as a key with no previous value.
		String s=(String)key;
		if (!Helper.isValidChannel(s)) {
			return null;
		}
		if (stripCommas) {
			s=Helper.stripComma((String)key);
		}
		if (doLog) log.info("Putting "+key+" : "+value+" in "+this);
		if (doStack) Helper.stack(log);
		return super.put((K)s.toLowerCase(), value);
	}
	
	public V get(Object key) {
		String s=(String)key;
		if (!Helper.isValidChannel(s)) {
			return null;
		}		
		s = s.toLowerCase();
		if (stripCommas) {
			s=Helper.stripComma(s);
		}
		return super.get((Object)s);
	}
	
	public V remove(Object key) {
		String s=(String)key;
		if (!Helper.isValidChannel(s)) {
			return null;
		}
		if (doLog) log.info("Removing "+key+" from "+this);
		if (doStack) Helper.stack(log);
		s=s.toLowerCase();
		if (stripCommas) {
			s=Helper.stripComma(s);
		}
		return super.remove(s);
	}
	
	/**
	 * The argument is normalized as a channel name before the check, so it must be a String.
	 */
	public boolean contains(Object value) {
		String s=(String)value;
		if (!Helper.isValidChannel(s)) {
			return false;
		}
		s=s.toLowerCase();
		if (stripCommas) s=Helper.stripComma(s);
		return super.contains(s);
	}
	
	public boolean containsKey(Object value) {
		String s=(String)value;
		if (!Helper.isValidChannel(s)) {
			return false;
		}
		s=s.toLowerCase();
		if (stripCommas) s=Helper.stripComma(s);
		return super.containsKey(s);
	}

	public boolean isStripCommas() {
		return stripCommas;
	}

	public void setStripCommas(boolean stripCommas) {
		this.stripCommas = stripCommas;
	}
	
	public String toString() {
		if (keySet().size()<20) return super.toString();
		else return "TOOBIG";
	}

	public String toObjectString() {
		return "TChannelMap@"+instance;
	}
}
