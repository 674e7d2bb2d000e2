/*
 * Serves one WebSocket client: it sends queued text on its own thread and closes itself when the
 * client stops answering pings. The constructor adds the object to the static openConnections set.
 * onOpen hands run to the shared executor, where a Scheduler is created and a loop waits on the
 * messages list, drains it and writes each entry through WsOutbound. send only appends to that
 * list, and receive watches incoming text for "<Pong />". clean is reached from close, write
 * failures, missed pongs or the end of run; it removes the object from the set, the agent and the
 * account, cancels the scheduler and wakes the loop so it ends.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.catalina.websocket.MessageInbound;
import org.apache.catalina.websocket.WsOutbound;

public class ActiveWebSocketConnection extends MessageInbound implements ActiveConnection, Runnable, Schedulable
{
	/**
	 * Applied in the constructor to the named logger, which Logger.getLogger shares among all
	 * instances until setLogger swaps it.
	 */
	public static Level defaultLevel = Level.WARNING;
	
	/**
	 * Starts true so the first periodic check pings instead of closing.
	 */
	boolean ponged = true;
	boolean scheduled = false;
	Scheduler scheduler = null;

	Date opened = null;

	public static int nextID = 0;
	
	ActiveMember agent = null;
	boolean isControlPanel = false;
	int accountID;
	public int id = nextID++;
	
	/**
	 * Guarded by its own monitor; clean and onClose both remove from it.
	 */
	public static HashSet<ActiveWebSocketConnection> openConnections = new HashSet<ActiveWebSocketConnection>();

	public static Logger slog = Logger.getLogger("ActiveCometConnection");
	public Logger log = Logger.getLogger("ActiveCometConnection");

	public ActiveWebSocketConnection(int id)
	{
		log.setLevel(defaultLevel);

		try
		{
			synchronized (openConnections)
			{
				openConnections.add(this);
			}
			if (ActiveWebSocket.masterLog)
				slog.info("onOpen Open Connections: "
						+ openConnections.size());
		}
		catch (Exception e)
		{
			slog.log(Level.WARNING, "Exception tracking connection", e);
		}
	}

	protected void onOpen(WsOutbound outbound)
	{
		opened = new Date();

		log.info(this + " Opened");

		if (ActiveWebSocket.masterLog)
			slog.info(this + " Opened");

		// run blocks while waiting for messages, so it needs a thread of its own rather than the
		// container's.
		Service.getExecutorService().execute(this);
	}

	protected void onClose(int status)
	{
		log.info(this + " Closed");
		if (ActiveWebSocket.masterLog)
			slog.info(this + " Closed");
		// clean already removes this object from openConnections, so the removal below finds
		// nothing, which HashSet allows.
		clean();
		try
		{
			synchronized (openConnections)
			{
				openConnections.remove(this);
			}
			if (ActiveWebSocket.masterLog)
				slog.info("onClose Open Connections: "
						+ openConnections.size());
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Exception tracking connection", e);
		}
	}

	protected void onBinaryMessage(ByteBuffer message) throws IOException
	{
		throw new UnsupportedOperationException("Binary message not supported.");
	}

	protected void onTextMessage(CharBuffer message) throws IOException
	{
		log.info(this + " Received " + message);
		receive(message.toString());
	}

	protected void onPong(ByteBuffer payload)
	{
		log.info(this + " onPong.");

		if (ActiveWebSocket.masterLog)
			slog.info(this + " onPong.");
	}

	public void receive(String data)
	{
		// A "<Pong />" answer to our ping marks the client as still alive.
		if (data.indexOf("<Pong />") != -1)
		{
			ponged = true;
			log.info(this + " Ponged.");

			if (ActiveWebSocket.masterLog)
				slog.info(this + " Ponged.");
		}
	}

	// In milliseconds.
	public int getReadTimeout()
	{
		return 30000;
	}

	public void refresh()
	{
		send("<refresh/>");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#clean()
	 */
	public void clean()
	{
		slog.info("Cleaning " + this);
		synchronized (openConnections)
		{
			openConnections.remove(this);
		}

		if (isControlPanel)
		{
			Account.unregisterControlPanel(accountID, this);
		}
		if (agent != null)
		{
			agent.removeConnection(this);
		}

		// Uses the same monitor as the block in run that creates the scheduler, so the two never
		// act on the field at once.
		synchronized (this)
		{
			scheduled = false;

			if (scheduler != null)
			{
				log.info(this + " Cancelling scheduler");
				scheduler.cancel();
				scheduler = null;
			}
		}
		
		// Clearing running and then notifying under the messages monitor wakes a waiting run loop,
		// which then sees running false and exits.
		running = false;
		try
		{
			synchronized (messages)
			{
				messages.notify();
			}
		}
		catch (Exception e)
		{
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#getAgent()
	 */
	public ActiveMember getAgent()
	{
		return agent;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evdelix.orderlyq.realtime.ActiveConnection#setAgent(com.evdelix
	 * .orderlyq.realtime.ActiveMember)
	 */
	public void setAgent(ActiveMember agent)
	{
		log.info(this + " Associating connection with " + agent);
		this.agent = agent;
		if (agent != null)
		{
			agent.addConnection(this);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#isControlPanel()
	 */
	public boolean isControlPanel()
	{
		return isControlPanel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.evdelix.orderlyq.realtime.ActiveConnection#setControlPanel(boolean)
	 */
	public void setControlPanel(boolean isControlPanel)
	{
		this.isControlPanel = isControlPanel;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#getAccountID()
	 */
	public int getAccountID()
	{
		return accountID;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#setAccountID(int)
	 */
	public void setAccountID(int accountID)
	{
		this.accountID = accountID;
	}

	public void setLogger(Logger log)
	{
		this.log = log;
	}

	public boolean running = true;

	/**
	 * The outgoing queue: send adds to it and run drains it, and each add, drain and wait holds
	 * its monitor.
	 */
	protected ArrayList<String> messages = new ArrayList<String>();

	/**
	 * Stops the Sender.
	 */
	public void stop()
	{
		// Unlike clean, this does not notify, so a waiting loop only stops after the next send or
		// notify wakes it.
		running = false;
	}

	public void ping() throws IOException
	{
		log.info(this + " Pinging ");
		send("<Ping />");
	}

	/**
	 * asynchronous send.
	 * 
	 * @param data
	 */
	public void send(String data)
	{
		log.info(this + " sending " + data);
		synchronized (messages)
		{
			messages.add(data);
			messages.notify();
		}
	}

	public void run()
	{
		// We consider ourselves to have ponged when we initialize because we
		// should send out at least one ping and give the client a chance
		// to answer.
		ponged = true;
		synchronized (this)
		{
			// The scheduler is created on this thread, so it exists only once run has started.
			scheduler = new Scheduler(log, this, 10000L);
			scheduled = true;
		}
		String data = null;
		while (running)
		{
			if (messages != null)
			{
				try
				{
					synchronized (messages)
					{
						// running is checked inside the lock, so a clean that has already notified
						// cannot leave the loop waiting.
						if (messages.size() == 0 && running)
							messages.wait();
					}
				}
				catch (InterruptedException e1)
				{
				}
			}
			if (!running)
			{
				break;
			}
			String[] currentMessages = null;
			synchronized (messages)
			{
				// The snapshot and clear happen under the lock, so messages sent while this batch
				// is written wait for the next pass.
				currentMessages = (String[]) messages.toArray(new String[0]);
				messages.clear();
			}
			try
			{
				for (int i = 0; i < currentMessages.length; i++)
				{
					data = currentMessages[i];
					// A null entry stops the loop, but only after the rest of the batch is
					// written.
					if (data != null)
					{
						CharBuffer buffer = CharBuffer.wrap(data);
						// While there is no outbound stream, the write is skipped and the message
						// is dropped.
						if (getWsOutbound() != null)
						{
							getWsOutbound().writeTextMessage(buffer);
						}
					}
					else
					{
						log.info("Null data!");
						running = false;
					}
				}
			}
			catch (Exception e)
			{
				log.info(this + " Exeption sending message " + e.getMessage());
				// Any write failure ends the loop and leads to clean below.
				running = false;
			}
		}
		log.info(this + " End of thread.");
		clean();
	}

	public void periodic()
	{
		// Trace: run sets ponged to true. The first call finds it true, sets it false and pings. A
		// "<Pong />" reply makes receive set it true again; otherwise the next call finds it false
		// and cleans.
		if (!ponged && running)
		{
			log.info(this + " No pong received - closing.");
			clean();
			return;
		}
		try
		{
			ponged = false;
			ping();
		}
		catch (Exception e)
		{
			log.log(Level.INFO,
					"Exeption while pinging " + this + "", e);
			clean();
		}
	}

	/**
	 * Always returns null; incoming text arrives through onTextMessage instead.
	 */
	public String receive() throws IOException
	{
		return null;
	}

	public String toString()
	{
		if (agent != null)
		{
			return super.toString() + ":" + agent.getName() + ":" + opened;
		}
		if (isControlPanel)
		{
			return super.toString() + ":cp:" + opened;
		}
		return super.toString();
	}

}
