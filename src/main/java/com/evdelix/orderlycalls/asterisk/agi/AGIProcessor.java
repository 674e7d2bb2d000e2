/*
 * Adds no members to Processor; AGIConnection.run passes itself to its process method.
 */
package com.evdelix.orderlycalls.asterisk.agi;

import com.evdelix.orderlycalls.io.Processor;

public interface AGIProcessor extends Processor {
	
}
