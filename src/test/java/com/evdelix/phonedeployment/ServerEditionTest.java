package com.evdelix.phonedeployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.se.deployment.OrderlyStatsWebDeployer;
import com.evdelix.se.ui.LicenceManager;
import com.evdelix.test.ServerEdition;
import com.evdelix.test.StandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Server Edition started as Tomcat starts it (OrderlyStatsWebDeployer with the
 * webapp's web.xml parameters and OrderlyCalls config) for account 920, whose Asterisk is the
 * stand-in playing src/test/resources/scenario-se.txt (account status 'Testing', read with ExecLauncher.testing); each test waits for the rows its job leaves.
 */
public class ServerEditionTest {
	static StandIn standIn;
	static ServerEdition se;
	static Connection c;
	/* the database: "orderly", as in the webapp's config */
	static final String DB = System.getProperty("test.db", "orderly");

	@BeforeClass
	public static void start() throws Exception {
		int amiPort = StandIn.freePort();
		final int activePort = StandIn.freePort();
		c = DriverManager.getConnection("jdbc:postgresql://localhost/" + DB, "orderly", "orderly");
		Statement s = c.createStatement();
		for (String t : new String[] {"orderlystats_call", "orderlystats_agent_log", "orderlystats_agent", "orderlystats_acdqueue", "queue", "cdr"})
			s.executeUpdate("delete from " + t + " where accountid between 920 and 939");
		s.executeUpdate("delete from account where id between 920 and 939");
		// the unregistered limit of 2 agents counts the agents of every active account
		ResultSet others = s.executeQuery("select count(*) from orderlystats_agent where status is null and accountid in"
				+ " (select id from account where status in ('C','Pending'))");
		others.next();
		assertEquals("agents of active accounts left by other tests", 0, others.getInt(1));
		s.executeUpdate("insert into account (id, status, account, agentbar, managerusername, managerpassword, manageripaddress,"
				+ " managerport, hasagents, autocreate, timezone, hasio) values (920, 'Testing', 'test920', 1, 'manager', 'secret',"
				+ " '127.0.0.1', " + amiPort + ", 1, 1, 'UTC', 1)");
		s.executeUpdate("insert into queue (id, name, accountid) values (920, 'support', 920)");
		standIn = StandIn.ami(amiPort, "src/test/resources/scenario-se.txt");
		// a second account, over the unregistered limit of one
		s.executeUpdate("insert into account (id, status, account, managerusername, managerpassword, manageripaddress,"
				+ " managerport, timezone) values (921, 'Testing', 'test921', 'manager', 'secret', '127.0.0.1', "
				+ StandIn.freePort() + ", 'UTC')");

		se = new ServerEdition(activePort, DB);
	}

	@AfterClass
	public static void stop() throws Exception {
		// the accounts leave the 'Testing' ones that ExecLauncher reads in later tests
		c.createStatement().executeUpdate("update account set status = 'X' where id between 920 and 939");
		c.close();
		if (se != null) se.stop();
		standIn.stop();
	}

	/** Waits up to 60 s for a query to return a row; returns its first column as text. */
	static String awaitRow(String sql) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < end) {
			ResultSet rs = c.createStatement().executeQuery(sql);
			if (rs.next()) return rs.getString(1);
			Thread.sleep(250);
		}
		return null;
	}

	/** The licence is refused and the unregistered limits hold: the second account gets no reader. */
	@Test
	public void bootRunsUnregistered() throws Exception {
		assertFalse(LicenceManager.isRegistered());
		assertEquals(1, ExecLauncher.maxAccounts);
		assertEquals(2, ExecLauncher.maxAgents);
		assertNotNull(awaitRow("select id from orderlystats_call where accountid=920"));
		synchronized (ExecLauncher.launchersByAccountID) {
			assertEquals(1, ExecLauncher.launchersByAccountID.size());
			assertTrue(ExecLauncher.launchersByAccountID.containsKey(920));
		}
	}

	/** The driver logs in, the queue is monitored, and the calls and agent sessions leave rows. */
	@Test
	public void queueCallsAndAgentSessionsLeaveRows() throws Exception {
		assertNotNull("answered call", awaitRow("select c.id from orderlystats_call c, orderlystats_agent a, orderlystats_acdqueue q"
				+ " where c.accountid=920 and c.callerid like '%5550101' and c.agentid=a.id and a.name='SIP/200'"
				+ " and c.acdqueueid=q.id and q.name='support' and c.talktime > 0"));
		assertNotNull("abandoned call", awaitRow("select id from orderlystats_call where accountid=920"
				+ " and callerid like '%5550102' and agentid is null and talktime = 0 and holdtime > 0"));
		assertNotNull("agent session", awaitRow("select l.agentid from orderlystats_agent_log l, orderlystats_agent a"
				+ " where l.accountid=920 and l.agentid=a.id and a.name='Agent/1001' and l.logout is not null"));
	}

	/**
	 * On an account with hasio, a direct inbound call answered by SIP/200 and an outbound
	 * call from SIP/200, each ringing 1.5 s, then 1.5 s of talk.
	 */
	@Test
	public void directInboundAndOutboundCallsLeaveRows() throws Exception {
		for (String[] call : new String[][] {{"INBOUND", "5550121"}, {"OUTBOUND", "5550199"}}) {
			String row = awaitRow("select coalesce(a.name, '-') || ' ' || c.holdtime || ' ' || c.talktime from orderlystats_call c"
					+ " join orderlystats_acdqueue q on c.acdqueueid=q.id left join orderlystats_agent a on c.agentid=a.id"
					+ " where c.accountid=920 and q.name='" + call[0] + "' and c.callerid like '%" + call[1] + "'");
			assertNotNull(call[0], row);
			String[] v = row.split(" ");
			assertEquals(call[0] + " agent", "SIP/200", v[0]);
			assertEquals(call[0] + " hold", 1.5, Double.parseDouble(v[1]), 0.5);
			assertEquals(call[0] + " talk", 1.5, Double.parseDouble(v[2]), 0.5);
		}
	}

	/** A queue that appears on a PBX reload gets a queue row (account autocreate). */
	@Test
	public void reloadCreatesQueue() throws Exception {
		assertNotNull(awaitRow("select id from queue where accountid=920 and name='sales'"));
	}

	/** A CDR event leaves a cdr row. */
	@Test
	public void cdrEventLeavesRow() throws Exception {
		assertEquals("ANSWERED", awaitRow("select disposition from cdr where accountid=920 and source='5550101'"));
	}
}
