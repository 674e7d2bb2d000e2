package com.evdelix.orderlyq.messaging;

import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

/**
 * Warns about overdue invoices: each hour, each overdue invoice issues its
 * warning (the invoice itself sends at most one a day).
 */
public class Warner implements Runnable {
	static Logger log = Logger.getLogger("com.evdelix.orderlyq.messaging.Warner");

	long sleepTime = 3600000; /* 1 hour */

	public void run() {
		while (true) {
			Collection<Invoice> overdue = Invoice.getOverdue();
			if (overdue != null) {
				Iterator<Invoice> it = overdue.iterator();
				while (it.hasNext()) {
					it.next().issueWarning();
				}
			}
			try {
				Thread.sleep(sleepTime);
			}
			catch (InterruptedException ie) {
				log.info("Warner stopped.");
				return;
			}
		}
	}
}
