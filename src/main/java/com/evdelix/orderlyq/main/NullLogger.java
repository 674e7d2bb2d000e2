/*
 * Overrides only info(String), so messages sent that way are dropped; other levels and log calls
 * still go through.
 */
package com.evdelix.orderlyq.main;

import java.util.logging.Logger;

/** Logger that discards info messages. */
public class NullLogger extends Logger {

	protected NullLogger(String name, String resourceBundleName) {
		super(name, resourceBundleName);
	}

	@Override
	public void info(String msg) {
	}

}
