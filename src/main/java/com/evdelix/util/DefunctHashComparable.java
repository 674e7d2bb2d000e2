/*
 * Orders wrappers by the hash code of thing, so different things with equal hashes compare as 0.
 * Hashes 7 against 3 give 1, 3 against 7 give -1, and a null argument gives 1.
 */
package com.evdelix.util;

public class DefunctHashComparable implements Comparable {

	public Object thing;

	@Override
	public int compareTo(Object arg0) {
		if (arg0 == null) {
			return 1;
		}
		int otherHash = 0;
		otherHash = arg0.hashCode();
		int thisHash = hashCode();
		if (thisHash > otherHash) {
			return 1;
		}
		else {
			if (thisHash < otherHash) {
				return -1;
			}
			else {
				return 0;
			}
		}
	}

	public int hashCode() {
		return thing.hashCode();
	}
}
