/*
 * Exercises two ways of keying maps and prints the results to standard output. test() puts three
 * com.evdelix.util.Key objects into a Trove THashMap, prints the map and its keys, then removes
 * one key, adds another and prints both again. ringTest() builds two KeyedHashMaps keyed by the
 * inner Key, a KeyRing subclass, and puts the second key into both maps. It then has the first key
 * consume the second and finally release, printing both maps after each step. main creates an
 * instance and runs test().
 */
package com.evdelix.util;

import gnu.trove.map.hash.THashMap;

import java.util.Iterator;
import java.util.logging.Logger;

public class KeyTester {
	
	public class Value {
		String property;
		
		public Value() {
			super();
		}
		
		public String getValueProperty() {
			return property;
		}

		public void setValueProperty(String property) {
			this.property = property;
		}

		@Override
		public String toString() {
			return "Value:"+getValueProperty();
		}
	}
	
	
	/**
	 * KeyRing subclass whose consume copies this key's property onto the consumed key before the
	 * KeyRing merge runs, then returns this key.
	 */
	class Key extends KeyRing {
		String property;
		
		public Key(Logger log) {
			super(log);
		}

		public String getProperty() {
			return property;
		}

		public void setProperty(String property) {
			this.property = property;
		}

		@Override
		public String toString() {
			return "Key:"+getProperty()+" "+super.toString();
		}
	
		@Override
		public Object consume(
				Object o
				) {
			// The argument is printed before the cast, so a non-Key argument is logged and then
			// throws ClassCastException.
			System.out.println(this+" consuming "+o);
			Key other =
				(Key)o;
			// The other key takes this key's property before super.consume runs, so afterwards
			// both keys print the same property.
			other.setProperty(getProperty());
			super.consume(other);
			return this;
		}
	}
	
	
	public void test() {
		THashMap<com.evdelix.util.Key,String> 
			map =
				new THashMap<com.evdelix.util.Key,String>();
		
		com.evdelix.util.Key k1 = 
			new com.evdelix.util.Key("Key1");
		com.evdelix.util.Key k2 = 
			new com.evdelix.util.Key("Key2");
		com.evdelix.util.Key k3 = 
			new com.evdelix.util.Key("Key3");
		map.put(k1, "Value1");
		map.put(k2, "Value2");
		map.put(k3, "Value3");
		System.out.println(map.toString());
		// Raw iterator over the key set; each key is printed through its toString.
		for (Iterator i = map.keySet().iterator(); i.hasNext();)
			System.out.println(i.next());
		map.remove(k2);
		com.evdelix.util.Key k4 =
			new com.evdelix.util.Key("Key4");
		map.put(k4, "Value4");
		System.out.println("--------------");
		System.out.println(map.toString());
		for (Iterator i = map.keySet().iterator(); i.hasNext();)
			System.out.println(i.next());
	}
	
	
	public void ringTest() {
		KeyedHashMap<Key,Value>
			map =
				new KeyedHashMap<Key,Value>("myKeyMap");
		Key
			key = 
				new Key(Logger.getLogger("Test"));
		key.setProperty("FirstKeyObj");
		Value
			value = 
				new Value();
		value.setValueProperty("FirstValue");
		map.put(key, value);
		KeyedHashMap<Key,Value>
			secondMap =
				new KeyedHashMap<Key,Value>("secondKeyMap");
		Key
			secondKey = 
				new Key(Logger.getLogger("Test"));
		secondKey.setProperty("SecondKeyObj");
		Value
			secondValue = 
				new Value();
		secondValue.setValueProperty("SecondValue");
		secondMap.put(secondKey, secondValue);
		// The same secondKey is put into both maps, so it is in use by two containers when consume
		// runs.
		map.put(secondKey, secondValue);
		
		System.out.println("First Map: "+map);
		System.out.println("Second Map: "+secondMap);
		
		key.consume(secondKey);
		
		System.out.println("First Map: "+map);
		System.out.println("Second Map: "+secondMap);
		// key was never put into secondMap itself, so this lookup shows whether consume made it
		// reach secondKey's entry.
		System.out.println(secondMap.get(key));
		key.release();
		System.out.println("First Map: "+map);
		System.out.println("Second Map: "+secondMap);
	}
	
	public static void main(
			String args[]
			) {
		KeyTester kt = new KeyTester();
		kt.test();
		
	}
}
