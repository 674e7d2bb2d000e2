/*
 * Lets an object give out and replace a wrapped ACDCaller.
 */
package com.evdelix.acd.caller;

public interface HasInnerCaller {
	public ACDCaller getInnerCaller();

	public void setInnerCaller(ACDCaller caller);
}
