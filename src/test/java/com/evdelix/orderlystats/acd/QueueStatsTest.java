/*
 * Integration test that replays a scripted AMI session from a separate StandIn process into a real
 * ManagerClient, then checks the PostgreSQL rows that the stats listeners wrote. All the work
 * happens once, in playScenario. It configures the database service, wipes and reseeds the
 * accounts 900 to 919, reads 'agent show' and 'queue show' over a short-lived client, joins the
 * monitor chain, connects the listening client and polls until the expected rows exist. Each @Test
 * then only queries the shared database. stop marks the accounts inactive and shuts down the
 * clients, the factory's loop, the process and OrderlyCalls.
 */
package com.evdelix.orderlystats.acd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdelix.acd.factory.ACDManagerEvent;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.acd.queue.AsteriskAgentACDMonitor;
import com.evdelix.cdr.CDRMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.ManagerSettings;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.phone.io.QueueACDController;
import com.evdelix.test.StandIn;
import com.evdelix.util.EventListenerList;
import com.evdelix.util.Notifier;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-in plays src/test/resources/scenario-stats.txt (an answered call, an
 * abandoned call, a CDR, agent login and logoff, a blind transfer) to a real ManagerClient; the
 * chain is joined as AsteriskDriver.createDriverACDMonitor and QueueExec.initListener join it
 * (ChannelFactory over an OrderlyStatsACDFactory, AsteriskAgentACDMonitor over an
 * OrderlyStatsACDMonitor, 003's QueueACDController as the client's listener), with a CDRMonitor
 * beside it. The rows it leaves in PostgreSQL are checked against the scenario's timing.
 */
public class QueueStatsTest {
	/**
	 * Account id given to the stats factory, the monitor and CDRMonitor; the cleanup, seed and
	 * test queries repeat 900 and the 900..919 range as literals, so changing it means changing
	 * those strings as well.
	 */
	static final int ACCOUNT = 900;
	/**
	 * Queue name seeded into the queue table, passed to 'queue show' and used as the monitor's key
	 * in the controller; cdrRow expects lastdata 'hT2q,t' to match it.
	 */
	static final String QUEUE = "hT2q";
	/**
	 * Static because playScenario runs once for all tests; stop checks each for null so that a
	 * setup that failed partway can still be torn down.
	 */
	static StandIn standIn;
	/**
	 * cmd serves only to read the agent and queue listings during setup and is shut down at once;
	 * mc is the long-lived client that receives the scenario's events.
	 */
	static ManagerClient cmd, mc;
	static QueueACDController controller;
	static OrderlyStatsACDFactory statsFactory;

	@BeforeClass
	public static void playScenario() throws Exception {
		// Minimal OrderlyCalls config that defines one DatabaseService named Helper.dbName on the
		// local orderly database; sql, rows and the stats classes all reach the database through
		// that name.
		String xml = "<OrderlyCalls><Definitions><DefineService tag=\"DatabaseService\" class=\"com.evdelix.orderlycalls.db.DatabaseService\" settings=\"com.evdelix.orderlycalls.db.DatabaseSettings\"/></Definitions>"
				+ "<Services><DatabaseService name=\"" + Helper.dbName + "\" driver=\"org.postgresql.Driver\" url=\"jdbc:postgresql://localhost/orderly\" username=\"orderly\" password=\"orderly\"/></Services></OrderlyCalls>";
		OrderlyCalls.init(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		// Deletes every row of accounts 900 to 919 so a rerun starts empty and one() does not meet
		// rows from an earlier run; then seeds account 900, queue 900 and Agent/1001 with id
		// 900001, the id the wait loop and agentLogRow query directly.
		sql("delete from orderlystats_call where accountid between 900 and 919",
				"delete from orderlystats_agent_log where accountid between 900 and 919",
				"delete from orderlystats_agent where accountid between 900 and 919",
				"delete from orderlystats_acdqueue where accountid between 900 and 919",
				"delete from orderlystats_notecode where accountid between 900 and 919",
				"delete from cdr where accountid between 900 and 919",
				"delete from queue where accountid between 900 and 919",
				"delete from account where id between 900 and 919",
				"insert into account (id, status, account, hasautopause) values (900, 'C', 'hT2', 0)",
				"insert into queue (id, name, accountid) values (900, '" + QUEUE + "', 900)",
				"insert into orderlystats_agent (id, name, accountid) values (900001, 'Agent/1001', 900)");

		// as ExecLauncher.onStartUp: the member factory, then all agents of the live accounts
		new OrderlyStatsACDMemberFactory(OrderlyStatsACDMember.class);
		OrderlyStatsACDFactory.getAllAgents(OrderlyStatsACDMember.class, OrderlyStatsACDMember.class);

		// StandIn.ami returns only after the process prints that it listens, so the clients below
		// can connect right away.
		int port = StandIn.freePort();
		standIn = StandIn.ami(port, "src/test/resources/scenario-stats.txt");
		ManagerSettings ms = settings("hT2cmd", port);
		cmd = (ManagerClient) OrderlyCalls.createService(ManagerClient.class, ms);
		// The listings are read before mc logs in and are fed to monitor.init and initInterfaces,
		// so the monitor knows the agents and queue members before the first scenario event
		// reaches it.
		String agents = cmd.command("agent show", null).getFreeform().toString();
		String queue = cmd.command("queue show " + QUEUE, null).getFreeform().toString();
		cmd.shutdown("done");

		// as Driver.createFactory, AsteriskDriver.createFactory, createDriverACDMonitor and QueueExec.initListener
		statsFactory = new OrderlyStatsACDFactory(ACCOUNT, Helper.dbName);
		// The monitor and the ChannelFactory are linked both ways, through setFactory and
		// registerMonitor.
		ChannelFactory factory = new ChannelFactory(statsFactory);
		OrderlyStatsACDMonitor stats = new OrderlyStatsACDMonitor(null, 900, ACCOUNT, TimeZone.getTimeZone("UTC"), Helper.dbName);
		AsteriskAgentACDMonitor monitor = new AsteriskAgentACDMonitor(QUEUE, stats);
		monitor.setFactory(factory);
		factory.registerMonitor(monitor);

		Account account = new Account();
		account.setID(ACCOUNT);
		account.setAgents(1);
		// The controller, its channel factory and the monitor keyed by QUEUE are all set up before
		// mc.init, so no event arrives before the chain is joined.
		mc = new ManagerClient(settings("hT2client", port));
		mc.setManagerEventClass(ACDManagerEvent.class);
		controller = new QueueACDController(mc, account);
		controller.setChannelFactory(factory);
		controller.put(QUEUE, monitor);
		monitor.init(agents);
		monitor.initInterfaces(queue);
		// CDRMonitor listens on mc alongside the controller and writes the cdr row that cdrRow
		// checks.
		mc.addManagerEventListener(new CDRMonitor(Helper.dbName, ACCOUNT));
		// Logging in starts the scenario playback for this client, so the timings the tests expect
		// count from here.
		mc.init();
		assertTrue("client logged in to the stand-in", mc.isConnected());

		// the rows are written as the events come; wait until the last of them is there
		long end = System.currentTimeMillis() + 30000;
		// Polls every 200 ms for up to 30 s until all four call rows, the cdr row and a closed
		// agent session exist; on timeout it falls through without error, and each test then fails
		// on its own row check.
		while (System.currentTimeMillis() < end && (rows("select * from orderlystats_call where accountid=900").size() < 4
				|| rows("select * from cdr where accountid=900").size() < 1
				|| rows("select * from orderlystats_agent_log where agentid=900001 and logout is not null").size() < 1)) {
			Thread.sleep(200);
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		// the account leaves the active ones, whose agents count against the unregistered limit
		sql("update account set status = 'X' where id between 900 and 919");
		if (mc != null) {
			// as AsteriskDriver.shutdown
			mc.removeManagerEventListener(controller);
			mc.shutdown("done");
		}
		if (statsFactory != null) statsFactory.running = false; // its device check loop
		if (standIn != null) standIn.stop();
		// Shuts down OrderlyCalls last, after the parts that use its database service have
		// stopped.
		OrderlyCalls.shutdown();
	}

	/**
	 * Logs in with manager/secret, the credentials StandIn.ami gives the AMI process; each client
	 * gets its own name, and 3000 ms is the timeout passed to ManagerSettings.
	 */
	static ManagerSettings settings(String name, int port) {
		ManagerSettings ms = new ManagerSettings();
		ms.setName(name);
		ms.setHost("127.0.0.1");
		ms.setPort(port);
		ms.setUsername("manager");
		ms.setPassword("secret");
		ms.setTimeout(3000L);
		return ms;
	}

	/**
	 * Runs the statements in order on one Statement; the first failure throws and skips the rest,
	 * and the finally block returns the connection to the pool either way.
	 */
	static void sql(String... statements) throws Exception {
		DatabaseService db = (DatabaseService) OrderlyCalls.getService(Helper.dbName);
		Connection c = db.getConnection();
		try {
			Statement s = c.createStatement();
			for (String st : statements) s.executeUpdate(st);
			s.close();
		} finally {
			db.freeConnection(c);
		}
	}

	/**
	 * Turns a whole result into a list of maps from column name to value, so tests look up columns
	 * by name; an empty result gives an empty list.
	 */
	static List<Map<String, Object>> rows(String query) throws Exception {
		DatabaseService db = (DatabaseService) OrderlyCalls.getService(Helper.dbName);
		Connection c = db.getConnection();
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		try {
			Statement s = c.createStatement();
			ResultSet rs = s.executeQuery(query);
			while (rs.next()) {
				Map<String, Object> row = new HashMap<String, Object>();
				// JDBC columns are numbered from 1; values keep their JDBC types, so tests compare
				// integers directly and use d and seconds for numbers and timestamps.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
				ret.add(row);
			}
			s.close();
		} finally {
			db.freeConnection(c);
		}
		return ret;
	}

	/**
	 * Asserts exactly one row, with the query as the message, so a missing row or a duplicate
	 * fails here instead of the test reading an arbitrary row.
	 */
	static Map<String, Object> one(String query) throws Exception {
		List<Map<String, Object>> r = rows(query);
		assertEquals(query, 1, r.size());
		return r.get(0);
	}

	/**
	 * Reads an integer or decimal column as a double; a null column gives a NullPointerException.
	 */
	static double d(Map<String, Object> row, String col) {
		return ((Number) row.get(col)).doubleValue();
	}

	/**
	 * Difference of two timestamp columns in seconds, e.g. entry 10:00:00.000 and exit
	 * 10:00:03.000 give 3.0; java.sql.Timestamp extends java.util.Date, which makes the cast work.
	 */
	static double seconds(Map<String, Object> row, String from, String to) {
		return (((java.util.Date) row.get(to)).getTime() - ((java.util.Date) row.get(from)).getTime()) / 1000.0;
	}

	/**
	 * one() fails unless account 900 has exactly one agent row with this name, so the SIP/200 and
	 * SIP/201 rows created during the scenario must not be duplicated.
	 */
	static Object agentID(String name) throws Exception {
		return one("select id from orderlystats_agent where accountid=900 and name='" + name + "'").get("id");
	}

	/** Call 1: joins, SIP/200 rings 1 s later and answers 2 s after that; the agent hangs up first after 2 s of talk. */
	@Test
	public void answeredCallRow() throws Exception {
		Map<String, Object> call = one("select * from orderlystats_call where accountid=900 and callerid like '%5550101'");
		assertEquals(agentID("SIP/200"), call.get("agentid"));
		// Hold runs from join to answer: 1 s to the ring plus 2 s of ringing gives 3 s, within 0.5
		// s for playback timing; it must also equal acdholdtime and the entry-to-exit span.
		assertEquals(3.0, d(call, "holdtime"), 0.5);
		assertEquals(d(call, "holdtime"), d(call, "acdholdtime"), 0.001);
		assertEquals(d(call, "holdtime"), seconds(call, "entry", "exit"), 0.002);
		// Ringtime covers only the 2 s of ringing; talktime (2 s) must equal exit to callend, and
		// calltime is hold plus talk, 3 + 2 = 5 s.
		assertEquals(2.0, d(call, "ringtime"), 0.5);
		assertEquals(2.0, d(call, "talktime"), 0.5);
		assertEquals(d(call, "talktime"), seconds(call, "exit", "callend"), 0.002);
		assertEquals(d(call, "holdtime") + d(call, "talktime"), d(call, "calltime"), 0.002);
		assertEquals("agent hung up", 1, call.get("reason"));
		// oqid is expected to be 900, the id given to the seeded queue row; acdqueueid must point
		// to the orderlystats_acdqueue row of the same name.
		assertEquals(900, call.get("oqid"));
		assertEquals(one("select id from orderlystats_acdqueue where accountid=900 and name='" + QUEUE + "'").get("id"), call.get("acdqueueid"));
	}

	/** Call 2: joins, SIP/201 rings, the caller hangs up 2 s after joining. */
	@Test
	public void abandonedCallRow() throws Exception {
		Map<String, Object> call = one("select * from orderlystats_call where accountid=900 and callerid like '%5550102'");
		// With no agent answering, agentid and reason stay null and talktime is exactly 0, while
		// hold runs from join to the caller's hangup, 2 s.
		assertEquals(null, call.get("agentid"));
		assertEquals(null, call.get("reason"));
		assertEquals(2.0, d(call, "holdtime"), 0.5);
		assertEquals(d(call, "holdtime"), seconds(call, "entry", "exit"), 0.002);
		assertEquals(0.0, d(call, "talktime"), 0.0);
	}

	/** Call 3: answered by SIP/201 after 1 s, the caller hangs up first after 1 s of talk. */
	@Test
	public void callerHangupReason() throws Exception {
		Map<String, Object> call = one("select * from orderlystats_call where accountid=900 and callerid like '%5550103'");
		assertEquals(agentID("SIP/201"), call.get("agentid"));
		// Reason 0 marks the caller's hangup; hold is the 1 s until answer and talk the 1 s before
		// the hangup.
		assertEquals("caller hung up", 0, call.get("reason"));
		assertEquals(1.0, d(call, "holdtime"), 0.5);
		assertEquals(1.0, d(call, "talktime"), 0.5);
	}

	/** Call 4: answered by SIP/200 after 1 s, blind-transferred by the agent to 300 after 1 s of talk. */
	@Test
	public void blindTransferRow() throws Exception {
		Map<String, Object> call = one("select * from orderlystats_call where accountid=900 and callerid like '%5550104'");
		assertEquals(agentID("SIP/200"), call.get("agentid"));
		// Reason 5 marks the transfer; hold and talk are each 1 s, as the scenario describes.
		assertEquals("transfer", 5, call.get("reason"));
		assertEquals(1.0, d(call, "holdtime"), 0.5);
		assertEquals(1.0, d(call, "talktime"), 0.5);
	}

	/** The Cdr event of call 1, through CDRMonitor. */
	@Test
	public void cdrRow() throws Exception {
		Map<String, Object> cdr = one("select * from cdr where accountid=900");
		assertEquals("hT2", cdr.get("accountcode"));
		assertEquals("5550101", cdr.get("source"));
		assertEquals("100", cdr.get("destination"));
		assertEquals("from-trunk", cdr.get("destinationcontext"));
		assertEquals("\"Anna Caller\" <5550101>", cdr.get("callerid"));
		assertEquals("SIP/trunk-00000002", cdr.get("channel"));
		assertEquals("SIP/200-00000003", cdr.get("destinationchannel"));
		assertEquals("Queue", cdr.get("lastapplication"));
		assertEquals("hT2q,t", cdr.get("lastdata"));
		// These come straight from the Cdr event's fields, so no tolerance is allowed: start to
		// answer 3 s and start to end 5 s, which match duration 5 and billable 2 (5 - 3).
		assertEquals(3.0, seconds(cdr, "starttime", "answertime"), 0.0);
		assertEquals(5.0, seconds(cdr, "starttime", "endtime"), 0.0);
		assertEquals(5, cdr.get("duration"));
		assertEquals(2, cdr.get("billableseconds"));
		assertEquals("ANSWERED", cdr.get("disposition"));
		assertEquals("DOCUMENTATION", cdr.get("amaflags"));
		// uniqueid is stored as a number and compared as a double within 0.001.
		assertEquals(1767348000.2, d(cdr, "uniqueid"), 0.001);
	}

	/** A note code with no queue list: the codes after it are still read, and the pool stays up. */
	@Test
	public void noteCodeWithEmptyQueueList() throws Exception {
		// Uses account 901, kept apart from 900 but within the 900..919 range the setup deletes;
		// the first code has an empty acdqueues list and the second lists queue 5.
		sql("insert into orderlystats_notecode (id, accountid, type, label, acdqueues) values (901001, 901, 0, 'Callback', ''), (901002, 901, 0, 'Sale', '5')");
		Account account = new Account();
		account.setID(901);
		// Only the code that lists queue 5 comes back for queue 5, and reaching it requires
		// reading past the code with the empty list.
		assertEquals("{901002=Sale}", account.getNoteCodes(5).toString());
	}

	/** An agent rung after the last one in a call's list stopped ringing still hears of the call's release. */
	@Test
	public void listenerAddedAfterTheLastWasRemovedIsNotified() {
		// Tests EventListenerList on its own: the Notifier records each listener it is asked to
		// notify, and its add and remove hooks do nothing.
		final List<Object> told = new ArrayList<Object>();
		EventListenerList list = new EventListenerList(new Notifier() {
			public void notifyListener(Object o, Object[] args) { told.add(o); }
			public void addListener(Object o) {}
			public void removeListener(Object o) {}
		}, java.util.logging.Logger.getLogger("test"));
		list.add("SIP/200");
		list.add("SIP/201");
		// Removing the last listener before adding another is the case the javadoc names; the
		// expected list keeps insertion order, SIP/200 then SIP/202, and SIP/201 is not told.
		list.remove("SIP/201");
		list.add("SIP/202");
		list.notifyListeners(new Object[0]);
		assertEquals(java.util.Arrays.asList("SIP/200", "SIP/202"), told);
	}

	/** Agent/1001 logs in 1 s after the client and off 9.5 s later. */
	@Test
	public void agentLogRow() throws Exception {
		// Agent 900001 is the seeded Agent/1001; login to logout must be 9.5 s within 0.5 s, and
		// the stored duration must equal that span to within 2 ms.
		Map<String, Object> log = one("select * from orderlystats_agent_log where accountid=900 and agentid=900001");
		assertNotNull(log.get("logout"));
		assertEquals(9.5, seconds(log, "login", "logout"), 0.5);
		assertEquals(seconds(log, "login", "logout"), d(log, "duration"), 0.002);
	}
}
