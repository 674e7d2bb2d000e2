/*
 * Declares a checked exception type that adds no state or behavior.
 */
package com.evdelix.util;

public class WatchOutException extends Exception {

}
