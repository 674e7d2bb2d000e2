/*
 * Represents one open Comet response. send appends to the messages list under its lock and
 * notifies; run, on a worker thread, waits for messages, takes them all, and writes them as one
 * script block of postMessage calls. run also creates a Scheduler for this Schedulable, whose
 * periodic hook sends a ping and stops the loop if the last ping got no pong. receive(String)
 * records the pong. Once stop ends the loop, run calls clean, which undoes the registrations with
 * Account, the agent, connectionsByID and the servlet's map.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.orderlyq.main.Account;
import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("serial")
public class ActiveCometConnection implements ActiveConnection, Runnable, Schedulable {

	/**
	 * Starts true so that the first periodic call sends a ping instead of closing.
	 */
	boolean ponged = true;
	boolean scheduled = false;
	Scheduler scheduler = null;

	
	public ActiveCometConnection(HttpServletResponse response) {
		connection = response;
		synchronized (connectionsByID) {
			connectionsByID.put(id, this);
		}
	}

	@Override
	public String receive() throws IOException {
		return null;
	}

	public void receive(String data)  {
		
		// Only a pong is acted on; any other data is ignored.
		if (data.indexOf("<Pong />") != -1) {
			ponged = true;
			log.info(this+" Ponged.");
			return;
		}
		

	}
	
	@Override
	public void refresh() {
		send("<refresh/>");
	}

	@Override
	public void clean() {
		// clean calls stop, which ends run, and run calls clean again on exit, so every step here
		// runs twice; the scheduler null check makes the cancel happen only once.
		if (isControlPanel)
			Account.unregisterControlPanel(accountID, this);
		if (agent != null)
			agent.removeConnection(this);
		synchronized (connectionsByID) {
			connectionsByID.remove(id);
		}
		scheduled = false;

		if (scheduler != null) {
			log.info("Cancelling scheduler");
			scheduler.cancel();
			scheduler = null;
		}
		
		ActiveComet.onClean(this);

		stop();
	}

	HttpServletResponse connection;

	ActiveMember agent = null;
	boolean isControlPanel = false;
	int accountID;

	public static int nextID = 0;

	public int id = takeID();

	private static synchronized int takeID() {
		return nextID++;
	}

	/**
	 * Registry of live connections by id, from the constructor until clean; the id is what the
	 * servlet sends to the client in the Loaded message.
	 */
	public static THashMap<Integer, ActiveCometConnection> connectionsByID = new THashMap<Integer, ActiveCometConnection>();

	@Override
	public ActiveMember getAgent() {
		return agent;
	}

	@Override
	public void setAgent(ActiveMember agent) {
		this.agent = agent;
	}

	@Override
	public boolean isControlPanel() {
		return isControlPanel;
	}

	@Override
	public void setControlPanel(boolean isControlPanel) {
		this.isControlPanel = isControlPanel;
	}

	@Override
	public int getAccountID() {
		return accountID;
	}

	@Override
	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}


	@SuppressWarnings("hiding")
	public Logger log = Logger.getLogger("ActiveCometConnection");

	@Override
	public void setLogger(Logger log) {
		this.log = log;
	}

	protected boolean running = true;

	protected ArrayList<String> messages = new ArrayList<String>();

	
	/**
	 * The notify wakes a waiting run loop so it sees that running is false.
	 */
	public void stop() {
		running = false;
		synchronized (messages) {
			messages.notify();
		}
	}

	public void ping() throws IOException {
		log.info("Pinging " + this);
		send("<Ping />");
	}

	@Override
	public void send(String message) {
		log.info(this+" sending "+message);
		synchronized (messages) {
			messages.add(message);
			messages.notify();
		}
	}

	@Override
	public void run() {
		scheduled = true;
		ponged = true;
		scheduler = new Scheduler(log, this, 10000L);
		while (running) {

			// The size check outside the lock is only a shortcut; checking again under the lock
			// before wait means a message added in between is not missed.
			if (messages.size() == 0 ) {
				try {
					synchronized (messages) {
						if (messages.size() == 0)
							messages.wait();
					}
				} catch (InterruptedException e) {
				}
			}

			// Locks the response so these writes do not interleave with any other code that locks
			// the same response.
			synchronized(connection) {
				String[] pendingMessages = null;
				synchronized (messages) {
					// Taking a copy and clearing under the lock lets send keep queueing while the
					// copy is written.
					pendingMessages = messages.toArray(new String[0]);
					messages.clear();
				}
 
				try
				{
					PrintWriter writer = connection.getWriter();
					writer.println("<script language=\"javascript\">");
					for (int j=0;j<pendingMessages.length;j++) {
						String data = pendingMessages[j];
						// strip newlines and escape for a JavaScript string literal.
						data = data.replaceAll("\n", "");
						data = jsString(data);
			 			writer.println(" wp.postMessage('"+data+"',\"*\");");
					}
					writer.println("</script>");
					writer.flush(); 
					
				} catch (IOException e) 
				{
					// A write failure is only logged; the loop keeps running until stop or a
					// missed pong ends it.
					log.log(Level.INFO,"IOExeption sending message",e);
				}
			}
		}
		clean();
	}

	private static String jsString(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&' || c == '/'
					|| c < 0x20 || c == 0x2028 || c == 0x2029)
				sb.append(String.format("\\u%04x", (int) c));
			else
				sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Example: a ping sets ponged to false; if no pong arrives before the next call, this call
	 * stops the loop, run exits and clean runs.
	 */
	public void periodic() {
		if (!ponged && running) {
			log.info("No pong received - closing.");
			stop();
			return;
		}
		try {
			ponged = false;
			ping();
		} catch (Exception e) {
			log.log(Level.INFO,"Exeption while pinging "+this,e);
			clean();
		}
	}
}
