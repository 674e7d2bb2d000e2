/*
 * Contract for a runnable handler that serves one accepted socket for a server.
 */
package com.evdelix.orderlycalls.io;

import java.io.IOException;
import java.net.Socket;

public interface ClientConnection extends Runnable {
	public void init(Socket s,Server server) throws IOException;

}
