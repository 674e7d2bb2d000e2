/*
 * Runs a Tomcat Comet servlet that keeps each response open and streams messages to the browser as
 * script blocks. On BEGIN it writes an HTML preamble and parses the "input" and "phash"
 * parameters. It then validates the caller through ActiveProcessor, stores an
 * ActiveCometConnection in the static map keyed by the response, and starts that connection on the
 * shared executor. ERROR, END and an end-of-stream READ take the connection out of the map and
 * clean it. ActiveCometConnection.clean also removes entries through onClean, so every access to
 * the map locks on the map itself.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.LoggerManager;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Date;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.comet.CometEvent;
import org.apache.catalina.comet.CometProcessor;

/**
 * Comet servlet that keeps the response open and pushes messages to the
 * parent window of a hidden frame as a stream of script blocks.
 */
@SuppressWarnings("serial")
public class ActiveComet extends HttpServlet implements CometProcessor {

	@SuppressWarnings("hiding")
	Logger log = Logger.getLogger("ActiveCommet");
	/**
	 * Static, so all servlet instances share it; later events for the same response find their
	 * connection here.
	 */
	static THashMap<HttpServletResponse, ActiveCometConnection> connections = new THashMap<HttpServletResponse, ActiveCometConnection>();

	public ActiveComet() {
	}

	@Override
	public void init() throws ServletException {
	}

	@Override
	public void destroy() {
		Helper.newMethod();

		// Holding the lock across the loop stops new entries from being added while each
		// connection is cleaned; Java monitors are reentrant, so the same lock taken again inside
		// onClean does not block.
		synchronized (connections) {
			for (ActiveCometConnection ac : connections.values())
				ac.clean();
			connections.clear();
		}
	}

	/**
	 * Called from ActiveCometConnection.clean, so the map drops the entry no matter which side
	 * ends the connection.
	 */
	public static void onClean(ActiveCometConnection ac) {
		synchronized (connections) {
			connections.remove(ac.connection);
		}
	}
	
	@SuppressWarnings("unused")
	public void message(PrintWriter writer, String data) {
				writer.println("<script language=\"javascript\">");
				writer.println(" wp.postMessage(\""+jsString(data)+"\",\"*\");");
				writer.println("</script>");
				writer.flush();
	}

	private static String jsString(String s) {
		if (s == null)
			return "null";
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

	@Override
	public void event(CometEvent event) throws IOException, ServletException {
		HttpServletRequest request = event.getHttpServletRequest();
		HttpServletResponse response = event.getHttpServletResponse();
		if (event.getEventType() == CometEvent.EventType.BEGIN) {
			log("Begin for session: " + request.getSession(true).getId());
			// Start the connection
			PrintWriter writer = response.getWriter();

			writer.println("<!doctype html public \"-//w3c//dtd html 4.0 transitional//en\">");
			writer.println("<head><title>JSP Chat</title></head><body bgcolor=\"#FFFFFF\">");
			// Defines wp, which every later postMessage call in this stream uses.
			writer.println("<script>var wp=window.parent;</script>");
			writer.println("" + new Date());
			for (int i=0;i<500;i++)
				writer.println("Hello!");
			writer.println("" + this);
			writer.println("Done");
			// Flushing here sends the preamble before any validation, so the client receives it
			// even when the event is closed below.
			writer.flush();
			
			// The constructor already puts the connection in connectionsByID, which is why the
			// failure paths below call clean before closing.
			ActiveCometConnection ac = new ActiveCometConnection(response);
			String input = request.getParameter("input");
			String phash = request.getParameter("phash");

			if ((input != null) && (phash != null)) {
				Logger log = this.log;
				log.info("Input: " + input);
				// The input is split at the first colon: "12:345" gives agent 12 and account 345,
				// while "cp:345" marks a control panel and leaves agentID at -1.
				int i = input.indexOf(":");
				if (i == -1) {
					event.close();
					return;
				}
				String agentIDStr = input.substring(0, i);
				String accountIDStr = input.substring(i + 1);
				int agentID = -1;
				if (agentIDStr != null) {
					int accountID;
					try {
						if ("cp".equals(agentIDStr)) {
							log.info("Control panel connection received.");
							ac.setControlPanel(true);
						} else {
							agentID = Integer.parseInt(agentIDStr);
						}

						// The account is parsed for both kinds of client; a NumberFormatException
						// from either number cleans the connection and closes the event.
						accountID = Integer.parseInt(accountIDStr);
					} catch (NumberFormatException e) {
						log.info("Couldn't parse " + input);
						ac.clean();
						event.close();
						return;
					}
					try {
						// Switches to the per-account logger; if that lookup throws, the servlet's
						// own logger stays in use.
						log = LoggerManager.getLogger(accountID);
						if (ac != null)
							ac.setLogger(log);
					} catch (Exception e) {
						log.info("Exception getting log for " + accountID);
					}

					// The connection is stored before validation, so a failed check relies on
					// clean, via onClean, to take it back out.
					synchronized (connections) {
						connections.put(response, ac);
					}

					if (!ac.isControlPanel()) {
						// Agents are validated together with the connection. Control panels are
						// validated against the account only and then registered with Account,
						// which clean later unregisters.
						if (!ActiveProcessor.validateAgent(log, ac, accountID, agentID, phash)) {
							ac.clean();
							event.close();
							return;
						}
					} else {
						if (!ActiveProcessor.validateAccount(log, accountID, phash)) {
							ac.clean();
							event.close();
							return;
						}
						Account.registerControlPanel(accountID, ac);
					}

					// Starts the delivery loop on a worker thread; the Loaded message, which
					// carries the connection id, waits in the queue until that loop writes it.
					Service.getExecutorService().execute(ac);
					ac.send("<Loaded>" + ac.id + "</Loaded>");

				} else
					throw new IOException("Null Agent ID supplied.");
			} else
				event.close();

		} else if (event.getEventType() == CometEvent.EventType.ERROR) {
			log("Error for session: " + request.getSession(true).getId());
			synchronized (connections) {
				ActiveCometConnection ac = connections.remove(response);
				if (ac != null)
					ac.clean();
			}

			event.close();

		} else if (event.getEventType() == CometEvent.EventType.END) {
			// The entry is removed under the lock, the closing tags are written and the event is
			// closed before clean runs.
			log("End for session: " + request.getSession(true).getId());
			ActiveCometConnection ac = null;
			synchronized (connections) {
				ac = connections.remove(response);
			}

			PrintWriter writer = response.getWriter();
			writer.println("</body></html>");

			event.close();
			if (ac != null)
				ac.clean();
			return;
		} else if (event.getEventType() == CometEvent.EventType.READ) {
			// Drains whatever bytes are available and only logs them; a negative read is treated
			// as the client going away and cleans up like ERROR.
			InputStream is = request.getInputStream();
			byte[] buf = new byte[512];

			do {
				int n = is.read(buf); // can throw an IOException
				if (n > 0) {
					log("Read " + n + " bytes: " + new String(buf, 0, n) + " for session: "
							+ request.getSession(true).getId());
				} else if (n < 0) {
					error(event, request, response);
					ActiveCometConnection ac = null;
					synchronized (connections) {
						ac = connections.remove(response);
					}
					if (ac != null)
						ac.clean();
					event.close();
					return;
				}
			} while (is.available() > 0);
		}
	}

	private void error(CometEvent event, HttpServletRequest request, HttpServletResponse response) {
		log.info("ERROR " + event + " " + request + " " + response);
	}
}
