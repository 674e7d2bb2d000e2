/*
 * Runs a background service thread that waits for the database, does one-time start-up work, and
 * then, every cycle, finds the active, pending or testing accounts that have a manager username.
 * It starts one ExecAccountReader per account through the shared executor. It records those
 * readers in a static map keyed by account ID and flags readers whose accounts have left the query
 * to stop. The per-account read(Account) method checks the account's manager connection, launches
 * a QueueExec or ShellMonitor for each queue, and activates pending accounts once they have enough
 * calls today. A static ready flag, set from the agent count, gates the work, and a scheduler
 * heartbeat is watched for stalls.
 */
package com.evdelix.phonedeployment;

import com.evdelix.acd.factory.ACDFactoryHelper;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.base.Settings;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlyq.general.EmailWarner;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.AccountFactory;
import com.evdelix.orderlyq.main.AsteriskDriver;
import com.evdelix.orderlyq.main.DynamicStatsACDMonitor;
import com.evdelix.orderlyq.main.LoggerManager;
import com.evdelix.orderlyq.main.Queue;
import com.evdelix.orderlyq.main.QueueExec;
import com.evdelix.orderlyq.main.QueueFactory;
import com.evdelix.orderlyq.main.ShellMonitor;
import com.evdelix.orderlyq.main.TodaySource;
import com.evdelix.orderlyq.messaging.Updater;
import com.evdelix.orderlyq.messaging.Warner;
import com.evdelix.orderlyq.realtime.ActiveMember;
import com.evdelix.orderlyq.realtime.ActiveMemberFactory;
import com.evdelix.orderlyq.realtime.ActiveXML;
import com.evdelix.orderlyq.realtime.AutoPauseMember;
import com.evdelix.orderlystats.acd.OrderlyStatsACDFactory;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMember;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMemberFactory;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor;
import com.evdelix.util.DatabaseObjectFactory;
import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This class reads the database and instantiates queues from accounts and
 * kicks them off.
 */

public class ExecLauncher extends Service implements Runnable {

    /**
     * When true, run() calls System.exit(0) after dumping all threads once the scheduler heartbeat
     * is more than 30 seconds old.
     */
    public static boolean exitOnOverrun = false;

    /**
     * Static, so the duplicate-agents email is sent at most once per process, not once per
     * instance.
     */
    public static boolean warnedDupes = false;

    /**
     * Fetched when the instance is constructed; shutdown() calls shutdownNow on this reference,
     * while read() and run() call getExecutorService() again for each submission.
     */
    ExecutorService es = getExecutorService();

    /**
     * Used by the static methods and for enter/leave messages; run() resets its level from
     * LoggerManager on the first cycle.
     */
    public static Logger slog = Logger.getLogger("com.evdelix.phonedeployment.ExecLauncher");

    /**
     * Cleared by shutdown() or by an interrupt of the service thread, which ends the while loop in
     * run().
     */
    boolean loop = true;

    /**
     * When true, System.gc() is requested on every tenth pass of run(), counting passes that were
     * skipped.
     */
    public static boolean doGC = true;

    /**
     * Static and shared: checkAgents() sets it false when there are too many agents, and run() and
     * read() then do no account work.
     */
    public static boolean ready = true;

    public static boolean doWarner = true;

    /**
     * Created at the start of run(); its lastRun value is the heartbeat that run() compares
     * against the clock.
     */
    ScheduleChecker sc;

    /**
     * lastRun stays -1 until periodic() is first called, and run() only tests for staleness after
     * that, so a scheduler that never fires raises no alarm.
     */
    public class ScheduleChecker implements Schedulable {
	long lastRun = -1;

	public void periodic() {
	    lastRun = System.currentTimeMillis();
	}
    }

    /**
     * Every access is synchronized on the map itself; read() adds and removes entries, while
     * stopAll() stops readers but leaves their entries in place.
     */
    static TIntObjectHashMap<ExecAccountReader> launchersByAccountID = new TIntObjectHashMap<ExecAccountReader>();

    boolean warned = false;

    public static boolean testing = false;

    /**
     * Length of the first sleep in run(); run() sets it to -1 afterwards, so later passes sleep
     * 10000 ms. Being static, it is not restored for a later instance.
     */
    public static long initSleep = 10000l;

    Thread thread;

    ArrayList bindings;

    ArrayList acceptors = new ArrayList();

    /**
     * Guarded by its own monitor so that account.activate() is reached at most once per account ID
     * in this process, even with concurrent reads.
     */
    static HashSet<Integer> activatedAccounts = new HashSet<Integer>();

    /**
     * Wraps read() so that doing is true while a read pass is in progress.
     */
    public class AssignerReader implements Runnable {
	public void run() {
	    doing = true;
	    read();
	    doing = false;
	}
    }

    boolean doing = false;

    int waitcount = 0;

    /**
     * This flag and the next keep onStartUp() from registering factories or loading queues twice
     * on the same instance.
     */
    private boolean madeActiveMemberFactory = false;

    private boolean madeQueueFactory = false;

    /**
     * Accounts handled per read() pass; 0 or less means no limit. With 1, the first account gets a
     * reader and the loop breaks before the second, logging the licence failure.
     */
    public static int maxAccounts = 1;

    /**
     * Agent limit used by checkAgents(); 0 or less disables it. With 2, three agents clear ready.
     */
    public static int maxAgents = 2;

    public static int maxSeats = 0;

    public static int numAgents;

    static Account lastAccount;

    static Account badAccount;

    /**
     * Threshold of today's answered plus unanswered calls for activating a pending account: with
     * 10, an account with 7 calls stays pending and one with 12 is activated.
     */
    static int pendingActivation = 10;

    /**
     * Its postStartUp() is called once, after the first full pass of run().
     */
    public static StartUpListener startUpListener = null;

    /**
     * Always returns true as written; run() only marks start-up as done on true and retries the
     * next pass otherwise.
     */
    public boolean onStartUp() {
	log.info(this + " Running daily kick.");
	QueueExec.kick(log);
	if (!madeActiveMemberFactory) {
	    ActiveMemberFactory aFactory = new ActiveMemberFactory(ActiveMember.class);
	    // One ActiveMemberFactory instance is registered for both member classes, so lookups by
	    // either class share the same instances.
	    DatabaseObjectFactory.registerDatabaseObjectFactory(AutoPauseMember.class, aFactory);
	    DatabaseObjectFactory.registerDatabaseObjectFactory(OrderlyStatsACDMember.class, aFactory);
	    madeActiveMemberFactory = true;
	}
	if (!madeQueueFactory) {
	    log.info("Creating QueueFactory");
	    // the EMailer, started first, may have made it already: one factory serves both
	    QueueFactory qf = Queue.sFactory != null ? Queue.sFactory : new QueueFactory(Queue.class);
	    Queue.sFactory = qf;
	    qf.getAllQueues();

	    madeQueueFactory = true;
	}

	if (ACDFactoryHelper.handleLoggedOff) {
	    log.info("Prepopulating agents.");
	    OrderlyStatsACDFactory.getAllAgents(AutoPauseMember.class, ActiveMember.class);
	    log.info("Done Prepopulating agents.");
	}
	// Runs after prepopulation so that agents loaded from the database are counted.
	checkAgents();
	return true;
    }

    /**
     * Counts ActiveMember instances minus one, clamped at 0. For example, 4 instances give
     * numAgents 3, which with maxAgents 2 sets ready to false; 3 instances give 2, which is
     * allowed.
     */
    public static void checkAgents() {
	ActiveMemberFactory aFactory = (ActiveMemberFactory) ActiveMemberFactory
		.getDatabaseObjectFactory(ActiveMember.class);
	numAgents = aFactory.getInstances().size() - 1;
	if (numAgents < 0) {
	    numAgents = 0;
	}

	if (maxAgents > 0 && numAgents > maxAgents) {
	    slog.info("Too many agents: " + numAgents + "/" + maxAgents);
	    ready = false;
	} else {
	    slog.info("Agents OK");
	    ready = true;
	}
    }

    public boolean isRunning() {
	return this.loop;
    }

    public static ExecLauncher getInstance() {
	return (ExecLauncher) OrderlyCalls.getService("execLauncher");
    }

    public static ExecLauncher getInstance(Settings settings) {
	return getInstance(settings, true);
    }

    public static ExecLauncher getInstance(Settings settings, boolean reuse) {
	return (ExecLauncher) getInstance(ExecLauncher.class, settings, reuse);
    }

    public static ExecLauncher getInstance(String name) {
	return (ExecLauncher) getInstanceByName(name);
    }

    /**
     * loop is cleared before the interrupt so that run() exits whether the interrupt lands in a
     * sleep or elsewhere. init() must have run first, because thread is dereferenced here.
     */
    public void shutdown() {
	loop = false;
	thread.interrupt();
	es.shutdownNow();

	clean();
    }

    public void clean() {

    }

    public void init() {
	loop = true;
	thread = new Thread(this);
	thread.start();
    }

    public ExecLauncher(Settings settings) {
	super(settings);
	this.settings = settings;
    }

    /**
     * Calls read with throwException true, so connection failures come back as "ERROR: message"; a
     * false result (purging, no driver, no queues, queue failure) gives plain "ERROR". The
     * password is masked in the log line.
     */
    public String test(Account account) {
	try {
	    slog.info("Testing " + account.getID() + " " + account.getManagerIPAddress() + ":"
		    + account.getManagerPort() + " " + account.getManagerUsername() + ","
		    + "****" + "," + account.useSSL());

	    if (!read(account, true)) {
		return "ERROR";
	    }
	    return "SUCCESS";
	} catch (Exception e) {
	    slog.log(Level.WARNING, "Error while launching ManagerClient for account " + account.getAccount(), e);
	    return "ERROR: " + e.getMessage();
	}
    }

    /**
     * The flag set here is what read() checks to clear the message once a later connection
     * succeeds.
     */
    private static void connectionWarn(Account account) {
	slog.info("ConnectionWarn");
	Account.sendMessage(account.getID(), "<b>WARNING:</b> " + Helper.productName
		+ " could not connect to your PBX.<br>Please contact your systems administrator.", "2");
	account.setWarnedConnection(true);
    }

    /**
     * Locks on the account so that two reads of the same account run one after the other; errors
     * are logged and swallowed, giving false.
     */
    public boolean read(Account account) throws Exception {
	synchronized (account) {
	    return read(account, false);
	}
    }

    public ShellMonitor makeShellMonitor(Queue queue) {
	queue.getACDQueueID();
	return new ShellMonitor(queue.getName());
    }

    /**
     * account must not be null, because isPurging() is called on it; the null test only affects
     * which logger is used. Returns true once the queues have been processed, including for a
     * pending account below the activation threshold.
     */
    @SuppressWarnings("deprecation")
    private boolean read(Account account, boolean throwException) throws Exception {

	Logger log = ExecLauncher.slog;
	if (account != null && account.getLogger() != null) {
	    log = account.getLogger();
	}

	slog.info(this + " Entering ExecLauncher Read Method: " + account);

	lastAccount = account;
	if (account.isPurging()) {
	    log.info("Account " + account + " is stil purging.");
	    return false;
	}

	try {
	    ManagerClient mc = null;
	    try {
		AsteriskDriver driver = (AsteriskDriver) account.getDriver();
		if (driver == null) {
		    log.info("Null driver!");
		    return false;
		}
		log.info("Getting managerClient for " + account);
		mc = driver.getAndCheckManagerClient();
		if (mc == null) {
		    throw new IOException("No manager client - exiting loop.");
		}
		if (!mc.isConnected()) {
		    throw new IOException("Manager client is not connected!");
		}
		// Set before any queue work so that manager actions issued during launching use this
		// timeout.
		mc.setActionTimeout(10000);
		// A good connection undoes connectionWarn(): the flag and the account message are cleared.
		if (account.isWarnedConnection()) {
		    log.info("Clearing warning on account.");
		    account.setWarnedConnection(false);
		    account.clearMessage("");
		}

		log.info(account + " Manager client is " + mc.getName());

		// Looks for a ReloadLauncher already bound to this account ID among the client's
		// listeners, so repeated reads do not create a second one. The new object is not stored
		// here.
		if (account.hasAutoCreate() != 0 && mc != null && mc.getEventListeners() != null) {
		    Set listenersCopy = null;
		    Iterator it = mc.getEventListeners().iterator();
		    boolean hasReloadLauncher = false;
		    while (it.hasNext()) {
			Object obj = it.next();
			if (obj instanceof ReloadLauncher) {
			    ReloadLauncher rl = (ReloadLauncher) obj;
			    if (rl.account != null && rl.account.getID() == account.getID()) {
				hasReloadLauncher = true;
				break;
			    }
			}
		    }
		    if (!hasReloadLauncher) {
			new ReloadLauncher(mc, account, log);
		    }
		}

		ArrayList<Queue> queues = Account.getQueues(account.getID());
		int count = 0;
		if (queues != null && queues.size() != 0) {
		    Iterator<Queue> it = queues.iterator();
		    int callsCount = 0;
		    boolean hasInbound = false;
		    boolean hasOutbound = false;
		    while (it.hasNext()) {
			Queue queue = it.next();
			// Rechecked for every queue, so a purge that starts part-way through stops launching
			// and returns false.
			if (account.isPurging()) {
			    return false;
			}
			try {
			    count++;

			    int queueID = queue.getID();
			    String queueName = queue.getName();

			    // Queues named INBOUND and OUTBOUND only set flags; no exec or monitor is started
			    // for them.
			    if ("INBOUND".equals(queueName)) {
				hasInbound = true;
			    } else if ("OUTBOUND".equals(queueName)) {
				hasOutbound = true;
			    } else {
				log.info("Model: " + queue.getPhoneModel());
				// Queues with phone model 26 get a ShellMonitor instead of a QueueExec.
				if (queue.getPhoneModel() == 26) {
				    log.info("Shell queue " + queue + " found.");

				    // Only logged; processing continues with the driver as it is.
				    if (driver == null || !driver.isReady()) {
					log.info("Driver not ready!");
				    }

				    // An existing monitor is reused. A new one is prepared by the driver and
				    // registered with the account before populateAgents fills it from the manager
				    // client.
				    ShellMonitor sm = (ShellMonitor) QueueExec.getQueueInfo(queue.getID());
				    if (sm != null) {
					log.info("Found shell monitor " + sm);
				    } else {
					log.info("Preparing shell monitor " + queue.getName());
					sm = makeShellMonitor(queue);
					sm.setLogger(log);
					driver.prepareShellMonitor(sm, queue);
					account.registerShellMonitor(queue.getName(), sm);
					sm.populateAgents(mc);
				    }
				} else {
				    log.info(account + " Launching: " + queueID);
				    QueueExec exec = launch(queue, account);
				    log.info(account + " End launch: " + queueID);
				    // Call totals are gathered only for pending accounts, for the activation check
				    // below.
				    if (account.isPending() && !"INBOUND".equals(queueName)
					    && !"OUTBOUND".equals(queueName)) {
					callsCount += exec.getAnsweredCalls();
					callsCount += exec.getUnansweredCalls();
				    }
				}
			    }
			} catch (Exception e) {
			    log.log(Level.WARNING,
				    "Error while launching queue for user " + account.getID(), e);
			    return false;
			}
		    }
		    // If the threshold is reached, the ID is added to activatedAccounts under its lock; a
		    // later read that finds the ID already there returns without calling activate() again.
		    if (account.isPending()) {
			log.info("Pending account " + account + " has had " + callsCount + " calls today.");
			if (callsCount < pendingActivation) {
			    return true;
			} else {
			    synchronized (activatedAccounts) {
				if (activatedAccounts.contains(account.getID())) {
				    return true;
				} else {
				    activatedAccounts.add(account.getID());
				}
			    }

			}
			log.info("Activating account " + account);
			account.activate();
		    }
		    return true;
		}
		// Reached when the queue list is null or empty; control falls through to return false.
		log.log(Level.WARNING, "No queues found for account " + account.getID());
	    } catch (NullPointerException npe) {
		log.log(Level.SEVERE, "NullPointer in SQL", npe);

		connectionWarn(account);
		if (throwException) {
		    throw npe;
		}
	    } catch (IOException ioe) {
		// Logs only the exception message, not the stack trace.
		log.log(Level.SEVERE, "IO Exception:", ioe.getMessage());
		connectionWarn(account);
		if (throwException) {
		    throw ioe;
		}
	    } catch (Exception e) {
		log.log(Level.INFO, "Error in ExecLauncher", e);
		connectionWarn(account);
		if (throwException) {
		    throw e;
		}
	    }

	} finally {
	    slog.info("Leaving ExecLauncher read: " + account);
	}

	return false;
    }

    /**
     * The exec is looked up or created by account, queue ID and queue name, so repeated reads
     * reuse the same QueueExec.
     */
    public static QueueExec launch(Queue queue, Account account) throws UnknownHostException {
	AsteriskDriver driver = (AsteriskDriver) account.getDriver();
	QueueExec exec = QueueExec.getOrCreateExec(account, queue.getID(), queue.getName());
	if (exec != null && exec.log != null) {
	    exec.log.info("Launched exec: " + exec);
	}
	return exec;
    }

    /**
     * Runs the same account query as read(), ordered by id, and stops both reader and account for
     * each account that has a reader. The map entries stay, so a later read() will not create new
     * readers for them.
     */
    public static void stopAll() {

	slog.info("Entering ExecLauncher stopAll() ");

	try {
	    String whereStr = " (status='C' or status='Pending')";
	    if (testing) {
		whereStr = " status='Testing'";
	    }
	    whereStr += " and managerusername is not null ";
	    Collection<Account> accounts = Account.getMany(whereStr, " id asc");

	    Iterator<Account> it = accounts.iterator();
	    while(it.hasNext()) {
		Account account = it.next();

		synchronized (launchersByAccountID) {
		    ExecAccountReader accountReader = (ExecAccountReader) launchersByAccountID.get(account.getID());
		    if (accountReader == null)
			continue;
		    accountReader.stop();
		    account.stop();
		}

	    }

	} catch (NullPointerException npe) {
	    slog.log(Level.SEVERE, "NullPointer in SQL", npe);

	} catch (Exception e) {
	    slog.log(Level.SEVERE, "Error in ExecLauncher", e);

	} finally {
	    slog.info("Leaving ExecLauncher stopAll() ");

	}
    }

    /**
     * Each pass builds the set of listed account IDs, creates and submits missing readers, and
     * then retires readers whose IDs were not listed.
     */
    public void read() {

	log.info(this + " Entering ExecLauncher Read Method");
	if (!ready)
	    return;

	try {

	    String whereStr = " (status='C' or status='Pending')";
	    if (testing) {
		whereStr = " status='Testing'";
	    }

	    whereStr += " and managerusername is not null ";
	    Collection<Account> accounts = Account.getMany(whereStr);

	    int accountID = -1;
	    Set<Integer> validAccountIDs = new HashSet<Integer>();
	    Iterator<Account> accountsIt = accounts.iterator();
	    int counter = 0;
	    while(accountsIt.hasNext()) {
		// Checked before counter is incremented, so exactly maxAccounts accounts are processed
		// before the break.
		if (maxAccounts>0 && counter>=maxAccounts) {
		    log.warning("Failed licence check - Too Many Accounts");
		    Helper.stack(log);
		    break;
		}
		if (!ready) {
		    log.warning("Not ready - continuing");
		    continue;
		}
		counter++;

		Account account = null;
		try {
		    account = accountsIt.next();
		    accountID = account.getID();

		    int p = 1;

		    // Recorded before the reader is created, so a listed account keeps any existing reader
		    // even if this step fails.
		    validAccountIDs.add(account.getID());

		    log.info("For account: " + account);

		    // Launch reader here.

		    ExecAccountReader accountReader = null;
		    boolean launchReader = false;
		    // The decision is made under the map lock, but the executor submission happens after
		    // the lock is released.
		    synchronized (launchersByAccountID) {
			accountReader = (ExecAccountReader) launchersByAccountID.get(account.getID());
			launchReader = false;
			if (accountReader == null) {
			    log.info("Creating new account reader");
			    accountReader = new ExecAccountReader(account);
			    launchersByAccountID.put(account.getID(), accountReader);
			    launchReader = true;
			}
		    }
		    if (launchReader) {
			ExecutorService es = getExecutorService();
			es.execute(accountReader);
		    }
		    // Spaces reader starts 500 ms apart; an interrupt here ends in the catch below and
		    // sends the PBX warning.
		    Thread.sleep(500);
		} catch (Exception e) {
		    log.log(Level.WARNING, "Error while launching connection for user " + accountID, e);
		    // accountID holds the last ID assigned, and the warning text matches connectionWarn().
		    Account.sendMessage(
			    accountID,
			    "<b>WARNING:</b> "
				    + Helper.productName
				    + " could not connect to your PBX.<br>Please contact your systems administrator.",
			    "2");
		    if (account != null)
			account.setWarnedConnection(true);
		}

	    }

	    // Now loop over existing accounts and see if any need to be gracefully
	    // terminated.
	    synchronized (launchersByAccountID) {
		// Accounts past the maxAccounts cut-off are not in validAccountIDs, so their readers are
		// retired here as well.
		TIntIterator it = launchersByAccountID.keySet().iterator();
		while (it.hasNext()) {
		    Integer key = it.next();
		    if (!validAccountIDs.contains(key)) {
			ExecAccountReader accountReader = (ExecAccountReader) launchersByAccountID.get(key);
			// Removing through the iterator keeps the iteration valid while the map is changed.
			it.remove();
			log.info("Gracefully terminating reader for account " + key);
			accountReader.running = false;
		    }
		}
	    }

	} catch (NullPointerException npe) {
	    log.log(Level.SEVERE, "NullPointer in SQL", npe);

	} catch (Exception e) {
	    log.log(Level.SEVERE, "Error in ExecLauncher", e);

	} finally {
	    log.info("Leaving ExecLauncher read() ");

	}
    }

    /**
     * Walks from the named logger up through its parents, reading each handler array; no handler
     * is modified.
     */
    public void initLogger() {
	Logger logger = Logger.getLogger("RootLogger");
	while (logger != null) {
	    Handler[] hh = logger.getHandlers();

	    for (int i = 0; i < hh.length; i++) {
		Handler h = hh[i];
	    }
	    logger = logger.getParent();
	}
    }

    /**
     * Blocks until the database service lookup returns non-null, retrying every 10000 ms, so run()
     * does nothing before the database is available.
     */
    public void dbCheck() {
	DatabaseService db = null;
	boolean checked = false;
	while (!checked) {
	    try {
		log.info("Checking database.");
		db = (DatabaseService) (Object) OrderlyCalls.getService(Helper.dbName);
		if (db != null) {
		    checked = true;
		    break;
		}
	    } catch (Exception e) {
		log.log(Level.WARNING, "Could not connect to database: " + e.getMessage());
	    }
	    log.info("Sleeping.");
	    try {
		Thread.sleep(10000);
	    } catch (Exception e1) {
		log.log(Level.WARNING, "Exception while sleeping", e1);
	    }
	}
    }

    public ExecLauncher() {
    }

    /**
     * Order matters: database wait, heartbeat setup, then a loop of sleep, start-up once, read
     * pass, Warner once, duplicate check, first-pass logger levels, watchdog and periodic GC.
     */
    @Override
    public void run() {
	dbCheck();
	sc = new ScheduleChecker();
	new Scheduler(log, sc, 10000);
	boolean populated = false;
	boolean firstTime = true;
	int lc = 0;
	while (loop) {
	    lc++;
	    // Priority 3 is below Thread.NORM_PRIORITY (5), and it is set again on every pass.
	    Thread.currentThread().setPriority(3);
	    try {

		if (initSleep > 0) {
		    log.info("Init Sleeping. " + initSleep);
		    Thread.sleep(initSleep);
		    ExecLauncher.setInitSleep(-1);
		} else {
		    log.info("Regular Sleeping.");
		    Thread.sleep(10000);
		}
		if (!ready) {
		    log.info("Not ready");
		    continue;
		}

		if (!populated) {
		    // A false result leaves populated unset, so start-up is retried on the next pass.
		    if (!onStartUp()) {
			log.info("Problem on start up.");
			continue;
		    } else {
			populated = true;
		    }
		}

		if (ready)
		    read();

		// The Warner is submitted at most once per instance and only while doWarner is true.
		if (!warned && doWarner) {
		    log.info("Starting Warner");
		    ExecutorService es = getExecutorService();
		    Warner warner = new Warner();
		    es.execute(warner);
		    warned = true;
		}

		// A failure here is logged and does not end the pass.
		try {
		    OrderlyStatsACDMemberFactory acdFactory = (OrderlyStatsACDMemberFactory) DatabaseObjectFactory
			    .getDatabaseObjectFactory(OrderlyStatsACDMember.class);
		    if (acdFactory.hasDupes && !warnedDupes) {
			EmailWarner warner = new EmailWarner();
			warner.warn("Duplicate agents detected!");
			warnedDupes = true;
		    }
		} catch (Exception e) {
		    log.log(Level.WARNING, "Exception while checking for dupe agents", e);
		}
		if (firstTime) {
		    firstTime = false;
		    if (startUpListener != null)
			startUpListener.postStartUp();

		    // level is read once; the calls after it fetch the LoggerManager level again for the
		    // remaining loggers.
		    Level level = LoggerManager.getLevel();
		    if (level.equals(Level.WARNING)) {
			slog.warning("Setting system loggers to Warning only");
		    }

		    slog.setLevel(LoggerManager.getLevel());
		    OrderlyStatsACDMonitor.slog.setLevel(LoggerManager.getLevel());
		    Account.slog.setLevel(LoggerManager.getLevel());
		    QueueExec.slog.setLevel(LoggerManager.getLevel());
		    Scheduler.slog.setLevel(LoggerManager.getLevel());

		    Helper.log.setLevel(LoggerManager.getLevel());
		    Queue.slog.setLevel(LoggerManager.getLevel());

		    Updater.log.setLevel(LoggerManager.getLevel());
		    ActiveXML.slog.setLevel(LoggerManager.getLevel());

		    ExecAccountReader.log.setLevel(level);
		    DynamicStatsACDMonitor.slog.setLevel(level);
		    DatabaseObjectFactory.log.setLevel(level);
		    AccountFactory.log.setLevel(level);
		    TodaySource.log.setLevel(level);
		}

		long now = System.currentTimeMillis();
		// For example, if lastRun was 40 seconds ago, 40000 > 30000, so every thread is dumped
		// with its lock details and stack. This repeats on each pass while the heartbeat stays
		// stale.
		if (sc.lastRun != -1 && (now - sc.lastRun) > 30000) {
		    log.severe("Scheduled tasks not running!");

		    ThreadMXBean mbean = ManagementFactory.getThreadMXBean();

		    ThreadInfo[] infos = mbean.dumpAllThreads(true, true);
		    for (int i = 0; i < infos.length; i++) {
			ThreadInfo info = infos[i];
			log.severe("---------------------\nThread is: " + info + " " + info.getLockName() + " "
				+ info.getLockOwnerName() + " " + info.getLockOwnerId());
			StringBuffer ret = new StringBuffer();
			for (StackTraceElement ste : info.getStackTrace()) {
			    ret.append("\n\t");
			    ret.append(ste);
			}
			log.severe("Stack trace: " + ret);
		    }
		    if (exitOnOverrun) {
			log.severe("Exiting system");
			System.exit(0);
		    }
		}

		// lc is incremented before any continue, so passes skipped while not ready also count
		// toward the every-tenth GC.
		if (doGC && lc % 10 == 0) {
		    log.info("Collecting garbage.");
		    System.gc();
		}
	    } catch (InterruptedException ie) {
		loop = false;
	    } catch (Exception e) {
		log.log(Level.SEVERE, "Error in main execLauncher loop!", e);
	    }
	}
	log.severe("LEAVING ASSIGNERLAUNCHER RUN");
    }

    /**
     * The InetSocketAddress constructor tries to resolve the host; the port only satisfies the
     * constructor. An unresolved host gives null, otherwise the numeric address string is
     * returned.
     */
    public static String ipAddressFromHost(String host) {
	int port = 5038;
	InetSocketAddress sa = new InetSocketAddress(host, port);
	if (sa.isUnresolved()) {
	    return null;
	}
	return sa.getAddress().getHostAddress();
    }

    /**
     * Resolves the host named by the pbx.host system property and prints its address and the
     * socket address.
     */
    public static void main(String[] args) {
	String host = System.getProperty("pbx.host", "pbx.example");
	int port = 5038;
	InetSocketAddress sa = new InetSocketAddress(host, port);
	System.out.println("Address: " + sa.getAddress().getHostAddress());
	System.out.println(sa);
    }

    /**
     * A positive value set while run() is looping makes the next pass sleep that long once before
     * returning to 10000 ms.
     */
    public static void setInitSleep(long sleep) {
	slog.info("Setting initSleep to " + sleep);
	initSleep = sleep;
    }

}
