/*
 * Reads manager-protocol text from a client socket line by line and assembles it into Message
 * objects. The first "Action", "Event" or "Response" line becomes the matching typed message, and
 * every later "Key: Value" line becomes a pair. ActionID pairs get the owning processor's client
 * index appended, so replies routed back through the proxy can be traced to this client. A line
 * that opens the next message during a text response is held in savedLine and replayed by the next
 * receiveMessage call, so successive reads share that state. clean tears the connection down and
 * removes the processor from the proxy.
 */
package com.evdelix.orderlycalls.asterisk.manager;

import com.evdelix.orderlycalls.asterisk.manager.action.ManagerAction;
import com.evdelix.orderlycalls.asterisk.manager.action.ManagerResponse;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.base.Message;
import com.evdelix.orderlycalls.base.Pair;
import com.evdelix.orderlycalls.io.SenderIOConnection;
import com.evdelix.orderlycalls.io.Server;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;

public class ProxyConnection extends SenderIOConnection
{

	/**
	 * Proxy this connection belongs to; ProxyProcessor.process reads it as its proxy, and clean
	 * uses it to deregister the processor.
	 */
	OrderlyProxy managerProxy;
	
	/**
	 * Set true when a receive starts on an open socket and false on any receive error or clean;
	 * isConnected reports this flag, not the live socket state.
	 */
	boolean connected = false;
	
	/**
	 * One line of lookahead carried between receiveMessage calls; it is consumed before any new
	 * socket read.
	 */
	String savedLine = null;
	
	/**
	 * Supplies clientIndex for ActionID tagging, so it must be set before the first
	 * receiveMessage.
	 */
	ProxyProcessor processor;

	public void addPair(Message m, Pair p)
	{
		// The key match ignores case, and the key is rewritten as "ActionID" so later
		// getValue("ActionID") lookups find it. Example: "actionid: 42" with clientIndex 7 is
		// stored as ActionID = "42.7".
		if(p.getKey().toLowerCase().equals("actionid"))
		{
			p.setValue(p.getValue()+"."+processor.clientIndex);
			p.setKey("ActionID");
		}
		m.addPair(p);
	}
	
	/**
	 * Reads lines from the socket until a single message has been parsed.
	 * Returns null if the connection fails.
	 */
	public Message receiveMessage()
	{
		// The message being built; it stays null until a first line is recognised.
		Message even = null;
		boolean complete = false;
		String input = "Empty";
		boolean isTextResponse = false;
		int numLines = 0;
		// Counts every line added once a message has started; past 10000 the partial message is
		// returned as complete rather than read forever.
		int maxLines = 10000;
		Socket connection = getSocket();
		// Holds lines that arrive before any first line. They are attached only if that first line
		// is an Action; for Event, Response or unknown types they are dropped.
		ArrayList inputCache = null;
		try
		{
			if (connection.isClosed() || !connection.isConnected())
				throw new IOException("Socket Closed!");
			connected = true;
			while (!complete)
			{
				// Replays the line held back when the previous text response was cut short, before
				// reading anything new.
				if(savedLine != null)
				{
					input = savedLine;
					savedLine = null;
				}
				else
				{
					input = super.receive();
				}
					
				// Rechecked after the read because the socket may have closed while receive was
				// blocked.
				if (connection.isClosed() || !connection.isConnected())
					throw new IOException("Socket Closed!");
				
				if (input == null)
				{
					if(OrderlyProxy.logLevel>=2)
						log.info(this+" Null input. Shutting down.");
					throw new IOException("Connection lost.");
				}
				// The greeting banner is skipped and never becomes a message.
				if (input.startsWith("Asterisk Call Manager"))
				{
					if(OrderlyProxy.logLevel>=2)
						log.info(this+" Asterisk opened with: "+input);
					continue;
				}
				// a first line starts a new message (Action, Event or Response)
				boolean dontAddPair = false;
				// A line is treated as a message start only when nothing is open yet or a text
				// response is in progress; otherwise lines such as "Response: x" inside a normal
				// message are ordinary pairs.
				if((even == null || isTextResponse) && 
					OrderlyProxy.checkFirstLine(input))
				{
					if(isTextResponse)
					{
						// Inside a text response a new first line ends the current message: it is
						// returned as complete and the line is saved to start the next call.
						if(even != null)
						{
							log.warning(this+" New message start before old message end: "+even);
							even.setComplete(true);
							savedLine = input;
							return even;
						}
							
					}
					else if(even == null)
					{
						even = new Message();
						Pair pair = new Pair(input);
						if ("Action".equals(pair.getKey()))
						{
							// Replaces the generic Message built above; dontAddPair keeps the
							// "Action" line from also being added as a pair.
							even = new ManagerAction(pair.getValue());
							dontAddPair = true;
							
							if(inputCache != null)
							{
								Iterator it = inputCache.iterator();
								while(it.hasNext())
								{
									String line = (String) it.next();
									addPair(even, new Pair(line));
								}
							}
						}
						else if ("Event".equals(pair.getKey()))
						{
							ManagerEvent me = new ManagerEvent();
							me.fromType(pair.getValue());
							even = me;
							dontAddPair = true;
						}
						else if ("Response".equals(pair.getKey()))
						{
							dontAddPair = true;
							even = new ManagerResponse(pair.getValue());
						}
						else
						{
							// Unknown first lines are still accepted; dontAddPair stays false, so
							// the line itself is stored as an ordinary pair.
							log.warning("Unknown message type: "+pair);
							even = new Message();
						}
						// Only this exact line enters text mode, where blank lines no longer end
						// the message; only a line starting "--END" or a new first line does.
						if (input.equals("Response: Follows"))
						{
							if(OrderlyProxy.logLevel>=5)
								log.info(this+" Text response following.");
							isTextResponse = true;
						}
					}
				}
				else
				{
					if(isTextResponse)
					{
						// The --END line ends the message and is not itself stored as a pair.
						if (input.startsWith("--END") && even != null)
						{
							if(OrderlyProxy.logLevel>=5)
								log.info(this+" Completing text response");
							even.setComplete(true);
							return even;
						}
					}
					else
					{
						// Outside text mode a blank line ends the message; blank lines before any
						// message are skipped so extra separators yield no empty messages.
						if ("".equals(input))
						{
							if(even != null)
							{
								even.setComplete(true);
								complete = true;
								return even;
							}
							else
							{
								if(OrderlyProxy.logLevel>=5)
									log.info(this+" Ignoring newline");
								continue;
							}
						}
					}
				}

				// Non-terminating lines of a text response also arrive here and are parsed into
				// pairs like header lines.
				if(even != null)
				{
					if(!dontAddPair)
					{
						Pair p = new Pair(input);
						addPair(even, p);
					}
					numLines++;
					if (numLines > maxLines)
					{
						log.warning(this+" Very long message: "+even);
						even.setComplete(true);
						return even;
					}
				}
				else
				{
					if(OrderlyProxy.logLevel>=5)
						log.info(this+" Caching input: "+input);
					if(inputCache == null)
						inputCache = new ArrayList();
					inputCache.add(input);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including a closed socket or end of stream, yields null, which
			// ProxyProcessor.process takes as the end of the session.
			log.log(Level.INFO, "Error while Receiving", e);
			connected = false;
			return null;
		}
		return even;
	}
	
	public synchronized void send(Message m) throws IOException
	{
		// The output terminator is empty, so the message text itself must carry its line endings.
		send(m.toString());
	}
	
	public void init(Socket socket, Server server)
	{
		// Input is split on "\n" and nothing is appended on output, which is why initialMessage
		// adds its own newline.
		setInputTerminator("\n");
		setOutputTerminator("");
		try
		{
			// Disables Nagle buffering so short replies go out at once; a failure here is ignored
			// and setup continues.
			socket.setTcpNoDelay(true);
		}
		catch (Exception e)
		{
		}
		super.init(socket, server);
	}
	
	public void clean()
	{
		Thread.dumpStack();
		// Marks the connection down before the superclass releases it; the processor is removed
		// from the proxy only when both a processor and a proxy are attached.
		connected = false;
		super.clean();
		if(processor == null)
			return;
		if(OrderlyProxy.logLevel>=2)
			log.info("Removing connection "+processor);
		if(managerProxy == null)
			return;
		managerProxy.removeProcessor(processor.clientIndex);
	}

	public void send(String message) throws IOException
	{
		super.send(message);
	}
	
	public String toString()
	{
		// Produces "clientIndex:remoteAddress", the prefix used in this class's log lines.
		String ret = "";
		if(processor != null)
		{
			ret += processor.clientIndex;
		}
		if(getSocket()!=null)
			ret += ":"+getSocket().getRemoteSocketAddress();
		return ret;
	}

	public ProxyProcessor getProcessor()
	{
		return processor;
	}

	public void setProcessor(ProxyProcessor processor)
	{
		this.processor = processor;
	}

	/**
	 * @return the managerProxy
	 */
	public OrderlyProxy getManagerProxy()
	{
		return managerProxy;
	}

	/**
	 * @param managerProxy the managerProxy to set
	 */
	public void setManagerProxy(OrderlyProxy managerProxy)
	{
		this.managerProxy = managerProxy;
	}

	/**
	 * @return the connected
	 */
	public boolean isConnected()
	{
		return connected;
	}

}
