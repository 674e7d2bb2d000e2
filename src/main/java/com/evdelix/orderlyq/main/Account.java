/*
 * Holds one customer account, loaded through a shared database object factory, and ties it to its
 * PBX driver, its real-time control panel connections, its per-queue messages, its note, wrap and
 * logout codes, and its disconnection email alerts. Static maps keyed by account ID hold the
 * control panel sets and today sources, and static methods look an account up by ID through the
 * factory before acting on that instance. The driver is created lazily by getDriver and stopped by
 * shutdownDriver, while purge clears queue monitors, shell monitors and driver caches under the
 * account's own lock. A disconnect runs onDisconnectManager, which purges, emails and starts a
 * delayed DisconnectionWarner; a later onConnectDriver emails a reconnection and cancels that
 * warner. Code maps are read from the database on first request and kept until the next read.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.agent.MasqAgentsDetectionListener;
import com.evdelix.acd.factory.ACDFactory;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitorDecorator;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.OrderlyCallsWebDeployer;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlycalls.io.ServerSettings;
import com.evdelix.orderlyq.messaging.EMailer;
import com.evdelix.orderlyq.messaging.Updater;
import com.evdelix.orderlyq.phone.io.OutboundMonitor;
import com.evdelix.orderlyq.realtime.ActiveConnection;
import com.evdelix.orderlyq.realtime.ActiveMember;
import com.evdelix.orderlyq.realtime.ActiveServer;
import com.evdelix.orderlyq.realtime.ActiveXML;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMember;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMemberStats;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor;
import com.evdelix.util.DatabaseObject;
import com.evdelix.util.DatabaseObjectFactory;
import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import gnu.trove.map.hash.THashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/*  Represents a customer account. */
public class Account extends DatabaseObject implements TodayListener,
        MasqAgentsDetectionListener {

    /**
     * Starts from the outbound monitor's default style and is changed only through
     * setOutboundCallerIDNameStyle.
     */
    int outboundCallerIDNameStyle = OutboundMonitor.defaultOutboundCallerIDNameStyle;

    /* Driver for Asterisk communication */
    Driver driver = null;

    /*  Set to false if account is disabled for any reason.*/
    public boolean valid = true;

    /* Internal answered info for this account's queues. */
    private Queue.QueueAnsweredInfo internalInfo = null;

    /* Has the account been updated from DB yet */
    boolean readOnce = false;

    /* Driver to use for all accounts */
    public static Class driverClass = AsteriskDriver.class;

    public static int doStateInterface = 1;

    /* Has the account connected yet? */
    boolean connected = false;

    /* Has the account had warnings emailed yet?
     * On reconnect, the warning address is only told if it was warned first.
     * */
    boolean emailedWarning = false;

    /**
     * Built when the class loads, so get, getMany, getByEmail, getByAgentSuffix and getSelectStr
     * can use it straight away; getMasterObjectFactory only looks a factory up again if this field
     * is null.
     */
    static AccountFactory sFactory = new AccountFactory(Account.class);

    public static final int MAX_ACCOUNTS = 1000;

    /* Send software updates? */
    public static boolean doUpdates = true;

    /**
     * Non-static inner class, so each message is bound to the account that created it. At most one
     * is kept per queue name in messagesByQueueName, and the empty queue name is the key for
     * account-wide messages sent through the three-argument sendMessage.
     */
    public class AccountMessage {
        /* Identifies the queue where the message is for */
        public String queueName;
        /* Message text */
        public String message;
        /* Severity */
        public String severity;
    }

    /**
     * Set by stop only after the purge and the driver shutdown have run; nothing in this class
     * sets it back to false.
     */
    boolean stopped = false;

    /**
     * When either flag is true, readLogoutAndNoteAndWrapCodes creates both the wrap and the logout
     * maps and fills them from rows of type 1 and 2; when both are false those maps stay null and
     * such rows are skipped.
     */
    public static boolean doWrapCodes = false;
    public static boolean doLogoutCodes = false;

    /* Logger for the system */
    public static Logger slog = Logger.getLogger("com.orderlysoftare.orderlyq.Account");
    /**
     * Per-account logger assigned by setID or setLogger; it is null before either runs, which is
     * why the catch in sendMessage checks it before logging.
     */
    Logger log;

    /* Allow the Account access to the bridge command */
    boolean allowBridge;

    /* Web deployer; disconnections are ignored while it is not running */
    public static OrderlyCallsWebDeployer webDeployer;

    /* Schedules disconnection warnings */
    DisconnectionWarner disconnectionWarner = null;
    /**
     * Created by scheduleWrapResetter to run a WrapResetter once a day; nothing is scheduled while
     * it is null.
     */
    Scheduler wrapScheduler = null;

    /* Listener to check for account activations - sends the account parameter of
     * onActivation. */
    public static ActivationListener activationListener;

    /**
     * Writes the offset into a static field of the member stats class, so every account shares it
     * and the last account to call this sets the value for all. A zero offset returns at once and
     * leaves both that field and the schedule untouched. Example: if today starts at midnight and
     * the offset is three hours, the first run is at 03:00:05; called at 10:00, that moment has
     * passed, so one day is added and the first run is tomorrow at 03:00:05, repeating every
     * 86,400,000 ms.
     */
    public void scheduleWrapResetter(long pauseOffsetMillis) {
        if (pauseOffsetMillis == 0) return;
        OrderlyStatsACDMemberStats.pauseOffsetMillis = pauseOffsetMillis;
        // Five seconds after the pause offset into today
        long when = getToday().getTime() + pauseOffsetMillis + 5000;
        if (when < System.currentTimeMillis()) {
                when += 24 * 60 * 60 * 1000;
        }
        log.info("Scheduling wrap resetter for " + new Date(when) );
        wrapScheduler = new Scheduler(log, new WrapResetter(), new Date(when), 24 * 60 * 60 * 1000);
    }

    /**
     * On each period, walks every agent the driver's factory knows by name and reloads its pause
     * statistics from the start of today until now. It reads the driver field directly rather than
     * calling getDriver, so it creates no driver and returns if none exists yet.
     */
    public class WrapResetter implements Schedulable {
        public void periodic() {
            log.info(this + " On Pause New Day");
            try {
                if (driver == null) return;
                // The factory comes from getUnsafeFactory, so the agent map is iterated while
                // holding the driver's synch object, the same lock relocateAgentBars takes.
                synchronized(driver.getSynch()) {
                        ACDFactory factory = (ACDFactory)driver.getUnsafeFactory();
                        Collection<ACDMember> agents = factory.getAgentsByName().values();
                        Iterator<ACDMember> it = agents.iterator();
                        while (it.hasNext()) {
                                ACDMember agent = it.next();
                                log.info("New day for pause " + agent.getName() );
                                // Both casts expect the statistics variants of member and stats;
                                // an exception on any agent lands in the outer catch and ends the
                                // pass for the agents that remain.
                                OrderlyStatsACDMemberStats osMemberStats = (OrderlyStatsACDMemberStats)agent.getMemberStats();
                                osMemberStats.retrievePauseStats((OrderlyStatsACDMember)agent, getID(), Helper.dbName, getToday(), new Date());
                        }
                }
            }
            catch (Exception e) {
                log.log( Level.WARNING, "Exception in account.onNewDay: ", e );
            }
        }
    }

    /* Runs on disconnect to detect sustained disconnections.
     * Sends warning emails only if still disconnected after sleepTime. */
        public class DisconnectionWarner implements Runnable {
                /**
                 * Time in milliseconds the warner waits before checking again; the same number is
                 * written into the warning email text.
                 */
                long sleepTime = 60000; /* 1 minute */
                /* Set to false to stop */
                volatile boolean running = true;
                /**
                 * The disconnect cause handed over by onDisconnectManager, repeated in the warning
                 * email.
                 */
                String cause;
                public DisconnectionWarner(String cause) {
                        this.cause = cause;
                }
                /**
                 * Sleeps first, then does its checks while holding the account's lock, the same
                 * monitor onConnectDriver and onDisconnectManager hold, so a reconnection either
                 * cancels this warner before it checks or sees emailedWarning already set. An
                 * interrupted sleep is swallowed and the checks run early.
                 */
                @Override
                public void run() {
                        try { Thread.sleep(sleepTime); }
                        catch(Exception e) {}
                        synchronized(Account.this) {
                        if (!running) return;
                        /* Preclude multiple warnings and don't send if cancelled. */
                        if (disconnectionWarner != this) return;
                        // Example: a cause of "socket closed" gives "Disconnected: socket closed
                        // and still not reconnected after 60000ms".
                        String msg = "Disconnected: " +
                                        cause + " and still not reconnected after " +
                                        sleepTime + "ms";
            String subject = "Sustained Disconnection " + getAccount() + ":" +
                getManagerIPAddress();
                         // "DONTSEND" disables the warning email; emailedWarning then stays false,
                         // so a reconnection is not reported to the warning address either.
                         if ("DONTSEND".equals(Helper.warningEmail)) return;
                        sendEmail( mailServer, Helper.warningEmail, subject, msg );
                        // Tells onConnectDriver to send its reconnection email to the warning
                        // address as well.
                        emailedWarning = true;
                        }
                }
        }

        /* Messages by queue name */
    ConcurrentHashMap<String, AccountMessage> messagesByQueueName = null;

    /* Mail server for sending messages */
    static String mailServer = "mail.vendor.example";

    /* Internal Account ID */
    int id;

    /* Account name */
    String account;
    /* The account's unique identifying code
     * (to differentiate it from other accounts) */
    String accountCode;
    /* Agent suffix to identify them as being part of this account
     * (ie. they need to log in with this suffix */
    String agentSuffix;

    /* Does the accoutn have the agent bar? */
    int agentBar;
    /* Does the account have OrderlyQ? */
    int hasOrderlyQ;

    /*  Email address for the account */
    String email;
    /**
     * Kept as given; setPassword clears storedHash so getHash recomputes from the new value.
     */
    String password;
    /*  First and last names */
    String firstName;
    String lastName;

    /* Manager interface login and address */
    String managerUsername;
    String managerPassword;
    /**
     * setManagerIPAddress also clears managerHost, so the next getManagerHost resolves the new
     * address.
     */
    String managerIPAddress;
    String billingEmail;
    String billingName;
    int managerPort;

    /* Does the account have agents, or do they just do stats? */
    int hasAgents;

    /* Account status, eg. Pending, Testing or C (active) */
    String status;

    int autoCreate;
    /**
     * Set to 1 and stored by onDetectMasqAgent the first time such an agent is reported.
     */
    int masqAgents;

    int connectSleep;

    int useBridgeCmd;

    int useSSL;

    /* Resolved from managerIPAddress on demand */
    InetAddress managerHost;

    /* Does the account have CSV? */
    int hasCSV;

    /**
     * Time in milliseconds at which the last purge started, or -1 for none; isPurging compares it
     * with PURGE_TIME.
     */
    long lastPurge = -1;
    /**
     * Window in milliseconds after a purge starts during which a further purge of the same account
     * is skipped.
     */
    final static long PURGE_TIME = 5000;

    /*  Control Panels currently connected, by account ID.
     *  Control Panels are notified of real-time events like agents going online. */
    static TIntObjectHashMap<Collection<ActiveConnection>> controlPanels = new TIntObjectHashMap();

    /* Records which stats we think today is for - best set to local server time. */
    static TIntObjectHashMap<TodaySource> todaySources = new TIntObjectHashMap();

    /* Timezone alias for the account - best set for local time. */
    TimeZone timeZone = TimeZone.getTimeZone("Europe/London");

    /**
     * purgeShellMonitors swaps in a new empty map instead of clearing this one, so monitors
     * registered during a purge are kept.
     */
    private THashMap<String, ShellMonitor> shellMonitorsByName = new THashMap();

    /**
     * Cast to int it becomes the key -65536, which readLogoutAndNoteAndWrapCodes adds to the wrap
     * codes with an empty label.
     */
    public static final double CREDITLESS = -65536;

    /**
     * Cached result of getHash; null means not yet computed or the password changed since.
     */
    private String storedHash;

    /**
     * Host used in activation and login text; getServer falls back to a default host while this is
     * null.
     */
    private String server; // web server

    private int hasIO;

    private int hasUpdates;

    private Timestamp lastUpdate;

    private boolean hasSharedClient = false;

    private boolean hasDialler = false;

    /** Returns the account name */
    public String getAccount() { return account; }
    public void setAccount( String account ) { this.account = account; }

    /** Returns the account code */
    public String getAccountCode() { return accountCode; }
    public void setAccountCode( String accountCode ) { this.accountCode = accountCode; }

    /** Returns the agent suffix */
    public String getAgentSuffix() { return agentSuffix; }
    public void setAgentSuffix( String agentSuffix) { this.agentSuffix = agentSuffix; }

    /** Returns the email address */
    public String getEmail() { return email; }
    public void setEmail( String email ) { this.email = email; }

    /** Returns the ID */
    public int getID() { return id; }
    /**
     * Also replaces the logger with the per-ID one, so a logger set earlier through setLogger is
     * overwritten here.
     */
    public void setID( int id ) {
            this.id = id;
            log = LoggerManager.getLogger(id);
    }

    /** Returns non-zero if the account has the agent bar */
    public int hasAgentBar() { return agentBar; }
    public void setAgentBar( int hasAgentBar ) { this.agentBar = hasAgentBar; }

    /* LinkedHashMap<Integer, String> noteCodes    For order preservation. */
        LinkedHashMap<Integer, String> noteCodes = null;

        /* default note codes (no acdqueueid)*/
        LinkedHashMap<Integer, String> noteCodesDefault = null;

        /* Map from ACDQueueID to LinkedHashMap<Integer, String> of note codes
         * For order preservation. */
        LinkedHashMap<Integer, LinkedHashMap<Integer, String>> noteCodesByACDQueueID = null;

        LinkedHashMap<String, String> noteCodeLabelAndQueueID = null;

        /* LinkedHashMap<String, Integer> noteCodesByString     For order preservation. */
        LinkedHashMap<String, Integer> noteCodesByString = null;

        /* Like notecodes but for wrap */
        LinkedHashMap<Integer, String> wrapCodes = null;
        LinkedHashMap<Integer, String> logoutCodes = null;

        /** Returns the password */
    public String getPassword() { return password; }
    /**
     * Dropping the cached hash keeps getHash in step with the new password.
     */
    public void setPassword( String password ) {
            this.password = password;
            this.storedHash = null;
    }

    /** Returns the account status, eg. Pending, Testing or C */
    public String getStatus() { return status; }
    public void setStatus( String status ) { this.status = status; }

    /**  Returns 1 if the account has masqueraded agents, 0 if not. */
    public int hasMasqAgents() { return masqAgents; }
    public void setMasqAgents( int masqAgents ) { this.masqAgents = masqAgents; }

    /**
     * Computes the hash of the current password once and caches it until setPassword runs.
     * relocateControlPanels puts this value into the login address it sends to panels.
     */
    public String getHash() {
            if (storedHash != null) return storedHash;
            String username = email;
            log.info("Authorising " + username);
            /* Get hash for this password */
            String plainPass = password;
            storedHash = Helper.getHash(plainPass);
            return storedHash;
    }

    /**  Sets whether the account should receive software updates (1) or not (0). */
        public void setUpdates(int updates) { this.hasUpdates = updates; }

        public String getFirstName() { return firstName; }
    public void setFirstName( String firstName ) { this.firstName = firstName; }
    public String getLastName() { return lastName; }
    public void setLastName( String lastName ) { this.lastName = lastName; }

    /** Management interface **/
    public int hasAutoCreate() { return autoCreate; }
    public void setAutoCreate( int autoCreate ) { this.autoCreate = autoCreate; }

    /** Returns the manager hostname or IP */
    public String getManagerIPAddress() { return managerIPAddress; }
    /* Also clears the resolved host */
    public void setManagerIPAddress( String managerIPAddress ) { this.managerIPAddress = managerIPAddress; managerHost = null; }

    /** Returns the manager login password */
    public String getManagerPassword() { return managerPassword; }
    public void setManagerPassword( String managerPassword ) { this.managerPassword = managerPassword; }

    public int getManagerPort() { return managerPort; }
    public void setManagerPort( int managerPort ) { this.managerPort = managerPort; }

    /** Returns the manager login username */
    public String getManagerUsername() { return managerUsername; }
    public void setManagerUsername( String managerUsername ) { this.managerUsername = managerUsername; }

    /** Does the account have agents */
    public int hasAgents() { return hasAgents; }
    public void setAgents( int statsOnly ) { this.hasAgents = statsOnly; }

    /** Returns the timezone for the account */
    public TimeZone getTimeZone() { return timeZone; }
    public void setTimeZone(TimeZone timeZone) { this.timeZone = timeZone; }

    public boolean isAllowBridge() { return allowBridge; }
    public void setAllowBridge(boolean allowBridge) { this.allowBridge = allowBridge; }

    public int getConnectSleep() { return connectSleep; }
    public void setConnectSleep(int connectSleep) { this.connectSleep = connectSleep; }

    public int getUseBridgeCmd() { return useBridgeCmd; }
    public void setUseBridgeCmd(int useBridgeCmd) { this.useBridgeCmd = useBridgeCmd; }

    /** Registers a ShellMonitor for access through getShellMonitor() */
    public void registerShellMonitor(String name, ShellMonitor monitor) {
            // A second registration under the same name replaces the first.
            shellMonitorsByName.put(name, monitor);
    }

    /** Removes all ShellMonitor objects associated with this account. */
    public void purgeShellMonitors() {
            // Takes an iterator over the old map and then replaces the field, so only monitors
            // present at the start are processed; each one's queue info is removed from QueueExec
            // by queue ID. If one removal throws, the rest are skipped, but the field has already
            // been replaced.
            log.info("Purging Shell Monitors");
            try {
                    Iterator<ShellMonitor> it = shellMonitorsByName.values().iterator();
                    shellMonitorsByName = new THashMap();
                    while (it.hasNext()) {
                            ShellMonitor sm = it.next();
                            QueueExec.removeQueueInfo(sm.getQueue().getID());
                    }
            }
            catch(Exception e) {
                    log.log( Level.WARNING, "Exception while purging shell monitors:", e );
            }
    }

    /** Gets a registered ShellMonitor by name */
    public ShellMonitor getShellMonitor(String name) {
            // An empty map answers null without a lookup, the same result get would give.
            if (shellMonitorsByName.size() == 0) return null;
            return shellMonitorsByName.get(name);
    }

    /**
     * Tags the connection with the account ID and the control panel flag before adding it. The set
     * is found or created under the controlPanels lock so two first registrations for one account
     * share one set; the add itself happens outside the lock because a CopyOnWriteArraySet allows
     * concurrent adds and ignores a connection already present.
     */
    public static void registerControlPanel(int accountID, ActiveConnection panel) {
            slog.info("Registering control panel " + panel + " to account " + accountID );
            panel.setAccountID(accountID);
            panel.setControlPanel(true);
            Collection<ActiveConnection> c;
            synchronized(controlPanels) {
                    c = controlPanels.get(accountID);
                    if (c == null) {
                            CopyOnWriteArraySet<ActiveConnection> panels =
                                    new CopyOnWriteArraySet<ActiveConnection>();
                            controlPanels.put(accountID, panels);
                            c = panels;
                    }
            }
            c.add(panel);
            slog.info("Panels is now " + c);
    }

    /**
     * Does nothing when no set exists for the account; an emptied set stays in the map, so
     * getControlPanels then returns an empty set rather than null.
     */
    public static void unregisterControlPanel(int accountID, ActiveConnection panel) {
            slog.info("Unegistering control panel " + panel + " from account " + accountID);
            Helper.stack(slog);
            Collection c;
            synchronized(controlPanels) {
                    c = controlPanels.get(accountID);
                    if (c == null) return;
            }
            c.remove(panel);
            slog.info("Panels is now " + c);
    }

    /**
     * Returns the live set itself, or null when no panel was ever registered for the ID; callers
     * iterate it without further locking since the set is copy-on-write.
     */
    public static Collection<ActiveConnection> getControlPanels(int accountID) {
            try {
                    Collection<ActiveConnection> c;
                    synchronized(controlPanels) {
                            c = controlPanels.get(accountID);
                    }
                    return c;
            }
            catch( NullPointerException e ) {
                    slog.log(Level.SEVERE, "Error while getting control panels for " + accountID, e );
                    throw e;
            }
    }

    /**
     * getDriver creates and initialises a driver when the account has none, so the null check here
     * only catches a driver class that could not be instantiated.
     */
    public static void shutdownDriver(int accountID) {
            slog.warning("Shutting down driver for  " + accountID );
            Account account = Account.get(accountID);
            if (account == null) {
                    slog.warning("No account found for " + accountID);
                    return;
            }
            Driver driver = account.getDriver();
            if (driver == null) {
                    slog.warning("No driver for " + accountID);
                    return;
            }
            driver.shutdown();
    }

    /**
     * Runs the static purge for this account's ID.
     */
    public void purge() {
            purge(getID());
    }

    /* Retrieves all the queues for the account and purges the monitors,
     * and all the Account's shell monitors.
     * Purges cache of driver, so that Asterisk objects are refreshed from server when
     * next accessed. */
    public static void purge(int accountID) {
            // Holds the account's lock for the whole purge; onDisconnectManager already holds that
            // lock when it calls here, which Java's reentrant monitors allow.
            Account account = get(accountID);
            if (account == null) {
                    slog.info("No account found for " + accountID);
                    return;
            }

            synchronized(account) {
                    // Skips a purge started within PURGE_TIME of the last one. Example: a purge at
                    // t=0 sets lastPurge to 0; a call at t=3000 ms is skipped, one at t=6000 ms
                    // runs.
                    if (account.isPurging()) {
                            slog.info( "Account " + account + " already purging." );
                            return;
                    }
                    // Recorded before any work, so a purge that fails part-way still blocks
                    // repeats for the next five seconds.
                    account.lastPurge = System.currentTimeMillis();
                    try {
                            slog.info( "Purging " + accountID );
                            Helper.stack(slog);

                            if (account.log != null) {
                                    account.log.info( "Purging " + accountID );
                                    Helper.stack(account.log);
                            }
                        ArrayList<Queue> queues = getQueues(accountID);
                            // The return still runs the finally block, so the driver is purged
                            // even when no queues came back, but shell monitors and the queue
                            // factory are left as they are.
                            if (queues == null) {
                                    return;
                            }
                            for (Iterator<Queue> it = queues.iterator(); it.hasNext();) {
                                    Queue queue = (Queue)it.next();
                                    QueueInfo exec = QueueExec.getQueueInfo(queue.getID());
                                    try {
                                            // A failure on one queue is logged and the loop moves
                                            // on to the next queue.
                                            if (exec != null) exec.purge();
                                    }
                                    catch( Exception e ) {
                                            slog.log(Level.WARNING, "Exception while purging " + queue.getID(), e );
                                    }
                                    // Removes the entry from the list getQueues returned.
                                    it.remove();
                            }
                            account.purgeShellMonitors();
                            QueueFactory qf = (QueueFactory)DatabaseObjectFactory.getDatabaseObjectFactory(Queue.class);
                            // Done after every queue's monitor has been purged.
                            qf.clearQueues(accountID);
                    }
                    catch (Exception e) {
                            slog.log( Level.SEVERE, "Exception while purging " + accountID, e );
                    }
                    finally {
                            try {
                                    // In finally so the driver's cache is purged even when an
                                    // earlier step threw.
                                    account.purgeDriver();
                            }
                            catch (Exception e) {
                                    slog.log( Level.WARNING,
                                                    "Exception while purging driver for " + account.getID(), e );
                            }
                    }
            }
    }

    /* Registers (only one per queue) message of given String
     * for a queue.
     * An empty message removes the queue's message. */
    public void registerMessage( String queueName, String message, String severity ) {
        // The map is created on first use. An empty message removes the queue's entry; any other
        // text, including null, replaces it. Example: registering "sales" with "Busy" and then
        // with "" leaves no entry for "sales".
        AccountMessage messageObj = new AccountMessage();
        messageObj.queueName = queueName;
        messageObj.message = message;
        messageObj.severity = severity;
        if (messagesByQueueName == null) messagesByQueueName = new ConcurrentHashMap<String, AccountMessage>();
        if ("".equals(message))
                messagesByQueueName.remove(queueName);
        else
                messagesByQueueName.put(queueName, messageObj);
    }

    /**
     * Only acts when a message is held; it goes through the static sendMessage with empty text, so
     * open panels receive the cleared message and registerMessage removes the entry.
     */
    public void clearMessage(String queueName) {
        AccountMessage m = getMessage(queueName);
        if (m == null) return;
        sendMessage( getID(), queueName, "", "" );
    }

    /**
     * Returns null when nothing was ever registered or the queue has no message.
     */
    public AccountMessage getMessage(String queueName) {
        if (messagesByQueueName == null) return null;
        return messagesByQueueName.get(queueName);
    }
    /**
    Retrieves all messages for the Account, or null if none were registered. */
    public Collection<AccountMessage> getMessages() {
        // Returns the live values view of the map, which reflects later registrations and
        // removals.
        if (messagesByQueueName == null) return null;
        return messagesByQueueName.values();
    }


    /* Sends a message to the Account, if there is
     * an active messaging channel to broadcast. */
    public static void sendMessage( int accountID, String message, String severity ) {
            // The empty queue name makes this an account-wide message.
            sendMessage( accountID, "", message, severity );
    }

    /**
     * Stores the message on the account before broadcasting, so it is kept even when no panel is
     * open and getMessages can return it later. The XML is built once and sent to each panel; a
     * failed send is logged and the loop goes on. When the ID matches no account nothing is
     * stored, but panels registered under the ID still receive it.
     */
    public static void sendMessage( int accountID, String queueName, String message, String severity ) {
            Logger log = slog;
            try {
                    Account account = Account.get(accountID);
                    if (account != null) account.registerMessage( queueName, message, severity );

                    // Switches to the account's logger; that logger is null until setID or
                    // setLogger, which the outer catch allows for.
                    if (account != null) log = account.getLogger();
                    Collection<ActiveConnection> controlPanels = getControlPanels(accountID);
                    log.info( "Panels for " + accountID + ": " + controlPanels );
                    if (controlPanels == null) return;
                    Iterator<ActiveConnection> it = controlPanels.iterator();
                    String messageXML = ActiveXML.createSendMessageXML(queueName, message, severity);
                    while (it.hasNext()) {
                            ActiveConnection cp = it.next();
                            log.info( "Sending " + messageXML + " to " + cp );
                            try {
                                    cp.send( messageXML );
                            }
                            catch( Exception ex ) {
                                    log.log( Level.WARNING, "Error while broadcasting to ActiveConnection " +
                                                    cp, ex );
                        }
                    }
            }
            catch( Exception ex ) {
                    if (log != null) log.log( Level.SEVERE, "Error broadcasting to ActiveConnections: ", ex );
        }

    }

    /**
     * Asks every panel of the account to refresh; one failed refresh is logged and the others
     * still run, and an account with no registered panels does nothing.
     */
    public static void refreshControlPanels(int accountID) {
            try {
                    Collection<ActiveConnection> controlPanels = getControlPanels(accountID);

                    slog.info( "Panels for " + accountID + ": " + controlPanels );
                    if (controlPanels == null) return;

                    Iterator<ActiveConnection> it = controlPanels.iterator();

                    while (it.hasNext()) {
                            ActiveConnection cp = it.next();
                            slog.info( "Refreshing " + cp );
                            try {
                                    cp.refresh();
                            }
                            catch( Exception ex ) {
                                    slog.log( Level.WARNING, "Error while refreshing ActiveConnection " +
                                                    cp, ex );
                            }
                    }
            }
            catch( Exception ex ) {
                    slog.log( Level.SEVERE, "Error refreshing ActiveConnections: ", ex );
        }

    }

    /* Gets all Queues for the Account. */
    public static ArrayList<Queue> getQueues(int accountID) {
            // Plain delegation; purge iterates and empties the list this returns.
            return Queue.getForAccount(accountID);
    }

    /**  Returns the resolved manager host, or null if no address is set */
    public InetAddress getManagerHost() throws UnknownHostException {
            // Resolves the address once and caches it; setManagerIPAddress clears the cache. A
            // resolution failure throws UnknownHostException and leaves nothing cached, so the
            // next call tries again.
            if (getManagerIPAddress() == null) return null;
            if (managerHost == null) {
                    managerHost = InetAddress.getByName(getManagerIPAddress());
            }
            return managerHost;
    }

    /** Returns true if the account has a payment pending */
    public boolean isPending() {
           // Only the exact status "Pending" counts; a null status gives false.
           if ("Pending".equals( getStatus()) ) return true;
           return false;
    }

    /**
     * Example: an account named "sales" with ID 12 prints as "Account sales:12".
     */
    public String toString() { return "Account " + getAccount() + ":" + getID(); }

    /* Set status to "C" and email the user. */
    public void activate() {
        // Stores the "C" status first, then sends the user and admin emails, then schedules
        // updates if enabled, and tells the activation listener last.
        setStatus( "C" );
        store();

        StringBuffer message = new StringBuffer();
        message.append( "Hello " + getFirstName() + "\r\n\r\n" );
        message.append(
            "Your new OrderlyStats account is ready for you to log in.\r\n" );
        message.append("You can now log in at http://");
        message.append( getServer() );
        message.append( "/members , username: ");
        message.append( getEmail() );
        // The two offsets bracket ", password: " plus the password, so the admin copy can delete
        // exactly that span. Example: with 100 characters before it and the password "abc", the
        // span is 100 to 115, since the label is 12 characters long.
        int passwordStart = message.length();
        message.append(", password: ");
        message.append( getPassword() );
        int passwordEnd = message.length();
        message.append(  "\r\n\r\n" );
        message.append(
            "You now have 30 days free access to OrderlyStats Pro.  After this time\r\n" );
        message.append(
            "your account will be downgraded to OrderlyStats Basic, unless you choose to upgrade.\r\n\r\n" );
        message.append(
            "To get the most out of OrderlyStats, please log in to your account and enter the real names\r\n"
        );
        message.append("of your agents in the Agents page in the Description column.\r\n" );
        message.append(
            "You can also use the Agents page to set up access to the the Agent Toolbar.\r\n\r\n" );
        message.append(
            "For more information, please see the OrderlyStats User's Manual at http://www.vendor.example/OrderlyStatsProManual.pdf (right-click to save).\r\n\r\n" );
        message.append(
            "You'll also get your daily summary reports emailed to straight to your inbox from today.\r\n\r\n" );
        message.append(" -- The OrderlyQ Team.");

        /* Send email to user to notify of completion of registration */
        EMailer.sendMail( mailServer, getEmail(), "OrderlyQ New Accounts",
                          "newaccounts@vendor.example",
                          "Your OrderlyStats Account is now ACTIVE",
                message.toString() );

        /* The admin copy leaves out the user's password */
        String adminMessage = new StringBuffer( message )
                .delete( passwordStart, passwordEnd ).toString();
        EMailer.sendMail( mailServer, "admin@vendor.example", "OrderlyQ New Accounts",
                          "newaccounts@vendor.example",
                          "Your OrderlyStats Account is now ACTIVE",
                adminMessage );
        /* Ask for updates if we should. */
        if (doUpdates && hasUpdates() > 0) {
                // Both the global doUpdates switch and the account's own hasUpdates value must
                // allow it.
                Updater.scheduleUpdate( this );
        }
        // The listener sees the account after its status is stored and the emails have been sent.
        if (activationListener != null) activationListener.onActivation(this);
    }

    public int hasUpdates() { return hasUpdates; }

        public String getServer() {
            // Falls back to a fixed default host when no server is set.
            if (server == null) return "www.vendor.example";
                return server;
        }

        public void setServer( String server ) {
            this.server = server;
        }

        public int hasIO() {
            return hasIO;
        }

        public void setIO(int hasIO) {
            this.hasIO = hasIO;
        }

    /**
     * The two relocation steps are wrapped separately, so a failure while sending to control
     * panels does not stop the agent toolbars from being moved.
     */
    public static void relocate(int accountID, String newServer) {
        Account account = Account.get(accountID);
        if (account == null) {
                slog.warning("No account found for " + accountID);
                return;
            }
            try {
                    relocateControlPanels( account, newServer);
            } catch (Exception e) {
                    slog.log(Level.WARNING, "Error while relocating control panels: ", e);
            }
            try {
                    relocateAgentBars( account, newServer);
            } catch (Exception e) {
                    slog.log(Level.WARNING, "Error while relocating control panels: ", e);
            }

    }

    /**
     * Sends every control panel of the account a get-URL message that loads the new server's login
     * page in the "_top" frame. The email is URL-encoded, so for example '@' becomes %40, and the
     * cached password hash is appended as the phash parameter; a failed send is logged and the
     * remaining panels are still tried.
     */
    private static void relocateControlPanels(Account account, String newServer) throws IOException {
            Collection<ActiveConnection> controlPanels = Account.getControlPanels( account.getID() );
            Iterator<ActiveConnection> it = controlPanels.iterator();
            String newURL = "http://" + newServer + "/login.html?email=" + URLEncoder.encode(account.getEmail(), "UTF-8" );
            newURL += "&phash=" + account.getHash();
            String target = "_top";
            String message = ActiveXML.createGetURLXML(newURL, target);
            slog.info("Sending " + message);
            while (it.hasNext()) {
                    ActiveConnection cp = it.next();
                    try {
                            cp.send( message );
                    }
                    catch (Exception e) {
                            slog.log(Level.WARNING, "Error while relocating control panels: ", e);
                    }
            }
    }
    /**
     * Under the driver's synch lock, sends each agent that is an ActiveMember with at least one
     * open connection a get-URL message for the new server. The agent named "LINE" and agents
     * without open toolbars are skipped. The address carries the agent's ID and hash, the account
     * ID and the inFrame flag.
     */
    private static void relocateAgentBars( Account account, String newServer) throws IOException {
            if (account == null) return;
            // getDriver creates a driver when none exists, so relocation can start one for an
            // account that had none.
            Driver driver = account.getDriver();
            if (driver == null) {
                    slog.info( "No factory found for " + account );
                    return;

            }

            synchronized( driver.getSynch() ) {
                    ACDFactory factory = (ACDFactory)driver.getUnsafeFactory();

                    Collection<ACDMember> agents = factory.getAgentsByName().values();
                    Iterator<ACDMember> it = agents.iterator();

                    while (it.hasNext()) {
                            ACDMember a = it.next();
                            if (!(a instanceof ActiveMember)) continue;
                            ActiveMember agent = (ActiveMember)a;
                            if ("LINE".equals(agent.getName())) continue;
                            if (agent.getActiveConnections() == null || agent.getActiveConnections().size() == 0) {
                                    slog.info("Agent " + agent + " has no toolbars open.");
                                    continue;
                            }
                            String newURL = "http://" + newServer + "/agentlogin.html?agentID=" + agent.getID() + "&phash=" + agent.getHash() + "&a=" + account.getID() + "&inFrame=true";
                            String target = "_top";
                            slog.info("Relocating toolbar for " + agent + " to " + newURL);
                            try {
                                    agent.send( ActiveXML.createGetURLXML(newURL, target) );
                            }
                            catch (Exception e) {
                                    slog.log(Level.WARNING, "Error while relocating toolbar: ", e);
                            }
                    }
            }
    }

    /* Marks the account as read and wakes any threads waiting on it. */
    public void setRead() {
            // Sets the flag and then wakes every thread waiting on this account's monitor.
            readOnce = true;
            synchronized(this) { this.notifyAll(); }
    }

    /** Gets the driver for the account.  If driver is null,
     *  create default driver. */
    public Driver getDriver() {
            // Held under the account's lock so at most one driver is created per account; the
            // class comes from the static driverClass, so every account uses the same driver type.
            // If instantiation fails the field stays null and the next call tries again. If init
            // throws, the instance is still kept and returned, and later calls return it without
            // running init again.
            log.info("Get driver called");
            synchronized(this) {
                    if (driver != null) return driver;
                    try { driver = (Driver)Account.driverClass.newInstance(); }
                    catch (Exception e) {
                            slog.log(java.util.logging.Level.SEVERE,
                                            "Could not instantiate driver!", e);
                            driver = null;
                            return null;
                    }
                    try {
                            if (driver != null) driver.init( this);
                    }
                    catch (Exception e) {
                            slog.log(java.util.logging.Level.SEVERE,
                                            "Could not initialise driver!", e);
                    }
                    return driver;
            }
    }

    /**
     * Returns null when no source has been registered for the ID.
     */
    public static TodaySource getTodaySource(int accountID) {
            synchronized(todaySources) {
                    return (TodaySource)todaySources.get(accountID);
            }
    }

    /**
     * Returns the source previously registered for the ID, or null if there was none.
     */
    public static TodaySource registerTodaySource(int accountID, TodaySource source) {
            synchronized(todaySources) {
                return (TodaySource)todaySources.put(accountID, source);
            }
    }

    /**
     * Holds the todaySources lock across the lookup and the creation, so only one source exists
     * per account ID; the nested static helpers take the same lock again, which is allowed. The
     * new source gets the account's time zone and registers the account as a listener, which is
     * how onNewDay is called.
     */
    public TodaySource getTodaySource() {
            synchronized( todaySources ) {
                    TodaySource ts = getTodaySource(getID());
                    if (ts != null) return ts;
                    ts = new TodaySource(getTimeZone(), this);
                    registerTodaySource(getID(), ts);
                        ts.addTodayListener(this);
                    return ts;
            }
    }

    /** Gets today according to the TimeZone provided. */
    public Timestamp getToday() {
            // Creates the account's TodaySource on first use.
            return getTodaySource().getToday();
    }

    /** Is the account Active (status C or Testing)? */
    public boolean isActive() {
        // Only "C" and "Testing" count as active; "Pending", any other value and null give false.
        if (!("C".equals(getStatus()) || "Testing".equals(getStatus()))) return false;
        return true;
    }

    /* Are we using SSL when communicating with the Asterisk server? */
    public int useSSL() {
        return this.useSSL;
    }
        public void setUseSSL(int useSSL) {
            this.useSSL = useSSL;
    }

         public Timestamp getLastUpdate() {
            return lastUpdate;
    }
        public void setLastUpdate(Timestamp lastUpdate) {
            this.lastUpdate = lastUpdate;
    }

     /**
      * Since sFactory is set when the class loads, this normally returns it directly.
      */
     public static DatabaseObjectFactory getMasterObjectFactory() {
        if (sFactory != null) return sFactory;
        sFactory = (AccountFactory)DatabaseObjectFactory.getDatabaseObjectFactory(Account.class);
        return sFactory;
     }

     /** Gets an Account given an id. */
     public static Account get(int id) {
         // Delegates to the shared factory.
         return (Account)sFactory.get( id );
     }

     /** Gets an Account given a primary key result set. */
     public static Account get( ResultSet rs ) {
        // Any exception is logged and turns into a null result.
        try { return (Account)sFactory.get( rs ); }
        catch (Exception e) { slog.log(Level.SEVERE, "Error while getting " + rs, e); }
        return null;
     }

     /** Returns the string which contains the SQL SELECT statement for account objects,
      *  excluding the WHERE and ORDER BY clauses */
     public static String getSelectStr() { return sFactory.getSelectStr(); }

     /** Returns a collection of Account objects given a WHERE clause */
     public static Collection<Account> getMany( String whereStr ) {
         // Results come back ordered by ascending id.
         return sFactory.getMany( whereStr, "id asc" );
     }

     /** Returns a collection of Account objects given a WHERE clause and an ORDER BY clause */
     public static Collection<Account> getMany( String whereStr, String orderStr ) {
        return sFactory.getMany( whereStr, orderStr );
     }

     /** Get Account by email */
     public static Account getByEmail(String email) {
        // Binds the email as a query parameter; when several rows match, the first one the factory
        // returns is used, and null means no match.
        Object[] params = new Object[1];
        params[0] = email;
        Collection<Account> accounts = sFactory.getMany("email = ? ", params);
        if (accounts == null || accounts.size() == 0) return null;
        return (Account)accounts.iterator().next();
     }

    /** Get Account by Account agent suffix */
    public static Account getByAgentSuffix(String agentSuffix) {
            // Same lookup as getByEmail, keyed on the agent suffix instead.
            Object[] params = new Object[1];
            params[0] = agentSuffix;
            Collection<Account> accounts = sFactory.getMany("agentSuffix = ? ", params);
            if (accounts == null || accounts.size() == 0) return null;
            return (Account)accounts.iterator().next();
            }

    public Logger getLogger() { return log; }
    public void setLogger( Logger log ) { this.log = log; }

    public int hasOrderlyQ() { return hasOrderlyQ; }
        public void setHasOrderlyQ(int hasOrderlyQ) {  this.hasOrderlyQ = hasOrderlyQ; }

        /**
         * A purge counts as running for PURGE_TIME ms after it starts. Example: with lastPurge at
         * -1 the difference is huge and the answer is false; 4,000 ms after a purge started it is
         * true, after 5,001 ms false.
         */
        public boolean isPurging() {
                long now = System.currentTimeMillis();
                if (now - lastPurge > PURGE_TIME) return false;
                return true;
        }

        /**
         * Resetting to -1 lets the next purge run at once.
         */
        public void clearPurging() {
                lastPurge = -1;
        }

        /**
         * Purges only a driver that already exists; unlike getDriver it never creates one.
         */
        public void purgeDriver() {
                if (driver != null) driver.purge();
        }

    public boolean hasSharedClient() {
            return hasSharedClient;
    }
    public void setSharedClient(boolean hasSharedClient) {
            this.hasSharedClient = hasSharedClient;
    }

    public String getBillingEmail() {
            return billingEmail;
    }
        public void setBillingEmail(String billingEmail) {
        this.billingEmail = billingEmail;
    }

    public String getBillingName() {
            return billingName;
    }
        public void setBillingName(String billingName) {
        this.billingName = billingName;
    }

    public boolean hasDialler() {
            return hasDialler;
    }

        public void setHasDialler(boolean hasDialler) {
            this.hasDialler = hasDialler;
        }

    /**
     * Broadcasts an account-wide HTML warning to open panels with severity "2" and marks the
     * connection as warned.
     */
    private void onDisconnect() {
            log.info("Account onDisconnect");
            sendMessage( getID(), "<b>WARNING:</b> " + Helper.productName + " could not connect to your PBX.<br>"
                    + "Please contact your systems administrator." , "2");
            setWarnedConnection(true);
    }

    /**
     * Shuts down the driver and purges on every disconnect, before any check on email settings.
     * Email follows only for accounts with hasOrderlyQ set, when disconnection email is not
     * "DONTSEND" and the web deployer, if any, is running. Runs under the account's lock, the same
     * lock the warner and onConnectDriver use.
     */
    public synchronized void onDisconnectManager(String cause) {
            /* Shut down the driver and purge cached state, so that it is
             * retrieved from the PBX again after reconnection. */
            try {
                    shutdownDriver(getID());
            }
            catch (Exception e) {
                    log.log(Level.SEVERE, "Exception shutting down driver!", e);
            }
            purge();

            if (hasOrderlyQ() == 0) return;
            if ("DONTSEND".equals(Helper.disconnectionEmail)) return;

            try {
                if (webDeployer != null && !webDeployer.isRunning()) {
                    log.info("Ignoring disconnect - shutting down.");
                    return;
                }
                log.info("Account Disconnected " + getID() );
                String msg = "Disconnected: " + cause;
            /* A further warning is sent if still not reconnected after a while. */
            String subject = "Disconnection " + getAccount() + ":" + getManagerIPAddress();
            sendEmail(mailServer, Helper.disconnectionEmail, subject, msg );
            // Replacing the field makes any earlier warner fail its identity check when it wakes,
            // so it sends nothing and only the newest warner can send.
            disconnectionWarner = new DisconnectionWarner(cause);
            // Runs on the shared executor so the one-minute wait does not block this method.
            Service.getExecutorService().execute(disconnectionWarner);
            }
            catch (Exception e) {
                    log.log(Level.WARNING, "Error while handling disconnect: ", e);
            }
            log.info("Got past sendEmail");
    }

    /**
     * The first connection after start only sets connected and sends nothing. Later connections
     * send a reconnection email, copy it to the warning address if a warning was sent, and cancel
     * a pending warner. The early returns for hasOrderlyQ and "DONTSEND" come before connected is
     * set, so such accounts never leave the initial state.
     */
    public synchronized void onConnectDriver() {
            if (hasOrderlyQ() == 0) return;
            if ("DONTSEND".equals(Helper.disconnectionEmail)) return;

            try {
                    log.info("Account Connected " + getID() );
                    /* If have just launched and connected, don't send automatic email. */
                    if (!connected) {
                            log.info("Ignoring initial connect.");
                            connected = true;
                            return;
                    }
                String msg = "Reconnected";
            String subject = "Reconnection " + getAccount() + ":" + getManagerIPAddress();
            sendEmail(mailServer, Helper.disconnectionEmail, subject, msg );
                    /* Tell the warning address too if it was warned, and cancel any pending warner. */
                    if (disconnectionWarner != null || emailedWarning) {
                            if (emailedWarning) {
                                    sendEmail(mailServer, Helper.warningEmail, subject, msg );
                                    emailedWarning = false;
                            }
                            if (disconnectionWarner != null) {
                                    // Clearing running and the field while holding the account's
                                    // lock means a warner that wakes afterwards returns without
                                    // sending.
                                    disconnectionWarner.running = false;
                                    disconnectionWarner = null;
                            }
                    }
            }
            catch (Exception e) {
                    log.log(Level.WARNING, "Error while handling disconnect: ", e);
            }
    }

    /**
     * Builds the log entry only after sendMail returns. Any Throwable, including errors, is caught
     * and logged, so a mail failure never reaches the connection handlers.
     */
    private void sendEmail(String mailServer, String recipient, String subject, String msg) {
        try {
            EMailer.sendMail( mailServer, recipient, Helper.serverEmailName,
                        Helper.serverEmail,
                            subject,
                            msg );
                String logMsg = "MailServer: " + mailServer + "\n";
                logMsg += "To: " + recipient + "\n";
                logMsg += "From: " + Helper.serverEmailName + " " +
                        Helper.serverEmail + "\n";
                logMsg += "Subject: " + subject + "\n";
                    logMsg += msg;
        log.info( logMsg );

                    }
            catch (Throwable e) {
                    log.log(java.util.logging.Level.WARNING, "Error while handling disconnect: ", e);
            }
    }

    /**
     * Returns the port of the first binding in the active server's settings, or 8080 when there is
     * no active server, no bindings list or no binding in it.
     */
    public static int getActiveServerPort() {
            ActiveServer server = (ActiveServer)OrderlyCalls.getService("activeServer");
            int port = 8080;
            if (server != null) {
                    ServerSettings settings = (ServerSettings)server.getSettings();
                    ArrayList<ServerSettings.BindSettings> bindings = settings.getBindings();
                    if (bindings != null) {
                            Iterator<ServerSettings.BindSettings> it = bindings.iterator();
                            if (it.hasNext()) {
                                    ServerSettings.BindSettings bs = it.next();
                                    port = bs.getPort();
                            }
                    }
            }
            return port;
    }

    public int hasCSV() {
            return hasCSV;
    }
        public void setHasCSV(int hasCSV) {
            this.hasCSV = hasCSV;
        }

        /**
         * A purge failure is logged and the driver is still shut down; stopped is set only after
         * both steps.
         */
        public void stop() {
            log.info("Stopping account " + this );
                try {
                        purge();
                }
                catch (Exception e) {
                        log.log(Level.WARNING,
                                        "Exception while purging " + this, e);
                }
                Account.shutdownDriver(getID());
                stopped = true;
        }


    /**
     * Runs under the account's lock. The note maps are replaced with empty ones before the query,
     * so after a failed read they are empty rather than null and the lazy getters do not read
     * again. Rows are read in ascending id order, and the LinkedHashMaps keep that order. Type 0
     * is a note code, type 1 a wrap code and type 2 a logout code; rows of any other type are
     * ignored.
     */
    public void readLogoutAndNoteAndWrapCodes() {
        synchronized(this) {
            DatabaseService cp = (DatabaseService)OrderlyCalls.getService(Helper.dbName);
            noteCodes = new LinkedHashMap<Integer, String>();
            noteCodesByString = new LinkedHashMap<String, Integer>();
            noteCodesByACDQueueID = new LinkedHashMap<Integer, LinkedHashMap<Integer, String>>();
                    noteCodesDefault = new LinkedHashMap<Integer, String>();
            // Without either flag the wrap and logout maps are not created, so rows of type 1 and
            // 2 are skipped below.
            if (doWrapCodes || doLogoutCodes) {
                    wrapCodes = new LinkedHashMap<Integer, String>();
                    logoutCodes = new LinkedHashMap<Integer, String>();
            }
            PreparedStatement ps = null;
            ResultSet rs = null;
            Connection c = null;
            try {
                String statement = "select id, label";
                statement += ", type";
                statement += ", acdqueues";
                statement += " from orderlystats_notecode where accountid=? order by id asc";
                log.info("notecode statement: " + statement);
                            c = cp.getConnection();
                            ps = cp.getPreparedStatement(c, statement);
                            ps.setInt(1, getID());
                    rs = ps.executeQuery();
                    while (rs.next()) {
                    String label = rs.getString(2);
                    /* Ignore the old UNSET note code */
                    if ("UNSET".equals(label)) continue;
                    int id = rs.getInt(1);
                    // Both initial values are overwritten from the row straight away.
                    int type = 0;
                    String acdQueues = "";
                    type = rs.getInt(3);
                    acdQueues = rs.getString(4);
                        log.info("notecode acdQueues: " + acdQueues);
                    log.info("Got " + id + ":" + label + ":" + type);
                    if (type == 0) {
                             // A note code that lists ACD queues goes only into the per-queue maps
                             // and, for a "D" entry, into the default map; it is left out of
                             // noteCodes and noteCodesByString. Example: id 12 "Callback" with
                             // acdqueues "D,4,7" puts 12 into the default map and into the maps
                             // for queues 4 and 7.
                             if (acdQueues != null){
                                    String[] acdQueues_str= acdQueues.split(",");
                                    log.info("acdQueues_str : " + acdQueues_str);
                                    int[] codes =  new int[acdQueues_str.length];
                                    // Marks which entries parsed as numbers, so entries that did
                                    // not parse, and "D" entries, are not taken as queue 0 in the
                                    // second loop.
                                    boolean[] parsed = new boolean[codes.length];
                                    for (int i = 0; i < codes.length; i++){
                                            if ("D".equals(acdQueues_str[i])) noteCodesDefault.put(new Integer(id), label);
                                            else {
                                                try {
                                                    codes[i] = Integer.parseInt(acdQueues_str[i]);
                                                    parsed[i] = true;
                                                }
                                                catch (NumberFormatException nfe) {
                                                    log.warning("Invalid ACD queue entry '" + acdQueues_str[i] + "' for note code " + id);
                                                }
                                                // For an entry that did not parse this logs the
                                                // array's default of 0.
                                                log.info("codes[i] = " + codes[i] );
                                            }
                                    }
                                    for (int i = 0; i < codes.length; i++){
                                            if (!parsed[i]) continue;
                                            int acdQueueID = codes[i];
                                            log.info("ACDQueueIDs : " + acdQueueID );
                                            LinkedHashMap<Integer, String> noteCodesForSpecificACDQueueID = noteCodesByACDQueueID.get(acdQueueID);
                                        if (noteCodesForSpecificACDQueueID == null) {
                                            log.info("notecodeForSpecificACDQueueID is null : create new map");
                                            noteCodesForSpecificACDQueueID = new LinkedHashMap<Integer, String>();
                                            noteCodesByACDQueueID.put(acdQueueID, noteCodesForSpecificACDQueueID);
                                        }
                                        log.info("add new id, label to noteCodesForSpecificACDQueueID :: id =" + id + " label =" + label);
                                        noteCodesForSpecificACDQueueID.put(id, label);
                                        log.info("noteCodesByACDQueueID map : " + noteCodesByACDQueueID);
                                    }
                            } else {
                                // A note code with no queue list counts everywhere: in both lookup
                                // maps and in the default map used when a queue has no codes of
                                // its own.
                                noteCodes.put(new Integer(id), label);
                                noteCodesByString.put(label, new Integer(id));
                                noteCodesDefault.put(new Integer(id), label);
                            }
                    }
                            else if (type == 1 && wrapCodes != null) {
                                    wrapCodes.put(new Integer(id), label);
                            }
                            else if (type == 2 && logoutCodes != null) {
                                    logoutCodes.put(new Integer(id), label);
                            }
                    }
              }
            catch(SQLException sqle) {
                    log.log( Level.SEVERE, "Error in SQL", sqle );
            }
            catch(NullPointerException npe) {
                    log.log( Level.SEVERE, "NullPointer in SQL", npe );
            }
            catch( Exception e) {
                    log.log(java.util.logging.Level.WARNING, "Error", e);
                    // Only this general catch shuts down the database service; SQL and
                    // null-pointer failures are just logged.
                    cp.shutdown();
            }
            finally {
                    try {
                            if (rs != null) rs.close();
                            // The connection goes back to the service even when the read failed.
                            if (c != null) cp.freeConnection(c);
                    }
                    catch (Exception e) {
                            log.log(Level.WARNING, "Error while freeing resources", e);
                    }
            }

            // The three fixed wrap entries are added only when at least one wrap code came from
            // the database. They are put after the database rows, so they come last in iteration
            // order unless a row used one of these keys, in which case that row keeps its position
            // and gets the fixed label.
            if (wrapCodes != null && wrapCodes.size() > 0) {
                    wrapCodes.put(4820384, "Autopause");
                    wrapCodes.put(329347, "Paused");
                    wrapCodes.put((int)CREDITLESS, "");
        }
        }

    }


    /** Retrieves a LinkedHashMap<String, Integer> of note codes, from label
     *  to code, in insertion order.
     *  Codes are read from the database on first use.
     */
    public LinkedHashMap<String, Integer> getNoteCodesByString() {
        // Only reads when the map is still null; after any read, even a failed one, it is non-null
        // and is returned as is.
        if (noteCodesByString == null) readLogoutAndNoteAndWrapCodes();
        return noteCodesByString;
    }

    /** Retrieves a LinkedHashMap<Integer, String> of note codes, from code
     * to label, in insertion order.
     * Codes are read from the database on first use.
     */
    public LinkedHashMap<Integer, String> getNoteCodes() {
        // Returns the live cached map, so changes made by callers show up for later callers too.
        if (noteCodes == null) readLogoutAndNoteAndWrapCodes();
        return noteCodes;
    }


   /**
    * Chooses the note codes for a caller in this order: defaults for a null caller or while no
    * driver exists; the per-queue codes when the caller already has an ACD queue ID above -1;
    * defaults when the caller has no queue name or no monitor is found; otherwise the ACD queue ID
    * from the queue's statistics monitor. That ID is then stored on the caller, so later calls
    * take the quick path.
    */
   public LinkedHashMap<Integer, String> getNoteCodes(OrderlyStatsACDCaller caller) {
                if (noteCodes == null) readLogoutAndNoteAndWrapCodes();
                if (caller == null || driver == null) return noteCodesDefault;
            if (caller.getACDQueueID()> -1) {
                   return getNoteCodes(caller.getACDQueueID());
           }
           String queueName = caller.getQueueName();
           if (queueName == null){
                log.info("Queue Name is null");
                return noteCodesDefault;
           }
           log.info("Queue name is " + queueName );

        /* Otherwise, look up the caller's ACD queue through the monitor for the queue. */
           ACDFactory factory = (ACDFactory)driver.getUnsafeFactory();
           // Holds the account's lock while the monitor is looked up and the caller's queue ID is
           // computed and stored.
           synchronized( this ) {
                   Object monitor = factory.getMonitor(queueName);
                   log.info("Monitor is " + monitor );
                   if (monitor == null) {
                           log.info( "Null monitor" );
                           return noteCodesDefault;
                   }
                   if (!(monitor instanceof OrderlyStatsACDMonitor )) {
                           if (!(monitor instanceof AgentACDMonitorDecorator)) {
                                    log.info( "Monitor is not OrderlyStatsACDMonitor" );
                                    return noteCodesDefault;
                            }
                           // A decorated monitor is searched for its statistics monitor; any other
                           // monitor type gets the default codes.
                           monitor = AgentACDMonitorDecorator.getMonitorOfClass((ACDMonitor)monitor, OrderlyStatsACDMonitor.class);
                   }

                   log.info( "Getting acdQueueID for " + caller );
                   OrderlyStatsACDMonitor osMonitor = (OrderlyStatsACDMonitor)monitor;
                   int acdQueueID = osMonitor.getACDQueueIDForCaller(caller);

                   caller.setACDQueueID(acdQueueID);
                   return getNoteCodes(acdQueueID);
               }
       }

    /**
     * Returns the live map for the queue, or the default codes when the queue has no map of its
     * own; a null ID finds no map and so also gets the defaults. Example: with a map for queue 4,
     * asking for 4 returns it, while asking for 9 returns the default codes.
     */
    public LinkedHashMap<Integer, String> getNoteCodes(Integer acdQueueID) {
    log.info("ACDQueueID is: " + acdQueueID);
       if (noteCodes == null) {
           slog.info("About to read codes");
           readLogoutAndNoteAndWrapCodes();
        }
            slog.info("acdqueueID: " + acdQueueID + " log is :" + log + " noteCodes : " + noteCodes);
       if (acdQueueID == null){
            log.info("ACDQueueID is null");
       }
       LinkedHashMap<Integer, String> ret =noteCodesByACDQueueID.get(acdQueueID);
       log.info("ret is : " + ret);
       if (ret != null) return ret;
       return noteCodesDefault;
    }

    /**
     * Called through the TodayListener registration made in getTodaySource. getDriver creates a
     * driver if none exists, and any failure in the driver's new-day handling is logged and not
     * passed on.
     */
    public void onNewDay(Date today) {
        log.info(this + " On New Day");

        try {
                Driver driver = getDriver();
                driver.onNewDay(today);
        }
        catch (Exception e) {
                log.log( Level.WARNING, "Exception in account.onNewDay: ", e );
        }
    }
    public void setMaxEntry(Date maxEntry) {
        this.maxEntry = maxEntry;
    }
    public Date getMaxEntry() {
        return maxEntry;
    }
    private Date maxEntry;

       /**
        * With both flags off, a read never creates this map, so each call repeats the read and
        * still returns null.
        */
       public LinkedHashMap<Integer, String> getWrapCodes() {
        if (wrapCodes == null) readLogoutAndNoteAndWrapCodes();
        return wrapCodes;
       }

    /**
     * Same lazy rule as getWrapCodes; the read creates this map only when doWrapCodes or
     * doLogoutCodes is set.
     */
    public LinkedHashMap<Integer, String> getLogoutCodes() {
        if (logoutCodes == null) readLogoutAndNoteAndWrapCodes();
        return logoutCodes;
       }

        /**
         * The map replaces the cached one until the next call to readLogoutAndNoteAndWrapCodes.
         */
        public void setWrapCodes(LinkedHashMap<Integer, String> wrapCodes) {
      this.wrapCodes = wrapCodes;
       }

    public void setLogoutCodes(LinkedHashMap<Integer, String> logoutCodes) {
      this.logoutCodes = logoutCodes;
       }

    /**
     * Set to true by onDisconnect; only the setter changes it otherwise.
     */
    private boolean warnedConnection = false;

    public void setWarnedConnection(boolean b) { warnedConnection = b; }
    public boolean isWarnedConnection() { return warnedConnection; }

    public boolean isValid() {
            return valid;
    }
    public void setValid(boolean valid) {
         // Does nothing when the value is unchanged. Turning an account invalid shuts down its
         // driver; turning it valid again starts nothing.
         if (this.valid == valid) return;
         this.valid = valid;
             // invalidating shuts down the driver
         if (!valid)
              Account.shutdownDriver(getID());
    }

    int hasAutoPause;

    public int hasAutoPause() {
            return hasAutoPause;
    }
        public void setHasAutoPause(int hasAutoPause) {
        this.hasAutoPause = hasAutoPause;
    }

    /**
     * Counts the account's ACD queues with a non-null autopause value, sets hasAutoPause to 1 if
     * there is at least one and 0 otherwise, and stores the account. When no account matches the
     * ID, the resulting NullPointerException is logged and nothing is stored; only an unexpected
     * exception shuts down the database service.
     */
    public static void adjustAutoPause(int accountID) {
        DatabaseService cp = (DatabaseService)OrderlyCalls.getService(Helper.dbName);
        PreparedStatement ps = null;
        ResultSet rs = null;
        Connection c = null;
        try {
            String statement = "select count(1) ";
                      statement += " from orderlystats_acdqueue where accountid=? and autopause is not null";
            c = cp.getConnection();
            ps = cp.getPreparedStatement(c, statement );
            ps.setInt(1, accountID);

            rs = ps.executeQuery();
            slog.info(statement);
            int count = 0;
            // An aggregate count returns exactly one row, so the guard only protects against an
            // empty result.
            if (rs.next()) count = rs.getInt(1);
            rs.close();

            Account account = Account.get(accountID);
            if (count > 0) {
                slog.info( "Account " + account + " has autopause." );
                account.setHasAutoPause(1);
            }
            else {
                slog.info( "Account " + account + " does not have autopause." );
                account.setHasAutoPause(0);
            }
            account.store();
        }
        catch(SQLException sqle) {
            slog.log( Level.SEVERE, "Error in SQL", sqle );
        }
        catch(NullPointerException npe) {
            slog.log( Level.SEVERE, "NullPointer in SQL", npe );
        }
        catch( Exception e) {
            slog.log(java.util.logging.Level.WARNING, "Error", e);
            cp.shutdown();
        }
        finally {
            try {
                if (rs != null) rs.close();
                if (c != null) cp.freeConnection(c);
            }
            catch (Exception e) {
                slog.log(Level.WARNING, "Error while freeing resources", e);
            }
        }
    }

    public Queue.QueueAnsweredInfo getInternalInfo() { return internalInfo; }
    /**
     * Logs each replacement before making it.
     */
    public void setInternalInfo(Queue.QueueAnsweredInfo internalInfo) {
        log.info( "Setting internalInfo to " + internalInfo );
        this.internalInfo = internalInfo;
    }

    public int getOutboundCallerIDNameStyle() { return this.outboundCallerIDNameStyle; }
    public void setOutboundCallerIDNameStyle(int outboundCallerIDStyle) { this.outboundCallerIDNameStyle = outboundCallerIDStyle; }

    /* MasqAgentsDetectionListener method */
    public void onDetectMasqAgent(String agentID) {
            // Only the first detection changes and stores the account; once the flag is non-zero,
            // later reports return without a database write.
            if (hasMasqAgents() != 0) return;
            log.info("Detected masq agents!");
            setMasqAgents(1);
            store();
    }
}
