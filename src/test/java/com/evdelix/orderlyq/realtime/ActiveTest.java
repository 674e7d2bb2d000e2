package com.evdelix.orderlyq.realtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.QueueExec;
import com.evdelix.se.deployment.OrderlyStatsWebDeployer;
import com.evdelix.test.ServerEdition;
import com.evdelix.test.StandIn;

import java.io.InputStream;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Server Edition started as Tomcat starts it (OrderlyStatsWebDeployer with the webapp's
 * OrderlyCalls config, its ActiveServer on a free port) for account 980 (agent bar and auto-pause
 * on; queue "support" pops a URL and auto-pauses for 2 s; agents 980 SIP/200 and 981 SIP/201, who
 * is also in queue "sales"),
 * whose Asterisk is the stand-in playing src/test/resources/active-call.txt.
 */
public class ActiveTest {
	static StandIn standIn;
	static ServerEdition se;
	static Connection c;
	static int activePort;
	static final String DB = System.getProperty("test.db", "orderly");

	@BeforeClass
	public static void start() throws Exception {
		int amiPort = StandIn.freePort();
		activePort = StandIn.freePort();
		standIn = StandIn.ami(amiPort, "src/test/resources/active-call.txt");
		c = DriverManager.getConnection("jdbc:postgresql://localhost/" + DB, "orderly", "orderly");
		deleteRows();
		Statement s = c.createStatement();
		s.executeUpdate("insert into account (id, status, account, password, agentbar, hasautopause, managerusername, managerpassword,"
				+ " manageripaddress, managerport, hasagents, timezone) values (980, 'Testing', 'test980', 'pw980', 1, 1, 'manager',"
				+ " 'secret', '127.0.0.1', " + amiPort + ", 1, 'UTC')");
		s.executeUpdate("insert into queue (id, name, accountid) values (980, 'support', 980), (981, 'sales', 980)");
		s.executeUpdate("insert into orderlystats_acdqueue (id, accountid, name, popurl, autopause) values (980, 980, 'support', 'http://crm.localhost/lookup', 2), (981, 980, 'sales', null, 0)");
		s.executeUpdate("insert into orderlystats_agent (id, name, description, accountid, password) values"
				+ " (980, 'SIP/200', 'Alice Jones', 980, 'alicepw'), (981, 'SIP/201', 'Bob Smith', 980, 'bobpw')");

		se = new ServerEdition(activePort, DB);
		// the agents are known once the driver has read the queue from the stand-in
		assertNotNull(agent(981));
	}

	static void deleteRows() throws Exception {
		Statement s = c.createStatement();
		for (String t : new String[] {"orderlystats_call", "orderlystats_agent_log", "orderlystats_agentacdqueue", "queue", "cdr"})
			s.executeUpdate("delete from " + t + " where accountid between 980 and 999");
		for (String t : new String[] {"orderlystats_agent", "orderlystats_acdqueue"})
			s.executeUpdate("delete from " + t + " where accountid between 980 and 999 or id between 980 and 999");
		s.executeUpdate("delete from account where id between 980 and 999");
	}

	@AfterClass
	public static void stop() throws Exception {
		try {
			se.stop();
		} finally {
			standIn.stop();
			deleteRows();
			c.close();
		}
	}

	/** Waits up to 60 s for the running program's agent with this id, with its manager connection. */
	static ActiveMember agent(int id) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			try {
				ActiveMember a = (ActiveMember) QueueExec.getAgent(id, 980);
				if (a != null && a.getClientName() != null && a.isLoggedIn()) return a;
			} catch (Exception e) { }
			Thread.sleep(250);
		}
		return null;
	}

	/** Connects to the ActiveServer and sends one NUL-terminated message. */
	static Socket connect(String message) throws Exception {
		Socket s = new Socket("127.0.0.1", activePort);
		s.setSoTimeout(60000);
		s.getOutputStream().write((message + "\0").getBytes("UTF-8"));
		return s;
	}

	static String register(String agentID, String phash) {
		return "<register><agentID>" + agentID + "</agentID><accountID>980</accountID><phash>" + phash + "</phash></register>";
	}

	/** Reads NUL-terminated messages, answering pings, until one contains text (up to 60 s); null when the server closes. */
	static String await(Socket s, String text) throws Exception {
		InputStream in = s.getInputStream();
		StringBuilder sb = new StringBuilder();
		long end = System.currentTimeMillis() + 60000;
		for (int ch; System.currentTimeMillis() < end && (ch = in.read()) != -1;) {
			if (ch != 0) { sb.append((char) ch); continue; }
			String m = sb.toString();
			sb.setLength(0);
			if (m.equals("<Ping />")) s.getOutputStream().write("<Pong />\0".getBytes("UTF-8"));
			if (m.contains(text)) return m;
		}
		assertTrue("no message with " + text + " in 60 s", System.currentTimeMillis() < end);
		return null;
	}

	/** Waits up to 60 s for a stand-in line with text that comes after the first line with after. */
	static boolean awaitAfter(String after, String text) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			synchronized (standIn.lines) {
				int i = 0;
				while (i < standIn.lines.size() && !standIn.lines.get(i).contains(after)) i++;
				for (i++; i < standIn.lines.size(); i++) if (standIn.lines.get(i).contains(text)) return true;
			}
			Thread.sleep(250);
		}
		return false;
	}

	/** The wallboard (cp) and an agent bar register on the socket and are pushed the call. */
	@Test
	public void socketClientsArePushedTheCall() throws Exception {
		Socket cp = connect(register("cp", Helper.getHash("pw980")));
		Socket bar = connect(register("980", Helper.getHash("alicepw")));
		try {
			assertNotNull(await(cp, "<QueuedEvent"));
			assertNotNull(await(bar, "<EstablishedEvent"));
			assertTrue(await(bar, "<GetURL>").contains("agentpop.jsp?url=http%3A%2F%2Fcrm.localhost%2Flookup"));
		} finally {
			cp.close();
			bar.close();
		}
	}

	/** A wrong phash is refused (the socket is closed unanswered); the Flash policy request is answered. */
	@Test
	public void wrongPhashRefusedAndPolicyAnswered() throws Exception {
		assertEquals(null, await(connect(register("cp", "0000")), "<"));
		assertEquals(null, await(connect(register("980", Helper.getHash("pw980"))), "<"));
		assertTrue(await(connect("<policy-file-request/>"), "<").contains("<allow-access-from domain=\"*\" to-ports=\"*\" />"));
	}

	/** Pause with a reason, unpause, leave and join a queue, log off and on, redirect, mute the recording. */
	@Test
	public void agentActionsBecomeAmiActions() throws Exception {
		ActiveMember bob = agent(981);
		// as ActiveWebSocket does, the account is locked before the agent (the event thread's order)
		Account account = Account.get(980);
		synchronized (account) { bob.sendPaused(true, "lunch"); }
		assertNotNull(standIn.await("action=QueuePause, interface=SIP/201, paused=1, reason=lunch", 30000));
		synchronized (account) { bob.sendPaused(false, null); }
		assertNotNull(standIn.await("action=QueuePause, interface=SIP/201, paused=0", 30000));
		// Bob leaves support and joins it again while he stays in sales (out of every queue, he is logged off)
		synchronized (account) {
			bob.getFactory().clearDBACDQueues(bob);
			bob.getFactory().insertDBACDQueue(bob, bob.getFactory().getActiveQueueByName("sales"), 0);
			bob.reassign();
		}
		assertNotNull(standIn.await("action=QueueRemove, queue=support, interface=SIP/201", 30000));
		synchronized (account) {
			bob.getFactory().insertDBACDQueue(bob, bob.getFactory().getActiveQueueByName("support"), 0);
			bob.reassign();
		}
		assertNotNull(standIn.await("action=QueueAdd, queue=support, interface=SIP/201", 30000));
		synchronized (account) { bob.sendLogout(); }
		assertTrue(awaitAfter("action=QueueAdd, queue=support, interface=SIP/201", "action=QueueRemove, queue=support, interface=SIP/201"));
		synchronized (account) { bob.sendLogin(); }
		assertTrue(awaitAfter("action=QueueAdd, queue=support, interface=SIP/201", "action=QueueAdd, queue=support, interface=SIP/201"));

		ActiveMember alice = agent(980);
		long end = System.currentTimeMillis() + 60000;
		while (alice.getCallerForAgentBar() == null && System.currentTimeMillis() < end) Thread.sleep(50);
		synchronized (account) {
			alice.transfer(alice.getCallerForAgentBar(), "from-internal", "300");
			alice.toggleRecording();
		}
		assertNotNull(standIn.await("action=Redirect, channel=SIP/trunk-", 30000));
		assertNotNull(standIn.await("action=MixMonitorMute, channel=SIP/trunk-", 30000));
	}

	/** Auto-pause: the agent who answers is paused, and resumed 2 s after the call ends. */
	@Test
	public void autoPauseAndResume() throws Exception {
		assertTrue(awaitAfter("action=login", "action=QueuePause, interface=SIP/200, paused=1"));
		assertTrue(awaitAfter("action=QueuePause, interface=SIP/200, paused=1", "action=QueuePause, interface=SIP/200, paused=0"));
	}
}
