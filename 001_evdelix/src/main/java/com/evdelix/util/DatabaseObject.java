package com.evdelix.util;

import java.util.logging.Logger;

/**
 * 
 *  The superclass of all objects that are backed by database rows for storage
 *  
 *  Keeps an ID for each object
 *  Keeps storeOffline for objects that may not immediately need data from the database and want to update it 
 *  in the background rather than at the time of storage
 *
 */

public abstract class DatabaseObject {
  public boolean storeOffline=false;
  DatabaseObjectFactory objectFactory;
  public static Logger log=Logger.getLogger("DatabaseObject");
  private boolean hasRow=false;
  private int id=0;
  /**
   * The standard protected constructor
   */
  protected DatabaseObject() { }
  /**
   * Removes this object from the backing table in the database
   */
  public void remove() {
    objectFactory.remove(this);
  }
  /**
   * Creates a shallow copy of this object
   * @return A Object that is a shallow copy of this, or null if it cannot be cloned
   */
  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch(Exception e) {
      return null;
    }
  }
  /**
   * Synchronized operation to store this object in the database
   */
  synchronized public void store() {
    if(hasRow) { objectFactory.update(this); } else if(storeOffline) { objectFactory.insertOffline(this); } else { objectFactory.insert(this); }
  }
  /**
   * Synchronized operation to load this object from the database
   */
  synchronized public void load() {
    objectFactory.load(this);
  }
  /**
   * @return the ID of the object in the backing database table
   */
  public int getID() {
    return id;
  }
  public void setID(int id) {
    this.id=id;
  }
  /**
   * @return the objectFactory
   */
  public DatabaseObjectFactory getObjectFactory() {
    return objectFactory;
  }
  /**
   * @param objectFactory the objectFactory to set
   */
  public void setObjectFactory(DatabaseObjectFactory objectFactory) {
    this.objectFactory = objectFactory;
  }
  public boolean hasRow() {
    return hasRow;
  }
  public void setHasRow(boolean hasRow) {
    this.hasRow = hasRow;
  }
}
