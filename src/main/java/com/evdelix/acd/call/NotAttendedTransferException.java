/*
 * Checked exception with no fields or constructors of its own.
 */
package com.evdelix.acd.call;

public class NotAttendedTransferException extends Exception
{
}
