/*
 * Keeps a pool of JDBC connections, each with its own cache of prepared statements, and can run
 * update statements in the background. getConnection hands out the longest-idle free connection,
 * checking first that it is open and, if idle too long, still answers a query; failing that it
 * opens a new one. freeConnection takes it back, or closes it when the pool is already large, and
 * wakes one waiting caller. executeAndFreeConnection marks a connection as pending and queues its
 * statement on a single StatementExecutor runnable. That runnable runs the update, clears the mark
 * and then frees the connection. init must succeed, setting status to OK, before the pool is in
 * use; shutdown closes everything and resets status to INIT.
 */
package com.evdelix.orderlycalls.db;

import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.base.Warner;

import gnu.trove.set.hash.THashSet;
import gnu.trove.set.hash.TLinkedHashSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Pool of database connections with cached prepared statements.
 */
public class DatabaseService extends Service {
    /**
     * When true, getConnection, freeConnection and closeConnection log each connection they
     * handle; closeConnection also logs a stack trace.
     */
    public static boolean logAllocations = false;

    /**
     * Cache for getDBType; -1 means the type has not been worked out yet.
     */
    int dbType = -1;

    public static final int UNKNOWN = -1;
    public static final int POSTGRES = 1;
    public static final int MYSQL = 2;
    public static final int JAVADB = 3;
    public static final int HYPERSQL = 4;
    public static final int OTHER = 0;

    public static boolean logStatements = false;
    public static boolean logWaits = false;

    DatabaseSettings settings;
    StatementExecutor statementExecutor;
    /**
     * Milliseconds a free connection may sit idle before getConnection tests it with "select 1";
     * 60*60*1000 = 3,600,000 ms, one hour. Zero or less turns the test off.
     */
    public static long freshCheckTime = 60 * 60 * 1000;
    /**
     * When true, a failed prepareStatement ends the process with System.exit(0) rather than
     * returning null.
     */
    public static boolean exitOnError = false;


    /**
     * A free connection together with the System.currentTimeMillis() at which it was freed, so
     * getConnection can tell whether a freshness test is due. There is no equals override, so the
     * set holds and compares entries by identity.
     */
    class ConnectionEntry {
        public ConnectionEntry(Connection con, long freed) {
            this.con = con;
            this.freed = freed;
        }
        Connection con;
        long freed;

        public String toString() {
            return "" + con.toString() + ":" + freed + ":" + super.toString();
        }
    }

    /**
     * List of connections we know about. Used for shutdown.
     */
    ArrayList connections = new ArrayList();

    /**
     * Set of free database connections.
     */
    TLinkedHashSet<ConnectionEntry> freeConnections = new TLinkedHashSet();

    /**
     * Set of connections that are in use (have been given to someone)
     */
    THashSet<Connection> usedConnections = new THashSet();

    /**
     * Set of connections with pending asynchronous executions
     */
    HashSet pendingExecuteConnections = new HashSet();

    static Logger log = Logger.getLogger("com.evdelix.orderlyq.db.DatabaseService");
    /**
     * getConnection waits when this many connections are in use.
     */
    int maxConnections = 20;

    /**
     * freeConnection closes a returned connection rather than keeping it when free plus used
     * exceeds this value plus 5; with 20 the limit is 25.
     */
    int minConnections = 20;

    int numFree = 0;

    public static final int OK = 1;
    public static final int INIT = 0;
    public static final int FAILED = 2;
    /**
     * INIT until init gets a working connection, then OK; shutdown sets it back to INIT. isRunning
     * is true only for OK.
     */
    public int status = INIT;

    // Map of maps. Outer key is connection (con). Inner is statement.
    HashMap statements = new HashMap();

    // If debug is true, init and shutdown log a stack trace
    public boolean debug = true;

    /**
     * Shared executor taken from Service when the class loads; StatementExecutor.execute fetches
     * it again if it is still null.
     */
    static ExecutorService es = Service.getExecutorService();

    /** Queued events to execute */
    class StatementExecutor implements Runnable {
        boolean synchronous = true;	// Whether to use blocking operation or non-blocking.
        boolean running = false;
        /**
         * Unbounded queue, so put only fails on interrupt, never for lack of room.
         */
        BlockingQueue statementQueue = new LinkedBlockingQueue();

        public void setSynchronous(boolean synchronous) {
            this.synchronous = synchronous;
        }

        public StatementExecutor() {
        }

        /** synchronized because between test for running and execute, another thread
         * could call execute, and we'd launch two threads. */
        public synchronized void execute(PreparedStatement ps) {
            // The statement is queued before the running test, so a runner that is already
            // draining the queue will pick it up.
            try {
                statementQueue.put(ps);
            } catch (Exception e) {
                log.log(Level.SEVERE, "Could not queue statement " + ps, e);
                return;
            }

            // Only submits a runner when none is marked running, so statements run one at a time
            // in queue order on one thread.
            if (! running) {
                running = true;
                // Only one Event thread may run at a time
                if (es == null) {
                    es = getExecutorService();
                }
                es.execute(this);
            }
        }

        /**
         * Drains the queue until an empty take is interrupted. The current thread is recorded so
         * that shutdown can interrupt a blocked take.
         */
        public void run() {
            statementExecutorThread = Thread.currentThread();
            running = true;
            while (true) {
                // Keeps going while running is set or statements remain, so entries queued before
                // shutdown are still run.
                if (! (running || ! statementQueue.isEmpty())) {
                    break;
                }

                PreparedStatement ps = null;
                try {
                    // Blocks while the queue is empty; an interrupt from shutdown ends up in the
                    // catch with ps still null, and the null test below then ends the loop.
                    ps = (PreparedStatement) statementQueue.take();
                } catch (Exception e) {
                    // We try to handle gracefully - just log
                    log.log(Level.SEVERE, "Error while taking event!", e);
                    if (! running) {
                        break;
                    }
                }

                if (ps == null) {
                    break;
                }

                try {
                    if (logStatements) {
                        log.info("Executing " + ps);
                    }
                    // A failed update is logged and reported to warner, but the loop carries on
                    // and the connection is still freed.
                    ps.executeUpdate();
                } catch (Exception e) {
                    // We only issue a warning - next event may be ok.
                    // Log a warning, too.
                    log.log(Level.SEVERE, "Error while executing statement " + ps + ":", e);
                    if (warner != null) {
                        try {
                            warner.warn("Error while executing statement: " + ps + " " + e.getMessage());
                        } catch (Exception ex) {
                            log.log(Level.SEVERE, "Error while warning", ex);
                        }
                    }
                }

                // The pending mark must be removed before freeConnection, because freeConnection
                // refuses any connection that is still marked pending.
                try {
                    synchronized (this) {
                        // freeConnection checks for pending execute, so we synchronize
                        synchronized (pendingExecuteConnections) {
                            pendingExecuteConnections.remove(ps.getConnection());
                        }
                    }
                    freeConnection(ps.getConnection());
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Error while freeing connection", e);
                }
            }
            log.log(Level.WARNING, "Executor event thread terminating: " + this);
            // Clearing running lets the next execute call submit a fresh runner.
            running = false;
        }
    }
    Thread statementExecutorThread = null;
    /**
     * Optional hook; when set, failed background statements and connection waits longer than 9
     * seconds are reported to it. Its own exceptions are logged and ignored.
     */
    public static Warner warner = null;

    /**
     * No connection is opened here; init does that.
     */
    public DatabaseService(DatabaseSettings settings) {
        super(settings);
        this.settings = settings;
    }
    
    public boolean isRunning() {
        if (status == OK) {
            return true;
        }
        return false;
    }

    public static DatabaseService getInstance(DatabaseSettings settings) {
        // Passes reuse as true to the Service registry.
        return getInstance(settings, true);
    }

    public static DatabaseService getInstance(DatabaseSettings settings, boolean reuse) {
        return (DatabaseService) getInstance(DatabaseService.class, settings, reuse);
    }

    public static DatabaseService getInstance(String name) {
        return (DatabaseService) Service.getInstanceByName(name);
    }

    /**
     * With debug on, the SQLException is thrown and caught only to log the caller's stack trace.
     * An interrupt during init is logged and not rethrown, so status can stay INIT.
     */
    public void init() {
        if (debug) {
            try {
                throw new SQLException("Starting Database " + settings.getName());
            } catch (SQLException e) {
                log.log(Level.INFO, e.getMessage(), e);
            }
        }
        log.info("Initialising2 DatabaseService " + settings.getName());
        try {
            this.init(settings.getDriver(), settings.getUrl(), settings.getUsername(), settings.getPassword());
        } catch (InterruptedException ie) {
            log.log(Level.SEVERE, "Interrupted while init: ", ie);
        }
        log.info("DatabaseService " + settings.getName() + " Initialised.");
    }

    /**
     * Closes every connection listed in connections and replaces the tracking collections with
     * empty ones. Clearing running and then interrupting the executor thread makes a blocked take
     * fail, so the runner exits.
     */
    public void shutdown() {
        if (debug) {
            try {
                throw new SQLException("Shutting down Database " + this.getName());
            } catch (SQLException e) {
                log.log(Level.INFO, e.getMessage(), e);
            }
        }
        closeAll();
        connections = new ArrayList();
        freeConnections = new TLinkedHashSet();
        usedConnections = new THashSet();
        status = INIT;
        if (statementExecutor != null) {
            statementExecutor.running = false;
            if (statementExecutorThread != null) {
                statementExecutorThread.interrupt();
            }
        }
    }

    /**
     * Returns at once if already OK. A driver that fails to load is only logged, because the
     * getConnection call below fails anyway if no driver can serve the URL.
     */
    public void init(String className, String url, String username, String password) throws InterruptedException {
        if (status == OK) {
            return;
        }

        log.info("Initialising with " + className);
        
        try {
            Class.forName(className).newInstance();
        } catch (Exception e) {
            // This will be subsumed by getConnection.
            log.log(Level.SEVERE, "Error while initializing", e);
        }

        Connection con;
        // getConnection throws rather than returning null when it cannot connect, so status
        // becomes OK only on success, and the test connection becomes the first pooled free
        // connection.
        if ((con = getConnection()) != null) {
            log.info("Init complete - setting status to OK");
            status = OK;
            freeConnection(con);
        }
    }



    protected PreparedStatement prepareStatement(Connection con, String statement, int resultSetType,
            int resultSetConcurrency) {
        // Returns null when con is null or preparing fails, after logging, unless exitOnError
        // stops the process.
        PreparedStatement result = null;

        try {
            if (con == null) {
                throw new NullPointerException("Asked to prepare statement with null connection.");
            }
            result = con.prepareStatement(statement, resultSetType, resultSetConcurrency);
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error while preparing statement", e);
            if (exitOnError) {
                System.exit(0);
            }
        }

        return result;
    }

    /**
     * Get the named statement for the connection provided.
     * If not present, makes it and adds it to the connection's statement store.
     */
    public PreparedStatement getPreparedStatement(Connection con, String statement, int resultSetType, int resultSetConcurrency) {
        // The outer map lock is held only to find or create this connection's inner map; the inner
        // map's own lock then covers the lookup and prepare, so different connections do not block
        // each other while preparing.
        PreparedStatement result = null;
        HashMap constatements = null;

        synchronized (statements) {
            constatements = (HashMap) statements.get(con);
            if (constatements == null) {
                constatements = new HashMap();
                statements.put(con, constatements);
            }
        }
        synchronized (constatements) {
            result = (PreparedStatement) constatements.get(statement);
            if (result == null) {
                result = this.prepareStatement(con, statement, resultSetType, resultSetConcurrency);
                constatements.put(statement, result);
            }
        }
        return result;
    }

    public PreparedStatement getPreparedStatement(Connection con, String statement) {
        // Defaults to scroll-insensitive, read-only result sets; with the cache keyed only by SQL
        // text, later calls get this same statement whatever type they ask for.
        return getPreparedStatement(con, statement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    }

    /**
     * Empty username or password strings are passed to DriverManager as null. The new connection
     * is recorded in connections under the usedConnections lock, which closeAll also takes. It is
     * returned null on failure and is not marked used here; getConnection does that.
     */
    protected Connection connect() {
        Connection con = null;
        try {
            String username = settings.getUsername();
            String password = settings.getPassword();
            if ("".equals(username)) {
                username = null;
            }
            if ("".equals(password)) {
                password = null;
            }
            con = DriverManager.getConnection(settings.getUrl(), username, password);
            synchronized (usedConnections) {
                connections.add(con);
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, e.getMessage(), e);
        }
        return con;
    }

    /**
     * Each close failure is logged separately, so one bad connection does not stop the rest from
     * closing.
     */
    private void closeAll() {
        Connection con;

        synchronized (usedConnections) {
            for (Iterator i = connections.iterator(); i.hasNext();) {
                con = (Connection) i.next();
                try {
                    con.close();
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Error while closing", e);
                }
            }
        }
    }

    /**
     * Execute the passed-in statement by way of the StatementExecutor queue.
     * Ownership of the PreparedStatement's connection is taken from the caller.
     * Ownership is given back after statement is executed.
     */
    public synchronized void executeAndFreeConnection(PreparedStatement ps) {
        // The executor is created on first use.
        if (statementExecutor == null) {
            statementExecutor = new StatementExecutor();
        }
        // The connection is marked pending before it is queued, so the caller's own freeConnection
        // call is refused until the executor has run the statement. If getConnection throws, the
        // statement is still queued.
        synchronized (pendingExecuteConnections) {
            try {
                pendingExecuteConnections.add(ps.getConnection());
            } catch (Exception e) {
                log.log(Level.WARNING, "Exeption marking pending execute on " + ps);
            }
        }
        statementExecutor.execute(ps);
    }

    /**
     * Runs "select 1" through the per-connection statement cache; any exception counts as a failed
     * check.
     */
    private boolean freshCheck(Connection con) {
        try {
            PreparedStatement ps = getPreparedStatement(con, "select 1");
            ResultSet rs = ps.executeQuery();
            rs.close();
            // We should read result here.
        } catch (Exception e) {
            log.warning("Error while fresh checking: " + e.getClass().getName() + " " + e.getMessage());
            return false;
        }
        log.info("Fresh check successful");
        return true;
    }

    public Connection getConnection() throws InterruptedException {

        Connection con = null;
        try {
            if (usedConnections == null) {
                usedConnections = new THashSet();
            }

            // First phase: if the pool is full, wait once on this object's monitor for up to 10
            // seconds. freeConnection calls notify while holding the same monitor.
            int numUsed = 0;
            
            synchronized (this) {
                synchronized (usedConnections) {
                    numUsed = usedConnections.size();
                }
                
                // The wait happens only once, and the caller carries on after it whether or not a
                // connection was freed, so used connections can go above maxConnections.
                if (numUsed >= maxConnections) {
                    Thread.yield();
                    
                    if (logWaits) {
                        log.info("All connections in use - waiting...");
                    }
                    long before = System.currentTimeMillis();
                    
                    try {
                        wait(10000);
                    } catch (InterruptedException e) {
                        log.log(Level.SEVERE, "Error while getting connection", e);
                        throw e;
                    }
                    
                    long after = System.currentTimeMillis();
                    // Waits over 9000 ms count as timeouts; for example, a wait that ends after
                    // 9,500 ms logs severe and warns, while one of 3,000 ms does not.
                    if (after - before > 9000) {
                        log.severe("Wait for connection timed out!");
                        if (warner != null) {
                            try {
                                warner.warn(getName() + " Out of DB connections.");
                            } catch (Exception e) {
                                log.log(Level.SEVERE, "Error while warning", e);
                            }
                        }
                    }
                    
                    if (logWaits) {
                        log.info("Returning from wait");
                    }
                }
            }

            // Locks are taken in the order this, usedConnections, freeConnections, the same order
            // freeConnection uses.
            synchronized (this) {
                synchronized (usedConnections) {

                    synchronized (freeConnections) {
                        boolean connectionValid = false;
                        // Entries come out in insertion order, oldest free first, and each is
                        // removed before it is checked; closed or stale ones are closed and the
                        // loop tries the next. For example, with freshCheckTime at one hour, an
                        // entry freed two hours ago must pass "select 1" before it is used.
                        while (freeConnections.size() > 0) {
                            Iterator<ConnectionEntry> it = freeConnections.iterator();
                            ConnectionEntry ce = it.next();
                            it.remove();
                            con = ce.con;
                            long freed = ce.freed;

                            try {
                                if (con.isClosed()) {
                                    log.log(Level.WARNING, "Connection " + con + " is closed. Removing from pool.");
                                    // Remove from all. May get rid of statements leaking, too.
                                    closeConnection(con);
                                } else {
                                    // Here we do fresh check if necessary.
                                    if (
                                        freshCheckTime > 0 &&
                                        (System.currentTimeMillis() - freed > freshCheckTime) && 
                                        ! freshCheck(con)
                                    ) {
                                        // The connection isn't functional any more
                                        log.log(Level.WARNING, "Connection " + con + " failed freshness check.");
                                        closeConnection(con);
                                    } else {
                                        connectionValid = true;
                                        break;
                                    }
                                }
                            } catch (SQLException e) {
                                log.log(Level.WARNING, "Could not determine whether connection " + con + " is closed.  Discarding.");
                                closeConnection(con);
                            }
                        }

                        // When no pooled connection is usable, a new one is opened; if that fails,
                        // the IllegalStateException below reaches the caller.
                        if (!connectionValid) {
                            con = connect();
                        }

                        if (con != null) {
                            usedConnections.add(con);
                        }
                    }
                    
                    if (con == null) {
                        throw new IllegalStateException("Could not get connection!");
                    }

                    return (con);
                }
            }
        } finally {
            if (logAllocations) {
                log.info("Allocated " + con);
            }
        }
    }


    /**
     * Closes the connection if it is still open and closes each cached statement for it. The
     * finally block removes it from connections, usedConnections, freeConnections and statements
     * even after errors, including the early return when no cache exists.
     */
    void closeConnection(Connection con) {
        if (logAllocations) {
            log.log(Level.INFO, "Closing " + con, new Throwable());
        }
        try {
            if (con.isClosed()) {
                // We shouldn't be trying to close closed connections
                log.log(Level.WARNING, "Already closed.");
            } else {
                con.close();
            }
            HashMap constatements = null;
            synchronized (statements) {
                constatements = (HashMap) statements.get(con);
            }
            if (constatements == null) {
                log.warning("Null statements for connection " + con);
                return;
            }
            synchronized (constatements) {
                for (Iterator it = constatements.keySet().iterator(); it.hasNext();) {
                    Object key = it.next();
                    PreparedStatement ps = (PreparedStatement) constatements.get(key);
                    try {
                        log.info("Closing statement " + ps);
                        ps.close();
                    } catch (Exception e) {
                        log.log(Level.SEVERE, "Error while closing statement " + ps, e);
                    }
                    it.remove();
                }
            }
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error while closing connection " + con, e);
        } finally {
            synchronized (connections) {
                log.info("Removing " + con + " from connections");
                connections.remove(con);
            }
            synchronized (usedConnections) {
                log.info("Removing " + con + " from usedConnections");
                usedConnections.remove(con);
            }
            synchronized (freeConnections) {
                log.info("Removing " + con + " from freeConnections");
                freeConnections.remove(con);
            }
            synchronized (statements) {
                log.info("Removing " + con + " from statements");
                statements.remove(con);
            }
        }
    }
    /**
     * Synchronized on this so the notify in the finally block holds the monitor that getConnection
     * waits on.
     */
    public synchronized void freeConnection(Connection con) {
        if (con == null) {
            return;
        }

        synchronized (pendingExecuteConnections) {
            // A connection with a queued background statement is left in use; the executor frees
            // it after the statement runs.
            if (pendingExecuteConnections.size() > 0 && pendingExecuteConnections.contains(con)) {
                log.log(Level.WARNING, "Not freeing connection " + con + " - pending execute", new Throwable());
                return;
            }

        }
        synchronized (usedConnections) {
            try {
                // A connection not in usedConnections counts as already freed and is ignored; the
                // finally block still calls notify.
                boolean removed = usedConnections.remove(con);
                if (!removed) {
                    log.log(Level.WARNING, "Connection " + con + " already freed.", new Throwable());
                    return;
                }

                if (con.isClosed()) {
                    log.log(Level.WARNING, "Freeing closed connection " + con + " - cannot be reused.");
                    closeConnection(con);
                    return;
                }

                synchronized (freeConnections) {
                    // Counted after this connection has left usedConnections. For example, with
                    // minConnections at 20, 23 free and 3 used gives 26, which is over 25, so this
                    // connection is closed.
                    int totalConnections = freeConnections.size() + usedConnections.size();
                    if (totalConnections > minConnections + 5) {
                        log.log(Level.WARNING, "Not returning connection: " + totalConnections + " already open.");
                        closeConnection(con);
                        return;
                    }

                    // A new entry with the current time restarts the idle clock used for the
                    // freshness test.
                    freeConnections.add(new ConnectionEntry(con, System.currentTimeMillis()));
                }

            } catch (SQLException e) {
                log.log(Level.WARNING, "Error while checking connection " + con, e);
            } finally {
                if (logAllocations) {
                    log.info("Freeing " + con);
                }
                // In the finally block, so every path, including the early returns, wakes one
                // waiting getConnection.
                notify(); // Wake up anyone who's waiting for a connection.
            }
        }
    }

    /**
     * Loads a driver by class name and opens and closes one connection to a fixed URL, printing on
     * success; it does not touch the pool.
     */
    public static void main(String[] args) {
        String url = "jdbc:mysql://localhost/logan";
        String statement = "insert into logan_pages_entries values (1,2)";

        try {
            Class.forName("com.mysql.jdbc.Driver").newInstance();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Problem: ", e);
        }
        try {
            Connection con = DriverManager.getConnection(url, "", "");
            System.out.println("Got connection");
            con.close();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Problem: ", e);
        }
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    /**
     * Takes effect at the next getConnection check; connections already in use are not affected.
     */
    public void setMaxConnections(int maxConnections) {
        log.info("Setting max connections to " + maxConnections);
        this.maxConnections = maxConnections;
    }

    public int getMinConnections() {
        log.info("Setting min connections to " + minConnections);
        return minConnections;
    }

    public void setMinConnections(int minConnections) {
        this.minConnections = minConnections;
    }

    /**
     * Each collection is read under its own lock in turn, so the report is not one consistent
     * snapshot. The text is logged and also returned.
     */
    public String report() {
        StringBuffer sb = new StringBuffer();
        synchronized (connections) {
            sb.append("Connections: " + connections + "\n");
        }
        synchronized (usedConnections) {
            sb.append("Used Connections: " + usedConnections + "\n");
        }
        synchronized (freeConnections) {
            sb.append("Free Connections: " + freeConnections + "\n");
        }
        synchronized (statements) {
            sb.append("Statements: " + statements + "\n");
        }
        log.info(sb.toString());
        return sb.toString();
    }
    
    /**
     * The result is cached once settings are available. Without settings or a driver it returns
     * UNKNOWN and caches nothing.
     */
    public int getDBType() {
        if (dbType >= 0) {
            return dbType;
        }
        
        if (settings == null || settings.getDriver() == null) {
            return UNKNOWN;
        }

        // Substring match on the lower-cased driver class name, checked in order with the first
        // match winning; for example, a name containing "hsqldb" gives HYPERSQL, and one matching
        // nothing gives OTHER.
        String driver = settings.getDriver().toLowerCase();

        dbType = OTHER;
        if (driver.indexOf("postgres") != -1) {
            dbType = POSTGRES;
        } else if (driver.indexOf("mysql") != -1) {
            dbType = MYSQL;
        } else if (driver.indexOf("derby") != -1) {
            dbType = JAVADB;
        } else if (driver.indexOf("hsqldb") != -1) {
            dbType = HYPERSQL;
        }
        return dbType;
    }
}
