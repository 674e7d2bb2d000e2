/*
 * An AMI proxy: AMI clients connect to its binds and log in against its ProxyUsers (a secret, or a
 * Key that is the MD5 hex of the challenge and the password, from an address in the user's Accept
 * list if it has one). Every client shares one upstream ManagerClient, astCon, made from the
 * ProxySettings' ManagerSettings: proxyAction sends a client's action up and returns the response,
 * and every upstream event is handed to each logged-in client's ProxyProcessor.
 */
package com.evdelix.orderlycalls.asterisk.manager;

import com.evdelix.orderlycalls.asterisk.manager.action.ManagerAction;
import com.evdelix.orderlycalls.asterisk.manager.action.ManagerResponse;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlycalls.base.Message;
import com.evdelix.orderlycalls.io.ClientConnection;
import com.evdelix.orderlycalls.io.Server;

import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

public class OrderlyProxy extends Server implements ManagerEventListener
{
	/**
	 * Next client index; ProxyProcessor takes and increments it.
	 */
	public static int masterIndex = 1;

	/**
	 * Verbosity of the proxy's logging, from 0 (quiet) to 5 (every message).
	 */
	public static int logLevel = 2;

	/**
	 * The shared upstream connection.
	 */
	ManagerClient astCon;

	ProxySettings proxySettings;

	/**
	 * Logged-in clients by client index.
	 */
	ConcurrentHashMap<Integer, ProxyProcessor> processors = new ConcurrentHashMap<Integer, ProxyProcessor>();

	public OrderlyProxy(ProxySettings settings)
	{
		super(settings);
		this.proxySettings = settings;
	}

	public static OrderlyProxy getInstance(ProxySettings settings)
	{
		return getInstance(settings, true);
	}

	public static OrderlyProxy getInstance(ProxySettings settings, boolean reuse)
	{
		return (OrderlyProxy) getInstance(OrderlyProxy.class, settings, reuse);
	}

	/**
	 * True for a line that opens a message sent to or by Asterisk.
	 */
	public static boolean checkFirstLine(String input)
	{
		if (input == null)
			return false;
		return input.startsWith("Action:") || input.startsWith("Event:") || input.startsWith("Response:");
	}

	public void init()
	{
		astCon = ManagerClient.getInstance(proxySettings.getManagerSettings());
		try
		{
			astCon.addManagerEventListener(this);
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Could not listen to " + astCon, e);
		}
		super.init();
	}

	public void shutdown()
	{
		super.shutdown();
		if (astCon != null)
		{
			astCon.removeManagerEventListener(this);
			astCon.shutdown("Proxy shutting down.");
		}
	}

	public ClientConnection getClientConnection()
	{
		ProxyConnection pc = new ProxyConnection();
		pc.setManagerProxy(this);
		return pc;
	}

	public boolean authenticate(ManagerAction action, InetAddress address)
	{
		if (!"login".equalsIgnoreCase(action.getValue("Action")))
			return false;
		String username = action.getValue("Username");
		if (username == null)
			return false;
		ProxySettings.ProxyUser user = proxySettings.getUsers().get(username);
		if (user == null)
		{
			log.warning("Unknown proxy user " + username + " from " + address);
			return false;
		}
		ArrayList acceptable = user.getAcceptable();
		if (acceptable != null)
		{
			boolean accepted = false;
			Iterator it = acceptable.iterator();
			while (it.hasNext())
			{
				if (((ProxySettings.Acceptable) it.next()).matches(address))
				{
					accepted = true;
					break;
				}
			}
			if (!accepted)
			{
				log.warning("Proxy user " + username + " not accepted from " + address);
				return false;
			}
		}
		String password = user.getPassword();
		if (password == null)
			return false;
		String secret = action.getValue("Secret");
		if (secret != null)
			return password.equals(secret);
		String key = action.getValue("Key");
		String challenge = action.getValue("Challenge");
		if (key != null && challenge != null)
			return key.equalsIgnoreCase(md5(challenge + password));
		return false;
	}

	static String md5(String s)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			return String.format("%032x", new BigInteger(1, md.digest(s.getBytes())));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public void addProcessor(int clientIndex, ProxyProcessor processor)
	{
		processors.put(clientIndex, processor);
	}

	public void removeProcessor(int clientIndex)
	{
		processors.remove(clientIndex);
	}

	/**
	 * Sends the action upstream and returns the response, or an Error response when none came.
	 */
	public ManagerResponse proxyAction(ManagerAction action)
	{
		ManagerResponse response = null;
		try
		{
			response = astCon.send(action);
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Could not send " + action, e);
		}
		if (response == null)
		{
			response = new ManagerResponse("Error");
			response.addPair("Message", "No response from Asterisk");
			if (action.getValue("ActionID") != null)
				response.addPair("ActionID", action.getValue("ActionID"));
		}
		return response;
	}

	/**
	 * Hands an upstream event to each logged-in client, as the plain message text.
	 */
	public void handleManagerEvent(ManagerEvent event)
	{
		Message m = new Message();
		m.putAll(event);
		m.setOrig(event.getOrig());
		m.setFreeform(event.getFreeform());
		Iterator it = processors.values().iterator();
		while (it.hasNext())
		{
			((ProxyProcessor) it.next()).send(m);
		}
	}

	public ManagerClient getAstCon()
	{
		return astCon;
	}
}
