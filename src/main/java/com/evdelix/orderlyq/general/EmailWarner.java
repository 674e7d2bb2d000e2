/*
 * Declares a warning hook whose warn method takes one message string.
 */
package com.evdelix.orderlyq.general;

public class EmailWarner {
    public void warn(String warning){}

}
