/*
 * Wraps a LinkedHashMap so that any key implementing Keyed is stored, found and removed under its
 * asKey() result, while Listed keys are told when they enter or leave this map. A put with a null
 * value acts as a removal, so put never stores null values.
 */
package com.evdelix.util;

import com.evdelix.acd.Listed;
import com.evdelix.acd.Named;

import java.util.LinkedHashMap;
import java.util.logging.Logger;

public class KeyedLinkedHashMap<K,V> extends LinkedHashMap<K,V> implements Named {
  static int nextID=0;
  public int id=0;
  public Logger log=Logger.getLogger("LinkedHashMap");
  String name="KeyedLinkedHashMap";
  
  public KeyedLinkedHashMap() {
    super();
    // Each map takes the next value of a shared counter, which setName appends so names stay
    // distinct, e.g. the third map created and named "q" becomes "q.2".
    id=nextID++;
  }
  
  @Override
  public synchronized boolean containsKey(Object key) {
    if((key==null)||(!(key instanceof Keyed))) { return super.containsKey(key); }
    return super.containsKey(((Keyed)key).asKey());
  }
  
  @Override
  public synchronized V get(Object key) {
    if((key==null)||(!(key instanceof Keyed))) { return super.get(key); }
    return super.get(((Keyed)key).asKey());
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized V put(K key, V value) {
    // The Listed key is told of its removal before the lookup, even when no entry existed for it.
    if (value == null) {
      if (key instanceof Listed) {
        Listed listA = (Listed) key;
        listA.removedFromList(this);
      }
      if (key instanceof Keyed) {
        return super.remove(((Keyed) key).asKey());
      } else {
        return super.remove(key);
      }
    } else {
      if (key instanceof Listed) {
        Listed listA = (Listed) key;
        listA.addedToList(this);
      }
      if((key!=null)&&(key instanceof Keyed)) {
        return super.put((K)((Keyed)key).asKey(),value);
      } else {
        return super.put(key,value);
      }
    }
  }

  @Override
  public synchronized V remove(Object key) {
    // Let the key know that it has been removed from a list
    if (key instanceof Listed) {
      Listed listA = (Listed) key;
      listA.removedFromList(this);
    }
    if((key!=null)&&(key instanceof Keyed)) { return super.remove(((Keyed)key).asKey()); } else { return super.remove(key); }
  }

  public void setName(String name) {
    this.name=name+"."+id;
  }

  public String getName() {
    return name;
  }
  

} // class KeyedLinkedHashMap
