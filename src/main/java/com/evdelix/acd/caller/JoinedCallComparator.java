/*
 * Orders calls by their callers' join values, lowest first. Equal join values fall back to
 * comparing caller ID strings, so the order between those calls is fixed.
 */
package com.evdelix.acd.caller;

import com.evdelix.acd.call.Call;

import java.util.Comparator;

public class JoinedCallComparator implements Comparator<Call> {
	public JoinedCallComparator() {
	}

	@Override
    public int compare(Call c1, Call c2) {
		if(c1.getCaller().getJoined()<c2.getCaller().getJoined()) return -1;
		if(c1.getCaller().getJoined()>c2.getCaller().getJoined()) return 1;
		return c1.getCaller().getCallerID().compareTo(c2.getCaller().getCallerID());
	}
}
