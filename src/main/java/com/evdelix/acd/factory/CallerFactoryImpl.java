/*
 * Creates callers by reflection from a configurable class, defaulting to ACDCaller, then gives
 * each new caller this factory's logger; any failure is logged and yields null.
 */
package com.evdelix.acd.factory;

import com.evdelix.acd.caller.ACDCaller;

import java.util.logging.Level;

public class CallerFactoryImpl extends ACDFactoryImpl implements CallerFactory 
{
    private Class callerClass = ACDCaller.class;
    
    public Class getCallerClass() {
        return callerClass;
    }

    public void setCallerClass(Class callerClass) {
        this.callerClass = callerClass;
    }
        
    public ACDCaller createCaller()
    {
        try
        {
            // The class needs an accessible no-argument constructor and must be an ACDCaller
            // subtype, otherwise the exception is caught below.
            ACDCaller acdCaller = (ACDCaller)callerClass.newInstance();
            prepareCaller(acdCaller);
            return acdCaller;
        } catch (Exception x)
        {
            log.log(Level.SEVERE, "Could not instatiate new caller ", x);
        } 
        return null;
    }

    
    public void prepareCaller(ACDCaller acdCaller)
    {
       acdCaller.setLogger(log);
    }
}
