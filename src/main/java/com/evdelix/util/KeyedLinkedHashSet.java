/*
 * A KeyedHashSet backed by a LinkedHashMap, so iteration follows insertion order; its changeKey
 * keeps the element's position.
 */
package com.evdelix.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class KeyedLinkedHashSet<E>
extends KeyedHashSet<E> {

	protected void makeMap() {
		map = new LinkedHashMap();
	}

	public KeyedLinkedHashSet(
			String name
			) {
		super(name);
	}

	public void changeKey(
			Key oldKey,
			Key newKey
			) {
		if (debugLog)
			log.info("Avoiding order change with key change "+oldKey+" "+newKey);
		E thing =
			map.get(oldKey);
		map.put(newKey, thing);

		// Copying in order and writing newKey where oldKey was fixes its place there; when the
		// loop later reaches the newKey entry added above, the put only overwrites the value.
		LinkedHashMap<Key,E>
			newMap =
				new LinkedHashMap<Key,E>();
		Iterator<Key>
			keysIt =
				map.keySet().iterator();
		while (keysIt.hasNext()) {
			Key currentKey =
				keysIt.next();
			E value =
				map.get(currentKey);
			if (!currentKey.equals(oldKey))
				newMap.put(currentKey, value);
			else
				newMap.put(newKey, value);
		}
		map.clear();
		map.putAll(newMap);
	}
}
