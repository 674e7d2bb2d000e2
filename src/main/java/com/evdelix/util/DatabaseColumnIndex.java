/*
 * Holds a single mutable int, p, in an object that can be shared and updated in place.
 */
package com.evdelix.util;

public class DatabaseColumnIndex
{

    public int p;

    public DatabaseColumnIndex(int p)
    {
        this.p = p;
    }

}
