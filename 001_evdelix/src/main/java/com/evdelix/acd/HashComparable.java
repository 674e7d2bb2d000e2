/*
 * Wraps an object so that it orders by the wrapped object's hashCode.
 */
package com.evdelix.acd;

/**
 * Maintains an object and allows sorting according to its hashCode value.
 * 
 */
public class HashComparable implements Comparable {

	public Object thing;

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object arg0) {
		// A null argument sorts below this object. The argument's own hashCode is used, so
		// comparing two HashComparables compares their wrapped hashes.
		if (arg0 == null) {
			return 1;
		}
		int otherHash = 0;

		otherHash = arg0.hashCode();
		int thisHash = this.hashCode();

		if (thisHash > otherHash) {
			return 1;
		} else if (thisHash < otherHash) {
			return -1;
		} else {
			return 0;
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// thing must be set first, or this throws NullPointerException.
		return this.thing.hashCode();
	}
}
