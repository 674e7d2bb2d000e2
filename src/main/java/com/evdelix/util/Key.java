/*
 * Each Key takes the next number from a static counter when built; the hash code is that number,
 * and compareTo sorts later keys first.
 */
package com.evdelix.util;

public class Key 
	implements Comparable<Key> {
	static int nextKeyNumber = 0;
	int number =
		nextKeyNumber++;
	String name;
	public int hashCode() {
		return number;
	}
	public Key(
			String name
			) {
		super();
		this.name = name;
	}
	public String toString() {
		return name;
	}
	public int compareTo(
			Key o
			) {
		if (number<o.number)
			return 1;
		else if (number>o.number)
			return -1;
		else
			return 0;
	}
}
