/*
 * Holds values under channel-name keys and normalizes every key before it reaches the underlying
 * THashMap. Keys that fail Helper.isValidChannel are never stored or found, keys are lowercased,
 * and commas are optionally stripped. put and remove are synchronized and can log each change or
 * dump a stack trace. Lookups are not synchronized.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;

import gnu.trove.map.hash.THashMap;

import java.util.logging.Logger;

public class TChannelMap<K,V> extends THashMap<K,V> {
    
    static final long serialVersionId=0L;
    static Logger log = Logger.getLogger("HashMap log");
    /**
     * Static switches shared by every instance, both off by default; when on, put and remove log
     * the change or dump a stack trace to log.
     */
    static boolean doStack=false;
    static boolean doLog=false;
    private boolean stripCommas=false;
    
    /** Creates a new instance of TChannelMap */
    public TChannelMap() {
        // Defaults to capacity 8 and load factor 0.75; the third argument is accepted but never
        // passed on to the superclass.
        this(8,.75f,1);
    }
    
    public TChannelMap(int maxSize) {
        super(maxSize);
    }
    public TChannelMap(int initialCapacity, float loadFactor, int concurrencyLevel) {
        super(initialCapacity,loadFactor);
    }
    
    @Override
    public synchronized V put(K key, V value) {
        // Keys must be Strings; any other key type throws ClassCastException here.
        String s=(String)key;
        if (!Helper.isValidChannel(s)) 
            {
                // An invalid channel is silently dropped, and null is returned, which callers
                // cannot tell apart from "no previous value".
                return null;
            }
    
        if (stripCommas)
        {
                s=Helper.stripComma((String)key);
        }
        if (doLog)
        {
            log.info("Putting "+key+" : "+value+" in "+this);
        }
        if (doStack) Helper.stack(log);
        
        // Stored keys are always lowercased, so "SIP/Alice" is kept as "sip/alice" and later found
        // by get("sip/ALICE").
        return super.put((K)(s.toLowerCase()), value);
    }
    
    @Override
    public V get(Object key) {
        String s=(String)key;
        if (!Helper.isValidChannel(s)) 
            {
                return null;
            }
        
        s = s.toLowerCase();
        
         if (stripCommas)
             {
                s=Helper.stripComma(s);
             }
        return super.get(s);
    }

    @Override
    public synchronized V remove(Object key) {
        String s=(String)key;
        if (!Helper.isValidChannel(s)) 
            {
                        return null;
            }
        if (doLog)
            {
                log.info("Removing "+key+" from "+this);
            }
        if (doStack) Helper.stack(log);
        
        s = s.toLowerCase();
        
        if (stripCommas)
            {
                s=Helper.stripComma(s);
            }
        return super.remove(s);
    }
    
    @Override
    public boolean contains(Object value) {
        // The argument is normalized exactly like a key before the superclass check.
        String s=(String)value;
         if (!Helper.isValidChannel(s))
             {
                return false;
             }
         s = s.toLowerCase();
         if (stripCommas)
            {
                    s=Helper.stripComma(s);
            }
        return super.contains(s);
    }
    
    @Override
    public boolean containsKey(Object value) {
        String s=(String)value;
        if (!Helper.isValidChannel(s)) 
            {
                return false;
            }
        
        s = s.toLowerCase();
        if (stripCommas)
        {
                s=Helper.stripComma(s);
        }
        return super.containsKey(s);
    }
    
    
    public boolean isStripCommas() {
        return stripCommas;
    }

    public void setStripCommas(boolean stripCommas) {
        this.stripCommas = stripCommas;
    }
    
    
    @Override
    public String toString() {
        // Prints the contents only below 20 keys and "TOOBIG" otherwise, which keeps the put and
        // remove log lines short.
        if (keySet().size()<20) return super.toString();
        else return "TOOBIG";
    }

}
