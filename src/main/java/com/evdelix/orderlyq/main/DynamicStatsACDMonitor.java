/*
 * Gathers queue names from manager events and turns them into stats queue IDs, OrderlyQ queues and
 * queue execs. handleManagerEvent collects names from QueueParams events. On QueueStatusComplete
 * it detaches itself from the client, keeps that client and runs makeQueuesFromList while holding
 * the account's lock. getACDQueueID checks a cache, defers to the superclass, and may call
 * makeOrderlyQ. makeOrderlyQ checks the name and the account's autoCreate setting before creating
 * the queue through QueueFactory.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.ManagerSettings;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor;
import com.evdelix.util.DatabaseObjectFactory;

import java.util.Iterator;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.logging.Level;

/**
 * A monitor object which can monitor any number of queues, where the
 * queue objects will be generated dynamically as Queues are created as a
 * resource.
 */
public class DynamicStatsACDMonitor extends OrderlyStatsACDMonitor
		implements ManagerEventListener {
	/**
	 * A sorted set, so each collected name is visited once, in natural order, by
	 * makeQueuesFromList.
	 */
	TreeSet queueNames = new TreeSet();
	/**
	 * When true and a client is set, makeQueuesFromList also gets or creates a QueueExec for each
	 * queue that exists.
	 */
	boolean launchOnCreation = true;

	public DynamicStatsACDMonitor(AgentACDMonitor monitor, int queueID,
			int accountID, TimeZone timeZone, String databaseServiceName) {
		this(monitor, queueID, accountID, timeZone, databaseServiceName, true);
	}

	/**
	 * With clearMembers false, the superclass members are kept even when monitor is null or this.
	 */
	public DynamicStatsACDMonitor(AgentACDMonitor monitor, int queueID,
			int accountID, TimeZone timeZone, String databaseServiceName, boolean clearMembers) {
		super(monitor, queueID, accountID, timeZone, databaseServiceName);
		// if there is no agentsMonitor specified, this is a new
		// monitor and its members are cleared.
		if (clearMembers && (monitor == null || monitor == this)) {
			clearMembers();
		}
	}

	/**
	 * Has no agents monitor and queue ID 0, so its members are cleared unconditionally.
	 */
	public DynamicStatsACDMonitor(int accountID,
			TimeZone timeZone, String databaseServiceName) {
		super(null, 0, accountID, timeZone, databaseServiceName);
		clearMembers();
	}

	/**
	 * Leaves the factory and the inherited calls, waiting and agentsByName references null.
	 */
	public void clearMembers() {
		setFactory(null);
		calls = null;
		waiting = null;
		agentsByName = null;
	}

	public static void main(String args[]) {
	}

	/**
	 * Passes force false, so the account's autoCreate setting decides.
	 */
	public static Queue makeOrderlyQ(String databaseServiceName,
			String queueName, int accountID) {
		return makeOrderlyQ(databaseServiceName, queueName, accountID, false);
	}

	public static Queue makeOrderlyQ(String databaseServiceName,
			String queueName, int accountID, boolean force) {
		// Returns null on every refusal; a name like "sales: east" is rejected because it contains
		// ": ".
		if (queueName == null || queueName.indexOf(": ") != -1) {
			slog.severe("Invalid queue name: " + queueName);
			return null;
		}
		if ("IGNOREME".equals(queueName)) {
			slog.severe(
					"Attempt to create queue IGNOREME for account " + accountID);
			return null;
		}
		Account account = Account.get(accountID);
		if (account == null) {
			slog.severe("Could not get account for accountID" + accountID
					+ " db " + databaseServiceName);
			return null;
		}
		// Only autoCreate 0 blocks creation, and force overrides it; values 1 and 2 both allow it.
		if (account.hasAutoCreate() == 0 && !force) {
			slog.info("Not creating queue " + queueName + " as account " + accountID
					+ " not set to autoCreate");
			return null;
		}
		slog.info("Creating new queue " + queueName);
		Helper.stack(slog);
		QueueFactory qf = (QueueFactory) DatabaseObjectFactory
				.getDatabaseObjectFactory(Queue.class);
		Queue q = qf.create(queueName, accountID);
		Queue.sFactory.clearQueues(accountID);
		return q;
	}

	// WARNING: this function may return -1!
	@Override
	public int getACDQueueID(String databaseServiceName, String queueName,
			int accountID, int parentID) {
		slog.info("Getting ACD Queue ID for " + queueName + " " + parentID);
		// The cache key joins account and name; account 12, queue "support" gives "12.support". A
		// hit returns without calling the superclass or creating anything.
		Integer cand = (Integer) statsQueueIDByAccountAndName
				.get(accountID + "." + queueName);
		if (cand != null)
			return cand.intValue();
		if ("IGNOREME".equals(queueName))
			return -1;

		int ret = super.getACDQueueID(databaseServiceName, queueName, accountID,
				parentID);

		slog.info("DynamicStatsACDMonitor.getACDQueueID called.");

		// only OrderlyQ queues that dont exist are made; queues with a
		// parent id are not created here.
		if (parentID <= 0 && parentID != -30
				&& !checkOrderlyQExistence(databaseServiceName, queueName, accountID)) {
			// Runs only for parentID 0 or below, excluding -30; parentID 5 skips it. Its result is
			// ignored, and ret is still the superclass value.
			makeOrderlyQ(databaseServiceName, queueName, accountID);
		}
		return ret;
	}

	// returns true if the queue exists (or is a reserved name for an account
	// with autoCreate 2), false otherwise.
	public static boolean checkOrderlyQExistence(String databaseServiceName,
			String queueName, int accountID) {
		Account account = Account.get(accountID);
		// With autoCreate 2, reserved names count as existing, so getACDQueueID never creates
		// them.
		if (account != null && account.hasAutoCreate() == 2
				&& QueueFactory.reservedNames.contains(queueName))
			return true;
		Queue queue = Queue.getByNameAndAccountID(queueName, accountID);
		if (queue == null)
			return false;
		return true;
	}

	@Override
	public void handleManagerEvent(ManagerEvent e) {
		if ("QueueParams".equals(e.getType())) {
			String queueName = e.getValue("Queue");
			// The set already ignores duplicates; the contains check only skips the add.
			if (!queueNames.contains(queueName))
				queueNames.add(e.getValue("Queue"));
		} else if ("QueueStatusComplete".equals(e.getType())) {
			Account account = Account.get(getAccountID());
			if (account == null) {
				log.severe("Null account! Returning");
				return;
			}
			// Locks the account, which is also the object Driver.init installs as its synch.
			synchronized (account) {
				// Detaching here means only the first completed status listing from this client
				// builds queues.
				e.getClient().removeManagerEventListener(this);
				setClient2(e.getClient());
				makeQueuesFromList();
			}
		}
	}

	/**
	 * Uses this monitor's own databaseServiceName and accountID.
	 */
	public int getACDQueueID(String queueName, int parentID) {
		return getACDQueueID(databaseServiceName, queueName, accountID, parentID);
	}

	public void makeQueuesFromList() {
		log.info(accountID + " Queues: " + queueNames);
		Iterator it = queueNames.iterator();
		while (it.hasNext()) {
			String queueName = it.next().toString();
			// Each queue has its own try, so one failure is logged and the loop goes on.
			try {
				log.info("ACD Queue ID is " + getACDQueueID(queueName));
				if (launchOnCreation && getClient2() != null) {
					ManagerSettings settings = (ManagerSettings) getClient2()
							.getSettings();
					// q is null when the queue neither existed nor was created, for example when
					// autoCreate is 0; then no exec is made.
					Queue q = Queue.getByNameAndAccountID(queueName, accountID);
					if (q != null) {
						log.info(
								"Creating exec from settings " + settings);
						QueueExec.getOrCreateExec(Account.get(q.getAccountID()),
								q.getID(), q.getName());
					}
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Could not create queue " + queueName, e);
			}
		}
	}

	/** The client we are monitoring if we want to make queue execs. */
	ManagerClient client;

	/**
	 * Null until a QueueStatusComplete event has been handled.
	 */
	public ManagerClient getClient2() {
		return client;
	}

	public void setClient2(ManagerClient client) {
		this.client = client;
	}

}
