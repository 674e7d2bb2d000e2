/*
 * A TCP server: init submits one SocketAcceptor per binding of its ServerSettings to the shared
 * executor. Each acceptor opens a plain or SSL listening socket, accepts connections, refuses
 * addresses missing from the binding's Accept list (when it has one), and runs a ClientConnection
 * from getClientConnection for every accepted socket. The connection asks getProcessor for a
 * Processor of the settings' processor class and hands a Reusable one back through
 * freeProcessor. shutdown clears the loop flag and closes the listening sockets.
 */
package com.evdelix.orderlycalls.io;

import com.evdelix.orderlycalls.base.ObjectPool;
import com.evdelix.orderlycalls.base.Reusable;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.secure.SecureConnectionService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;

public class Server extends Service {

	ExecutorService es = getExecutorService();

	boolean loop = true;

	ServerSettings serverSettings;

	ArrayList acceptors = new ArrayList();

	public Server(ServerSettings settings) {
		super(settings);
		this.serverSettings = settings;
	}

	public static Server getInstance(ServerSettings settings) {
		return getInstance(settings, true);
	}

	public static Server getInstance(ServerSettings settings, boolean reuse) {
		return (Server) getInstance(Server.class, settings, reuse);
	}

	public void init() {
		loop = true;
		Iterator it = serverSettings.getBindings().iterator();
		while (it.hasNext()) {
			ServerSettings.BindSettings bs = (ServerSettings.BindSettings) it.next();
			es.execute(new SocketAcceptor(bs));
		}
	}

	public void shutdown() {
		loop = false;
		log.info("Closing all listening sockets for " + getName());
		synchronized (acceptors) {
			Iterator it = acceptors.iterator();
			while (it.hasNext()) {
				((SocketAcceptor) it.next()).clean();
			}
			acceptors.clear();
		}
	}

	public boolean isRunning() {
		return loop;
	}

	/**
	 * The connection that serves one accepted socket; subclasses return their own kind.
	 */
	public ClientConnection getClientConnection() {
		return new IOConnection();
	}

	/**
	 * An instance of the settings' processor class; Reusable classes come from ObjectPool.
	 */
	public Processor getProcessor(ClientConnection connection) {
		Class processorClass = serverSettings.getDefaultProcessorClass();
		if (processorClass == null) {
			return null;
		}
		if (Reusable.class.isAssignableFrom(processorClass)) {
			return (Processor) ObjectPool.getInstance(processorClass);
		}
		try {
			return (Processor) processorClass.newInstance();
		} catch (Exception e) {
			log.log(Level.SEVERE, "Error while instantiating processor: ", e);
		}
		return null;
	}

	public void freeProcessor(Reusable processor) {
		ObjectPool.free(processor);
	}

	public static Socket sslConnect(String host, int port, int timeout) throws Exception {
		return SecureConnectionService.connect(host, port, timeout);
	}

	public static Socket regularConnect(String host, int port, int timeout) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), timeout);
		return socket;
	}

	private void launch(Socket connectionSocket) throws IOException {
		ClientConnection connection = getClientConnection();
		connection.init(connectionSocket, this);
		es.execute(connection);
	}

	/**
	 * Listens on one binding until loop is cleared or the socket cannot be opened.
	 */
	class SocketAcceptor implements Runnable {

		ServerSettings.BindSettings bindSettings;

		ServerSocket socket;

		public SocketAcceptor(ServerSettings.BindSettings bindSettings) {
			this.bindSettings = bindSettings;
		}

		public void run() {
			synchronized (acceptors) {
				acceptors.add(this);
			}
			try {
				if (bindSettings.useSSL()) {
					socket = SecureConnectionService.getSSLServerSocketFactory().createServerSocket();
				} else {
					socket = new ServerSocket();
				}
				socket.setReuseAddress(true);
				socket.bind(bindSettings.getAddress());
			} catch (Exception e) {
				log.log(Level.SEVERE, "Error while opening socket " + bindSettings + " " + e.getMessage());
				clean();
				return;
			}

			log.info("Listening on " + bindSettings);

			ArrayList acceptable = bindSettings.getAcceptableHosts();
			while (loop) {
				Socket connectionSocket = null;
				try {
					connectionSocket = socket.accept();
					log.info("CONNECTION RECEIVED " + connectionSocket.getInetAddress());
					boolean doLaunch = true;
					// only listed hosts may connect when an accept list is configured
					if (acceptable != null && acceptable.size() > 0) {
						doLaunch = false;
						for (Iterator it = acceptable.iterator(); it.hasNext();) {
							InetAddress ia = (InetAddress) it.next();
							if (ia.equals(connectionSocket.getInetAddress())) {
								doLaunch = true;
								break;
							}
						}
					}
					if (doLaunch) {
						launch(connectionSocket);
					} else {
						log.warning("Request from " + connectionSocket.getInetAddress() + " denied.");
						connectionSocket.close();
					}
				} catch (Exception e) {
					if (loop) {
						log.log(Level.SEVERE, bindSettings + " Error while accepting connection.", e);
					}
				}
			}
			clean();
		}

		public void clean() {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception e) {
				log.log(Level.INFO, bindSettings + " Error while closing socket.", e);
			}
		}
	}
}
