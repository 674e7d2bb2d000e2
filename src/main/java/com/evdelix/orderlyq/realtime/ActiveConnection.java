/*
 * Defines what the servlet and processors need from a real-time client link: sending and
 * receiving, cleanup, agent or control-panel role, account id and logger.
 */
package com.evdelix.orderlyq.realtime;

import java.io.IOException;
import java.util.logging.Logger;

public interface ActiveConnection {

	public String receive() throws IOException;

	public void send(String data)  throws IOException;

	public void refresh();

	public void clean();

	public ActiveMember getAgent();

	public void setAgent(ActiveMember agent);

	public boolean isControlPanel(); 

	public void setControlPanel(boolean isControlPanel);

	public int getAccountID();

	public void setAccountID(int accountID);

	public void setLogger(Logger log);
}
