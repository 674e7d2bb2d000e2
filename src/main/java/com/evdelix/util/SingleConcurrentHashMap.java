/*
 * A ConcurrentHashMap whose put and remove are synchronized on the map. An optional size guard
 * empties the map and throws once it has grown past maxSize.
 */
package com.evdelix.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * ConcurrentHashMap with synchronised put and remove.
 * A simple throwTooBigExceptions mechanism is implemented
 * 
 *
 */
public class SingleConcurrentHashMap<K, V> extends ConcurrentHashMap<K, V> {

	boolean throwTooBigExceptions = false;
	/**
	 * -1 or 0 turns the size check off, even when throwTooBigExceptions is set.
	 */
	int maxSize = -1;
	
	public SingleConcurrentHashMap(int maxSize) {
		this.maxSize = maxSize;
	}
	
	public SingleConcurrentHashMap() {
		// force concurrencyLevel to 1
		this(8, (float)0.75, 1);
	}

	public SingleConcurrentHashMap(int initialCapacity, float loadFactor, int concurrencyLevel) {
		super(initialCapacity, loadFactor, concurrencyLevel);
	}

	public synchronized V put(K key, V value) {

		// optionally reject puts once the map has grown beyond maxSize
		if (throwTooBigExceptions) {
			if (maxSize > 0) {
				// The check runs before the insert, so with maxSize 5 it is the put that finds 6
				// entries already present that fails.
				if (this.size() > maxSize) {
					// clear as well as throwing exception
					String str = toString();
					// The contents are taken as a string before clearing, so the exception message
					// still shows them, or TOOBIG at 20 entries or more.
					clear();
					throw new NullPointerException("Hashmap over size: " + str);
				}
			}
		}
		
		return super.put(key, value);
	}

	public synchronized V remove(Object key) {
		return super.remove(key);
	}

	public String toString() {
		if (this.size() < 20) {
			return super.toString();
		} else {
			return "TOOBIG";
		}
	}


}
