package com.evdelix.orderlycalls.io;

import com.evdelix.orderlycalls.base.Settings;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class ClientSettings extends Settings {

	protected static Logger log = Logger.getLogger("ClientSettings");

	String host = "127.0.0.1";
	int port = 5038;
	String username = null;
	String password = null;
	/**
	 * Read from the actionTimeout XML attribute and printed under that name by toString.
	 */
	long timeout = 10000;

	public ClientSettings(String host, int port, String username,
			String password) {
		// Delegates with useSSL false, so plain sockets are the default.
		this(host, port, username, password, false);
	}

	boolean useSSL = false;

	public ClientSettings(String host, int port, String username,
			String password, boolean useSSL) {

		setHost(host);
		setPort(port);
		setUsername(username);
		setPassword(password);
		setUseSSL(useSSL);
	}

	public ClientSettings() {
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long actionTimeout) {
		this.timeout = actionTimeout;
	}

	public boolean useSSL() {
		return useSSL;
	}

	public void setUseSSL(boolean useSSL) {
		this.useSSL = useSSL;
	}

	public String toString() {
		StringBuffer sb = new StringBuffer(getClass().getName() + " "
				+ super.toString());
		sb.append(", host: ");
		sb.append(getHost());
		sb.append(", port: ");
		sb.append(getPort());
		sb.append(", useranme: ");
		sb.append(getUsername());
		sb.append(", password: ");
		sb.append(getPassword() == null ? "null" : "********");
		sb.append(", actionTimeout: ");
		sb.append(getTimeout());
		return sb.toString();
	}

	/**
	 * Returns false without touching any field when the base parse fails; otherwise fields are set
	 * one after another, so a failure part way (such as a non-numeric port raising
	 * NumberFormatException) leaves earlier fields updated, logs a warning and returns false.
	 */
	public boolean setXMLSettings(Element xmlSettings) {
		if (!super.setXMLSettings(xmlSettings))
			return false;
		boolean success = false;
		try {
			// a missing attribute comes back as an empty string
			String portStr = xmlSettings.getAttribute("port");
			// Port and timeout keep their current values when the attribute is absent.
			if (portStr != null && portStr.length() > 0) {
				setPort(Integer.parseInt(portStr));
			}
			String timeoutStr = xmlSettings.getAttribute("actionTimeout");
			if (timeoutStr != null && timeoutStr.length() > 0) {
				setTimeout(Long.parseLong(timeoutStr));
			}
			String hostStr = xmlSettings.getAttribute("host");
			if (hostStr == null || hostStr.length() == 0) {
				throw new Exception("No Host Found");
			}
			host = hostStr;
			username = xmlSettings.getAttribute("username");
			if (username == null) {
				throw new Exception("No Username Found");
			}
			password = xmlSettings.getAttribute("password");
			if (password == null) {
				throw new Exception("No Password Found");
			}

			String useSSLStr = xmlSettings.getAttribute("useSSL");
			// Case-insensitive match on "true"; any other value leaves useSSL as it was, so a true
			// set by a constructor is never cleared here.
			if ((useSSLStr != null) && ("true".equals(useSSLStr.toLowerCase())))
				useSSL = true;

			return true;
		} catch (Exception e) {
			log
					.log(Level.WARNING,
							"Error while parsing ManagerClient settings ("
									+ getName() + "): ", e);
		}
		return false;
	}
}
