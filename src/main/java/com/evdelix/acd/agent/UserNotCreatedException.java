/*
 * Plain checked exception with no message, cause or extra fields.
 */
package com.evdelix.acd.agent;

public class UserNotCreatedException extends java.lang.Exception {
    

    /** Creates a new instance of UserNotCreatedException */
    public UserNotCreatedException() {
        super();
    }
    
}
