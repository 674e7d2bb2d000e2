/*
 * Handles a socket connection to a realtime client, built on PingConnection, which may be tied to
 * one agent or registered as an account's control panel. setAgent links both ways by adding this
 * connection to the agent. clean undoes that link and the control-panel registration before the
 * base cleanup runs, so neither the agent nor the account keeps holding a closed connection.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.io.Server;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.util.PingConnection;

import java.io.IOException;
import java.net.Socket;
import java.util.logging.Logger;

public class ActiveServerConnection extends PingConnection implements ActiveConnection
{
	ActiveMember agent;
	boolean isControlPanel = false;
	int accountID;
	
	Logger log = Logger.getLogger("ActiveConnection");

	public void init(Socket connection, Server server)
	{
		log.info("NEW CONNECTION "+this+" "+server);
		super.init(connection, server);
		// Both terminators are set after super.init, so these null values are the ones left in
		// place.
		setInputTerminator(null);
		setOutputTerminator(null);
	}
	
	public void ping() throws IOException
	{
		log.info("Pinging "+this);
		send("<Ping />");
	}

	public void refresh()
	{
		log.info("Refreshing "+this);
		try
		{
			send("<refresh/>");
		}
		catch(Exception e)
		{
			// A failed refresh is treated as a dead connection and cleaned up at once.
			e.printStackTrace();
			clean();
		}
	}

	/* (non-Javadoc)
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#clean()
	 */
	public void clean()
	{
		Helper.stack(log);
		if (agent != null)
		{
			agent.removeConnection(this);
		}
		if (isControlPanel)
		{
			Account.unregisterControlPanel(accountID, this);
		}
		// The base cleanup runs last, after the agent and account references are released.
		super.clean();
	}
	
	/* (non-Javadoc)
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#getAgent()
	 */
	public ActiveMember getAgent()
	{
		return agent;
	}
	
	/* (non-Javadoc)
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#setAgent(com.evdelix.orderlyq.realtime.ActiveMember)
	 */
	public void setAgent(ActiveMember agent)
	{
		log.info("Associating connection with "+agent);
		this.agent = agent;
		// With null, the field is cleared and no agent is called.
		if (agent != null)
		{
			agent.addConnection(this);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#isControlPanel()
	 */
	public boolean isControlPanel()
	{
		return isControlPanel;
	}

	/* (non-Javadoc)
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#setControlPanel(boolean)
	 */
	public void setControlPanel(boolean isControlPanel)
	{
		this.isControlPanel = isControlPanel;
	}

	/* (non-Javadoc)
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#getAccountID()
	 */
	public int getAccountID()
	{
		return accountID;
	}

	/* (non-Javadoc)
	 * @see com.evdelix.orderlyq.realtime.ActiveConnection#setAccountID(int)
	 */
	public void setAccountID(int accountID)
	{
		this.accountID = accountID;
	}

	public String toString()
	{
		// The agent name wins over the control-panel tag when both are set.
		if (agent != null)
		{
			return super.toString()+":"+agent.getName();
		}
		if (isControlPanel)
		{
			return super.toString()+":cp";
		}
		return super.toString();
	}

	public void setLogger(Logger log)
	{
		this.log = log;
	}
	
}
