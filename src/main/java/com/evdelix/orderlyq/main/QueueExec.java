/*
 * Runs one call queue for an account and keeps a static registry that holds one QueueExec per
 * queue id. getOrCreateExec builds an exec by instantiating execClass, calling create, setting the
 * account and running init. init chains setUp, mainSetUp and initListener to load the queue and
 * build a stats-backed driver monitor plus a QueueInfoACDListener, then starts a Scheduler that
 * calls periodic every periodicInterval milliseconds. Most counts and call figures are delegated
 * to the listener, with fixed defaults when it is null. purge takes this down again, and static
 * helpers turn queue ids into check-digit codes and delete expired phone rows.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.AgentNotCreatedException;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitorDecorator;
import com.evdelix.acd.queue.AsteriskAgentACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.base.Purgeable;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlystats.acd.OrderlyStatsACDFactory;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor;
import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class QueueExec implements Purgeable, Schedulable, QueueInfo, TodayListener
{
	/**
	 * Registry keyed by queue id and shared by all instances; entries are QueueExec or
	 * ShellMonitor objects, and every access locks the map itself.
	 */
	private static HashMap<Integer, QueueInfo> execs = new HashMap<Integer, QueueInfo>();

	/**
	 * One SHA digest shared by every code computation; MessageDigest keeps internal state, so
	 * getCodeFromQueueId locks it around update and digest.
	 */
	private static MessageDigest md = getMd();

	private static MessageDigest getMd()
	{
		try
		{
			return MessageDigest.getInstance("SHA");
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public Account account;

	/**
	 * Lock for periodic; it starts as a shared string constant and is replaced by the account once
	 * setAccount or getAccount assigns one.
	 */
	public Object synch = "QueueExecSynch";
	private boolean measureCallers = true;

	public boolean purging = false;
	
	/**
	 * -1 means not yet computed for the current scheduler tick; periodic resets it each time it
	 * runs.
	 */
	int agentsWorkingCache = -1;
	
	private int agentsLoggedInCache = -1;
	
	/**
	 * Instantiated by reflection through their no-arg constructors, so a subclass can be swapped
	 * in by assigning these before execs or listeners are created.
	 */
	public static Class execClass = QueueExec.class;
	public static Class listenerClass = QueueInfoACDListener.class;

	/**
	 * When true, init starts no Scheduler, so periodic only runs if something else calls it.
	 */
	public static boolean isSim = false;

	/**
	 * Example: with a rate of 10 per minute, 60.0 / 10 gives 6 seconds per place.
	 */
	public double getSecondsPerPlace()
	{
		return 60.0 / getRate();
	}

	public static Date getNow()
	{
		return new Date();
	}

	/**
	 * Every name ever set is also kept in asteriskQueueNames, which only purge clears.
	 */
	public void setAsteriskQueueName(String asteriskQueueName)
	{
		this.asteriskQueueName = asteriskQueueName;
		asteriskQueueNames.add(asteriskQueueName);
	}

	public String getAsteriskQueueName()
	{
		return asteriskQueueName;
	}
	
	/**
	 * Resolves the queue by name within the account and returns its registry entry; it returns
	 * null if either lookup fails.
	 */
	public static QueueInfo getQueueInfo(int accountID, String queueName)
	{
		Queue queue = Queue.getByNameAndAccountID(queueName, accountID);
		if(queue == null) return null;
		else return getQueueInfo(queue.getID());
	}

	int id;

	protected Queue queue;

	String asteriskQueueName;

	/**
	 * Scheduler period in milliseconds (20 seconds).
	 */
	public long periodicInterval = 20 * 1000;

	long startup = new Date().getTime();

	public static Logger slog = Logger.getLogger("com.orderlyq.Assigner");
	public Logger log;
	boolean isDebug = true;

	private boolean scheduled = false;

	private Scheduler scheduler;
	
	static boolean hasOrderlyStats = true;

	boolean nextAlways = true;

	String dataPath;

	public QueueInfoACDListener acdListener;

	TreeSet asteriskQueueNames = new TreeSet();

	int numCounted = 0;

	/**
	 * Locks the account, then the registry, so creation and lookup for one queue id cannot run in
	 * parallel. It returns null for a ShellMonitor entry, a missing or unready driver, a failed
	 * instantiation or a failed init. An existing running exec is reused and gains the new queue
	 * name. A stopped one is removed, its account is purged and null is returned for this call.
	 */
	public static QueueExec getOrCreateExec(Account account, int id, String asteriskQueueName)
	{
		boolean retrieved = true;
		boolean newExec = false;
		if (account == null)
		{
			return null;
		}
		synchronized (account)
		{
			synchronized (execs)
			{
				QueueInfo info = execs.get(new Integer(id));
				if(info instanceof ShellMonitor)
				{
					return null;
				}
				QueueExec exec = (QueueExec)info;
				if (exec == null)
				{
					Driver driver = account.getDriver();
					if (driver == null || !driver.isReady())
					{
						slog.info("Driver not ready: " + driver);
						return null;
					}

					try
					{
						exec = (QueueExec) execClass.newInstance();
					}
					catch (Exception e)
					{
						slog.log(Level.SEVERE, "Error while instatiating QueueExec: " + exec);
						return null;
					}
					
					// The account has to be set before init, because init synchronizes on it.
					exec.create(id, asteriskQueueName);
					exec.account = account;
					boolean success = exec.init();
					if (!success)
					{
						slog.info("Driver set up on exec failed " + exec);
						return null;
					}
					putQueueInfo(id, exec);
					return exec;
				}
				else
				{
					if (exec.isRunning())
					{
						exec.setAsteriskQueueName(asteriskQueueName);
						return exec;
					}
					else
					{
						slog.info(id + "Defunct old exec(" + id + ")");
						// Shut down both the local exec and the account's version.
						exec.safeRemove();
						account.purge();
						exec = null;
						return null;
					}
				}
			}
		}
	}

	protected QueueExec(int id, String asteriskQueueName)
	{
		create(id, asteriskQueueName);
	}

	/**
	 * Used both by the protected constructor and after reflective instantiation, since the no-arg
	 * constructor sets nothing.
	 */
	public void create(int id, String asteriskQueueName)
	{
		setAsteriskQueueName(asteriskQueueName);

		this.id = id;
		slog.info(id + "Created exec " + super.toString() + ":" + this);
	}

	/**
	 * scheduled is set before setUp so isRunning holds while setting up. On success it joins the
	 * account's day changes, runs onNewDay once for the current day and starts the scheduler. On
	 * failure it clears the flag and drops itself from the registry.
	 */
	protected boolean init()
	{
		slog.info(id + " Entering synch 3");
		synchronized (account)
		{
			scheduled = true;
			log = slog;
			log.info("Logger is " + log);
			slog.info(id + "Creating new Exec(" + id + ")");
			log.info("Creating new Exec(" + id + ")");

			if (setUp())
			{
				log.info("Adding to TodaySource");
				account.getTodaySource().addTodayListener(this);
				log.info("Running first day stuff");
				onNewDay(account.getToday());
				if (!isSim)
					scheduler = new Scheduler(this.log, this, periodicInterval);
				Account.refreshControlPanels(queue.getAccountID());
				return true;
			}
			else
			{
				log.info("Could not create exec " + id +
					": No ManagerClient and/or queue " + queue);
				scheduled = false;
				safeRemove();

				return false;
			}
		}
	}

	public QueueExec()
	{
	}

	

	/**
	 * It returns early when the listener already has a monitor under asteriskQueueName. Otherwise
	 * it builds a plain stats monitor if hasAutoCreate() is 0, or a dynamic one if not, and lets
	 * the driver wrap it. The listener is created only once and initialised with the first
	 * monitor; any later monitors are only added. A listener instantiation failure surfaces as
	 * IOException, which mainSetUp turns into false.
	 */
	public boolean initListener() throws IOException
	{		
		synchronized(account)
		{
			ACDMonitor acdMonitor = null;
			log.info("This is "+this+" Name is "+asteriskQueueName+" Listener is "+acdListener);
			if(acdListener != null)
			{
				acdMonitor = acdListener.getUnsafeACDMonitor(asteriskQueueName); 
			}
			if(acdMonitor != null)
			{
				log.info("We already have a monitor and listener.");
				return true;
			}
			ACDMonitor driverACDMonitor = null;
			if(hasOrderlyStats)
			{
				OrderlyStatsACDMonitor monitor;
				if(account.hasAutoCreate() == 0)
				{
					monitor = new OrderlyStatsACDMonitor(null, queue.getID(), queue.getAccountID(), account.getTimeZone(), Helper.dbName);
				}
				else
				{
					monitor = new DynamicStatsACDMonitor(null, queue.getID(), queue.getAccountID(), account.getTimeZone(), Helper.dbName, false);
				}
				driverACDMonitor = account.getDriver().createDriverACDMonitor(monitor, asteriskQueueName, queue);
				acdMonitor = driverACDMonitor;
			}
			log.info("Driver ACDMonitor: " + driverACDMonitor.getClass());
			if(acdMonitor instanceof AgentACDMonitor)
			{
				AgentACDMonitor agentACDMonitor = (AgentACDMonitor) acdMonitor;
				log.info(agentACDMonitor.getClass()+" setting log to "+log);
				agentACDMonitor.setLogger(log);
			}
			if (acdListener == null)
			{
				try
				{
					acdListener = (QueueInfoACDListener) listenerClass.newInstance();
				}
				catch (Exception e)
				{
					log.log(Level.SEVERE, "Error instatiating acdListener", e);
					throw new IOException("Could not create listener.");
				}
				acdListener.init(this, driverACDMonitor);
			}
			acdMonitor.setListener(acdListener);
			
			log.info("Class for Listener: " + driverACDMonitor.getClass());

			acdListener.addACDMonitor(driverACDMonitor);
			log.info("Setting monitor name " + driverACDMonitor + " to " + asteriskQueueName);
			driverACDMonitor.setName(asteriskQueueName);
			log.info("Name is " + driverACDMonitor.getName() + " " + asteriskQueueName);
			slog.info("Log is " + log + " " + log.getName());
	
			log.info("After set up agents is " + getAgents());
	
			return true;
		}
	}

	/**
	 * With no listener, available agents count as 0 but logged-in and working agents count as 1,
	 * so getRate never multiplies by zero.
	 */
	public int agentsAvailable()
	{
		if(acdListener == null) return 0;
		return acdListener.agentsAvailable();
	}
	
	public int agentsLoggedIn()
	{
		if(acdListener == null) return 1;
		synchronized (account)
		{
			this.agentsLoggedInCache = acdListener.agentsLoggedIn();
			return this.agentsLoggedInCache;
		}	
	}

	/**
	 * The first call after each periodic reset asks the listener; later calls in the same tick
	 * return that value whatever maxTalkTime is passed.
	 */
	public int agentsWorking(double maxTalkTime)
	{
		if(acdListener == null) return 1;
		if(agentsWorkingCache == -1) 
		{
			agentsWorkingCache = acdListener.agentsWorking(maxTalkTime);
			log.info("QueueExec Agents working: " + agentsWorkingCache);
		}
		else
		{
			log.info("QueueExec Agents working from cache: " + agentsWorkingCache);
		}
		return agentsWorkingCache;
	}
	
	public int agentsWorking()
	{
		return agentsWorking(-1.0);
	}

	/**
	 * After the queue loads, the logger switches to one chosen by account and queue id and is
	 * shared with the queue object.
	 */
	protected boolean setUp()
	{
		log.info("Getting Queue for id " + id);
		try
		{
			queue = Queue.getByID(id);
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Error while getting queue " + id, e);
			return false;
		}
		if (queue == null)
		{
			log.warning("No queue found! Returning false.");
			return false;
		}
		setLogger(LoggerManager.getLogger(queue.getAccountID(), id));
		queue.log = log;

		return mainSetUp();
	}

	/**
	 * It fails when no account is found, the account is still purging or its driver is missing or
	 * not ready, so initListener never runs against an unusable driver.
	 */
	protected boolean mainSetUp()
	{
		log.info("Starting main setUp");
		fromQueue(queue);

		log.info("Getting account for id " + queue.getAccountID());

		if (account == null)
		{
			getAccount();
		}
		if (account == null)
		{
			log.log(Level.SEVERE, "No account found for id " + queue.getAccountID());
			return false;
		}
		if (account.isPurging())
		{
			log.log(Level.SEVERE, "Account " + account + " is still purging.");
			return false;
		}
		Driver driver = account.getDriver();
		if (driver == null || !driver.isReady())
		{
			return false;
		}
		try
		{
			initListener();
			return true;
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Exception setting up exec " + this, e);
			return false;
		}
	}

	protected void fromQueue(Queue q)
	{
		log.info("From Queue");
		queue = q;
	}

	public void update()
	{
	}

	/**
	 * Also unregisters from the account's day source, so onNewDay stops firing.
	 */
	private void cancelScheduler()
	{
		if (scheduler != null)
			scheduler.cancel();
		scheduled = false;
		account.getTodaySource().removeTodayListener(this);
	}

	public void expireCallers()
	{
		if(acdListener != null)
			acdListener.expireCallers();
	}

	

	/**
	 * purging is set first so a concurrent periodic returns at once. Caller expiry and listener
	 * purge are guarded separately so one failure does not skip the rest. Dropping acdListener
	 * makes the getters fall back to their defaults. The account is purged only when it does not
	 * already report purging.
	 */
	public void purge()
	{
		log.log(Level.SEVERE, "PURGING SYSTEM");
		purging = true;
		safeRemove();
		cancelScheduler();
		try
		{
			log.info("Expiring Callers");
			expireCallers();
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Exception while expiring callers", e);
		}
		try
		{
			log.info("Purging ACDListener");
			if(acdListener != null)
				acdListener.purge();
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Exception while purging acdlistener", e);
		}
		acdListener = null;

		log.info("Removing Asterisk Queue Names");
		asteriskQueueNames = new TreeSet();

		log.info("Removing from execs list");
		if (account != null && !account.isPurging())
		{
			account.purge();
		}
	}

	/**
	 * Stopping cancels the scheduler right away; starting only sets the flag and does not create a
	 * scheduler.
	 */
	public void setRunning(boolean running)
	{
		scheduled = running;
		if (!running)
			cancelScheduler();
	}

	public boolean isRunning()
	{
		return scheduled;
	}

	/**
	 * Strategy 16 scales the queue rate by the number of working agents, using a talk-time cutoff
	 * of 120 / rate seconds. Example: rate 6 gives a cutoff of 20; with 3 agents working the rate
	 * is 18, and 0 agents count as 1. Strategy 13 always gives 10.
	 */
	public float getRate()
	{
		float realRate = queue.getRate();
		if (queue.getPhoneRateStrategy() == 16)
		{
			int agents = agentsWorking( 2 * 1.0/(queue.getRate() / 60.0));
			if (agents == 0)
				agents = 1;
			if (agents > 0)
			realRate *= agents;
		}
		else if (queue.getPhoneRateStrategy() == 13)
		{
			return 10.0F;
		}
		return realRate;
	}

	/**
	 * Clears the logged-in cache under the account lock that agentsLoggedIn uses.
	 */
	public void oneSecondMustDo()
	{
		synchronized (account)
		{
			agentsLoggedInCache = -1;
		}
	}

	// -------------------- Queue Code generation
	private static String getCodeFromQueueId(int queueId)
	{
		// The first six digest bytes are each mapped to one decimal digit, so every code suffix is
		// exactly six digits long.
		String s = "dsh9ewruy" + queueId + "dsfy9u3";
		byte[] bytes;
		int j;
		byte bits = 127;
		StringBuffer trueCode = new StringBuffer();

		synchronized (md)
		{
			md.update(s.getBytes());

			bytes = md.digest();
		}

		for (int i = 0; i < 6; i++)
		{
			// byte to digit
			j = bytes[i] + 128;
			j = j * 10 / (256);
			trueCode.append(j);
		}

		return trueCode.toString();
	}

	public ACDMember getAgent(String agentName) throws AgentNotCreatedException
	{
		if(account == null) return null;
		Driver driver = account.getDriver();
		// Agent lookup and creation go through the driver's lock, which the static overload also
		// takes.
		synchronized (driver.getSynch())
		{
			OrderlyStatsACDFactory statsFactory = driver.getUnsafeOrderlyStatsACDFactory();
			ACDMember agent;
			agent = statsFactory.getOrCreateAgent(agentName);
			return agent;
			
		}
	}
	
	public static ACDMember getAgent(int agentID, int accountID) throws AgentNotCreatedException
	{
		Account account = Account.get(accountID);
		if(account == null) return null;
		Driver driver = account.getDriver();
		synchronized (driver.getSynch())
		{
			OrderlyStatsACDFactory statsFactory = driver.getUnsafeOrderlyStatsACDFactory();
			if(statsFactory == null) return null;
			ACDMember agent = null;
			// An id of -1 selects, and if needed creates, the agent named "LINE".
			if(agentID != -1)
			{
				agent = statsFactory.getAgentByID(agentID);
			}
			else
			{
				agent = statsFactory.getOrCreateAgent("LINE");
			}
			return agent;
		}
	}
	
	public Set<ACDMember> getAgents()
	{
		if(acdListener == null) return null;
		return acdListener.getAgents();
	}

	public static String getQueueCode(int queueId)
	{
		return queueId + getCodeFromQueueId(queueId);
	}

	/**
	 * A code is the decimal queue id followed by six check digits, so fewer than 7 characters
	 * cannot hold both. Example: id 42 gives "42" plus six digits; the first length-6 characters
	 * parse back to 42, and the suffix has to match the recomputed one or -1 is returned.
	 */
	public static int getQueueIdFromCode(String queueCode)
	{
		if (queueCode == null || queueCode.length() < 7)
			return -1;

		String queueIdStr = queueCode.substring(0, queueCode.length() - 6);
		int queueId;
		try
		{
			queueId = Integer.parseInt(queueIdStr);
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
		String confCode = queueCode.substring(queueCode.length() - 6);

		StringBuffer trueCode;
		trueCode = new StringBuffer(getCodeFromQueueId(queueId));
		if (!trueCode.toString().equals(confCode))
		{
			return -1;
		}

		return queueId;
	}

	/**
	 * The monitor is looked up under the queue's own name, not asteriskQueueName. The loop unwraps
	 * decorators until it reaches an Asterisk monitor, and stops on a non-decorator or on a
	 * decorator that wraps itself, so it cannot spin forever.
	 */
	public AsteriskAgentACDMonitor getAsteriskAgentACDMonitor()
	{
		QueueExec exec = this;
		QueueInfoACDListener listener = exec.getACDListener();
		ACDMonitor innerMonitor;
		if (listener == null)
		{
			log.info("No listener for exec " + exec);
			return null;
		}
		innerMonitor = (ACDMonitor)listener.getUnsafeACDMonitor(getName());
		while (innerMonitor != null)
		{
			log.info("Monitor: " + innerMonitor);
			if (innerMonitor instanceof AsteriskAgentACDMonitor)
				break;
			else if (innerMonitor instanceof AgentACDMonitorDecorator &&
				innerMonitor != ((AgentACDMonitorDecorator) innerMonitor).getMonitor())
				innerMonitor = ((AgentACDMonitorDecorator) innerMonitor).getMonitor();
			else
				break;
		}
		if (innerMonitor instanceof AsteriskAgentACDMonitor)
			return (AsteriskAgentACDMonitor) innerMonitor;
		else
			return null;
	}

	// ////// Scheduler methods
	public void periodic()
	{
		// An invalid account stops the scheduler for good. If scheduled is false the scheduler is
		// cancelled, but the rest of this tick still runs. The working-agent cache is cleared so
		// the next getRate asks the listener again.
		synchronized (synch)
		{
			if (account != null && !account.isValid())
			{
				cancelScheduler();
				return;
			}
			if (purging)
				return;
			try
			{
				if (!scheduled)
					cancelScheduler();
				agentsWorkingCache = -1;
				// Update and caller expiry are guarded separately, so a database failure does not
				// skip expiry.
				try
				{
					update();
				}
				catch (Exception e)
				{
					log.log(Level.SEVERE, "Trouble while synching with database", e);
				}
				try
				{
					oneSecondMustDo();
					expireCallers();
				}
				catch (Exception e)
				{
					log.log(Level.SEVERE, "Trouble while expiring callers ", e);
				}
			}
			catch (Exception e)
			{
				log.log(Level.SEVERE, "Trouble while running oneSecond", e);
			}
		}
	}

	

	/**
	 * Falls back to the static logger because this can run before init assigns log.
	 */
	private void safeRemove()
	{
		Logger log = this.log;
		if (log == null)
			log = slog;
		log.info("Removing " + this + " from execs.");
		synchronized (execs)
		{
			// Removes the entry only if it is this instance, so a newer exec registered under the
			// same id stays in place.
			if (execs.get(new Integer(id)) == this)
				execs.remove(new Integer(id));
		}
	}

	public Queue getQueue()
	{
		return queue;
	}

	public void setQueue(Queue queue)
	{
		this.queue = queue;
	}

	public QueueInfoACDListener getACDListener()
	{
		return acdListener;
	}

	public void setACDListener(QueueInfoACDListener acdListener)
	{
		this.acdListener = acdListener;
	}

	public String toString()
	{
		return "Exec " + getAsteriskQueueName() + " " + super.toString();
	}

	/**
	 * Loads the account lazily from the queue's account id and makes it the lock used by periodic.
	 */
	public Account getAccount()
	{
		if (account == null && queue != null)
		{
			log.info("Getting account " + queue.getAccountID());
			account = Account.get(queue.getAccountID());
			synch = account;
		}
		else if (queue == null)
		{
			log.info("Queue is null");
		}
		return account;
	}

	public void setAccount(Account account)
	{
		this.account = account;
		synch = account;
	}

	/**
	 * Deletes phone rows whose kick time has passed, unless their status is 'V'. Database type 3
	 * uses CURRENT_TIMESTAMP instead of now(). It does nothing when the database service is
	 * missing or not running.
	 */
	public static void kick(Logger log)
	{
		log.info("Running Kick");
		DatabaseService cp = (DatabaseService) OrderlyCalls.getService(Helper.dbName);
		if(cp == null || !cp.isRunning()) return;
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		// Only the phone table is kicked.
		try
		{
			c = cp.getConnection();
			String statementStr = "delete from phone where (kick is not null and kick<now()) and not(status='V')";
			if(cp.getDBType() == 3) statementStr = "delete from phone where (kick is not null and kick<CURRENT_TIMESTAMP) and not(status='V')";
			ps = cp.getPreparedStatement(c, statementStr);
			cp.executeAndFreeConnection(ps);
			// Cleared here so the finally block frees the connection only when execution stopped
			// before this point.
			c = null;
		}
		catch (NullPointerException npe)
		{
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		}
		catch (Exception e)
		{
			log.log(Level.WARNING, "Exception during kick", e);
			// Any failure other than a null pointer shuts the database service down, so later
			// kicks return early until it runs again.
			cp.shutdown();
		}
		finally
		{
			try
			{
				if(c != null) {
					cp.freeConnection(c);
				}
				if (rs != null)
				{
					rs.close();
				}
			}
			catch (Exception e)
			{
				log.log(Level.WARNING, "Exception while freeing resources", e);
			}
		}
	}
	
	public int getAnsweredCalls()
	{
		if(acdListener == null) return 0;
		return acdListener.getAnsweredCalls();
	}
	
	public void setAnsweredCalls(int answered)
	{
		if(acdListener != null) acdListener.setAnsweredCalls(answered);
	}
	
	public int getUnansweredCalls()
	{
		if(acdListener == null) return 0;
		return acdListener.getUnansweredCalls();
	}
	
	public void setUnansweredCalls(int unanswered)
	{
		if(acdListener != null) acdListener.setUnansweredCalls(unanswered);
	}

	public boolean isIO()
	{
		if("INBOUND".equals(queue.getName())) return true;
		if("OUTBOUND".equals(queue.getName())) return true;
		return false;
	}
	
	public String getName()
	{
		return getQueue().getName();
	}

	public ACDMonitor getACDMonitor()
	{
		QueueInfoACDListener listener = getACDListener();
		if(listener == null) return null;
		return listener.getUnsafeMonitor();
	}
	
	/**
	 * Both counters are handed -100 before the answered count is read back; with no listener all
	 * three calls do nothing.
	 */
	public void onNewDay(Date today)
	{
		log.info("Day changeover: " + today);
		setUnansweredCalls(-100);
		setAnsweredCalls(-100);
		getAnsweredCalls();		
	}
	
	public double getTotalTalk()
	{
		if(acdListener == null) return 0;
		return acdListener.getTotalTalk();
	}
	
	public double getTotalHold()
	{
		if(acdListener == null) return 0;
		return acdListener.getTotalWait();
	}
	
	/**
	 * Always 0 here; acdCountWaiting gives the listener's waiting count.
	 */
	public int countWaiting()
	{
		return 0;
	}
	
	public int acdCountWaiting()
	{
		if(acdListener == null) return 0;
		return acdListener.countWaiting();
	}
	
	public Object [] toOrderedArray()
	{
		return null;
	}

	public void setLogger(Logger log)
	{
		this.log = log;
	}
	
	public Logger getLogger()
	{
		return this.log;
	}
	
	public int countCallsOverdue()
	{
		return countCallsOverdue(null);
	}

	public int countCallsOverdue(String name)
	{
		if(acdListener != null)
		{
			return acdListener.countCallsOverdue(name);
		}
		else return 0;
	}
	
	/**
	 * Unlike the getters above, these two need acdListener to be set.
	 */
	public int getAnsweredCallers()
	{
		return acdListener.getAnsweredCallers();
	}
	
	public int getUnansweredCallers()
	{
		return acdListener.getUnansweredCallers();
	}
	
	public static QueueInfo getQueueInfo(int id)
	{
		synchronized (execs)
		{
			return execs.get(id);
		}
	}
	
	/**
	 * Returns the entry previously stored under the id, or null if there was none.
	 */
	public static QueueInfo putQueueInfo(int id, QueueInfo exec)
	{
		slog.info("Storing exec " + exec);
		synchronized (execs)
		{
			return execs.put(id, exec);
		}

	}
	
	public static QueueInfo removeQueueInfo(int id)
	{
		slog.info("Removing exec at " + id);
		synchronized (execs)
		{
			return execs.remove(id);
		}	
	}
}
