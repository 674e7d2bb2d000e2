/*
 * A stream handler whose records go to standard error instead of a given stream.
 */
package com.evdelix.orderlyq.main;

import java.util.logging.StreamHandler;

public class OutConsoleHandler extends StreamHandler {
	
	public OutConsoleHandler() {
		System.out.println("Setting outputStream to System.err");
		setOutputStream(System.err);
	}

}
