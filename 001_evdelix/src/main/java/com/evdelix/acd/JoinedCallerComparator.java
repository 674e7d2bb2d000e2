/*
 * Orders callers by join value, earliest first, and breaks ties by callerID string order: equal
 * joins for "a" and "b" put "a" first.
 */
package com.evdelix.acd;

import java.util.Comparator;

public class JoinedCallerComparator implements Comparator<ACDCaller> {

	public int compare(ACDCaller c1, ACDCaller c2) {
		if (c1.getJoined() < c2.getJoined()) {
			return -1;
		} else 	if (c1.getJoined() > c2.getJoined()) {
			return 1;
		} else {
			return c1.getCallerID().compareTo(c2.getCallerID());
		}
	}

}
