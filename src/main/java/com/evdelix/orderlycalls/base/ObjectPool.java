/*
 * Keeps a static pool of spare objects grouped by class name. getInstance takes a pooled object
 * when one is free, otherwise creates one through its no-argument constructor, and free returns an
 * object under its runtime class name. The map is locked only long enough to look up or add a set,
 * and then that set is locked for the take or add.
 */
package com.evdelix.orderlycalls.base;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ObjectPool {

  static Logger log = Logger.getLogger("com.evdelix.orderlycalls.base.ObjectPool");

  static HashMap pool;

  public static Object getInstance(Class c) {
    Object o = find(c);
    if (o == null) {
      try {
        o = c.newInstance();
      } catch (Exception e) {
        // On failure the error is logged and null is returned to the caller.
        log.log(Level.SEVERE, "Could not instantiate requested class: " + c, e);
      }
    }
    return o;
  }

  public static Object find(Class c) {
    String name = c.getName();
    HashSet list = null;
    synchronized (pool) {
      list = (HashSet) pool.get(name);
    }
    Object o = null;
    if (list == null)
      return null;
    synchronized (list) {
      if (list.size() == 0)
        return null;
      Iterator i = list.iterator();
      // A HashSet has no order, so which free object is returned is whichever the iterator yields
      // first.
      o = i.next();
      i.remove();
    }
    return o;
  }

  public static void free(Object o) {
    Class c = o.getClass();
    String name = c.getName();
    HashSet list = null;
    synchronized (pool) {
      list = (HashSet) pool.get(name);
      if (list == null) {
        list = new HashSet();
        pool.put(name, list);
      }
    }
    synchronized (list) {
      // Because the pool is a set, freeing an equal object twice keeps only one copy.
      list.add(o);
    }
  }

  static {
    pool = new HashMap();
  }

}
