/*
 * Checked exception thrown by getOrCreateAgent; declares no fields or constructors.
 */
package com.evdelix.acd;

public class  AgentNotCreatedException extends Exception
{
}
