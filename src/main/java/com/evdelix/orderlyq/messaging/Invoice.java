/*
 * Holds one invoice row (account, name, amount, issue and due timestamps, status, last reminder)
 * and sends reminders for it once it is overdue. getOverdue asks the shared InvoiceFactory for
 * rows with status 1 that are past due. issueWarning then picks a stage: with no lastReminder it
 * mails the internal accounts mailbox, and once more than a day has passed since the last reminder
 * it mails the customer a countdown to suspension. Every sent reminder stamps lastReminder with
 * the current time and calls store(), so a repeat call within the day only logs. The static debug
 * flag sends mail to the log instead of EMailer.
 */
package com.evdelix.orderlyq.messaging;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.util.DatabaseObject;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Logger;

public class Invoice extends DatabaseObject {
	public static Logger log=Logger.getLogger("com.evdelix.orderlyq.messaging.Invoice");

	int id;
	int accountID;
	String name;
	double amount;
	Timestamp issued;
	Timestamp due;
	int status;
	
	public String toString() {
		return id+":"+name+":"+amount+":"+due+":"+status;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public Timestamp getIssued() {
		return issued;
	}

	public void setIssued(Timestamp issued) {
		this.issued = issued;
	}

	public Timestamp getDue() {
		return due;
	}

	public void setDue(Timestamp due) {
		this.due = due;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	static boolean debug=false;
	/**
	 * Shared by all invoices: getOverdue loads through this factory, which maps the invoice
	 * table's columns.
	 */
	static InvoiceFactory sFactory=new InvoiceFactory(Invoice.class);
	/**
	 * Days after the due date before suspension; it sets both the countdown in warnCustomer and
	 * the stated suspension date.
	 */
	int graceDays=7;
	Timestamp lastReminder=null;
	public Timestamp getLastReminder() {
		return lastReminder;
	}

	public void setLastReminder(Timestamp lastReminder) {
		this.lastReminder = lastReminder;
	}

	Account account;
	
	/**
	 * Loads the account once by accountID and caches it. A null result is not cached, so the next
	 * call tries the lookup again.
	 */
	public Account getAccount() {
		if (account==null) {
			account=Account.get(accountID);
		}
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public void warnAccounts() {
		Account account=getAccount();
		if (account==null) {
			log.warning("No account found for "+getAccountID());
			return;
		}
		// The billing addresses are only checked for presence here. A missing address diverts to
		// warnAccountsNoEmail; otherwise this notice goes to the internal accounts mailbox.
		String[] recipients=strToArr(account.getBillingEmail());
		if (recipients==null) {
			warnAccountsNoEmail();
			return;
		}
		String msg="Hi there.  Invoice "+getName()+" ("+getAmount()+") became due today, and is listed as UNPAID.\n\n";
		msg+="We'll start sending warnings to this customer tomorrow, unless you update this invoice in the Billing system to indicate that it has been PAID.";
		String subject="Billing Reminder: "+getName();
		
		String to="accounts@vendor.example";
		String from="accounts@vendor.example";
		String fromName="Vendor Accounts";
		mail("mail.vendor.example", to, fromName, from, subject, msg);
		updateLastReminder();
	}
	public void warnAccountsNoEmail() {
		String msg="Hi there.  Invoice "+getName()+" (\u00ef\u00bf\u00bd"+getAmount()+") became due today, and is listed as UNPAID.\n\n";
		msg+="We can't send warning emails to this customer though as there is no email address entered in the billing system.";
		String subject="Billing Reminder: "+getName()+" - NO EMAIL ADDRESS";
		String to="accounts@vendor.example";
		String from="accounts@vendor.example";
		String fromName="Vendor Accounts";
		mail("mail.vendor.example", to, fromName, from, subject, msg);
		updateLastReminder();
	}

	/**
	 * Splits a comma-separated list and trims each entry, so "a@x, b@y" gives ["a@x", "b@y"]. Null
	 * gives null, but an empty string gives a zero-length array, which callers do not treat as
	 * missing.
	 */
	private String[] strToArr(String input) {
		if (input==null) { return null; }
		StringTokenizer tok=new StringTokenizer(input, ",");
		int count=tok.countTokens();
		String[] ret=new String[tok.countTokens()];
		for(int i=0; i<count; i++) {
			ret[i]=tok.nextToken().trim();
		}
		return ret;
	}
	
	/**
	 * Picks singular only for exactly 1: 1 gives "1 day", while 0 and negatives give "0 days" and
	 * "-2 days".
	 */
	private String getDayStr(int days) {
		if (days==1) {
			return days+" day";
		}
		return days+" days";
	}

	void mail(String mailServer, String recipient, String fromName, String from, String subject, String msg) {
		mail(mailServer, new String[] { recipient }, fromName, from, subject, msg);
	}
	
	/**
	 * In debug mode nothing is sent; the full envelope and body are written to the log at info
	 * level.
	 */
	void mail(String mailServer, String[] recipients, String fromName, String from, String subject, String msg) {
		if (!debug) {
			EMailer.sendMail(mailServer, recipients, fromName, from, subject, msg);
		} else {
			String logMsg="MailServer: "+mailServer+"\n";
			logMsg+="To: ";
			for(int i=0; i<recipients.length; i++) {
				logMsg+=recipients[i]+" ";
			}
			logMsg+="\n";
			logMsg+="From: "+fromName+" "+from+"\n";
			logMsg+="Subject: "+subject+"\n";
			logMsg+=msg;
			log.info(logMsg);
		}
	}
	
	public void warnCustomer() {
		Account account=getAccount();
		if (account==null) {
			log.warning("No account found for "+getAccountID());
			return;
		}
		
		//Find recipients
		String[] recipients=strToArr(account.getBillingEmail());
		if (recipients==null) {
			warnAccountsNoEmail();
			return;
		}
		
		//Calculate days overdue
		DateFormat df=Helper.getDateInstance();
		// Whole days since the due time, rounded down: 3.5 days (302,400,000 ms) gives 3, and with
		// graceDays 7 that leaves daysLeft 4.
		int daysOverdue=(int)Math.floor((System.currentTimeMillis()-getDue().getTime())/86400000L);
		int daysLeft=graceDays-daysOverdue;
		
		//Check for grace period expiry
		boolean lastDay=false;
		// A negative daysLeft is only logged and still gets the countdown wording. Exactly 0 (7
		// days overdue) switches to the last-day subject and text.
		if (daysLeft<0) {
			log.info("Account is past disconnection.");
		} else 
			if (daysLeft==0) {
				log.info("Account is on last grace day.");
				lastDay=true;
			}

		
		//Calculate suspension date
		Date suspension=new Date(getDue().getTime()+(86400000L*graceDays));
		
		//Write email
		String subject="";
		
		// The suspension date computed above is the due time plus graceDays × 86,400,000 ms. It is
		// only quoted in the non-last-day text.
		if (lastDay) {
			subject="Overdue Invoice "+getName()+" - DISCONNECTION TONIGHT";
		} else {
			subject="Overdue Invoice "+getName()+" - Automated Warning ("+getDayStr(daysLeft)+" left).";
		}
		
		String msg="Dear "+account.getBillingName()+",\n\n";
		msg+="Invoice "+getName()+" became due on "+df.format(getDue())+" and is now overdue by "+getDayStr(daysOverdue)+".\n\n";
		if (lastDay) {
			msg+="As a result, your account has been automatically scheduled for suspension TONIGHT.\n\n";
			msg+="You need to CALL US NOW on +44 (0)20 7946 0018 to avoid disconnection.\n\n";
		} else {
			msg+="As a result, your account has been automatically scheduled for suspension on "+df.format(suspension)+" (in "+getDayStr(daysLeft)+").\n\n";
			msg+="To avoid disconnection we require cleared funds in our bank account, details of which can be found on the invoice, so please arrange a bank transfer ASAP to ensure continued service.\n\n";
		}
		msg+="This email is automatically generated. If you have any questions about your invoice, or believe you have received this notice in error, then please call us on +44 (0)20 7946 0018.\n\n";
		msg+="Kind regards,\n\nThe Vendor Team.";
		
		String fromName="Vendor Accounts";
		String from="accounts@vendor.example";

		//Send...
		mail("mail.vendor.example", recipients, fromName, from, subject, msg);
		// A second, identical copy goes to the internal accounts mailbox, so the team sees every
		// customer warning.
		mail("mail.vendor.example", "accounts@vendor.example", fromName, from, subject, msg);
		updateLastReminder();
	}

	/**
	 * Persists the reminder time, which is the only state issueWarning uses to decide the next
	 * stage.
	 */
	private void updateLastReminder() {
		setLastReminder(new Timestamp(System.currentTimeMillis()));
		store();
	}
	
	/**
	 * The first call after an invoice becomes overdue only alerts staff. Customer warnings begin
	 * on a later call.
	 */
	public void issueWarning() {
		if (lastReminder==null) {
			log.info(this+" First reminder - warning accounts.");
			warnAccounts();
		} else
			if (System.currentTimeMillis()-lastReminder.getTime()>(24*3600*1000)) {
				log.info(this+" Subsequent reminder - warning customer.");
				warnCustomer();
			} else {
				log.info(this+" already warned today.");
			}
	}

	/**
	 * The filter compares status and due in the database, using the database clock rather than the
	 * JVM's.
	 */
	public static Collection<Invoice> getOverdue() {
		log.info("Factory is "+sFactory);
		Collection<Invoice> ret=sFactory.getMany(" status=1 and now()>due");
		log.info("Returning "+ret);
		return ret;
	}
	
}
