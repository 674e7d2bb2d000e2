/*
 * Base for a client that opens a socket to a configured host, wires a Sender and a reader over it,
 * and leaves the login exchange to subclasses. init calls connectAndLogin, which connects plainly
 * or over SSL, fails if no socket was opened, and stores login's result as the connected flag; a
 * failed connect then triggers shutdown. shutdown clears the run flag, interrupts the worker
 * thread and hands stream closing to a Cleaner on the shared executor.
 */
package com.evdelix.orderlycalls.io;

import com.evdelix.orderlycalls.base.Service;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

import javax.net.ssl.SSLException;

public abstract class LoginClient extends Service implements Runnable {

	public long actionTimeout = 3000; // 3 seconds

	public Socket connection;

	public boolean badSSL;

	public Sender sender;

	public boolean connected = false;

	public boolean socketOpened = false;
	public boolean ponged = false;
	Thread thread;

	public PrintWriter pout;

	public BufferedReader in;

	public boolean loggedIn = false;

	public ClientSettings settings;

	public boolean running;

	public long getActionTimeout() {
		return actionTimeout;
	}

	public void setActionTimeout(long actionTimeout) {
		this.actionTimeout = actionTimeout;
	}

	public LoginClient(ClientSettings settings) {
		super(settings);
		this.settings = settings;
		running = true;
	}

	public void init() {
		log.info("Init called.");
		connectAndLogin(settings);
		if (!isConnected())
			shutdown("Connect failed.");
	}

	public void shutdown() {
	}

	public void shutdown(String cause) {
		log.info("Shutting down " + cause);
		running = false;
		try {
			if (thread != null) {
				// Interrupting the current thread is skipped so a shutdown called from the worker
				// itself does not set its own interrupt flag.
				if (thread != Thread.currentThread()) {
					thread.interrupt();
				}
			}
		} catch (Exception e) {
			log.log(Level.WARNING, "Error while shutting down", e);
		}
		safeClean();
	}

	public boolean isRunning() {
		return running;
	}

	public void sslConnect(String host, int port) throws Exception {
		connection = Server.sslConnect(host, port, (int) actionTimeout);
	}

	public void regularConnect(String host, int port) throws IOException {
		connection = Server.regularConnect(host, port, (int) actionTimeout);
	}

	public void connect(String host, int port) {
		connect(host, port, false);
	}

	/**
	 * Exceptions never escape: failures are only logged, and callers read the outcome from
	 * connected, socketOpened and badSSL. On success a new thread runs this object's run method.
	 */
	public void connect(String host, int port, boolean useSSL) {

		try {
			// Flags are reset first so a failed attempt leaves socketOpened false and badSSL set
			// only by an SSLException.
			socketOpened = false;
			badSSL = false;
			if (useSSL) {
				sslConnect(host, port);
			} else {
				regularConnect(host, port);
			}
			connect(connection);
			thread = new Thread(this);
			thread.start();
		} catch (SSLException se) {
			log.log(Level.WARNING, host + " Error while connecting to Asterisk: "
					+ se.getMessage());
			badSSL = true;
		} catch (Exception e) {
			log.log(Level.WARNING, host + " Error while connecting to Asterisk: "
					+ e.getMessage());
		}
	}

	public void connect(Socket connection) throws IOException {
		this.connection = connection;

		log.info("Client connecting with " + connection);
		OutputStream sos = connection.getOutputStream();

		pout = new PrintWriter(sos);
		sender = new Sender(pout);

		in = new BufferedReader(new InputStreamReader(connection
				.getInputStream()));

		log.info(this + " Connected to " + connection);

		// These flags are what connectAndLogin checks after connect returns.
		connected = true;
		socketOpened = true;

	}

	public void connectAndLogin(ClientSettings settings) {
		try {
			loggedIn = false;
			connected = false;

			connect(settings.getHost(), settings.getPort(), settings.useSSL());

			// connect swallows its errors, so the flag is the only sign the socket failed.
			if (!connected)
				throw new IOException("Could not connect to "
						+ settings.getHost() + " : " + settings.getPort());

			// The connection counts as up only if the subclass login returns true.
			connected = login(settings);

		} catch (Exception e) {
			log.log(Level.WARNING, "Error while logging in to Asterisk:", e);
			connected = false;
		}
	}

	public boolean isConnected() {
		// Trusts the flag first; with the flag set, a closed or never-connected socket still
		// reports false, while a null socket reports true.
		if ((!connected)
				|| ((connection != null) && ((connection.isClosed()) || (!connection
						.isConnected())))) {

			return false;
		}
		return true;
	}

	public void setConnected(boolean connected) {
		this.connected = connected;
	}

	public boolean wasSocketOpened() {
		return socketOpened;
	}

	public void setSocketOpened(boolean socketOpened) {
		this.socketOpened = socketOpened;
	}

	public boolean isBadSSL() {
		return badSSL;
	}

	protected synchronized void send(String aMsg) throws IOException {
		log.info(this + " Sending Now:\n" + aMsg);
		// Checked before queueing, since Sender writes later on another thread.
		if ((connection.isClosed()) || (!connection.isConnected())) {
			throw new IOException("Socket closed!");
		}
		sender.send(aMsg);
	}
	
	public abstract boolean login(ClientSettings settings) throws IOException;

	public void run() {
		running = true;
	}

	/**
	 * Each stream is closed in its own try block so one failure does not keep the others open.
	 */
	public void clean() throws IOException {
		try {
			log.info("Closing sender " + sender);
			if (sender != null)
				sender.close();
		} catch (Exception e) {
			log.log(Level.WARNING, this + " Error while closing sender ", e);
		}
		try {
			log.info("Closing pout " + pout);
			if (pout != null)
				pout.close();
		} catch (Exception e) {
			log.log(Level.WARNING, this + " Error while closing pout", e);
		}
		try {
			log.info("Closing in " + in);
			if (in != null)
				in.close();
		} catch (Exception e) {
			log.log(Level.WARNING, this + " Error while closing in", e);
		}
		try {
			log.info("Closing connection " + connection);
			if (connection != null)
				connection.close();
		} catch (Exception e) {
			log.log(Level.WARNING, this + " Error while closing connection", e);
		}
	}

	public void safeClean() {
		log.info(this + " safe cleaning.");
		// Clears the flag at once so isConnected reports false before the Cleaner has run.
		setConnected(false);
		ExecutorService es = Service.getExecutorService();
		es.execute(new Cleaner());
	}

	class Cleaner implements Runnable {
		public void run() {
			try {
				clean();
			} catch (Exception e) {
				log.log(Level.WARNING, "Error while cleaning: " + e);
			}
		}
	}

}
