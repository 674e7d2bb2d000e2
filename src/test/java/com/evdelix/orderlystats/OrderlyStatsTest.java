/*
 * Checks the statistics reports against hand-counted figures. deploy() runs the web deployer's
 * startup with a proxy ServletContext, then loads the SQL rows through the OrderlyCalls
 * "OrderlyStatsDB" service, so every test needs it to have run first. Each test builds
 * OrderlyStats objects for account 940 through stats() or bins(), runs or queries them, and
 * compares totals, time bins, logs, breakdowns and formatted cells. The Helper flags that startup
 * changes are saved first and put back in undeploy().
 */
package com.evdelix.orderlystats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The statistics reports. OrderlyStatsWebDeployer starts from WEB-INF/stats-web.xml's
 * params and its own OrderlyCalls config (as Tomcat starts it); the reports then run through
 * OrderlyStats on the rows of stats-rows.sql (accounts 940 and 941, UTC), checked by hand:
 * queue sales (94001) has calls 0101 (hold 20, talk 100), 0102 (40, 300), 0103 (abandoned, 60)
 * on 2 March 2026 and 0104 (10, 50), 0105 (timed out, 30) on 3 March.
 */
public class OrderlyStatsTest {
	/**
	 * Queue ids as the rows file uses them; stats() passes them to setACDQueueID and
	 * setACDQueueIDs.
	 */
	static final int SALES = 94001, SUPPORT = 94002, INBOUND = 94003;
	/**
	 * Milliseconds, used as bin widths: HOUR is 3,600,000 and DAY is 86,400,000.
	 */
	static final long HOUR = 3600000L, DAY = 24 * HOUR;
	/**
	 * Start and end of the default report window, two whole UTC days, which stats() sets on every
	 * OrderlyStats it builds.
	 */
	static final Timestamp MAR2 = utc("2026-03-02T00:00:00Z"), MAR4 = utc("2026-03-04T00:00:00Z");
	/**
	 * Kept so that undeploy() can hand contextDestroyed the same event that startup received.
	 */
	static OrderlyStatsWebDeployer deployer;
	static ServletContextEvent event;
	static boolean wrapCodes, logoutCodes;
	static String productName;

	@BeforeClass
	public static void deploy() throws Exception {
		// the listener sets these statics; they are put back afterwards
		wrapCodes = Helper.doWrapCodes;
		productName = Helper.productName;
		logoutCodes = Helper.doLogoutCodes;
		// Final because the anonymous InvocationHandler reads it when the deployer asks for an
		// init parameter.
		final Map<String, String> params = new HashMap<String, String>();
		// Each context-param element supplies its first param-name and param-value, trimmed; a
		// later duplicate name overwrites an earlier one in the map.
		NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/stats-web.xml")).getElementsByTagName("context-param");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			params.put(e.getElementsByTagName("param-name").item(0).getTextContent().trim(), e.getElementsByTagName("param-value").item(0).getTextContent().trim());
		}
		// The proxy answers only getInitParameter and getResourceAsStream; every other
		// ServletContext call returns null.
		ServletContext sc = (ServletContext) Proxy.newProxyInstance(OrderlyStatsTest.class.getClassLoader(), new Class[] {ServletContext.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				if (m.getName().equals("getInitParameter")) return params.get(args[0]);
				// Maps a classpath path such as "/WEB-INF/classes/x.xml" to
				// "src/main/resources/x.xml", so the resource is read from the source tree
				// relative to the working directory.
				if (m.getName().equals("getResourceAsStream")) return new FileInputStream(((String) args[0]).replace("/WEB-INF/classes/", "src/main/resources/"));
				return null;
			}
		});
		deployer = new OrderlyStatsWebDeployer();
		event = new ServletContextEvent(sc);
		// The DB service fetched on the next line is only available once this startup has run.
		deployer.contextInitialized(event);
		DatabaseService db = (DatabaseService) OrderlyCalls.getService("OrderlyStatsDB");
		Connection c = db.getConnection();
		Statement st = c.createStatement();
		// Statements are split at a semicolon followed by whitespace up to a newline, so a
		// semicolon inside a line stays in its statement; chunks that are empty after removing
		// "--" comments are skipped.
		for (String s : new String(Files.readAllBytes(new File("src/test/java/com/evdelix/orderlystats/stats-rows.sql").toPath()), "UTF-8").split(";\\s*\n"))
			if (s.replaceAll("--.*", "").trim().length() > 0) st.executeUpdate(s);
		// Hands the connection back to the service instead of closing it.
		db.freeConnection(c);
	}

	@AfterClass
	public static void undeploy() {
		// Shuts the deployer down before the Helper statics are restored.
		deployer.contextDestroyed(event);
		Helper.doWrapCodes = wrapCodes;
		Helper.doLogoutCodes = logoutCodes;
		Helper.productName = productName;
	}

	/**
	 * Parses an ISO-8601 instant ending in Z into epoch milliseconds, so the Timestamp does not
	 * depend on the JVM's default time zone.
	 */
	static Timestamp utc(String s) {
		return new Timestamp(java.time.Instant.parse(s).toEpochMilli());
	}

	static AuthUser master() {
		return OrderlyStats.authorise("stats940@example.com", "pw940", "OrderlyStatsDB");
	}

	/**
	 * The first queue becomes the single queue and all of them the queue list; at least one id
	 * must be given, or queues[0] throws.
	 */
	static OrderlyStats stats(AuthUser au, int... queues) {
		OrderlyStats os = new OrderlyStats(au);
		os.setACDQueueID(queues[0]);
		os.setACDQueueIDs(queues);
		os.setStart(MAR2);
		os.setEnd(MAR4);
		return os;
	}

	@Test
	public void signInAndSubUserRestriction() {
		AuthUser au = master();
		assertEquals(940, au.accountID);
		assertNull(au.getUser());
		assertEquals("UTC", au.getTimeZone().getID());
		// The account-id overload takes the password's hash rather than the password itself.
		assertEquals(940, OrderlyStats.authorise(940, Helper.getHash("pw940"), "OrderlyStatsDB").accountID);
		assertNull(OrderlyStats.authorise("stats940@example.com", "wrong", "OrderlyStatsDB"));
		assertNull(OrderlyStats.authorise(940, Helper.getHash("wrong"), "OrderlyStatsDB"));
		assertNull(OrderlyStats.authorise("sub940@example.com", "wrong", "OrderlyStatsDB"));
		AuthUser sub = OrderlyStats.authorise("sub940@example.com", "subpw", "OrderlyStatsDB");
		assertEquals(940, sub.accountID);
		assertEquals(9401, sub.getUser().getID());
		assertEquals("[94001]", sub.getUser().getQueueIDs().toString());

		// the master sees all three queues, the sub-user only sales
		assertEquals("{94003=INBOUND, 94001=sales, 94002=support}", new OrderlyStats(au).getQueues(940, "OrderlyStatsDB", au.getUser()).toString());
		assertEquals("{94001=sales}", new OrderlyStats(sub).getQueues(940, "OrderlyStatsDB", sub.getUser()).toString());

		// a sub-user of sales and INBOUND sees on INBOUND only the calls taken by agents of sales (0301 by Agent/1001, not 0302 by Agent/1002)
		AuthUser sub2 = OrderlyStats.authorise("sub2940@example.com", "sub2pw", "OrderlyStatsDB");
		assertEquals("{94003=INBOUND, 94001=sales}", new OrderlyStats(sub2).getQueues(940, "OrderlyStatsDB", sub2.getUser()).toString());
		OrderlyStats all = stats(au, INBOUND), mine = stats(sub2, INBOUND);
		all.run(MAR2, MAR4);
		mine.run(MAR2, MAR4);
		assertEquals(2.0, all.getCalls().answered.count, 0);
		assertEquals(1.0, mine.getCalls().answered.count, 0);
		assertEquals(2, all.getNumCalls(940, "030", OrderlyStats.ALL_CALLS));
		assertEquals(1, mine.getNumCalls(940, "030", OrderlyStats.ALL_CALLS));
	}

	@Test
	public void summaryReport() {
		OrderlyStats os = stats(master(), SALES);
		assertEquals(-1, os.runBackground(MAR2, MAR4, 20000));
		// Worked totals: answered hold is 20+40+10 = 70 with a maximum of 40, unanswered hold is
		// 60+30 = 90, talk is 100+300+50 = 450 with a mean of 150, and answered call time is
		// 70+450 = 520.
		assertEquals(5.0, os.getCalls().count, 0);
		assertEquals(3.0, os.getCalls().answered.count, 0);
		assertEquals(2.0, os.getCalls().unanswered.count, 0);
		assertEquals(70.0, os.getHoldTime().answered.total, 0.001);
		assertEquals(40.0, os.getHoldTime().answered.getMax(), 0.001);
		assertEquals(90.0, os.getHoldTime().unanswered.total, 0.001);
		assertEquals(450.0, os.getTalkTime().total, 0.001);
		assertEquals(150.0, os.getTalkTime().getMean(), 0.001);
		assertEquals(520.0, os.getCallTime().answered.total, 0.001);
		assertEquals(30.0, os.getWrapTime().total, 0.001);
		assertEquals(2, os.getAgentHungUp());
		assertEquals(1, os.getCallerHungUp());
		assertEquals(1, os.getTimedOut());
		// hold times in 10 s bins: answered 20, 40, 10; unanswered 60, 30
		assertEquals("{1=1, 2=1, 3=0, 4=1, 6=0}", os.getSlas().toString());
		assertEquals("{1=0, 2=0, 3=1, 4=0, 6=1}", os.getRetention().toString());
		StatsAgent a = (StatsAgent) os.getAgentsByID().get(94001);
		assertEquals(1, os.getAgentsByID().size());
		assertEquals("Agent/1001", a.getName());
		assertEquals(3, a.getAnswered());
		assertEquals(450.0, a.getTalkTime().total, 0.001);
		// 28,800 s is eight hours of logged-in time.
		assertEquals(28800.0, a.getLoggedInTime().total, 0.001);
	}

	@Test
	public void timeBinnedReports() {
		AuthUser au = master();
		// Bin i covers hour i after MAR2, so hours[9] is 09:00 on the first day (0101 and 0102,
		// hold 20+40 = 60) and hours[38] is 14:00 on the second day (0104 and 0105).
		OrderlyStats[] hours = bins(au, MAR2.getTime(), HOUR, 48);
		assertNotNull(hours[0].quickBackground(hours, MAR2, MAR4, 0, OrderlyStats.HOUR_BY_HOUR, 0, 20000, null, null, null));
		assertEquals(2.0, hours[9].getCalls().answered.count, 0);
		assertEquals(60.0, hours[9].getHoldTime().answered.total, 0.001);
		assertEquals(1.0, hours[10].getCalls().unanswered.count, 0);
		assertEquals(2.0, hours[38].getCalls().count, 0);
		assertEquals(0.0, hours[11].getCalls().count, 0);

		OrderlyStats[] days = bins(au, MAR2.getTime(), DAY, 2);
		OrderlyStats.quick(days, MAR2, MAR4, 0, OrderlyStats.DAY_BY_DAY);
		// Day one holds 0101, 0102 and the abandoned 0103; day two holds 0104 and the timed-out
		// 0105.
		assertEquals("3 2 1 / 2 1 1", counts(days[0]) + " / " + counts(days[1]));

		Timestamp mar1 = utc("2026-03-01T00:00:00Z"), apr1 = utc("2026-04-01T00:00:00Z");
		// Width 0 gives both bins the same start; the second bin's start is then moved a month on
		// by hand, because months differ in length.
		OrderlyStats[] months = bins(au, mar1.getTime(), 0, 2);
		months[1].setStart(apr1);
		OrderlyStats.quick(months, mar1, utc("2026-05-01T00:00:00Z"), 0, OrderlyStats.MONTH_BY_MONTH);
		assertEquals("5 3 2 / 0 0 0", counts(months[0]) + " / " + counts(months[1]));

		// hour of day over two days: the counts are means per day
		OrderlyStats[] hod = bins(au, MAR2.getTime(), HOUR, 24);
		// Each hour is averaged over the two days: hod[9] has 2 answered calls, giving 1 and 1;
		// hod[10] has the abandoned 0103, giving 0.5 and 0.5; hod[14] has 0104 and 0105, giving 1,
		// 0.5 and 0.5.
		OrderlyStats.quick(hod, MAR2, MAR4, DAY, OrderlyStats.HOUR_OF_DAY);
		assertEquals("1 1 0", counts(hod[9]));
		assertEquals("0.5 0 0.5", counts(hod[10]));
		assertEquals("1 0.5 0.5", counts(hod[14]));

		// day of week over one week from Monday 2 March: Saturday first
		OrderlyStats[] dow = bins(au, MAR2.getTime(), DAY, 7);
		OrderlyStats.quick(dow, MAR2, utc("2026-03-09T00:00:00Z"), 7 * DAY, OrderlyStats.DAY_OF_WEEK);
		// dow[1] is the empty Sunday, while dow[2] and dow[3] hold the two days with calls.
		assertEquals("0 0 0 / 3 2 1 / 2 1 1", counts(dow[1]) + " / " + counts(dow[2]) + " / " + counts(dow[3]));
	}

	/**
	 * Bin i runs from start + i*width to start + (i+1)*width; the product is a long because width
	 * is a long.
	 */
	static OrderlyStats[] bins(AuthUser au, long start, long width, int n) {
		OrderlyStats[] bins = new OrderlyStats[n];
		for (int i = 0; i < n; i++) {
			bins[i] = stats(au, SALES);
			bins[i].setStart(new Timestamp(start + i * width));
			bins[i].setEnd(new Timestamp(start + (i + 1) * width));
		}
		return bins;
	}

	static String counts(OrderlyStats os) {
		// Removing ".0" turns "3.0 2.0 1.0" into "3 2 1" and leaves "0.5" as it is.
		return (os.getCalls().count + " " + os.getCalls().answered.count + " " + os.getCalls().unanswered.count).replace(".0", "");
	}

	@Test
	public void callLog() {
		AuthUser au = master();
		// A fresh LogSorter gives the default order, which the next assertion expects newest
		// first.
		au.setLogSorter(new LogSorter());
		OrderlyStats os = stats(au, SALES);
		ArrayList<OrderlyStatsACDCaller> calls = os.getCalls(940, null, 0, OrderlyStats.ALL_CALLS, -1, -1);
		StringBuilder sb = new StringBuilder();
		for (OrderlyStatsACDCaller c : calls) sb.append(c.getCallerID()).append(' ');
		assertEquals("0105 0104 0103 0102 0101 ", sb.toString());
		// Index 4 is the oldest call, 0101, with hold 20, talk 100 and wrap code 94011.
		OrderlyStatsACDCaller c = calls.get(4);
		assertEquals(94001, c.getAgentID());
		assertEquals(20.0, c.getHoldTime(), 0.001);
		assertEquals(100.0, c.getTalkTime(), 0.001);
		assertEquals(94011, c.getWrapCode());
		assertEquals(3, os.getCalls(940, null, 0, OrderlyStats.ANSWERED, -1, -1).size());
		assertEquals(2, os.getCalls(940, null, 0, OrderlyStats.ACD_UNANSWERED, -1, -1).size());
		assertEquals(2, os.getCalls(940, 0, OrderlyStats.AGENT, 2, 94001).size());
		// a page of two from the third row, and the callerid filter
		calls = os.getCalls(940, "010", 2, OrderlyStats.ALL_CALLS, 2, -1);
		// An offset of 2 into 0105 0104 0103 0102 0101, with two rows, leaves 0103 and 0102.
		assertEquals("0103 0102", calls.get(0).getCallerID() + " " + calls.get(1).getCallerID());
		assertEquals("0102", os.getCalls(940, "0102", 0, OrderlyStats.ALL_CALLS).get(0).getCallerID());
		assertEquals(5, os.getNumCalls(940, "010", OrderlyStats.ALL_CALLS));
		assertEquals(3, os.getNumCalls(940, "010", OrderlyStats.ANSWERED));
		// sorted by hold time, ascending
		au.getLogSorter().changeSort(LogSorter.HOLDTIME);
		// The second call with the same column is what gives ascending order here, so 0104, with
		// the shortest hold of 10, comes first.
		au.getLogSorter().changeSort(LogSorter.HOLDTIME);
		assertEquals("0104", os.getCalls(940, null, 0, OrderlyStats.ALL_CALLS, 1, -1).get(0).getCallerID());
	}

	@Test
	public void agentSessionLog() {
		OrderlyStats os = stats(master(), SALES);
		assertEquals(3, os.getAgentLogCount(-1));
		assertEquals(2, os.getAgentLogCount(94001));
		ArrayList<AgentLog.AgentSession> log = os.getAgentLog(0, -1, -1);
		assertEquals(3, log.size());
		assertEquals(94001, log.get(0).agentID);
		assertEquals(utc("2026-03-03T13:00:00Z"), log.get(0).login);
		assertEquals(94002, log.get(1).agentID);
		assertEquals(utc("2026-03-02T12:00:00Z"), log.get(2).logout);
		assertEquals(94021, log.get(2).logoutCode);
		// The later session is listed first, so an offset of 1 with one row returns the agent's
		// earlier login.
		log = os.getAgentLog(1, 1, 94001);
		assertEquals(1, log.size());
		assertEquals(utc("2026-03-02T08:00:00Z"), log.get(0).login);
		assertEquals("{94021=EndShift}", os.getLogoutCodes(940, "OrderlyStatsDB").toString());
	}

	@Test
	public void breakdownsHistogramsAndCodes() {
		OrderlyStats os = stats(master(), SALES, SUPPORT);
		assertEquals("{94001=5, 94002=2}", os.getBreakdownByQueue().toString());
		assertEquals(1, ((OrderlyStats.Breakdown) os.getBreakdownByQueue().get(SUPPORT)).answered);
		os = stats(master(), SALES);
		// Four calls carry note code 0 and one carries 94001.
		assertEquals("{0=4, 94001=1}", os.getBreakdownByNoteCode().toString());
		OrderlyStats.Breakdown lunch = (OrderlyStats.Breakdown) os.getBreakdownByWrapCode().get(94011);
		assertEquals(1, lunch.answered);
		assertEquals(10.0, lunch.time, 0.001);
		// hold times 20, 40, 60, 10, 30 in 30 s bins; answered talk times 100, 300, 50 in 100 s bins
		assertEquals("{0.0=2, 30.0=2, 60.0=1}", os.getHistogram(OrderlyStats.HOLD_TIME, 30, null).toString());
		// Only bins that hold a value appear, so 200.0 is absent: 50 falls in 0, 100 in 100, and
		// 300 in 300.
		assertEquals("{0.0=1, 100.0=1, 300.0=1}", os.getHistogram(OrderlyStats.ANSWERED_TALK_TIME, 100, null).toString());
		assertEquals("{0.0=1, 100.0=1, 300.0=1}", os.getHistogram(OrderlyStats.AGENT_TALK_TIME, 100, new Object[] {94001}).toString());
		assertEquals("{94001=Sale}", os.getNoteCodes(940, "OrderlyStatsDB").toString());
		assertEquals("Lunch", os.getWrapCodes(940, "OrderlyStatsDB").get(94011));
		assertEquals("{94031=Ext200}", os.getSourceExtensions(940, "OrderlyStatsDB").toString());
	}

	@Test
	public void tableAndCSVOutput() {
		OrderlyStats os = stats(master(), SALES);
		os.run(MAR2, MAR4);
		assertEquals("3", OrderlyStats.printTableValue(OrderlyStats.ANSWERED_COLUMN, os, 1, 0, OrderlyStats.TOTAL));
		// 3 of 5 calls answered is 60 %; the next line's 23s is the answered mean hold, 70/3 ≈
		// 23.3, and 7m 30s is 450 s.
		assertEquals(Helper.formatDouble(60.0, 1), OrderlyStats.printTableValue(OrderlyStats.PCA_COLUMN, os, 1, 0, OrderlyStats.TOTAL));
		assertEquals("23s", OrderlyStats.printTableValue(OrderlyStats.ASA_COLUMN, os, 1, 0, OrderlyStats.MEAN));
		assertEquals("7m 30s", OrderlyStats.printTableValue(OrderlyStats.TALK_COLUMN, os, 1, 0, OrderlyStats.TOTAL));
		assertEquals(Helper.formatDouble(450.0, 1), OrderlyStats.printCSVValue(OrderlyStats.TALK_COLUMN, os, 1, 0, OrderlyStats.TOTAL));
		// 45 is the mean unanswered hold, 90/2.
		assertEquals(Helper.formatDouble(45.0, 1), OrderlyStats.printCSVValue(OrderlyStats.UNHOLD_COLUMN, os, 1, 0, OrderlyStats.MEAN));
		// With 2 as the third argument, the answered total of 3 comes out as 1.5.
		assertEquals(Helper.formatDouble(1.5, 1), OrderlyStats.printCSVValue(OrderlyStats.ANSWERED_COLUMN, os, 2, 1, OrderlyStats.TOTAL));
		// A field with a comma or quote is wrapped in quotes and each inner quote is doubled.
		assertEquals("\"a,\"\"b\"\"\"", OrderlyStats.escapeForCSV("a,\"b\""));
	}
}
