/*
 * Forwards every caller operation to the wrapped factory, cast to CallerFactory, so caller
 * creation follows that factory's class setting and preparation.
 */
package com.evdelix.acd.factory;

import com.evdelix.acd.caller.ACDCaller;

public class CallerFactoryDecorator extends ACDFactoryDecorator implements CallerFactory 
{
	public CallerFactoryDecorator(ACDFactory f)
	{
		super(f);
	}

    public Class getCallerClass() {
    	// The cast throws ClassCastException if the wrapped factory does not implement
    	// CallerFactory.
    	return ((CallerFactory)factory).getCallerClass();
    }

    
    public void setCallerClass(Class callerClass) {
    	((CallerFactory)factory).setCallerClass(callerClass);
    }
	
    
	public void prepareCaller(ACDCaller acdCaller)
	{
	   ((CallerFactory)factory).prepareCaller(acdCaller);
	}

	public ACDCaller createCaller()
	{
	   return ((CallerFactory)factory).createCaller();
	}
}
