/*
 * Hands out and tracks Key objects per requester name, taken from getName for Named objects and
 * from toString for others. makeKey returns the stored key for a name or mints one, while addKey,
 * copyKey, releaseKey and searchKey read or edit the same name-to-entry map. consume merges
 * another ring and resolves clashing keys in this ring's favour. release takes each key out of the
 * collection that requested it and leaves the map empty.
 */
package com.evdelix.util;

import com.evdelix.formatting.Helper;

import gnu.trove.map.hash.THashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class KeyRing implements Keyed, Consumable, Release {

	public Logger log;

	/**
	 * When false, toString returns an empty string, so every log line here that prints a ring
	 * shows nothing of it.
	 */
	public static boolean showKeys = false;

	public KeyRing(Logger log) {
		this.log = log;
	}

	/**
	 * Created lazily; requesters with equal names share one entry and therefore one key.
	 */
	THashMap<String, KeyEntry> keysByRequesterName = null;

	/**
	 * Remembers the requesting object so release and clash handling can reach the collection that
	 * holds the key.
	 */
	class KeyEntry {

		Object requester;
		Key key;
		String requesterName;

		public String toString() {
			return "KeyEntry:" + key + ":" + requesterName;
		}

	}

	@Override
	public Key makeKey(Object requester) {
		if (keysByRequesterName == null) {
			keysByRequesterName = new THashMap<String, KeyEntry>();
		}
		String requesterName = getRequesterName(requester, log);
		// An existing entry wins, so a second requester with the same name gets the first one's
		// key.
		KeyEntry keyEntry = getKeyEntry(requesterName);
		if (keyEntry != null) {
			return keyEntry.key;
		}
		keyEntry = new KeyEntry();
		keyEntry.requester = requester;
		keyEntry.key = (Key) generateKey(requesterName);
		keyEntry.requesterName = requesterName;
		log.info("Generated key " + keyEntry.key + " for " + requesterName + " when using " + " " + this);
		putKeyEntry(requesterName, keyEntry);
		return keyEntry.key;
	}

	private static String getRequesterName(Object requester, Logger log) {
		// A null requester is only logged with a stack trace; the toString call below then throws
		// NullPointerException.
		if (requester == null) {
			log.warning("Tried to get name for null requester!");
			Helper.stack(log);
		}
		String name = null;
		if (requester instanceof Named) {
			name = ((Named) requester).getName();
		}
		else {
			name = requester.toString();
		}
		return name;
	}

	/**
	 * Shared by every ring, so numbers keep counting up across rings.
	 */
	static int nextKey = 1;

	public Object generateKey(String requesterName) {
		// For a requester named orders with nextKey at 4 this builds orders.key4 and leaves the
		// counter at 5.
		Key key = new Key(requesterName + ".key" + nextKey++);
		log.info("Created key " + key);
		return key;
	}

	public String toString() {
		if (showKeys) {
			if (keysByRequesterName == null) {
				return super.toString() + " No keys.";
			}
			return super.toString() + " keys: " + keysByRequesterName.toString();
		}
		else {
			return "";
		}
	}

	public Set<String> keyRequesterNames() {
		if (keysByRequesterName == null) {
			keysByRequesterName = new THashMap<String, KeyEntry>();
		}
		return keysByRequesterName.keySet();
	}

	private KeyEntry getKeyEntry(String requesterName) {
		if (keysByRequesterName == null) {
			keysByRequesterName = new THashMap<String, KeyEntry>();
		}
		return (KeyEntry) keysByRequesterName.get(requesterName);
	}

	private KeyEntry putKeyEntry(String name, KeyEntry entry) {
		if (keysByRequesterName == null) {
			keysByRequesterName = new THashMap<String, KeyEntry>();
		}
		log.info(this + " storing keyEntry " + entry);
		return keysByRequesterName.put(name, entry);
	}

	@Override
	public Object consume(Object o) {
		// Anything but a KeyRing, null included, is logged and ignored.
		if (!(o instanceof KeyRing)) {
			log.warning("Can only consume other keyrings, not " + o);
			return this;
		}

		KeyRing other = (KeyRing) o;
		// keyRequesterNames creates the other map if absent, so an empty ring makes the loop run
		// zero times.
		Iterator<String> otherKeyNamesIt = other.keyRequesterNames().iterator();

		while (otherKeyNamesIt.hasNext()) {
			String otherKeyName = otherKeyNamesIt.next();
			// Passing the name string works because a String requester resolves to itself through
			// toString.
			Object otherKey = other.searchKey(otherKeyName);
			KeyEntry currentKeyEntry = getKeyEntry(otherKeyName);
			if (currentKeyEntry == null) {
				log.info("Adding key for " + otherKeyName + " to " + this + " from " + other);
				// The other ring's KeyEntry object itself is stored, so this ring now holds the
				// other ring's requester for that name.
				putKeyEntry(otherKeyName, (KeyEntry) other.getKeyEntry(otherKeyName));
			}
			else if (currentKeyEntry.key.equals(otherKey)) {
				log.info("Already have same key for " + otherKey);
			}
			else {
				log.info("Key mismatch on " + otherKeyName + " this " + this + " consuming " + other);
				// Different keys for one name: the other requester's collection is rewritten to
				// this ring's key.
				onKeyClash(otherKeyName, other);
			}
		}
		// The other ring loses every entry, clashing ones included, whatever the outcome above.
		other.keysByRequesterName = null;
		return this;
	}

	private void replaceKey(Object thing, Key oldKey, Key newKey) {

		log.info("Replacing key " + oldKey + " with key " + newKey + " in " + thing);
		if (thing instanceof Named) {
			Named named = (Named) thing;
			log.info("LIST Considering " + named.getName());
		}
		else {
			log.info("LIST Considering " + thing);
		}
		// A KeyedHashMap keeps its entries in an SHashMap, a THashMap rekeyed below.
		if (thing instanceof KeyedHashMap) {
			thing = ((KeyedHashMap) thing).map;
		}
		if (thing instanceof KeyedHashSet) {
			KeyedHashSet t = (KeyedHashSet) thing;
			t.changeKey(oldKey, newKey);
		}
		else if (thing instanceof THashMap) {
			THashMap t = (THashMap) thing;
			// Remove then put moves the value from the old key to the new one; a missing value
			// leaves neither key in the map.
			Object stored = t.remove(oldKey);
			log.info("HashMap stored is " + stored);
			if (stored != null) {
				t.put(newKey, stored);
			}
			else {
				log.severe("Null value for " + oldKey);
			}
		}
		else if (thing instanceof LinkedHashMap) {
			Map t = (Map) thing;
			Object stored = t.remove(oldKey);
			log.info("LinkedHashMap stored is " + stored);
			if (stored != null) {
				t.put(newKey, stored);
			}
			else {
				log.severe("Null value for " + oldKey);
			}
		}
		else if (thing instanceof KeyedHashSet) {
			KeyedHashSet t = (KeyedHashSet) thing;
			t.changeKey(oldKey, newKey);
		}
		else if (thing instanceof ArrayList) {
		}
		else {
			// Strings and Named requesters are not rewritten; the clash is only logged.
			if (thing instanceof String) {
				log.info("Key clash for " + thing + ": " + oldKey + " " + newKey);
			}
			else if (thing instanceof Named) {
				String name = ((Named) thing).getName();
				log.info("Key clash for " + name + ": " + oldKey + " " + newKey);
			}
			else {
				log.severe("OldKey is in " + thing + " " + thing.getClass().getCanonicalName() + " - cannot handle this collection class!");
			}
		}

	}

	/**
	 * This ring's key always wins: its entry is left as is, and only the other requester's
	 * collection is rekeyed from the other key to this one.
	 */
	private void onKeyClash(String requesterName, KeyRing other) {
		KeyEntry thisKeyEntry = getKeyEntry(requesterName);
		log.info("This keyEntry is " + thisKeyEntry);
		KeyEntry otherKeyEntry = (KeyEntry) other.getKeyEntry(requesterName);
		log.info("Other Key Entry is " + otherKeyEntry);
		Object thisRequester = thisKeyEntry.requester;
		String thisRequesterStr = null;
		if (thisRequester instanceof Named) {
			thisRequesterStr = ((Named) thisRequester).getName();
		}
		else {
			thisRequesterStr = thisRequester.toString();
		}
		Object otherRequester = otherKeyEntry.requester;
		String otherRequesterStr = null;
		if (otherRequester instanceof Named) {
			otherRequesterStr = ((Named) otherRequester).getName();
		}
		else {
			otherRequesterStr = otherRequester.toString();
		}
		log.info("This is listed in " + thisRequester);
		log.info("Other is listed in " + otherRequester);

		replaceKey(otherKeyEntry.requester, otherKeyEntry.key, thisKeyEntry.key);
	}

	public void releaseKeysByClass(Class releaseClass) {
		// Logged before the null check, so a ring without keys prints null here.
		log.info("Releasing keys for " + releaseClass.getSimpleName() + " from " + keysByRequesterName + " for " + this);
		if (keysByRequesterName == null) {
			return;
		}

		// Names are copied to an array first, so removing entries inside the loop does not disturb
		// the iteration.
		Object[] keyNames = keysByRequesterName.keySet().toArray();
		for (int i = 0; i < keyNames.length; i++) {
			String name = (String) keyNames[i];
			KeyEntry keyEntry = (KeyEntry) keysByRequesterName.get(name);
			if (keyEntry == null) {
				log.warning("Null keyentry for " + name);
			}
			else {
				Object thing = keyEntry.requester;

				// Only the map entry goes; unlike release, the requester's collection keeps the
				// key.
				if (releaseClass.isInstance(thing)) {
					keysByRequesterName.remove(name);

					log.info("Released key for  " + name + ": " + keyEntry.key);
				}
			}
		}
		log.info("After release: " + keysByRequesterName);
	}

	public void release() {
		log.info("Releasing keys " + keysByRequesterName + " for " + this);
		if (keysByRequesterName == null) {
			return;
		}

		Object[] keyNames = keysByRequesterName.keySet().toArray();
		for (int i = 0; i < keyNames.length; i++) {
			String name = (String) keyNames[i];
			KeyEntry keyEntry = (KeyEntry) keysByRequesterName.get(name);
			if (keyEntry == null) {
				log.info("NULL KEY for " + name);
				keysByRequesterName.remove(name);
			}
			else {
				log.info("KeyEntry is " + keyEntry + " Key is " + keyEntry.key);

				Object thing = keyEntry.requester;
				// Branches are tried in order, so a map that is also a ReleaseListener only has
				// the key removed and is never notified.
				if (thing instanceof THashMap) {
					THashMap t = (THashMap) thing;
					t.remove(keyEntry.key);

				}
				else if (thing instanceof LinkedHashMap) {
					Map t = (Map) thing;
					t.remove(keyEntry.key);
				}
				else if (thing instanceof KeyedHashMap) {
					KeyedHashMap t = (KeyedHashMap) thing;
					t.remove(keyEntry.key);
				}
				else if (thing instanceof ReleaseListener) {
					((ReleaseListener) thing).onRelease(this);
				}
				else if (thing instanceof KeyedHashSet) {
					KeyedHashSet t = (KeyedHashSet) thing;
					t.remove(this);
				}
				else if (thing instanceof String) {
					log.info("Released key for " + thing + ": " + keyEntry.key);

				}
				else if (thing instanceof Named) {
					String tname = ((Named) thing).getName();
					log.info("Released key for  " + tname + ": " + keyEntry.key);

				}
				else {
					log.severe("Still in " + keyEntry.requesterName + " " + thing.getClass().getCanonicalName() + " - cannot handle this collection class! " + this);

				}
				// Each non-null entry is dropped after its requester is handled, so the map ends
				// empty but not null.
				keysByRequesterName.remove(name);

			}
		}
		log.info("After release: " + keysByRequesterName);
	}

	public Key releaseKey(Object requester) {
		String requesterName = getRequesterName(requester, log);
		if (keysByRequesterName == null) {
			keysByRequesterName = new THashMap<String, KeyEntry>();
		}
		// Drops only the entry; the requester's collection is untouched, and an unknown name gives
		// null.
		KeyEntry keyEntry = (KeyEntry) keysByRequesterName.remove(requesterName);
		log.info("Releasing key " + keyEntry + " for " + requesterName + " " + this);
		if (keyEntry == null) {
			return null;
		}
		return keyEntry.key;
	}

	public Key searchKey(Object requester) {
		if (keysByRequesterName == null) {
			// Without a map this returns null before resolving the name, so a null requester does
			// not reach toString.
			return null;
		}

		String requesterName = getRequesterName(requester, log);
		KeyEntry keyEntry = getKeyEntry(requesterName);
		if (keyEntry != null) {
			return keyEntry.key;
		}
		return null;
	}

	public boolean addKey(Object requester, Key key) {
		Key oldKey = searchKey(requester);
		// Any key already stored under the requester's name blocks the add and returns false;
		// nothing is overwritten here.
		if (searchKey(requester) != null) {
			log.warning("Already has key for " + requester + " " + oldKey + " " + this);
			return false;
		}
		else {
			String requesterName = getRequesterName(requester, log);
			KeyEntry keyEntry = new KeyEntry();
			keyEntry.requester = requester;
			keyEntry.key = key;
			keyEntry.requesterName = requesterName;
			log.info("Adding key " + keyEntry.key + " for " + requesterName + " when using " + " " + this);
			putKeyEntry(requesterName, keyEntry);
			return true;
		}
	}

	public void copyKey(Object from, Object to) {
		log.info("Copying key from " + from + " to " + to);
		getRequesterName(from, log);
		// makeKey creates the map and a key for from when needed, so the lookup below never meets
		// a null map.
		Key fromKey = (Key) makeKey(from);
		String toName = getRequesterName(to, log);
		KeyEntry toEntry = (KeyEntry) keysByRequesterName.get(toName);
		if (toEntry == null) {
			log.info("No entry for " + to + " - creating.");
			KeyEntry keyEntry = new KeyEntry();
			keyEntry.requester = to;
			keyEntry.key = fromKey;
			keyEntry.requesterName = toName;
			putKeyEntry(toName, keyEntry);
			log.info("Keys: " + keysByRequesterName);
		}
		else {
			// An existing entry keeps its own requester but now points at from's key, so both
			// names hold the same Key object.
			toEntry.key = fromKey;
			log.info("To entry is now " + toEntry);
			log.info("Keys: " + keysByRequesterName);
		}
	}
}
