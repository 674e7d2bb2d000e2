/*
 * A Map over an SHashMap of Key to value that lets an object implementing Keyed stand for its own
 * key. Lookups ask the object for searchKey, puts ask for makeKey and removals ask for releaseKey,
 * each with this wrapper as the container, so the Key is specific to this map. Objects that are
 * not Keyed go straight to the backing map. Naming, size, views and the Trove forEach methods all
 * delegate to the backing map.
 */
package com.evdelix.util;

import gnu.trove.procedure.TObjectObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public class KeyedHashMap<K, V>
implements Named, Map {

	SHashMap<Key,V>map;
	
	public KeyedHashMap(String name) {
		super();
		map =
			new SHashMap<Key,V>(name);
	}

	public boolean containsKey(
			Object object
			) {
		if (object!=null && object instanceof Keyed) {
			Key key =
				((Keyed)object).searchKey(this);
			// A Keyed object with no key for this map counts as absent, and the backing map is not
			// touched.
			if (key==null)
				return false;
			return map.containsKey(key);
		} else
			return map.containsKey(object);
	}

	public V get(
			Object object
			) {
		if (object!=null && object instanceof Keyed) {
			Key k = ((Keyed)object).searchKey(this);
			if (k==null)
				return null;
			return map.get(k);
		} else
			return map.get(object);
	}

	public Object put(
			Object key,
			Object v
			) {
		if (key!=null && key instanceof Keyed) {
			// makeKey receives this wrapper, not the inner SHashMap, so keys are tied to the
			// KeyedHashMap.
			return map.put(((Keyed)key).makeKey(this),(V)v);
		} else
			return map.put((Key)key,(V)v);
	}

	public V remove(
			Object object
			) {
		if (object!=null && object instanceof Keyed) {
			// Removal asks for releaseKey rather than searchKey.
			return map.remove(((Keyed)object).releaseKey(this));
		} else
			return map.remove(object);
	}

	public void clear() {
		map.clear();		
	}

	public void putAll(
			Map m
			) {
		
	}

	public boolean containsValue(
			Object value
			) {
		return map.containsValue(value);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public int size() {
		return map.size();
	}

	public Collection values() {
		return map.values();
	}

	public void setName(String name) {
		map.setName(name);		
	}

	public String getName() {
		return map.getName();
	}

	public Set entrySet() {
		return map.entrySet();
	}

	public Set keySet() {
		return map.keySet();
	}
	
	/* With Trove##################################################*/

	public boolean forEachValue(TObjectProcedure ed) {
		return map.forEachValue(ed);
	}
	
	public boolean forEachEntry(TObjectObjectProcedure proc) {
		return map.forEachEntry(proc);
	}
	
}
