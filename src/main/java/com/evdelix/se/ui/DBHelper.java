/*
 * Empty helper class with no fields or methods yet.
 */
package com.evdelix.se.ui;

public class DBHelper {

}
