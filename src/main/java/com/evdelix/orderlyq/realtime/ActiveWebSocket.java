/*
 * Creates one ActiveWebSocketConnection per WebSocket upgrade request and uses the request's input
 * and phash parameters to decide whether it belongs to an agent or to an account's control panel.
 * The connection object is returned on every path. Rejected connections are cleaned before they
 * are returned. Requests missing a parameter or a colon are returned untouched. Accepted control
 * panels are registered with their account, and each accepted connection has a "<Loaded />"
 * message queued.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.LoggerManager;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.websocket.StreamInbound;
import org.apache.catalina.websocket.WebSocketServlet;

public class ActiveWebSocket extends WebSocketServlet
{
	public static boolean masterLog = true;
	
	private static final long serialVersionUID = 1L;
	
	public static Logger awslog = Logger.getLogger("ActiveWebSocket");

	private final AtomicInteger connectionIds = new AtomicInteger(0);

	protected StreamInbound createWebSocketInbound(String subProtocol,
			HttpServletRequest request)
	{
		Logger log = awslog;
		if (masterLog)
			log.info("CREATING WEB SOCKET for " + request.getRemoteAddr() + " ("
					+ request.getRemoteHost() + ")");

		ActiveWebSocketConnection connection = new ActiveWebSocketConnection(
				connectionIds.incrementAndGet());
		
		String input = request.getParameter("input");
		String phash = request.getParameter("phash");

		if (input == null || phash == null)
		{
			return connection;
		}

		if (masterLog)
			log.info("Input: " + input);

		// Input is "<agentID or cp>:<accountID>".
		int index = input.indexOf(":");
		if (index == -1)
		{
			return connection;
		}

		// Example: "cp:42" gives id1 "cp" and id2 "42"; "17:42" gives agent 17 on account 42. Only
		// the first colon splits the input.
		String id1 = input.substring(0, index);
		String id2 = input.substring(index + 1);

		int accountID = -1;

		try
		{
			if (id2 != null)
			{
				// An empty or non-numeric account part throws here, so the connection is cleaned
				// and returned.
				accountID = Integer.parseInt(id2);
			}
		}
		catch (Exception e)
		{
			log.info("Couldn't parse " + id2);
			connection.clean();
			return connection;
		}

		try
		{
			// From here on, messages go to the account's logger, and the connection is given the
			// same logger; if the lookup fails, the servlet logger stays in use.
			log = LoggerManager.getLogger(accountID);
			if (connection != null)
			{
				connection.setLogger(log);
			}
		}
		catch(Exception e)
		{
			log.info("Exception getting log for "+accountID);
		}
		
		int agentID = -1;
		if (id1 != null)
		{
			// We might have an actual agent ID, or we might be a control panel.
			if ("cp".equals(id1))
			{
				log.info("Control panel connection received.");
				// The flag is set before validation, so the control-panel check below reads it
				// back from the connection.
				connection.setControlPanel(true);
			}
			else
			{
				try
				{
					agentID = Integer.parseInt(id1);
				}
				catch (Exception e)
				{
					log.info("Couldn't parse " + id1);
					connection.clean();
					return connection;
				}
			}

			log.info("New connection for " + input);

			Account account = Account.get(accountID);
			if (account == null)
			{
				log.info("Account is null!");
				connection.clean();
				return connection;
			}

			boolean isControlPanel = false;

			boolean validAgent = false;
			boolean validAccount = false;

			// Validation runs while holding the account's monitor.
			synchronized (account)
			{
				isControlPanel = connection.isControlPanel();
			}

			log.info("IN ACTIVEWS" + connection + " " + accountID + " "
					+ agentID);

			if (!isControlPanel)
			{
				synchronized (account)
				{
					validAgent = ActiveProcessor.validateAgent(log, connection,
							accountID, agentID, phash);
				}
			}
			else
			{
				synchronized (account)
				{
					validAccount = ActiveProcessor.validateAccount(log, accountID,
							phash);
				}
			}
			if (!isControlPanel)
			{
				if (!validAgent)
				{
					connection.clean();
					return connection;
				}
			}
			else
			{
				if (!validAccount)
				{
					connection.clean();
					return connection;
				}
				else
				{
					// Only a validated control panel is registered here; agent connections get no
					// registration in this method.
					Account.registerControlPanel(accountID, connection);
				}
			}
			try
			{
				connection.send("<Loaded />");
			}
			catch(Exception e)
			{
				// Not critical; the connection stays usable.
			}
		}

		return connection;
	}
}
