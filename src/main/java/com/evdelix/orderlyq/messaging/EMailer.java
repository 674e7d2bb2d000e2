/*
 * Sends queue alert emails through JavaMail. `init` collects the queues whose `emailmessage`
 * column is set into `queues`, then starts the inherited watcher. For a given queue, `process`
 * selects pending addresses whose request number is below the queue's serving number. It mails
 * each one through `processEmail`, marks the batch sent, then resets any failed addresses to
 * pending. The static helpers build either plain-text messages or multipart/alternative messages
 * with an inline image, taking the mail session from JNDI `java:comp/env/mail/Session` unless
 * `debug` is set.
 */
package com.evdelix.orderlyq.messaging;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.base.Settings;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlyq.main.Queue;
import com.evdelix.orderlyq.main.QueueFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.servlet.ServletContext;

/**
 * Handle alerting of emails.
 */
public class EMailer extends QueueWatcher {
	/**
	 * When true, `sendMailWithAltText` builds its own SMTP session from `mailServer` and reads the
	 * image from a fixed local directory instead of through the servlet context.
	 */
	public static boolean debug = false;
	/**
	 * Relative path of the default inline image; `sendMailWithAltText` resolves it against the
	 * webapp's real path, while `sendMail2Defunct` opens it as given.
	 */
	public static String logoPath = "realtime/resources/email_logo.gif";
	
	public EMailer(Settings settings) {
		super(settings);
	}
	
	/**
	 * Looks up the DatabaseService named by the `dbName` setting and fills `queues` with every
	 * queue that has a non-null email message, then calls `super.init`. SQL and other exceptions
	 * are printed and swallowed, so the watcher still starts with whatever queues were added
	 * before the failure.
	 */
	public void init() {
		log.info("Initialising EMailer");
		cp = (DatabaseService)OrderlyCalls.getService(settings.getXMLSettings().getAttribute("dbName"));

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// The list is replaced rather than appended to, so a second `init` call discards the
		// earlier queues.
		queues = new ArrayList<Queue>();
		try {
			c = cp.getConnection();
			// The container starts the EMailer before ExecLauncher's start-up makes the queue factory
			if (Queue.sFactory == null) Queue.sFactory = new QueueFactory(Queue.class);
			int queueID;
			Queue queue;
			String sql = "select id from queue where emailmessage is not null";
			ps = cp.getPreparedStatement(c,sql);
			rs = ps.executeQuery();
			// Find the queueIDs for all queues which have an Email message attached
			if (rs.next()) {
				boolean hasMore = true;
				do {
					queueID = rs.getInt(1);
					// `getByID` depends on `Queue.sFactory`, which the line above guarantees is
					// set.
					queue = Queue.getByID(queueID);
					// Add to the queue list
					queues.add(queue);
					hasMore = rs.next();
				} while (hasMore);
			}
		} catch (SQLException se) {
			se.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception is "+e);
			e.printStackTrace();
		} finally {
			try { 
				if (rs != null) rs.close();
				// The connection is handed back with `freeConnection` instead of being closed
				// directly.
				if (c != null) cp.freeConnection(c);
			} catch (Exception we) {
				we.printStackTrace();
			}
		}
		// Runs even when the query failed, after the list has been rebuilt.
		super.init();
		log.info("EMailer Initialised");
	}
	
	/**
	 * Return Service
	 */
	static public Service getInstance(Settings settings) {
		// Defaults `reuse` to true.
		return getInstance(settings,true);
	}
	
	/**
	 * Delegates to the inherited generic factory, keyed on `EMailer.class`.
	 */
	static public Service getInstance(Settings settings, boolean reuse) {
		return getInstance(EMailer.class,settings,reuse);
	}
	
	static public EMailer getInstance(String name) {
		// Throws ClassCastException if the instance registered under `name` is not an EMailer.
		return (EMailer)getInstanceByName(name);
	}
	
	/**
	 * Simple method to send email.
	 * @param recipient
	 * @param name
	 * @param from
	 * @param subject
	 * @param messageStr
	 */
	static public void sendMail(Session mailSession, String mailServer,String recipient, String name, String from, String subject, String messageStr) {
		// Wraps the single recipient in a one-element array; the boolean result is discarded here.
		sendMail(mailSession,mailServer,new String[]{recipient}, name, from, subject, messageStr);
	}

	/**
	 * Builds a text/plain message on the given session, puts every entry of `recipients` in the To
	 * header, and sends it with `Transport.send`. Any exception, such as a malformed address or a
	 * transport failure, is printed and reported as false. `process` relies on that false result
	 * to put the address back for retry.
	 */
	static public boolean sendMail(Session mailSession, String mailServer, String[]recipients, String name, String from, String subject, String messageStr) {
		try {
			Message message = new MimeMessage(mailSession);
			String fromStr = from;
			String content = messageStr;
			// The InternetAddress constructor parses the string, so a malformed sender throws
			// AddressException here and the method returns false.
			InternetAddress fromAddress = new InternetAddress(fromStr);
			message.setFrom(fromAddress);
			InternetAddress[] to = new InternetAddress[recipients.length];
			for (int i=0;i<recipients.length;i++) {
				to[i]= new InternetAddress(recipients[i]);
			}
			message.setRecipients(Message.RecipientType.TO, to);
			message.setSubject(subject);
			message.setContent(content, "text/plain");
			Transport.send(message);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	static public boolean sendMail(String mailServer,String recipient, String name, String from, String subject, String messageStr) {
		return sendMail(mailServer,new String[]{recipient},name,from,subject,messageStr);
	}
	
	/**
	 * Obtains the container's mail session through JNDI and delegates. Throwable is caught, so a
	 * failed lookup outside a container also yields false instead of propagating.
	 */
	static public boolean sendMail(String mailServer, String[]recipients, String name, String from, String subject, String messageStr) {
		try {
			Context initCtx = new InitialContext();
			Context envCtx = (Context) initCtx.lookup("java:comp/env");
			Session mailSession = (Session) envCtx.lookup("mail/Session");
			return sendMail(mailSession,mailServer,recipients, name, from, subject, messageStr);
		} catch (Throwable t) {
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Simple method to send email with a gif image embedded for HTML.
	 * @param asText
	 * @param asHTML
	 * @param mailServer
	 * @param recipient
	 * @param name
	 * @param from
	 * @param subject
	 */
	static public void sendMailWithAltText(String asText,
			String asHTML,
			String mailServer, 
			String recipient, 	
			String name, 
			String from, 
			String subject) {
		
		// Uses the default logo with Content-ID `logo`, so the HTML must reference it as
		// `cid:logo`.
		sendMailWithAltText(asText,asHTML,mailServer,recipient,name,from,subject,logoPath,"logo","image/gif");
	}
	
	/**
	 * The root is multipart/alternative. It holds the text/plain part first, then a part wrapping
	 * a multipart/related that contains the HTML and the image. Because alternatives run from
	 * plainest to richest, clients that render HTML show the second part. Errors are printed and
	 * nothing is returned, so callers cannot detect failure.
	 */
	static public void sendMailWithAltText(String asText,
			String asHTML,
			String mailServer, 
			String recipient, 	
			String name, 
			String from, 
			String subject,
			String imgPath,
			String imgID,
			String imgType) {
		try {
			Session mailSession;
			if (debug) {
				Properties props = new Properties();
				props.setProperty("mail.transport.protocol", "smtp");
				props.setProperty("mail.host", mailServer);
				props.setProperty("mail.user", "mailuser");
				props.setProperty("mail.password", "PASSWORD_PLACEHOLDER");
				// `Session.getDefaultInstance` returns the same shared session on later calls. The
				// properties from the first call therefore stay in effect even if a later call
				// passes another `mailServer`.
				mailSession = Session.getDefaultInstance(props, null);
			} else {
				Context initCtx = new InitialContext();
				Context envCtx = (Context) initCtx.lookup("java:comp/env");
				mailSession = (Session) envCtx.lookup("mail/Session");
			}

			MimeMessage message = new MimeMessage(mailSession);
			String fromStr = from;
			String toStr = recipient;
			InternetAddress fromAddress = new InternetAddress(fromStr);
			message.setFrom(fromAddress);
			InternetAddress[] to = new InternetAddress[1];
			to[0]= new InternetAddress(toStr);
			//TODO: support multiple addressees
			message.setRecipients(Message.RecipientType.TO, to);
			message.setSubject(subject);
			
			// Root container: the text part and the HTML bundle are alternative renderings of the
			// same content.
			MimeMultipart mpRoot = new MimeMultipart ("alternative");
			// Groups the HTML with the image it references, so the `cid:` link resolves within the
			// message.
			MimeMultipart mpContent = new MimeMultipart ("related");

			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(asText,"text/plain");
			mpRoot.addBodyPart(messageBodyPart);
			
			messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(asHTML,"text/html");
			mpContent.addBodyPart(messageBodyPart);
			
			messageBodyPart = new MimeBodyPart();
			String realImagePath = null;
			System.out.println("LogoPath: "+imgPath);
			if (debug) {
				realImagePath = "C:\\eclipse\\workspace\\OrderlyQ\\" + imgPath;
			} else {
				ServletContext sCtx = OrderlyCalls.getServletContext(Helper.webappName);
				System.out.println("Context: "+sCtx);
				// Resolves `imgPath` against the filesystem location of the webapp named by
				// `Helper.webappName`.
				realImagePath = sCtx.getRealPath(imgPath);
			}
			System.out.println("Product Name: "+Helper.productName);
			System.out.println("Real path is "+realImagePath);
			// FileDataSource opens the file only when the message is written, so a missing image
			// surfaces at `Transport.send` and is caught below.
			DataSource fds = new FileDataSource(realImagePath);
			messageBodyPart.setDataHandler(new DataHandler(fds));
			// The HTML part can refer to the image as cid:<imgID>
			messageBodyPart.setHeader("Content-ID","<"+imgID+">");
			// The image part's type comes from `imgType`, for example image/gif for the default
			// logo.
			messageBodyPart.setHeader("Content-Type",imgType);
			
			mpContent.addBodyPart(messageBodyPart);
			// A multipart cannot be added to another multipart directly, so the related bundle is
			// wrapped in its own body part first.
			messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(mpContent);
			mpRoot.addBodyPart(messageBodyPart);
			message.setContent(mpRoot);
			Transport.send(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Debugging version of sendMailWithAltText with images removed.
	 * @param asText
	 * @param asHTML
	 * @param mailServer
	 * @param recipient
	 * @param name
	 * @param from
	 * @param subject
	 */
	static public void debugSendMailWithAltText(String asText,
			String asHTML,
			String mailServer, 
			String recipient, 	
			String name, 
			String from, 
			String subject) {
		// Same alternative/related layout as `sendMailWithAltText`, minus the image part.
		// `Session.getInstance` creates a fresh session each call, so `mailServer` always takes
		// effect.
		try {
			Properties props = new Properties();
			props.setProperty("mail.transport.protocol", "smtp");
			props.setProperty("mail.host", mailServer);
			props.setProperty("mail.user", "mailuser");
			props.setProperty("mail.password", "PASSWORD_PLACEHOLDER");
			Session mailSession = Session.getInstance(props, null);

			MimeMessage message = new MimeMessage(mailSession);
			String fromStr = from;
			String toStr = recipient;
			InternetAddress fromAddress = new InternetAddress(fromStr);
			message.setFrom(fromAddress);
			InternetAddress[] to = new InternetAddress[1];
			to[0]= new InternetAddress(toStr);
			//TODO: support multiple addressees
			message.setRecipients(Message.RecipientType.TO, to);
			message.setSubject(subject);
			
			MimeMultipart mpRoot = new MimeMultipart ("alternative");
			MimeMultipart mpContent = new MimeMultipart ("related");

			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(asText,"text/plain");
			mpRoot.addBodyPart(messageBodyPart);
			
			messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(asHTML,"text/html");
			mpContent.addBodyPart(messageBodyPart);
			
			messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(mpContent);
			mpRoot.addBodyPart(messageBodyPart);
			message.setContent(mpRoot);
			Transport.send(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * sendMail2Defunct: defunct version of sendMails, including building message.
	 * @param recipient
	 * @param subject
	 * @param messageStr
	 */
	static public void sendMail2Defunct(String mailServer, String recipient, String name, String from, String subject, String messageStr) {
		System.out.println("Send mail with attached file");
		try {
			Properties props = new Properties();
			props.setProperty("mail.transport.protocol", "smtp");
			props.setProperty("mail.host", mailServer);
			props.setProperty("mail.user", "mailuser");
			props.setProperty("mail.password", "PASSWORD_PLACEHOLDER");
			Session mailSession = Session.getDefaultInstance(props, null);
			// Reassigning the parameter means the `messageStr` argument never reaches the message.
			messageStr = 
				"OrderlyQ\n\n" +
				"Tel: +44 (0)000 0000 000\n" +
				"Dear ,\n"+
				"\nA test.\n" +
				"Yours sincerely,";
			MimeMessage message = new MimeMessage(mailSession);
			String fromStr = from;
			String toStr = recipient;
			String content = messageStr;
			InternetAddress fromAddress = new InternetAddress(fromStr);
			message.setFrom(fromAddress);
			InternetAddress[] to = new InternetAddress[1];
			to[0]= new InternetAddress(toStr);
			//TODO: support multiple addressees
			message.setRecipients(Message.RecipientType.TO, to);
			message.setSubject(subject);
			
			MimeMultipart mpRoot = new MimeMultipart ("alternative");
			MimeMultipart mpContent = new MimeMultipart ("related");

			BodyPart messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(messageStr,"text/plain");
			mpRoot.addBodyPart(messageBodyPart);
			
			String asHTML =
				"<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\">\n" +
				"<html>\n" +
				"<head>\n" +
				"  <meta content=\"text/html;charset=ISO-8859-1\" http-equiv=\"Content-Type\">\n" +
				"</head>\n" +
				"<body bgcolor=\"#ffffff\" text=\"#000000\">\n" +
				"<style>BODY {\n"  +
				"        MARGIN: 0px 20pt 0px 0px; FONT-FAMILY: Arial; BACKGROUND-COLOR: #ffffff\n" +
				"}\n" +
				"</style>\n" +
				
				"<table cellpadding=\"0\" cellspacing=\"0\" height=\"100%\" width=\"100%\">\n" +
				"  <tbody>\n" +
				"    <tr>\n" +
				"      <td>\n"+
				"      <table background=\"http://www.queue-vendor.example/images/blueborder.jpg\"\n" +
				" height=\"100%\" width=\"20\">\n" +
				"        <tbody>\n" +
				"          <tr>\n" +
				"            <td>&nbsp;</td>\n" +
				"          </tr>\n" +
				"        </tbody>\n" +
				"      </table>\n" +
				"      </td>\n" +
				"      <td style=\"padding-left: 15px;\" valign=\"top\">\n" +
				"      <table align=\"right\">\n" +
				"        <tbody>\n" +
				"          <tr>\n" +
				"            <td colspan=\"2\"><img alt=\"OrderlyQ\"\n" +
				" src=\"cid:logo\" height=\"40\" width=\"210\"><br>\n" +
				"            </td>\n" +
				"          </tr>\n" +
				"          <tr>\n" +
				"            <td style=\"\" arial=\"\" align=\"right\">Tel: +44 (0)000 0000 000 </td>\n" +
				"            <td>&nbsp;</td>\n" +
				"          </tr>\n" +
				"</tbody>\n" +
				"</table>\n" +
				"<br>\n" +
				"<br>\n" +
				"Dear , <br>\n" +
				"<br>\n" +
				"A test.<br>\n" +
				"<br>\n" +
				"Yours sincerely, <br>\n" +
				"<br>\n" +
				"<p style=\"margin-left: 40px;\">Alex Example<br>\n" +
				"<br>\n" +
				"Managing Director<br>\n" +
				"Sample Comms Co.<br>\n" +
				"00000 000 000 or 00000 000 000 <br>\n" +
				"<a href=\"http://www.queue-vendor.example\">www.queue-vendor.example</a> - the\n" +
				"world's most advanced queue system. </p>\n" +
				"<font size=\"-2\">\n" +
				"<hr>\n" +
				"<div align=\"right\">This email is sent by Sample Comms Co.\n" +
				"The company web site can be found at <a href=\"http://www.queue-vendor.example\">http://www.queue-vendor.example</a></div>\n" +
				"</font></td>\n" +
				"</tr>\n" +
				"</tbody>\n" +
				"</table>\n" +
				"</body>\n" +
				"</html>\n";

			messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(asHTML,"text/html");
			mpContent.addBodyPart(messageBodyPart);
			messageBodyPart = new MimeBodyPart();
			// Here the path is resolved relative to the JVM's working directory, not the servlet
			// context.
			DataSource fds = new FileDataSource(logoPath);
			messageBodyPart.setDataHandler(new DataHandler(fds));
			messageBodyPart.setHeader("Content-ID","<logo>");
			
			mpContent.addBodyPart(messageBodyPart);
			messageBodyPart = new MimeBodyPart();
			messageBodyPart.setContent(mpContent);
			mpRoot.addBodyPart(messageBodyPart);
			message.setContent(mpRoot);
			Transport.send(message);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes `s` with a CRLF terminator and flushes, so the peer receives the line before this
	 * thread blocks in `readLine`. Only a single response line is read and echoed, so any further
	 * reply lines stay unread in `in`.
	 */
	public static void sendln(BufferedReader in, BufferedWriter out, String s) {
		try {
			out.write(s+"\r\n");
			out.flush();
			s = in.readLine();
			System.out.println(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Write-only variant: flushes the line and echoes what was sent, since no reply is read.
	 */
	public static void sendln(BufferedWriter out, String s) {
		try {
			out.write(s+"\r\n");
			out.flush();
			System.out.println(s);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	/**
	 * Mails one address using the queue's stored name, sender, subject and message. The result of
	 * `sendMail` is returned unchanged, so false means the address should be retried.
	 */
	public boolean processEmail(String email, Queue q) {
		log.info("Emailing to "+email);
		return sendMail("mail.queue-vendor.example",email,q.getEmailName(),q.getEmailFrom(),q.getEmailSubject(),q.getEmailMessage());
	}
	
	/**
	 * Sends the pending emails for `q` whose request number is below the current serving number.
	 * It marks all matching rows `S`, then sets each failed address back to `N` so the next call
	 * retries it. Exceptions are printed and swallowed, so a failure part-way through can leave
	 * the rows in either state.
	 */
	public void process(Queue q) {
		int serving = q.getServing();
		log.info("Serving is "+serving);
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Raw list holding the failed addresses as Strings; they are cast back when the rows are
		// reset.
		ArrayList failed = new ArrayList();
		try {
			// Falls back to the database named by `Helper.dbName` when `init` has not set `cp`.
			if (cp == null) {
				cp = (DatabaseService)OrderlyCalls.getService(Helper.dbName);
			}
			c = cp.getConnection();
			int queueID = q.getID();
			// Select the unsent emails for this queue
			String sql = "select email from email where queueid=? and request<? and status='N'";
			ps = cp.getPreparedStatement(c,sql);
			ps.setInt(1,queueID);
			ps.setInt(2,serving);
			rs = ps.executeQuery();
			if (rs.next()) {
				boolean hasMore = true;
				do {
					String email = rs.getString(1);
					if (!processEmail(email,q)) failed.add(email);
					hasMore = rs.next();
				} while (hasMore);
			}
			// Now mark them all as sent
			sql = "update email set status='S' where queueID=? and request < ? and status='N'";
			ps = cp.getPreparedStatement(c, sql);
			ps.setInt(1, queueID);                                              
			ps.setInt(2, serving);                                              
			ps.executeUpdate();
			// and put back those that could not be sent, to be tried again
			for (int i = 0; i < failed.size(); i++) {
				ps = cp.getPreparedStatement(c, "update email set status='N' where queueID=? and request < ? and email=?");
				ps.setInt(1, queueID);
				ps.setInt(2, serving);
				ps.setString(3, (String) failed.get(i));
				ps.executeUpdate();
			}
		} catch (SQLException se) {
			se.printStackTrace();
		} catch (Exception e) {
			System.out.println("Exception is "+e);
			e.printStackTrace();
		} finally {
			try { 
				// Only the result set is closed before the connection is freed.
				if (rs != null) rs.close();
				if (c != null) cp.freeConnection(c);
			} catch (Exception we) {
				we.printStackTrace();
			}
		}
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {
		// Sends the fixed test message using the host from the `mail.host` system property, or the
		// given default when the property is unset.
		sendMail2Defunct(System.getProperty("mail.host", "mail.vendor-software.example"),"someone@queue-vendor.example","Alex Example","test@vendor-software.example","Test message","This is a test");

	}
	
	

}
