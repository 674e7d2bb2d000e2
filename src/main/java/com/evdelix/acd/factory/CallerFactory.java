/*
 * Declares caller creation: the class to instantiate, how a new caller is prepared, and creating
 * one.
 */
package com.evdelix.acd.factory;

import com.evdelix.acd.caller.ACDCaller;

public interface CallerFactory extends ACDFactory 
{
	public Class getCallerClass();

	public void setCallerClass(Class callerClass);

	public void prepareCaller(ACDCaller acdCaller);

	public ACDCaller createCaller();

}
