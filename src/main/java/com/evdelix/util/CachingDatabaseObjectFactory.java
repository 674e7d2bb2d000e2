/*
 * Keeps an id-keyed in-memory cache in front of the inherited factory lookups. getInstance and get
 * check the cache first, but only getInstance stores what the superclass returns. remove deletes
 * through the superclass and then drops the cache entry. Every method but getInstances and the
 * constructor is synchronized on the factory.
 */
package com.evdelix.util;

import gnu.trove.map.hash.TIntObjectHashMap;

public abstract class CachingDatabaseObjectFactory extends DatabaseObjectFactory {

	public CachingDatabaseObjectFactory(Class instanceClass) {
		super(instanceClass);
	}

	public TIntObjectHashMap<DatabaseObject> instances = new TIntObjectHashMap<DatabaseObject>();

	@Override
	public synchronized DatabaseObject getInstance(int id, Class instanceClass) {
		// On a hit the cached object is returned and instanceClass is ignored; on a miss the built
		// object is cached, so the next call with that id returns the same instance.
		DatabaseObject ret = instances.get(id);
		if (ret == null) {
			log.info("Creating instance of " + instanceClass + " id " + id);
			ret = super.getInstance(id, instanceClass);
			log.info("Ret is " + ret);
			cache(ret);
		}
		else {
			log.info("Found " + ret);
		}
		return ret;
	}

	@Override
	public synchronized DatabaseObject get(int id, Class instanceClass) {
		DatabaseObject ret = instances.get(id);
		if (ret == null) {
			// The fallback result is not cached, so an object read through get stays out of the
			// map until cache is called.
			return super.get(id, instanceClass);
		}
		return ret;

	}

	public synchronized DatabaseObject getFromCache(int id) {
		return instances.get(id);

	}

	public synchronized void cache(DatabaseObject o) {
		log.info("Cache " + o);
		// Stored under the id the object reports now; a later cache with the same id replaces it.
		instances.put(o.getID(), o);
	}

	@Override
	public synchronized void remove(DatabaseObject o) {
		log.info("C Removing " + o);
		super.remove(o);
		uncache(o);

	}

	public synchronized DatabaseObject uncache(DatabaseObject o) {
		log.info("Uncache " + o);
		return instances.remove(o.getID());
	}

	public TIntObjectHashMap getInstances() {
		return instances;
	}

	public synchronized void clear() {
		// Replaces the map instead of emptying it, so a map obtained earlier from getInstances
		// keeps its old entries.
		instances = new TIntObjectHashMap<DatabaseObject>();
	}
}
