/*
 * A HashMap keyed by channel-name strings. It refuses names that fail Helper.isValidChannel,
 * lowercases keys when storing and when looking up, and can strip commas, so different spellings
 * of one channel reach the same entry. put and remove are synchronized. They can also log each
 * change and dump the stack, under the static doLog and doStack flags that all instances share.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;

import java.util.HashMap;
import java.util.logging.Logger;

/*
 Provides a delegate for HashMap that allows 
 a)logging on put and remove
 b)synchronisation
 c)stripComma

 */
public class ChannelMap<K, V> extends HashMap<K, V> {

	static final long serialVersionId = 0L;

	static Logger log = Logger.getLogger("HashMap log");

	/**
	 * Shared by every instance: when true, put and remove also write the current call stack to the
	 * log through Helper.stack.
	 */
	static boolean doStack = false;

	static boolean doLog = false;

	/**
	 * Per instance and off by default, so commas stay in keys unless setStripCommas(true) has been
	 * called.
	 */
	private boolean stripCommas = false;

	public ChannelMap() {
	}

	public ChannelMap(int maxSize) {
		super(maxSize);
	}

	public ChannelMap(int initialCapacity, float loadFactor, int concurrencyLevel) {
		super(initialCapacity, loadFactor);
	}

	/**
	 * Keys must be Strings, or the cast throws ClassCastException. An invalid channel name is
	 * never stored, and null comes back just as it would for a new key.
	 */
	public synchronized V put(K key, V value) {
		String s = (String) key;
		if (!Helper.isValidChannel(s)) {
			return null;
		}
		if (stripCommas)
			s = Helper.stripComma((String) key);

		if (doLog)
			log.info("Putting " + key + " : " + value + " in " + this);

		if (doStack)
			Helper.stack(log);

		// keys are stored in lower case
		return super.put((K)s.toLowerCase(), value);

	}

	/**
	 * Normalises the key as put does before the lookup. An invalid name returns null without
	 * reading the map.
	 */
	public V get(Object key) {
		String s = (String) key;

		if (!Helper.isValidChannel(s)) {
			return null;
		}

		s = s.toLowerCase();
		if (stripCommas) {
			s = Helper.stripComma(s);
		}

		return super.get(s);
	}

	public synchronized V remove(Object key) {
		String s = (String) key;

		if (!Helper.isValidChannel(s)) {
			return null;
		}

		if (doLog)
			log.info("Removing " + key + " from " + this);

		if (doStack)
			Helper.stack(log);

		s = s.toLowerCase();

		if (stripCommas) {
			s = Helper.stripComma(s);
		}

		return super.remove(s);
	}

	public boolean containsValue(Object value) {
		return super.containsValue(value);
	}

	public boolean containsKey(Object value) {
		String s = (String) value;
		if (!Helper.isValidChannel(s)) {
			return false;
		}

		s = s.toLowerCase();
		if (stripCommas) {
			s = Helper.stripComma(s);
		}

		return super.containsKey(s);
	}

	public boolean isStripCommas() {
		return stripCommas;
	}

	public void setStripCommas(boolean stripCommas) {
		this.stripCommas = stripCommas;
	}

	/**
	 * Put and remove log this map, so maps of 20 or more keys print as TOOBIG to keep those lines
	 * short; a map of 19 keys still prints in full.
	 */
	public String toString() {
	    if (keySet().size() < 20) {
			return super.toString();
		} else {
			return "TOOBIG";
		}
	}

}
