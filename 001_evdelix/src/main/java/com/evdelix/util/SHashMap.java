package com.evdelix.util;

import com.evdelix.acd.Listed;
import com.evdelix.acd.Named;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * This is a superclass of THashMap that is synchronized and has a notion of being a Listed and holding Listed objects.
 * You may use normal maps holding normal objects in combination with SHashMap. But if you put a Listed object in an SHashMap,
 * it may want to know about it.
 * A class may also choose to implement Named if you would like named references, but don't like
 * the default name based on the class and hashCode.
 *
 * @see Listed
 * @see Named
 */

public class SHashMap<K,V> extends THashMap<K,V> implements Named,Comparable {
	String name;
	int id;
	static int nextID=0;
	public Logger log=Logger.getLogger("SHashMap");

	/**
	 * Creates an unnamed map with the given initial capacity
	 * @param capacity
	 */
	public SHashMap(int capacity) {
		super(capacity);
	}

	/**
	 * Use this constructor to create a named THashMap
	 * @param name The name for this map
	 */
	public SHashMap(String name) {
		synchronized (SHashMap.class) { id=nextID++; }
		setName(name);
	}

	/**
	 * This will tell any Listed keys that they belong to one more list upon cloning
	 */
	@SuppressWarnings("unchecked") @Override
	public synchronized THashMap<K, V> clone() {
		try {
			THashMap<K, V> copy=(THashMap<K, V>)super.clone();
			Iterator<K> it=copy.keySet().iterator();
			while(it.hasNext()) {
				K key=it.next();
				// Let the key know that it has been added to a new list
				if(key instanceof Listed) {
					Listed listA = (Listed)key;
					listA.addedToList(copy);
				}
			}
			return copy;
		} catch(CloneNotSupportedException  e) {
			System.out.println("Error cloning "+this);
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return super.containsKey(key);
	}

	@Override
	public synchronized boolean containsValue(Object value) {
		return super.containsValue(value);
	}

	@Override
	public synchronized Set<Map.Entry<K, V>> entrySet() {
		return super.entrySet();
	}

	@Override
	public synchronized boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public synchronized boolean forEachEntry(TObjectObjectProcedure<? super K, ? super V> procedure) {
		return super.forEachEntry(procedure);
	}

	@Override
	public synchronized boolean forEachKey(TObjectProcedure<? super K> procedure) {
		return super.forEachKey(procedure);
	}

	@Override
	public synchronized boolean forEachValue(TObjectProcedure<? super V> procedure) {
		return super.forEachValue(procedure);
	}

	@Override
	public synchronized V get(Object key) {
		return super.get(key);
	}

	@Override
	public synchronized int hashCode() {
		return super.hashCode();
	}

	@Override
	public synchronized Set keySet() {
		return super.keySet();
	}

	@Override
	public synchronized V put(K key, V value) {
		if (value == null) {
			if (key instanceof Listed) {
				Listed listA = (Listed) key;
				listA.removedFromList(this);
			}
			return super.remove(key);
		} else {
			if (key instanceof Listed) {
				Listed listA = (Listed) key;
				listA.addedToList(this);
			}
			return super.put(key,value);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void putAll(Map m) {
		super.putAll(m);
		Iterator it=m.keySet().iterator();
		while(it.hasNext()) {
			Object key=it.next();
			// Let the key know that it has been added to a list
			if(key instanceof Listed) {
				Listed listA = (Listed)key;
				listA.addedToList(this);
			}
		}
	}

	/**
	 * Removes a key from this map
	 * @return The value previously mapped to the key
	 */
	@Override public synchronized V remove(Object key) {
		// Let the key know that it has been removed from a list
		if (key instanceof Listed) {
			Listed listA = (Listed) key;
			listA.removedFromList(this);
		}
		return super.remove(key);
	}

	@Override
	public synchronized Collection values() {
		return super.values();
	}

	@Override
	public synchronized String toString() {
		return super.toString(); 
	}

	public void setName(String name) {
		this.name=name+"."+id;
	}

	public String getName() {
		if (name != null) {
			return name;
		} else {
			return toString();
		}
	}

	@Override
	public int compareTo(Object arg0) {
		SHashMap other=(SHashMap)arg0;
		if(id<other.id) { return -1; }
		if(id>other.id) { return 1; }
		return 0;
	}
}
