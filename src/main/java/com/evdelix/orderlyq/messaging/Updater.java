package com.evdelix.orderlyq.messaging;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.Queue;
import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Emails an account its daily summary of the previous day's calls, once a day,
 * and records in the account's lastupdate when it went.
 */
public class Updater implements Schedulable {
	public static Logger log = Logger.getLogger("com.evdelix.orderlyq.messaging.Updater");

	/* Send a copy of each summary to the admin address too? */
	public static boolean updateMatt = true;

	static String mailServer = "mail.vendor.example";
	static String adminEmail = "admin@vendor.example";

	int accountID;

	public Updater(int accountID) {
		this.accountID = accountID;
	}

	/**
	 * Schedules the daily summary of the account from five past midnight in its time zone, then
	 * every hour, so a daylight-saving change does not move it; periodic mails once a day.
	 */
	public static void scheduleUpdate(Account account) {
		long interval = 1000 * 60 * 60;
		Calendar calendar = Calendar.getInstance(account.getTimeZone());
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 5);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		if (calendar.getTimeInMillis() <= System.currentTimeMillis())
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		log.info("Scheduling update for " + account + " at " + calendar.getTime());
		new Scheduler(log, new Updater(account.getID()), calendar.getTime(), interval);
	}

	public void periodic() {
		Account account = Account.get(accountID);
		if (!account.isActive() || account.hasUpdates() <= 0) return;
		/* Once a day: an account scheduled twice is still mailed once. */
		Timestamp today = account.getToday();
		if (account.getLastUpdate() != null && !account.getLastUpdate().before(today)) {
			log.info(account + " already updated at " + account.getLastUpdate());
			return;
		}
		Calendar from = Calendar.getInstance(account.getTimeZone());
		from.setTime(today);
		from.add(Calendar.DAY_OF_MONTH, -1);
		if (!sendUpdate(account, new Timestamp(from.getTimeInMillis()), today)) return;
		account.setLastUpdate(new Timestamp(System.currentTimeMillis()));
		account.store();
	}

	/* Emails the account the summary of its queues between from and to; false when the mail could not go. */
	boolean sendUpdate(Account account, Timestamp from, Timestamp to) {
		DateFormat df = Helper.getDateInstance();
		df.setTimeZone(account.getTimeZone());
		StringBuffer message = new StringBuffer();
		message.append("Hello " + account.getFirstName() + "\r\n\r\n");
		message.append("Here is your " + Helper.productName + " summary for " + df.format(from) + ".\r\n\r\n");
		ArrayList<Queue> queues = Account.getQueues(account.getID());
		if (queues == null || queues.size() == 0) {
			message.append("No queues found.\r\n");
		}
		else {
			Iterator<Queue> it = queues.iterator();
			while (it.hasNext()) {
				Queue queue = it.next();
				Queue.QueueAnsweredInfo info = queue.getAnsweredCallsAndCallersInfo(from, to);
				if (info == null) continue;
				message.append(queue.getName() + ": ");
				message.append(info.answeredCalls + " calls answered, ");
				message.append(info.unansweredCalls + " unanswered\r\n");
			}
		}
		message.append("\r\nFor the full reports, please log in at http://" + account.getServer() + "/members\r\n");
		String subject = Helper.productName + " summary for " + df.format(from);
		log.info("Sending update to " + account.getEmail() + " for " + account);
		boolean sent = EMailer.sendMail(mailServer, account.getEmail(), Helper.serverEmailName, Helper.mailFrom, subject, message.toString());
		if (updateMatt)
			EMailer.sendMail(mailServer, adminEmail, Helper.serverEmailName, Helper.mailFrom, subject + " (" + account + ")", message.toString());
		return sent;
	}

	public String toString() {
		return "Updater:" + accountID;
	}
}
