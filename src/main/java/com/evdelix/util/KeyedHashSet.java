/*
 * A Set of Keyed elements, stored as values in a map from each element's Key to the element
 * itself. add, contains and remove ask the element for makeKey, searchKey or releaseKey, with this
 * set as the container. add and remove reject objects that are not Keyed, while contains looks for
 * them among the values. makeMap chooses the backing map and runs from the constructor, so
 * subclasses can substitute another Map type. Each instance takes an id from a static counter; the
 * id is added to the name and also serves as the set's hash code and equality.
 */
package com.evdelix.util;

import gnu.trove.map.hash.THashMap;
import gnu.trove.procedure.TObjectObjectProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class KeyedHashSet<E>
implements  Named, Set<E> {
	public static boolean debugLog = false;

	Map<Key,E> map;

	/**
	 * Static counter; each constructor takes its current value as the instance id and then
	 * increments it.
	 */
	static int nextID = 0;

	public int id = 0;

	public Logger log = Logger.getLogger("LinkedHashMap");

	String name = "KeyedLinkedHashMap";

	public KeyedHashSet(String name) {
		super();
		// id must be assigned before setName, which appends it; makeMap runs last.
		id = nextID++;
		setName(name);
		makeMap();
	}

	/**
	 * Called from the superclass constructor, so an override runs before the subclass's own field
	 * initializers.
	 */
	protected void makeMap() {
		map = new THashMap();
	}

	public boolean contains(
			Object object
			) {
		if (object==null)
			return false;
		if (object!=null && object instanceof Keyed) {
			Key k = searchKeyFor(object);
			if (k==null)
				return false;
			return map.containsKey(searchKeyFor(object));
		} else
			return map.containsValue(object);
	}

	private Key makeKeyFor(
			Object object
			) {
		return ((Keyed)object).makeKey(this);
	}

	private Key searchKeyFor(
			Object object
			) {
		return ((Keyed)object).searchKey(this);
	}

	private Key releaseKeyFor(
			Object object
			) {
		return ((Keyed)object).releaseKey(this);
	}

	public boolean add(
			Object object
			) {
		if (debugLog)
			log.info(getName()+" adding "+object);
		if (object==null)
			return false;
		if (object instanceof Keyed) {
			// put replaces any entry under the same key; add reports false only when the replaced
			// element equals the new one, for example when the same object is added again.
			Object old = map.put(makeKeyFor(object),(E)object);
			if (old!=null)
				if (old.equals(object))
					return false;
				else
					return true;
			return true;
		}
		// Objects that are not Keyed are rejected without error and report false.
		return false;
	}

	public boolean remove(
			Object object
			) {
		if (debugLog)
			log.info(getName()+" removing "+object);
		if (object==null)
			return false;
		if (!(object instanceof Keyed))
			return false;
		Object old = map.remove(releaseKeyFor(object));
		if (old!=null)
			return true;
		return false;
	}

	public void setName(
			String name
			) {
		// For example, setName("queues") on the set with id 3 stores "queues.3".
		this.name = name+"."+id;
	}

	public String getName() {
		return name;
	}

	public boolean addAll(
			Collection c
			) {
		boolean ret = false;
		for (Iterator i = c.iterator(); i.hasNext();) {
			boolean thisAdd =
				add(i.next());
			if (thisAdd)
				ret = true;
		}
		return ret;
	}

	public void clear() {
		map.clear();
	}

	public boolean containsAll(
			Collection c
			) {
		// Compares against the stored elements, not the keys.
		return map.values().containsAll(c);
	}

	public boolean isEmpty() {
		if (map.size()==0)
			return true;
		return false;
	}

	public Iterator iterator() {
		return map.values().iterator();
	}

	public boolean removeAll(
			Collection c
			) {
		boolean ret = false;
		for (Iterator i = c.iterator(); i.hasNext();) {
			boolean thisRem =
				remove(i.next());
			if (thisRem)
				ret = true;
		}
		return ret;
	}

	public boolean retainAll(
			Collection c
			) {
		throw new UnsupportedOperationException("retainAll not supported.");
	}

	public int size() {
		return map.size();
	}

	public Object[] toArray() {
		return map.values().toArray();
	}

	public Object[] toArray(
			Object[] a
			) {
		return map.values().toArray(a);
	}

	/**
	 * Identity is the instance id, so two sets with equal contents are still unequal unless their
	 * ids match.
	 */
	public int hashCode() {
		return id;
	}

	public boolean equals(
			Object o
			) {
		if (o==null)
			return false;
		if (!(o instanceof KeyedHashSet))
			return false;
		if (hashCode()==o.hashCode())
			return true;
		return false;
	}

	public void forEach(
			TObjectProcedure<E> proc
			) {
		// THashMap has its own forEachValue; other maps are walked in a loop that stops when the
		// procedure returns false.
		if (map instanceof THashMap)
			((THashMap)map).forEachValue(proc);
		else
			for (E e : map.values())
				if (!proc.execute(e))
					break;
	}

	public void forEachEntry(
			TObjectObjectProcedure<Key,E> proc
			) {
		if (map instanceof THashMap)
			((THashMap)map).forEachEntry(proc);
		else
			for (Map.Entry<Key,E> en : map.entrySet())
				if (!proc.execute(en.getKey(), en.getValue()))
					break;
	}

	public void changeKey(
			Key oldKey,
			Key newKey
			) {
		// Moves the element to a new key; in a LinkedHashMap this sends it to the end, which
		// KeyedLinkedHashSet avoids by overriding this method.
		E thing =
			map.remove(oldKey);
		map.put(newKey, thing);
	}

	public String toString() {
		return getName()+":"+map.toString();
	}
}
