/*
 * Declares a single callback that takes no arguments and returns nothing.
 */
package com.evdelix.phonedeployment;

public interface StartUpListener {

    public void postStartUp();
    
}
