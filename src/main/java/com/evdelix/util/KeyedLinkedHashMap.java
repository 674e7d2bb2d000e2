/*
 * A LinkedHashMap that keeps insertion order and replaces each Keyed key with the Key the object
 * makes, finds or releases for this map. Keys that implement Listed are told when they are added
 * or removed. A put with a null value acts as a removal. Each instance takes an id from a static
 * counter, which is added as a suffix to its name.
 */
package com.evdelix.util;

import java.util.LinkedHashMap;
import java.util.logging.Logger;

public class KeyedLinkedHashMap<K, V>
extends LinkedHashMap<K, V>
implements Named{

	static int nextID = 0;

	public int id = 0;

	public Logger log = Logger.getLogger("LinkedHashMap");

	String name = "KeyedLinkedHashMap";


	public KeyedLinkedHashMap(

		) {
		super();
		id = nextID++;
	}

	public boolean containsKey(
			Object object
			) {
		if (object!=null && object instanceof Keyed) {
			Key k = ((Keyed)object).searchKey(this);
			if (k==null)
				return false;
			return super.containsKey(k);
		} else
			return super.containsKey(object);
	}

	public V get(
			Object object
			) {
		if (object!=null && object instanceof Keyed) {
			Key k = ((Keyed)object).searchKey(this);
			if (k==null)
				return null;
			return super.get(k);
		} else
			return super.get(object);
	}

	public V put(
			K key,
			V v
			) {
		// A null value means removal: the Listed key is told first, then the entry under the key
		// from makeKey, not releaseKey, is removed.
		if (v==null) {
			if (key instanceof Listed) {
				Listed listed =
					(Listed)key;
				listed.removedFromList(this);
			}			
			if (key instanceof Keyed)
				return super.remove(((Keyed)key).makeKey(this));
			else
				return super.remove(key);
		} else {
			if (key instanceof Listed) {
				Listed listed =
					(Listed)key;
				// The Listed callback fires before the entry is stored.
				listed.addedToList(this);
			}			
			if (key!=null && key instanceof Keyed) {
				// The Key is cast to K without a check; the entries actually hold Key objects.
				return super.put((K)((Keyed)key).makeKey(this),(V)v);
			} else
				return super.put((K)key,(V)v);
		}
	}

	public V remove(
			Object object
			) {
		// The Listed callback fires even when no entry exists for the object.
		if (object instanceof Listed) {
			Listed listed =
				(Listed)object;
			listed.removedFromList(this);
		}
		if (object!=null && object instanceof Keyed) {
			return super.remove(((Keyed)object).releaseKey(this));
		} else
			return super.remove(object);
	}

	public void setName(String name) {
		this.name = name+"."+id;
	}

	public String getName() {
		return name;
	}

}
