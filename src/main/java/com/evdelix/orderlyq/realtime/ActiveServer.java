/*
 * A Server subclass whose instances hand out pooled ActiveServerConnection objects for client
 * sockets; main raises logging to FINEST and starts OrderlyCalls from a config file.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.OrderlyCallsImpl;
import com.evdelix.orderlycalls.base.ObjectPool;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.io.ClientConnection;
import com.evdelix.orderlycalls.io.Server;
import com.evdelix.orderlycalls.io.ServerSettings;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ActiveServer extends Server
{
	public ActiveServer(ServerSettings serverSettings)
	{
		super(serverSettings);
	}
	
	public static ActiveServer getInstance(ServerSettings serverSettings)
	{
		return getInstance(serverSettings, true);
	}
	
	public static ActiveServer getInstance(ServerSettings serverSettings, boolean reuse)
	{
		// The inherited lookup is keyed by ActiveServer.class and its result is cast, so it must
		// produce an ActiveServer.
		return (ActiveServer)getInstance(ActiveServer.class, serverSettings,
				reuse);
	}
	
	public ClientConnection getClientConnection()
	{
		// Takes a connection object from ObjectPool instead of constructing a new one for each
		// client.
		return (ClientConnection)ObjectPool.getInstance(ActiveServerConnection.class);
	}
	
	public static void main(String[] args)
	{
		System.out.println("Hello");
		Level level = Level.FINEST;
		OrderlyCallsImpl.log.setLevel(level);
		OrderlyCalls.log.setLevel(level);
		Service.staticLog.setLevel(level);
		Logger.getLogger("com.evdelix").setLevel(Level.FINEST);

		// A relative path, so the file is resolved against the process's working directory.
		File configFile = new File("CSTAServer.xml");
		OrderlyCalls.init(configFile);
	}
}
