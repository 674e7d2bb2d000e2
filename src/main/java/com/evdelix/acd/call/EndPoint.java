/*
 * Marker interface with no members; implementing it adds nothing.
 */
package com.evdelix.acd.call;

public interface EndPoint 
{
}
