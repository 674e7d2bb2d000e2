/*
 * Adds Keyed key translation to the synchronized SHashMap: containsKey, get, put and remove swap a
 * Keyed key for its asKey() result before delegating, so entries live under the derived key and
 * the Listed callbacks in SHashMap see that derived key, not the original object.
 */
package com.evdelix.util;

public class KeyedSHashMap<K,V> extends SHashMap<K,V> {
  
  public KeyedSHashMap(String name) {
    super(name);
  }
  
  @Override
  public synchronized boolean containsKey(Object key) {
    if((key==null)||(!(key instanceof Keyed))) { return super.containsKey(key); }
    return super.containsKey(((Keyed)key).asKey());
  }
  
  @Override
  public synchronized V get(Object key) {
    if((key==null)||(!(key instanceof Keyed))) { return super.get(key); }
    V value= super.get(((Keyed)key).asKey());
    return value;
  }

  @SuppressWarnings("unchecked")
  @Override
  public synchronized V put(K key, V value) {
    if((key!=null)&&(key instanceof Keyed)) {
      return super.put((K)((Keyed)key).asKey(),value);
    } else {
      return super.put(key,value);
    }
  }

  @Override
  public synchronized V remove(Object key) {
    if((key!=null)&&(key instanceof Keyed)) { return super.remove(((Keyed)key).asKey()); } else { return super.remove(key); }
  }
  
} // class KeyedSHashMap
