/*
 * Keeps channel-keyed entries under one normalized form. Every put, get, remove and containsKey
 * first rejects keys that Helper.isValidChannel refuses. It then lowercases the key and, when
 * stripCommas is set, passes it through Helper.stripComma before calling the parent map. A
 * rejected key is ignored: put and remove return null and containsKey returns false. Keys must be
 * Strings, since each method casts them, and put and remove lock on this instance.
 */
package com.evdelix.acd.channel;

import com.evdelix.formatting.Helper;
import com.evdelix.util.SingleConcurrentHashMap;

import java.util.logging.Logger;

/**
 * Channel hash map that only accepts valid channel keys, lowercases them and
 * optionally strips commas from them.
 * 
 * Can log and stack-trace puts and removes.
 * 
 */
public class ChannelConcurrentHashMap<K, V> extends
		SingleConcurrentHashMap<K, V> {

	static final long serialVersionId = 0;

	static Logger log = Logger.getLogger("HashMap log");
	/**
	 * Static, so turning on logging or stack dumps affects every instance at once.
	 */
	static boolean doStack = false;
	static boolean doLog = false;
	private boolean stripCommas = true;
	
	public ChannelConcurrentHashMap() {
		// Defaults to capacity 8, load factor 0.75 and concurrency level 1, all passed to the
		// parent.
		this(8,0.75f,1);
	}
	public ChannelConcurrentHashMap(int maxSize) {
		super(maxSize);
	}

	/* initialCapacity - the initial capacity. The implementation performs internal sizing to
		 accommodate this many elements.
	   loadFactor - the load factor threshold, used to control resizing. Resizing may be performed
		 when the average number of elements per bin exceeds this threshold.
	   concurrencyLevel - the estimated number of concurrently updating threads. The implementation
		 performs internal sizing to try to accommodate this many threads.  */
	public ChannelConcurrentHashMap(int initialCapacity, float loadFactor, int concurrencyLevel) {
		super(initialCapacity, loadFactor, concurrencyLevel);
	}

	@Override
	public synchronized V put(K key, V value) {
		String s = (String)key;
		
		// An invalid key is silently not stored, and the null return looks the same as having no
		// previous value.
		if (!Helper.isValidChannel(s))
			return null;
		if (stripCommas)
			s = Helper.stripComma((String)key);
		
		if (doLog)
			log.info("Putting "+key+" : "+value+" in "+this);
		if (doStack)
			Helper.stack(log);
		// Lowercasing here matches the lowercasing in get, remove and containsKey, so "SIP/Abc-1"
		// is stored and found as "sip/abc-1".
		return super.put((K)s.toLowerCase(), value);
	}

	@Override
	public V get(Object key) {
		String s = (String)key;

		if (!Helper.isValidChannel(s))
			return null;
		
		s = s.toLowerCase();
		if (stripCommas)
			s = Helper.stripComma(s);
		return super.get(s);
	}

	@Override
	public synchronized V remove(Object key) {
		String s = (String)key;
		
		if (!Helper.isValidChannel(s))
			return null;

		if (doLog)
			log.info("Removing "+key+" from "+this);
		if (doStack)
			Helper.stack(log);
		
		s = s.toLowerCase();
		if (stripCommas)
			s = Helper.stripComma(s);
		return super.remove(s);
	}

	@Override
	public boolean containsKey(Object key) {
		String s = (String)key;

		if (!Helper.isValidChannel(s))
			return false;
		
		s = s.toLowerCase();
		if (stripCommas)
			s = Helper.stripComma(s);
		return super.containsKey(s);
	}

	public boolean isStripCommas() {
		return stripCommas;
	}

	/**
	 * Changing this after entries exist means later lookups may normalize keys differently from
	 * how the stored keys were normalized.
	 */
	public void setStripCommas(boolean stripCommas) {
		this.stripCommas = stripCommas;
	}

}
