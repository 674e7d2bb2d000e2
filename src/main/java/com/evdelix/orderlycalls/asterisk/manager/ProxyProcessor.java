/*
 * Runs one client session of the proxy. process takes the ProxyConnection, sends the manager
 * greeting, then loops over receiveMessage, answering Challenge and login actions until the client
 * authenticates, and afterwards forwarding each action through OrderlyProxy.proxyAction and
 * returning the reply. After login the processor is registered with the proxy under clientIndex,
 * which is also the ".index" suffix ProxyConnection appends to ActionIDs. send strips that suffix
 * before writing, so the client sees only the ActionID it sent. The session ends on a null
 * message, a failed login, Logoff, or a send failure that disconnects.
 */
package com.evdelix.orderlycalls.asterisk.manager;

import com.evdelix.orderlycalls.asterisk.manager.action.ManagerAction;
import com.evdelix.orderlycalls.asterisk.manager.action.ManagerResponse;
import com.evdelix.orderlycalls.base.Message;
import com.evdelix.orderlycalls.base.Pair;
import com.evdelix.orderlycalls.io.ClientConnection;
import com.evdelix.orderlycalls.io.Processor;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProxyProcessor implements Processor
{
	/**
	 * Shared by all sessions to generate login challenges.
	 */
	static final SecureRandom random = new SecureRandom();

	/**
	 * Last challenge issued to this client; it stays null until a Challenge action arrives, and a
	 * repeated Challenge replaces it.
	 */
	String challenge = null;
	
	Logger log = Logger.getLogger("ProxyProcessor");
	
	ProxyConnection pc;
	
	OrderlyProxy proxy;

	/**
	 * Taken from OrderlyProxy.masterIndex when process starts; it is both the proxy's key for this
	 * processor and the ".clientIndex" ActionID suffix.
	 */
	int clientIndex;
	
	boolean authenticated = false;
	
	public String toString()
	{
		if(pc == null)
			return null;
		return pc.toString();
	}
	
	public void initialMessage()
	{
		try
		{
			// Falls back to "1.0" when there is no upstream connection; a send failure is only
			// logged.
			String managerVersion = "1.0";
			if(proxy!=null && proxy.astCon!=null)
				managerVersion = proxy.astCon.getManagerVersion()+"";
			pc.send("Asterisk Call Manager/"+managerVersion+"\n");
		}
		catch(Exception e)
		{
			log.log(Level.WARNING, "Could not send to "+toString(), e);
		}
	}
	
		
	/**
	 * Handles a connected client: authenticates it, then forwards its actions
	 * to the proxy until it logs off or the connection is lost.
	 */
	public void process(ClientConnection client) throws IOException
	{
		pc = (ProxyConnection) client;
		proxy = pc.managerProxy;
		// Post-increment: this client gets the current masterIndex value and the next client gets
		// one more.
		synchronized(OrderlyProxy.class)
		{
			clientIndex = OrderlyProxy.masterIndex++;
		}
		Logger senderLog = Logger.getLogger("Sender");
		pc.getSender().log = senderLog;
		// Raises the sender logger's threshold so only severe sender messages are logged.
		senderLog.setLevel(Level.SEVERE);
		// Must precede any receive, because ProxyConnection.addPair reads clientIndex through this
		// processor.
		pc.setProcessor(this);
		// Without a live upstream connection the session returns before greeting the client.
		if(proxy.astCon == null || !proxy.astCon.isConnected())
			return;
		initialMessage();
		while(true)
		{
			Message m = pc.receiveMessage();
			if(m == null)
				break;
			ManagerAction action;
			if (!(m instanceof ManagerAction))
			{
				log.log(Level.WARNING, "Unknown message received from "+toString()+": "+m);
				continue;
			}
			action = (ManagerAction) m;
			String type = action.getValue("Action");
			if(OrderlyProxy.logLevel>=5)
				log.info("Received from "+toString()+": "+action);
			else if(OrderlyProxy.logLevel>=3)
				log.info("Received from "+toString()+"Action: "+type);
			// Already carries the ".clientIndex" suffix added on receipt; e.g. a client "42"
			// arrives here as "42.7", and send removes ".7" when echoing it.
			String actionID = (String) action.get("ActionID");
			if(type == null)
			{
				log.log(Level.WARNING, "Action received with no type. "+action);
				continue;
			}
			if(!authenticated)
			{
				if("Challenge".equals(type))
				{
					// Challenge is a random decimal number from 0 to 9999999, kept for comparison
					// at login.
					challenge = ""+random.nextInt(10000000);
					ManagerResponse response = new ManagerResponse("Success");
					response.addPair(new Pair("Challenge",challenge));
					if(actionID != null)
						response.addPair("ActionID", actionID);
					send(response);
					continue;
				}
				else
				{
					// A Key field means a challenge login. It fails if no challenge was issued or
					// a different one is quoted; if the client omits Challenge, the issued value
					// is added so proxy.authenticate can check the key against it. Without Key,
					// only proxy.authenticate decides.
					boolean challengeMatches = true;
					if(action.getValue("Key") != null)
					{
						String givenChallenge = action.getValue("Challenge");
						if(challenge == null)
						{
							challengeMatches = false;
						}
						else if(givenChallenge == null)
						{
							action.addPair("Challenge", challenge);
						}
						else if(!givenChallenge.equals(challenge))
						{
							challengeMatches = false;
						}
					}
					if(!challengeMatches || !proxy.authenticate(action, pc.getSocket().getInetAddress()))
					{
						ManagerResponse response = new ManagerResponse("Error");
						response.addPair("Message", "Authentication failed");
						if(actionID != null)
							response.addPair("ActionID", actionID);
						if(OrderlyProxy.logLevel>=5)
							log.info("Response is "+response);
						try
						{
							send(response);
						}
						catch(Exception e)
						{
							log.log(Level.WARNING, "Could not send to "+toString(), e);
						}
						//just to give it a chance to get out before we're disconnected which might RST the link.
						try
						{
							// Gives the error reply a chance to reach the client before the
							// session ends.
							Thread.sleep(1000);
						}
						catch(Exception e)
						{
							log.log(Level.WARNING, "Exception while sleeping", e);
						}
						break;
					}
					else
					{
						ManagerResponse response = new ManagerResponse("Success");
						response.addPair("Message", "Authentication accepted");
						authenticated = true;
						// Registration happens before the success reply is sent; if that send
						// fails the loop ends.
						proxy.addProcessor(clientIndex, this);
						if(actionID != null)
							response.addPair("ActionID", actionID);
						if(OrderlyProxy.logLevel>=5)
							log.info("Response is "+response);
						try
						{
							send(response);
						}
						catch(Exception e)
						{
							log.log(Level.WARNING, "Could not send to "+toString(), e);
							break;
						}
					}
					continue;
				}
			}
			else
			{
				// Logoff is matched ignoring case; it gets a Goodbye reply, a short pause so it
				// can be delivered, then disconnect.
				if("logoff".equals(type.toLowerCase()))
				{
					ManagerResponse response = new ManagerResponse("Goodbye");
					response.addPair("Message", "Thanks for all the fish.");
					send(response);
					try
					{
						Thread.currentThread().sleep(500);
					}
					catch(Exception e)
					{}
					disconnect();
					break;
				}
				else
				{
					if(actionID == null)
					{
						// Untagged actions get ActionID ".clientIndex" so the reply can be routed
						// back; send sees the exact match and drops the whole ActionID line, so
						// the client gets none.
						action.addPair(new Pair("ActionID", "."+clientIndex));
					}
					ManagerResponse response = proxy.proxyAction(action);
					send(response);
				}
			}
		}
	}

	/**
	 * pc.clean also removes this processor from the proxy.
	 */
	public void disconnect()
	{
		if(OrderlyProxy.logLevel>=2)
			log.info("Disconnecting "+this);
		pc.clean();
	}
	
	public ProxyConnection getProxyConnection()
	{
		return pc;
	}

	public void setProxyConnection(ProxyConnection pc)
	{
		this.pc = pc;
	}

	/**
	 * This code looks for ".[clientIndex]" at the end of the messages that have ActionID
	 * as the key. If found, it strips it out and sends the message. If not, the message
	 * goes out untouched.
	 */
	public void send(Message m)
	{
		if (pc == null)
			return;
		if (m == null)
			return;
		String actionID = m.getValue("ActionID");
		String id = "." + clientIndex;
		if (m instanceof ManagerResponse && OrderlyProxy.logLevel>=5)
			log.info("ActionID found: " + actionID);
		// Only messages whose ActionID ends with this client's suffix are rewritten; all others go
		// out unchanged through pc.send(m).
		if (actionID != null && actionID.endsWith(id))
		{
			String s = m.toString();
			int i = s.indexOf("ActionID: ");
			// i is where the ActionID line starts in the serialised text and j is the newline that
			// ends it.
			int j = s.indexOf("\n", i);
			String respStr = null;
			// Cutting from i - 1 also drops the newline before the line, while the one at j is
			// kept. Example: "Response: Success\nActionID: .7\nMessage: x" becomes "Response:
			// Success\nMessage: x".
			if (actionID.equals(id))
			{
				if(OrderlyProxy.logLevel>=5)
					log.info("ClientID Exact Match: " + id);
				// just remove the ActionID line
				respStr = s.substring(0, i - 1) + s.substring(j);
			}
			else
			{
				if(OrderlyProxy.logLevel>=5)
					log.info("ClientID Appended: " + actionID);
				// endsWith above guarantees the suffix is present, so the last id.length()
				// characters are cut: "42.7" becomes "42".
				int idPos = actionID.lastIndexOf(id);
				
				// cut off the .clientIndex ending
				if (idPos != -1)
				{
					if(OrderlyProxy.logLevel>=5)
						log.fine("Got id " + id);
					actionID = actionID.substring(0, actionID.length() - id.length());
				}
				if(OrderlyProxy.logLevel>=5)
					log.fine("ActionIDStr " + actionID);
				// skip the original ActionID (starts at i, ends at j)
				respStr = s.substring(0, i) + "ActionID: " + actionID + s.substring(j);
			}
			// The type is only used for the shorter level-3 log line.
			String type = (String) m.get("Response");
			if(type == null)
				type = (String) m.get("Event");
			if (m instanceof ManagerResponse)
			{
				if(OrderlyProxy.logLevel>=5)
					log.info("Sending " + respStr);
				else if(OrderlyProxy.logLevel>=3)
					log.info("Sending " + type);
			}
			try
			{
				pc.send(respStr);
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Could not send "+m+" to "+toString(), e);
				// A failed write ends the session through disconnect, which cleans the connection.
				disconnect();
			}
			return;
		}
		if (m instanceof ManagerResponse && OrderlyProxy.logLevel>=3)
			log.info("No ClientID found: " + id);
		try
		{
			pc.send(m);
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Could not send " + m+" to "+toString(), e);
			disconnect();
		}
	}

}
