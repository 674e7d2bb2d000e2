package com.evdelix.orderlyq.main;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.factory.CallerFactory;
import com.evdelix.acd.factory.CallerFactoryDecorator;
import com.evdelix.acd.factory.CallerFactoryImpl;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlyq.realtime.ActiveFactory;
import com.evdelix.orderlyq.realtime.AutoPauseMember;
import com.evdelix.orderlystats.acd.OrderlyStatsACDFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A driver is an abstraction for the components that control queueing for
 * a given account.
 */
public abstract class Driver {
	Logger log = Logger.getLogger("Driver");
	CallerFactory unsafeFactory = null;
	ActiveFactory unsafeActiveFactory = null;
	OrderlyStatsACDFactory unsafeOrderlyStatsACDFactory = null;

	/**
	 * Returns the factory without synchronizing. If it is still null,
	 * createFactory is called first.
	 */
	public CallerFactory getUnsafeFactory() {
		if (unsafeFactory == null)
			unsafeFactory = createFactory();
		return unsafeFactory;
	}

	public ActiveFactory getUnsafeActiveFactory() {
		if (unsafeActiveFactory == null)
			createFactory(); // this value is set by the create function
		return unsafeActiveFactory;
	}

	public OrderlyStatsACDFactory getUnsafeOrderlyStatsACDFactory() {
		return unsafeOrderlyStatsACDFactory;
	}

	/** object to synch on when performing multi-threaded operations. */
	Object synch = "INITSYNCH";

	public Object getSynch() {
		return synch;
	}

	public void setSynch(Object synch) {
		this.synch = synch;
	}

	private void setAllowAgentCreate(int hasAutoCreate) {
		CallerFactory factory = unsafeFactory;
		while (factory instanceof CallerFactoryDecorator)
			factory = (CallerFactory) ((CallerFactoryDecorator) factory)
					.getFactory();
		log.info("Inner factory is " + factory);
		if (factory instanceof OrderlyStatsACDFactory) {
			log.info("Innter factory is an OrderlyStatsACDFactory");
			OrderlyStatsACDFactory osFactory = (OrderlyStatsACDFactory) factory;
			osFactory.setAllowAgentCreate(hasAutoCreate);
		}
	}

	/** called when a new day starts; resets the stats of every agent. */
	public void onNewDay(Date today) {
		log.info(this + " On New Day");
		synchronized (synch) {
			try {
				Collection<ACDMember> agents = unsafeFactory.getAgentsByName()
						.values();
				Iterator<ACDMember> it = agents.iterator();
				while (it.hasNext()) {
					ACDMember agent = it.next();
					log.info("New day for " + agent.getName());
					agent.getMemberStats().reset();
				}
			} catch (Exception e) {
				log.log(Level.WARNING, "Exception in account.onNewDay: ", e);
			}
		}
	}

	/** The logger to be used. */
	public Logger getLogger() {
		return log;
	}

	public void setLogger(Logger log) {
		this.log = log;
	}

	/** the account this driver serves */
	protected Account account;

	/** Create the factory for this driver. */
	protected CallerFactory createFactory() {
		synchronized (synch) {
			if (unsafeFactory != null)
				return unsafeFactory;
			CallerFactory innerFactory = null;
			if (hasOrderlyStats) {
				if (account.hasAgentBar() > 0) {
					if (account.hasAutoPause() > 0) {
						log.info(" Creating ActiveFactory with AutoPause");
						unsafeActiveFactory = new ActiveFactory(
								account.getID(), Helper.dbName,
								AutoPauseMember.class);
						unsafeOrderlyStatsACDFactory = unsafeActiveFactory;
						innerFactory = unsafeOrderlyStatsACDFactory;
					} else {
						log.info(" Creating ActiveFactory");
						unsafeActiveFactory = new ActiveFactory(
								account.getID(), Helper.dbName);
						unsafeOrderlyStatsACDFactory = unsafeActiveFactory;
						innerFactory = unsafeOrderlyStatsACDFactory;
					}
				} else {
					log.info(" Creating OrderlyStatsACDFactory");
					unsafeOrderlyStatsACDFactory = new OrderlyStatsACDFactory(
							account.getID(), Helper.dbName);
					innerFactory = unsafeOrderlyStatsACDFactory;
				}
			} else
				innerFactory = new CallerFactoryImpl();
			innerFactory.setSynch(synch);

			return innerFactory;
		}
	}

	/**
	 * Initialize the driver for the given account: synchronize on the account,
	 * create the factory, give it the account logger and pass on the account's
	 * auto-create setting.
	 */
	public void init(Account account) throws Exception {
		setSynch(account);
		this.account = account;
		this.log = account.getLogger();
		synchronized (synch) {
			unsafeFactory = createFactory();
			log.info("Setting factory logger.");
			Logger factoryLogger = LoggerManager.getLogger(account.getID());
			factoryLogger.info("Logger is this ");
			unsafeFactory.setLogger(factoryLogger);
			factoryLogger.info("Done set.");

			setAllowAgentCreate(account.hasAutoCreate());
		}
	}

	/** Return whether this driver is ready or not. */
	abstract public boolean isReady();

	/**
	 * Create the driver ACD monitor object specific for this driver, based on
	 * the given monitor object.
	 */
	abstract public ACDMonitor createDriverACDMonitor(ACDMonitor monitor,
			String queueName, Queue queue) throws IOException;

	/** cleanly shut down the driver */
	abstract public void shutdown();

	/** Prepare the given shell monitor for the given queue. */
	abstract public void prepareShellMonitor(ShellMonitor m, Queue q);

	/** clean up and get rid of extraneous members of the callerFactory. */
	abstract public void purge();

	/**
	 * Whether createFactory makes OrderlyStats factories.
	 */
	boolean hasOrderlyStats = true;

}
