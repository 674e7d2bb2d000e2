package com.evdelix.orderlycalls;

import static org.junit.Assert.*;

import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.test.StandIn;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The container, ManagerClient, DatabaseService and the web deployer. */
public class ContainerTest {
	/**
	 * Maps each XML tag that the tests use to its service class and its settings class; a service
	 * tag with no entry here cannot be built.
	 */
	static final String DEFS = "<Definitions>"
			+ "<DefineService tag='DatabaseService' class='com.evdelix.orderlycalls.db.DatabaseService' settings='com.evdelix.orderlycalls.db.DatabaseSettings'/>"
			+ "<DefineService tag='ManagerClient' class='com.evdelix.orderlycalls.asterisk.manager.ManagerClient' settings='com.evdelix.orderlycalls.asterisk.manager.ManagerSettings'/>"
			+ "<DefineService tag='OrderlyProxy' class='com.evdelix.orderlycalls.asterisk.manager.OrderlyProxy' settings='com.evdelix.orderlycalls.asterisk.manager.ProxySettings'/>"
			+ "<DefineService tag='AGIServer' class='com.evdelix.orderlycalls.asterisk.agi.AGIServer' settings='com.evdelix.orderlycalls.asterisk.agi.AGISettings'/>"
			+ "<DefineService tag='SecureConnectionService' class='com.evdelix.orderlycalls.secure.SecureConnectionService' settings='com.evdelix.orderlycalls.secure.SecureSettings'/>"
			+ "</Definitions>";
	/**
	 * %s is filled with the service name, so one template yields several database services against
	 * the same database.
	 */
	static final String DB = "<DatabaseService name='%s' driver='org.postgresql.Driver' url='jdbc:postgresql://localhost/orderly' username='orderly' password='orderly'/>";

	static String config(String services) {
		// logLevel WARNING keeps routine messages out of the test output; the order test raises
		// the level itself.
		return "<OrderlyCalls logLevel='WARNING'>" + DEFS + "<Services>" + services + "</Services></OrderlyCalls>";
	}

	static Service[] start(String services) {
		// The returned array keeps the order of the services in the XML, which the order test
		// relies on.
		return OrderlyCalls.init(new ByteArrayInputStream(config(services).getBytes()));
	}

	/** Shuts the container down and removes every service, so the next test starts empty. */
	static void stopAll() {
		OrderlyCalls.shutdown();
		// The values are copied into a list first, because removeService changes the map while it
		// is walked.
		for (Object s : new ArrayList(OrderlyCalls.getServicesMap().values())) OrderlyCalls.removeService((Service) s);
	}

	/** The stand-in with a scenario that sends an Agentlogin event every 200 ms after login. */
	static StandIn standIn(int port) throws Exception {
		File f = File.createTempFile("scenario", ".txt");
		f.deleteOnExit();
		FileWriter w = new FileWriter(f);
		// The scenario waits 200 ms, sends one event block ended by the blank line, and then
		// repeats.
		w.write("wait 200\nEvent: Agentlogin\nAgent: 1001\nChannel: SIP/1001-00000001\n\nrepeat\n");
		w.close();
		return StandIn.ami(port, f.getPath());
	}

	/** Connects once the server's acceptor listens. */
	static Socket connect(int port) throws Exception {
		// Retries every 100 ms; once 10 s have passed, the last connection failure is thrown
		// instead of being retried.
		for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
			try { return new Socket("127.0.0.1", port); } catch (Exception e) { if (System.currentTimeMillis() > end) throw e; }
		}
	}

	static StandIn ami;
	static int port;

	@BeforeClass public static void up() throws Exception { port = StandIn.freePort(); ami = standIn(port); }
	@AfterClass public static void down() { ami.stop(); }
	@After public void clean() { stopAll(); }

	public static class Events implements ManagerEventListener {
		/**
		 * Static, because the listener is built from its class name in the XML; it outlives each
		 * test, so a test clears it first.
		 */
		static LinkedBlockingQueue<String> types = new LinkedBlockingQueue<String>();
		public void handleManagerEvent(ManagerEvent event) { types.add(event.getType()); }
	}

	String client(String name) {
		return "<ManagerClient name='" + name + "' host='127.0.0.1' port='" + port + "' username='manager' password='secret'>"
				+ "<ManagerEventListener class='com.evdelix.orderlycalls.ContainerTest$Events'/></ManagerClient>";
	}

	@Test public void startsInOrderRestartsOnLookupShutsDownInReverse() throws Exception {
		int agiPort = StandIn.freePort();
		Service[] s = start(String.format(DB, "c1Db") + client("c1Mc")
				+ "<AGIServer name='c1Agi'><Bind host='127.0.0.1' port='" + agiPort + "'/></AGIServer>");
		// Three services started, and the array order is the XML order: database, manager client,
		// AGI server.
		assertEquals(3, s.length);
		assertEquals("c1Db", s[0].getName());
		assertEquals("c1Agi", s[2].getName());
		for (Service x : s) assertTrue(x.getName(), x.isRunning());

		s[0].shutdown();
		assertFalse(s[0].isRunning());
		// getService hands back the same instance and starts it again, which the next line
		// confirms.
		assertSame(s[0], OrderlyCalls.getService("c1Db"));
		assertTrue("restarted on lookup", s[0].isRunning());

		final List<String> said = new ArrayList<String>();
		Handler h = new Handler() {
			public void publish(LogRecord r) { synchronized (said) { said.add(r.getMessage()); } }
			public void flush() { }
			public void close() { }
		};
		// A handler on the root logger at INFO records the shutdown messages; the finally block
		// removes it and puts the level back to WARNING.
		Logger root = Logger.getLogger("");
		root.addHandler(h);
		root.setLevel(Level.INFO);
		try {
			OrderlyCalls.shutdown();
		} finally {
			root.removeHandler(h);
			root.setLevel(Level.WARNING);
		}
		int agi = -1, mc = -1, db = -1;
		synchronized (said) {
			// Walking backwards leaves each index at the first message naming that service; for
			// example, messages [c1Agi, c1Mc, c1Db] give agi 0, mc 1, db 2, and the check passes.
			for (int i = said.size() - 1; i >= 0; i--) {
				String m = "" + said.get(i);
				if (m.contains("c1Agi")) agi = i;
				if (m.contains("c1Mc")) mc = i;
				if (m.contains("c1Db")) db = i;
			}
		}
		// The services stop in reverse of start order: AGI server, then manager client, then
		// database.
		assertTrue(said.toString(), agi >= 0 && agi < mc && mc < db);
		for (Service x : s) assertFalse(x.getName(), x.isRunning());
	}

	@Test public void managerClientLogsInSendsActionsGetsEvents() throws Exception {
		Events.types.clear();
		ManagerClient mc = (ManagerClient) start(client("c2Mc"))[0];
		assertTrue(mc.isConnected());
		assertEquals("Pong", mc.ping().getValue("Ping"));
		assertTrue(mc.command("core show version").toString().contains("Asterisk"));
		assertEquals(1.1, mc.getManagerVersion(), 0.001);
		assertEquals("Agentlogin", Events.types.poll(10, TimeUnit.SECONDS));
		mc.shutdown("test");
		assertFalse(mc.isConnected());
		// Each poll waits up to 10 s; any Agentlogin events still queued are skipped until
		// Disconnected arrives.
		for (String t; (t = Events.types.poll(10, TimeUnit.SECONDS)) != null;) if (t.equals("Disconnected")) return;
		fail("no Disconnected event");
	}

	/** An AMI server that answers the action with ActionID "slow" only after the next action comes. */
	@Test public void lateResponseGoesToItsOwnActionNotTheNext() throws Exception {
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		new Thread() {
			public void run() {
				try {
					Socket s = server.accept();
					OutputStream out = s.getOutputStream();
					out.write("Asterisk Call Manager/1.1\r\n".getBytes());
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					String id = "", held = "";
					// A blank line ends each action; the reply for ActionID "slow" is held and
					// written just before the next action's reply, in the same write.
					for (String line; (line = in.readLine()) != null;) {
						if (line.startsWith("ActionID: ")) id = line.substring(10);
						if (!line.isEmpty()) continue;
						String reply = "Response: Success\r\nActionID: " + id + "\r\nMessage: Authentication accepted\r\n\r\n";
						if (id.equals("slow")) held = reply;
						else { out.write((held + reply).getBytes()); held = ""; }
						// Clearing id makes an action without an ActionID, such as the login, get
						// a reply at once with an empty ActionID.
						id = "";
					}
				} catch (Exception e) { }
			}
		}.start();
		ManagerClient mc = (ManagerClient) start("<ManagerClient name='c5Mc' host='127.0.0.1' port='" + server.getLocalPort() + "' username='manager' password='secret'/>")[0];
		// A 500 ms timeout lets the "slow" command give up with null before its reply is sent.
		mc.setActionTimeout(500);
		assertNull(mc.command("one", "slow"));
		// The held "slow" reply arrives first on the socket; the client must match it to its own
		// ActionID and return the "fast" one for this action.
		assertEquals("fast", mc.command("two", "fast").getValue("ActionID"));
		server.close();
	}

	@Test public void databaseServiceGivesConnections() throws Exception {
		DatabaseService db = (DatabaseService) start(String.format(DB, "c5Db"))[0];
		assertTrue(db.isRunning());
		Connection con = db.getConnection();
		ResultSet rs = con.createStatement().executeQuery("select current_database()");
		assertTrue(rs.next());
		assertEquals("orderly", rs.getString(1));
		rs.close();
		// The connection goes back to the service through freeConnection instead of being closed
		// here.
		db.freeConnection(con);
	}

	@Test public void shuttingDownOneDatabaseServiceLeavesTheOtherRunning() throws Exception {
		// Both services use the same URL and credentials but different names, so only the shutdown
		// of the first is in play.
		Service[] s = start(String.format(DB, "c5a") + String.format(DB, "c5b"));
		s[0].shutdown();
		assertTrue(s[1].isRunning());
	}

	@Test public void webDeployerStartsContainerFromContextConfig() throws Exception {
		final int agiPort = StandIn.freePort();
		final String xml = config("<AGIServer name='c7Agi'><Bind host='127.0.0.1' port='" + agiPort + "'/></AGIServer>");
		// The ServletContext proxy answers only the context name, the config-path init parameter
		// and that resource; every other call returns null.
		ServletContext context = (ServletContext) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { ServletContext.class }, (p, m, a) -> m.getName().equals("getServletContextName") ? "c7web"
						: m.getName().equals("getInitParameter") && a[0].equals("OrderlyCallsConfigPath") ? "/WEB-INF/OrderlyCalls.xml"
						: m.getName().equals("getResourceAsStream") && a[0].equals("/WEB-INF/OrderlyCalls.xml") ? new ByteArrayInputStream(xml.getBytes())
						: null);
		OrderlyCallsWebDeployer deployer = new OrderlyCallsWebDeployer();
		deployer.contextInitialized(new ServletContextEvent(context));
		assertSame(context, OrderlyCalls.getServletContext("c7web"));
		Service agi = OrderlyCalls.getService("c7Agi");
		assertTrue(agi.isRunning());
		// A successful connection shows the AGI server bound its port as the deployer started it.
		connect(agiPort).close();
		deployer.contextDestroyed(new ServletContextEvent(context));
		// contextDestroyed both stops the service and removes it from the container.
		assertNull(OrderlyCalls.getService("c7Agi"));
		assertFalse(agi.isRunning());
	}
}
