/*
 * Wraps a Trove hash map so that keys implementing Listed are told when they enter or leave it,
 * via addedToList and removedFromList in put, putAll, remove and clone. Storing a null value
 * removes the key instead. Maps built from a name get an id from a shared counter, which is
 * appended to the name and used for ordering.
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

public class SHashMap<K, V> extends THashMap<K,V> implements Named,Comparable 
{   
    /**
     * Holds the given name with "." and the id appended, for example "queue.3"; stays null for
     * maps built by capacity.
     */
    String name;
    int id;
    static int nextID;
    public Logger log = Logger.getLogger("SHashMap");

    public SHashMap( int initialCapacity ) {
	super( initialCapacity );
    }
    /**
     * id must be assigned before setName runs, because setName appends it.
     */
    public SHashMap( String name ){
	id = nextID ++;
	setName( name );
    }
    /**
     * The copy shares the same key objects, so each Listed key is told it now also belongs to the
     * clone; returns null if cloning fails.
     */
    public THashMap<K,V> clone(){
	try {
	    THashMap<K,V> clone = (THashMap<K,V>)super.clone();
	    Iterator<K> i = clone.keySet().iterator();
	    while( i.hasNext() ) {
		K key = i.next();
		if ( key instanceof Listed ){
		    Listed listed = (Listed)key;
		    listed.addedToList( clone );
		}
	    }
	    return clone;
	} catch ( CloneNotSupportedException e) {
	    System.out.println( "Error cloning " + this );
	    e.printStackTrace();
	}
	return null;
    }
    public boolean containsKey(Object key) {
	return super.containsKey(key);
    }
    public boolean containsValue(Object value) {
	return super.containsValue(value);
    }
    public Set<Map.Entry<K,V>> entrySet() {
	return super.entrySet();
    }
    public boolean equals(Object other) {
	return super.equals(other);
    }
    public boolean forEachEntry(TObjectObjectProcedure procedure) {
	return super.forEachEntry(procedure);
    }
    public boolean forEachKey(TObjectProcedure procedure) {
	return super.forEachKey(procedure);
    }
    public boolean forEachValue(TObjectProcedure procedure) {
	return super.forEachValue(procedure);
    }
    public V get(Object key) {
	return super.get(key);
    }    
    public int hashCode() {
	return super.hashCode();
    }
    public Set keySet() {
	return super.keySet();
    }
    /**
     * A null value is never stored: the key is removed and, if Listed, told it left this map, even
     * when it was absent.
     */
    public V put(K key, V value) {
	if ( value == null ) {
	    if ( key instanceof Listed ){
		Listed listed = (Listed)key;
		listed.removedFromList( this );
	    }
	    return super.remove( key );
	}
	if ( key instanceof Listed ){
	    Listed listed = (Listed)key;
	    listed.addedToList( this );
	}
	return super.put( key, value );
    }
 /**
  * Every Listed key in the incoming map is notified, including keys that were already present
  * here.
  */
 @SuppressWarnings("unchecked") 
 public void putAll(Map map) {
      super.putAll( map );
      Iterator i = map.keySet().iterator();
      while( i.hasNext() ) {
	  Object o = i.next();
	  if ( o instanceof Listed ){
	      Listed listed = (Listed)o;
	      listed.addedToList( this );
	  }
      }
  }
   public V remove(Object key) {
       if ( key instanceof Listed ){
	   Listed listed = (Listed)key;
	   listed.removedFromList( this );
       }

	return super.remove( key );
    }
    public Collection values() {
	return super.values();
    }
    public String toString(){
	return super.toString();
    }
    public void setName( String name ){
	this.name = name + "." + id;
    }
    public String getName(){
	// Maps built by capacity have no name, so they fall back to toString.
	if ( name != null )
	    return name;
	return toString();
    }
    /**
     * The argument must be an SHashMap, or the cast throws ClassCastException.
     */
    public int compareTo(Object object) {
	SHashMap shm = (SHashMap)object;
	if ( id < shm.id )
	    return -1;
	if ( id > shm.id )
	    return 1;
	return 0;
    }
}
