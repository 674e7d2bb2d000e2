/*
 * Keeps listeners in insertion order in a doubly linked list, with a hash map from each listener
 * to its entry so duplicates are skipped and removal needs no scan. ListEntry's constructor
 * registers the entry in the map, and its remove unlinks and unregisters it. notifyListeners walks
 * from head to tail handing each listener and the params to the shared Notifier.
 */
package com.evdelix.util;

import gnu.trove.map.hash.THashMap;

import java.util.logging.Level;
import java.util.logging.Logger;

public class EventListenerList implements Consumable {

	class ListEntry {
		Object thing;
		ListEntry previous;
		ListEntry next;

		void append(ListEntry newNext) {
			newNext.previous = this;
			next = newNext;
			if (newNext.next == null) {
				// The tail moves only when the appended entry ends the chain.
				tail = newNext;
			}
		}

		void remove() {
			if (previous != null) {
				previous.next = next;
			}
			else {
				// Removing the first entry promotes its successor to head.
				head = next;
			}
			if (next != null) {
				next.previous = previous;
			}
			else {
				tail = previous;
			}
			entriesByThing.remove(thing);
		}

		public ListEntry(Object thing) {
			this.thing = thing;
			entriesByThing.put(thing, this);
		}

		public String toString() {
			return "" + thing;
		}
	}

	ListEntry head = null;

	ListEntry tail = null;

	int id;

	/**
	 * Shared counter, so each list gets a distinct id in creation order.
	 */
	static int nextID;

	Logger log = null;

	/**
	 * Created by the first add; remove and toString treat null as an empty list.
	 */
	THashMap<Object, ListEntry> entriesByThing = null;

	Notifier notifier = null;

	public void add(Object thing) {
		if (entriesByThing == null) {
			entriesByThing = new THashMap<Object, ListEntry>();
		}
		if (entriesByThing.containsKey(thing)) {
			return;
		}
		ListEntry entry = new ListEntry(thing);
		if (head == null) {
			head = entry;
			tail = entry;
		}
		else {
			tail.append(entry);
		}
	}

	public void remove(Object thing) {
		if (entriesByThing == null || thing == null) {
			return;
		}
		if (!entriesByThing.containsKey(thing)) {
			return;
		}
		entriesByThing.get(thing).remove();
	}

	public void notifyListeners(Object[] params) {
		ListEntry entry = head;
		if (entry == null) {
			return;
		}

		do {
			Object thing = entry.thing;
			try {
				notifier.notifyListener(thing, params);
			}
			catch (Exception e) {
				// A failing listener is logged and the walk continues with the rest.
				log.log(Level.WARNING, "Exception notifying " + notifier, e);
			}
			// An entry removed during its own notification keeps its next link, so the walk still
			// reaches the following listener.
			entry = entry.next;
		} while (entry != null);
	}

	public String toString() {
		if (entriesByThing == null) {
			return "";
		}
		// Lists the map's values, so the order shown need not match notification order.
		return entriesByThing.values().toString();
	}

	public EventListenerList(Notifier notifier, Logger log) {
		id = nextID++;
		this.notifier = notifier;
		this.log = log;
	}

	public Object consume(Object o) {
		if (o == null) {
			log.info("No entries to consume");
			// A null argument leaves this list unchanged.
			return this;
		}
		else if (o instanceof EventListenerList) {
			EventListenerList other = (EventListenerList) o;
			ListEntry otherEntry = other.head;

			log.info(this + " consuming " + other);
			// add skips listeners already present, so merging [a, b] into [b, c] gives [b, c, a];
			// the other list is left as it was.
			for (; otherEntry != null; otherEntry = otherEntry.next) {
				add(otherEntry.thing);
			}
			log.info("Merged list is " + this);
			return this;
		}
		else {
			log.warning(this + " don't know how to consume " + o);
			return this;
		}
	}
}
