/*
 * Runs the whole exchange for one connection; IOConnection calls it once per run.
 */
package com.evdelix.orderlycalls.io;

import java.io.IOException;

public interface Processor {

	public void process(ClientConnection connection) throws IOException;
	
}
