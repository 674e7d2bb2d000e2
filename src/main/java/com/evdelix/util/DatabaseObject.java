/*
 * Base for records persisted through a DatabaseObjectFactory; each object carries its id, its
 * factory and whether a row already exists. store picks update, insert or insertOffline from those
 * flags, load lets the factory fill the object while isLoading is raised, and remove hands the
 * object to its factory.
 */
package com.evdelix.util;

import java.util.logging.Logger;

public abstract class DatabaseObject {

	public boolean storeOffline = false;
	boolean flagLoading = true;

	public void remove() {
		objectFactory.remove(this);
	}

	public Object clone() {
		try {
			return super.clone();
		}
		catch (Exception e) {
			// Returns null when the shallow copy fails, for example when the subclass does not
			// implement Cloneable.
			return null;
		}

	}

	public synchronized void store() {
		if (objectFactory == null) {
			return;
		}
		// An existing row is updated; otherwise the object is inserted, offline when storeOffline
		// is set.
		if (hasRow) {
			objectFactory.update(this);

		}
		else {
			if (storeOffline) {
				objectFactory.insertOffline(this);
			}
			else {
				objectFactory.insert(this);
			}
		}
	}

	public synchronized void load() {
		// isLoading takes the value of flagLoading only while the factory loads, then is reset to
		// false.
		isLoading = flagLoading;
		objectFactory.load(this);
		isLoading = false;
	}

	public int getID() {
		return id;
	}

	public void setID(int id) {
		this.id = id;
	}

	public DatabaseObjectFactory getObjectFactory() {
		return objectFactory;
	}

	public void setObjectFactory(DatabaseObjectFactory objectFactory) {
		this.objectFactory = objectFactory;
	}

	public boolean hasRow() {
		return hasRow;
	}

	public void setHasRow(boolean hasRow) {
		this.hasRow = hasRow;
	}

	protected DatabaseObject() {
	}

	protected DatabaseObjectFactory objectFactory;

	public static Logger log = Logger.getLogger("DatabaseObject");

	private boolean hasRow = false;

	private boolean isLoading = false;

	public void setFlagLoading(boolean flagLoading) {
		this.flagLoading = flagLoading;
	}

	public void setLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}

	public boolean isLoading() {
		return isLoading;
	}

	public boolean isFlagLoading() {
		return flagLoading;
	}

	/**
	 * Stays -1 until setID is called.
	 */
	private int id = -1;

}
