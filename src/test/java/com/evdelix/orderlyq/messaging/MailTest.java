package com.evdelix.orderlyq.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.OrderlyCallsWebDeployer;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.test.StandIn;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.Context;
import javax.servlet.ServletContext;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The mail to queued customers and the mail of Updater: each mail goes through EMailer's java:comp/env
 * mail/Session (here MailContextFactory, a Session for GreenMail's SMTP server on a free port)
 * to GreenMail, and the test reads what reached it. The container starts as OrderlyStatsSE.xml
 * has it: a DatabaseService "db" and an EMailer service with dbName="db", over rows made first.
 */
public class MailTest {
	static GreenMail smtp;
	static EMailer emailer;

	@BeforeClass
	public static void start() throws Exception {
		smtp = new GreenMail(new ServerSetup(StandIn.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		MailContextFactory.port = smtp.getSmtp().getPort();
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, MailContextFactory.class.getName());

		sql("delete from email where queueid between 960 and 979",
				"delete from invoice where accountid between 960 and 979",
				"delete from orderlystats_call where accountid between 960 and 979",
				"delete from queue where accountid between 960 and 979",
				"delete from account where id between 960 and 979",
				// EMailer: queue 960 serves number 5; requests 3 and 4 have been passed (4 with an address no mail can go to), request 7 not yet
				"insert into account (id, status, account) values (960, 'C', 'hMail960')",
				"insert into queue (id, name, accountid, serving, request, emailname, emailfrom, emailsubject, emailmessage)"
						+ " values (960, 'hMailq', 960, 5, 8, 'Queue Desk', 'desk@vendor.example', 'Your turn is near', 'Please come back now.')",
				"insert into email (queueid, request, status, email) values (960, 3, 'N', 'passed960@example.com')",
				"insert into email (queueid, request, status, email) values (960, 4, 'N', 'bad@@example.com')",
				"insert into email (queueid, request, status, email) values (960, 7, 'N', 'waiting960@example.com')",
				// Warner: invoice 960 of account 961, due yesterday, unpaid (status 1), never reminded
				"insert into account (id, status, account, billingemail, billingname) values (961, 'C', 'hMail961', 'bill961@example.com', 'Bea Bill')",
				"insert into invoice (id, accountid, name, amount, issued, due, status) values (960, 961, 'INV-960', 120.5, now() - interval '31 days', now() - interval '1 day', 1)",
				// Account notices: a pending OrderlyQ account
				"insert into account (id, status, account, email, password, firstname, hasorderlyq, hasupdates, manageripaddress)"
						+ " values (962, 'Pending', 'hMail962', 'new962@example.com', 'pw962', 'Nia', 1, 0, '127.0.0.1')",
				// Updater: an active account with updates, one queue, one answered and one unanswered call yesterday
				"insert into account (id, status, account, email, firstname, hasupdates, timezone) values (963, 'C', 'hMail963', 'sum963@example.com', 'Uma', 1, 'UTC')",
				"insert into queue (id, name, accountid) values (963, 'hMailsum', 963)",
				"insert into orderlystats_call (accountid, oqid, callerid, agentid, holdtime, talktime, entry) values (963, 963, '5550963', 1, 12, 30, date_trunc('day', now() at time zone 'UTC') at time zone 'UTC' - interval '12 hours')",
				"insert into orderlystats_call (accountid, oqid, callerid, holdtime, entry) values (963, 963, '5550964', 40, date_trunc('day', now() at time zone 'UTC') at time zone 'UTC' - interval '11 hours')");

		String xml = "<OrderlyCalls><Definitions>"
				+ "<DefineService tag=\"DatabaseService\" class=\"com.evdelix.orderlycalls.db.DatabaseService\" settings=\"com.evdelix.orderlycalls.db.DatabaseSettings\"/>"
				+ "<DefineService tag=\"EMailer\" class=\"com.evdelix.orderlyq.messaging.EMailer\" settings=\"com.evdelix.orderlycalls.base.Settings\"/>"
				+ "</Definitions><Services>"
				+ "<DatabaseService name=\"" + Helper.dbName + "\" driver=\"org.postgresql.Driver\" url=\"jdbc:postgresql://localhost/orderly\" username=\"orderly\" password=\"orderly\"/>"
				+ "<EMailer name=\"emailer\" dbName=\"" + Helper.dbName + "\"/>"
				+ "</Services></OrderlyCalls>";
		OrderlyCalls.init(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		emailer = EMailer.getInstance("emailer");
	}

	@AfterClass
	public static void stop() throws Exception {
		OrderlyCalls.shutdown();
		if (emailer != null) {
			emailer.t.interrupt(); // out of its 10 s sleep; it ends as it is no longer running
			emailer.t.join(5000);
		}
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
		if (smtp != null) smtp.stop();
	}

	/**
	 * EMailer: the customer whose number the queue has passed gets the queue's mail; the row becomes S, the other stays N,
	 * and the passed row whose mail could not go stays N to be tried again.
	 */
	@Test
	public void emailerMailsPassedRequests() throws Exception {
		awaitSql("select 1 from email where queueid=960 and request=3 and status='S'");
		List<MimeMessage> mails = mailsTo("passed960@example.com");
		assertEquals(1, mails.size());
		MimeMessage m = mails.get(0);
		assertEquals("desk@vendor.example", m.getFrom()[0].toString());
		assertEquals("Your turn is near", m.getSubject());
		assertEquals("Please come back now.", GreenMailUtil.getBody(m).trim());
		assertEquals(0, mailsTo("waiting960@example.com").size());
		assertEquals("N", value("select status from email where queueid=960 and request=7"));
		awaitSql("select 1 from email where queueid=960 and request=4 and status='N'");
	}

	/** EMailer's HTML mail: a text part, and the HTML with the logo embedded as cid:logo. */
	@Test
	public void htmlMailEmbedsLogo() throws Exception {
		final String realRoot = "src/main/webapp/";
		OrderlyCalls.setServletContext((ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { ServletContext.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				if (m.getName().equals("getServletContextName")) return Helper.webappName;
				if (m.getName().equals("getRealPath")) return realRoot + args[0];
				return null;
			}
		}));
		EMailer.sendMailWithAltText("Hello in text", "<html><body><img src=\"cid:logo\">Hello in HTML</body></html>", "unused",
				"html960@example.com", "Queue Desk", "desk@vendor.example", "HTML hello");
		MimeMessage m = awaitMail("html960@example.com");
		assertEquals("HTML hello", m.getSubject());
		MimeMultipart root = (MimeMultipart) m.getContent();
		assertTrue(root.getContentType().startsWith("multipart/alternative"));
		assertEquals("Hello in text", root.getBodyPart(0).getContent());
		MimeMultipart related = (MimeMultipart) root.getBodyPart(1).getContent();
		assertTrue(related.getContentType().startsWith("multipart/related"));
		assertTrue(((String) related.getBodyPart(0).getContent()).contains("Hello in HTML"));
		BodyPart logo = related.getBodyPart(1);
		assertEquals("<logo>", logo.getHeader("Content-ID")[0]);
		assertTrue(logo.getContentType().startsWith("image/gif"));
		assertEquals(new String(Files.readAllBytes(new File(realRoot + EMailer.logoPath).toPath()), "ISO-8859-1"),
				new String(bytes(logo.getInputStream()), "ISO-8859-1"));
	}

	/** Warner: the overdue invoice warns the accounts address once, and lastreminder is set. */
	@Test
	public void warnerWarnsOverdueInvoiceOnce() throws Exception {
		Warner warner = new Warner();
		warner.sleepTime = 100; // passes every 0.1 s instead of every hour
		Thread t = new Thread(warner);
		t.start();
		try {
			awaitSql("select 1 from invoice where id=960 and lastreminder is not null");
			Thread.sleep(1000); // some ten further passes
		} finally {
			t.interrupt();
			t.join(5000);
		}
		List<MimeMessage> mails = new ArrayList<MimeMessage>();
		for (MimeMessage m : mailsTo("accounts@vendor.example"))
			if (m.getSubject().contains("INV-960")) mails.add(m);
		assertEquals(1, mails.size());
		assertEquals("Billing Reminder: INV-960", mails.get(0).getSubject());
		assertTrue(GreenMailUtil.getBody(mails.get(0)).contains("Invoice INV-960 (120.5) became due today, and is listed as UNPAID."));
	}

	/** Account notices: activation (user and admin), disconnection, and the warning when still disconnected. */
	@Test
	public void accountNotices() throws Exception {
		Class driverClass = Account.driverClass;
		OrderlyCallsWebDeployer webDeployer = Account.webDeployer;
		Account.driverClass = IdleDriver.class; // the account has no PBX here
		Account.webDeployer = null; // nor a webapp that may be shutting down
		try {
			notices();
		} finally {
			Account.driverClass = driverClass;
			Account.webDeployer = webDeployer;
		}
	}

	void notices() throws Exception {
		Account account = Account.get(962);
		account.activate();
		assertEquals("C", value("select status from account where id=962"));
		MimeMessage user = awaitMail("new962@example.com");
		assertEquals("Your OrderlyStats Account is now ACTIVE", user.getSubject());
		assertTrue(GreenMailUtil.getBody(user).contains("username: new962@example.com, password: pw962"));
		MimeMessage admin = null;
		for (MimeMessage m : awaitMails("admin@vendor.example", 1))
			if (GreenMailUtil.getBody(m).contains("new962@example.com")) admin = m;
		assertNotNull(admin);
		assertTrue(!GreenMailUtil.getBody(admin).contains("pw962"));

		account.onDisconnectManager("test cause");
		MimeMessage disc = awaitMail(Helper.disconnectionEmail);
		assertEquals("Disconnection hMail962:127.0.0.1", disc.getSubject());
		assertEquals("Disconnected: test cause", GreenMailUtil.getBody(disc).trim());
		// the warner waits a minute before it warns: wake it as that minute would end
		long end = System.currentTimeMillis() + 10000;
		while (mailsTo(Helper.warningEmail).isEmpty() && System.currentTimeMillis() < end) {
			for (Thread th : Thread.getAllStackTraces().keySet())
				for (StackTraceElement e : th.getStackTrace())
					if (e.getClassName().equals(Account.DisconnectionWarner.class.getName()) && th.getState() == Thread.State.TIMED_WAITING) th.interrupt();
			Thread.sleep(100);
		}
		MimeMessage warn = awaitMail(Helper.warningEmail);
		assertEquals("Sustained Disconnection hMail962:127.0.0.1", warn.getSubject());
		assertEquals("Disconnected: test cause and still not reconnected after 60000ms", GreenMailUtil.getBody(warn).trim());
	}

	/** Updater: the account's summary of yesterday goes to its address, and lastupdate is set. */
	@Test
	public void updaterMailsSummary() throws Exception {
		long before = System.currentTimeMillis() - 1000;
		new Updater(963).periodic();
		MimeMessage m = awaitMail("sum963@example.com");
		assertTrue(m.getSubject().startsWith(Helper.productName + " summary for "));
		String body = GreenMailUtil.getBody(m);
		assertTrue(body, body.startsWith("Hello Uma"));
		assertTrue(body, body.contains("hMailsum: 1 calls answered, 1 unanswered"));
		java.util.Date last = (java.util.Date) value("select lastupdate from account where id=963");
		assertTrue(last != null && last.getTime() >= before);
	}

	static List<MimeMessage> mailsTo(String address) throws Exception {
		List<MimeMessage> ret = new ArrayList<MimeMessage>();
		for (MimeMessage m : smtp.getReceivedMessages())
			for (javax.mail.Address a : m.getRecipients(Message.RecipientType.TO))
				if (a.toString().equals(address)) ret.add(m);
		return ret;
	}

	static List<MimeMessage> awaitMails(String address, int count) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (mailsTo(address).size() < count && System.currentTimeMillis() < end) Thread.sleep(100);
		List<MimeMessage> ret = mailsTo(address);
		assertTrue("mail to " + address, ret.size() >= count);
		return ret;
	}

	static MimeMessage awaitMail(String address) throws Exception {
		List<MimeMessage> ret = awaitMails(address, 1);
		assertEquals("mails to " + address, 1, ret.size());
		return ret.get(0);
	}

	static void awaitSql(String query) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (value(query) == null && System.currentTimeMillis() < end) Thread.sleep(100);
		assertNotNull(query, value(query));
	}

	static byte[] bytes(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
		return out.toByteArray();
	}

	static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost/orderly", "orderly", "orderly");
	}

	static void sql(String... statements) throws Exception {
		Connection c = connect();
		try {
			Statement s = c.createStatement();
			for (String st : statements) s.executeUpdate(st);
		} finally {
			c.close();
		}
	}

	static Object value(String query) throws Exception {
		Connection c = connect();
		try {
			ResultSet rs = c.createStatement().executeQuery(query);
			return rs.next() ? rs.getObject(1) : null;
		} finally {
			c.close();
		}
	}
}
