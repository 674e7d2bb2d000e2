/*
 * Reads agent login sessions for an account from the orderlystats_agent_log table, either as a
 * count or as a page of AgentSession rows. Each public method looks up the database service named
 * by OrderlyStats.dbName. When OrderlyStats.synchDBCalls approves that service, the public method
 * runs its inner method while holding the shared OrderlyStats.synch lock; otherwise it calls the
 * inner method directly. Both inner methods build the same overlap query, bind parameters in the
 * same order and free the connection in a finally block. Failures are logged and become -1 or a
 * list rather than being thrown.
 */
package com.evdelix.orderlystats;

import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AgentLog {

    Logger log;
    /**
     * Used only in the log message when the lookup returns null; the lookup itself always uses
     * OrderlyStats.dbName.
     */
    String dbName;

    public AgentLog(Logger parentLog, String db) {
        log = parentLog;
        dbName = db;
    }

    /**
     * Holds one row of the agent log. Because it is a non-static inner class, each instance is
     * created through an enclosing AgentLog, as getLogInner does.
     */
    public class AgentSession {
        // this holds one agent session
        public Timestamp login;
        public Timestamp logout;
        public int agentID;
        public int logoutCode;
        public double timeSince;
    }

    /**
     * Returns the number of sessions that overlap start to end, or -1 when the query fails. An
     * agentID of -1 means all agents of the account.
     */
    public int getLogCount(int accountID, int agentID, Timestamp start, Timestamp end, String smartFilter, boolean includeLoggedOutAgents) {
        DatabaseService cp = (DatabaseService) OrderlyCalls.getService(OrderlyStats.dbName);
        if (OrderlyStats.synchDBCalls(cp)) {
            synchronized (OrderlyStats.synch) {
                return getLogCountInner(cp, accountID, agentID, start, end, smartFilter, includeLoggedOutAgents);
            }
        } else {
            return getLogCountInner(cp, accountID, agentID, start, end, smartFilter, includeLoggedOutAgents);
        }
    }

    private int getLogCountInner(DatabaseService cp, int accountID, int agentID, Timestamp start, Timestamp end, String smartFilter, boolean includeLoggedOutAgents) {
        log.info("Getting sessions count for agentID " + agentID);
        // A null service is only logged here; the getConnection call below then throws
        // NullPointerException, which the second catch turns into -1.
        if (cp == null) {
            log.severe("Could not retrieve database: " + dbName);
        }
        int p = 1;
        PreparedStatement ps = null;
        ResultSet rs = null;

        Connection c = null;
        try {
            c = cp.getConnection();

            // count the agent sessions overlapping the requested period
            String statement = "select count(1) from orderlystats_agent_log where accountid = ? and ("
                    + "(login<? and (logout is null or logout > ?)) or "
                    + "(login<? and login > ?))";
            // The first branch matches sessions begun before start and still open after it, and
            // the second matches logins strictly between start and end. With start 09:00 and end
            // 17:00, an 08:00-10:00 session and a 12:00 login both count, but an 08:00-08:30
            // session does not. The agent test is appended outside the bracket, so it applies to
            // both branches.
            if (agentID != -1) {
                statement += " and agentID=? ";
            }
            // smartFilter is pasted into the SQL unchanged and must carry its own leading
            // connective. When it is non-empty, its placeholders must take start and end (only
            // when logged-out agents are excluded) followed by accountID, in the order bound
            // below.
            statement += smartFilter;

            p = 1;

            ps = cp.getPreparedStatement(c, statement);
            // Binding must follow the text: accountID, start, start, end, start, then the optional
            // agentID. The fourth and fifth values fill login<? and login>? of the second branch.
            ps.setInt(p++, accountID);
            ps.setTimestamp(p++, start);
            ps.setTimestamp(p++, start);
            ps.setTimestamp(p++, end);
            ps.setTimestamp(p++, start);
            if (agentID != -1) {
                ps.setInt(p++, agentID);
            }
            if (!"".equals(smartFilter)) {
                if (!includeLoggedOutAgents) {
                    ps.setTimestamp(p++, start);
                    ps.setTimestamp(p++, end);
                }
                ps.setInt(p++, accountID);
            }

            log.info("Statement: " + ps);
            rs = ps.executeQuery();
            p = 1;

            int ret = 0;
            // If no row comes back, ret stays 0.
            if (rs.next()) {
                ret = rs.getInt(1);
            }
            rs.close();
            return ret;
        } catch (SQLException sqle) {
            log.log(Level.SEVERE, "Error in SQL", sqle);
            return -1;
        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
            return -1;
        } catch (Exception e) {
            log.log(Level.WARNING, "Error", e);
            // Any other exception shuts the service down, runs the finally block, and then reaches
            // the -1 at the end.
            cp.shutdown();
        } finally {
            // Runs on every exit path, including the returns above, so the connection is handed
            // back to the service; a failure here is only logged.
            try {
                if (c != null) {
                    cp.freeConnection(c);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Error while freeing resources", e);
            }
        }
        return -1;
    }

    /**
     * Returns one page of sessions, newest login first, skipping offset rows and taking up to
     * limit rows; a limit of -1 means no limit. On failure the list holds whatever rows were read
     * before the error.
     */
    public ArrayList<AgentSession> getLog(int accountID, int offset, int limit, int agentID, Timestamp start, Timestamp end, String smartFilter, boolean includeLoggedOutAgents) {
        DatabaseService cp = (DatabaseService) OrderlyCalls.getService(OrderlyStats.dbName);
        if (OrderlyStats.synchDBCalls(cp)) {
            synchronized (OrderlyStats.synch) {
                return getLogInner(cp, accountID, offset, limit, agentID, start, end, smartFilter, includeLoggedOutAgents);
            }
        } else {
            return getLogInner(cp, accountID, offset, limit, agentID, start, end, smartFilter, includeLoggedOutAgents);
        }
    }

    private ArrayList<AgentSession> getLogInner(DatabaseService cp, int accountID, int offset, int limit, int agentID, Timestamp start, Timestamp end, String smartFilter, boolean includeLoggedOutAgents) {
        log.info("Getting sessions for agentID " + agentID + " starting at " + offset);
        if (cp == null) {
            log.severe("Could not retrieve database: " + dbName);
        }
        int p = 1;
        PreparedStatement ps = null;
        ResultSet rs = null;
        ArrayList<AgentSession> sessions = new ArrayList<AgentSession>();

        Connection c = null;
        try {
            c = cp.getConnection();

            // fetch the agent sessions overlapping the requested period, newest first
            String statement = "select "
                    + "agentid, "
                    + "login, "
                    + "logout, "
                    + "logoutcode, "
                    + "timesince "
                    + "from orderlystats_agent_log where accountid = ? and ("
                    + "(login<? and (logout is null or logout > ?)) or "
                    + "(login<? and login > ?))";
            if (agentID != -1) {
                statement += " and agentID=? ";
            }
            statement += smartFilter;
            // Limit and offset are bound last, after any smartFilter values, so they fill the
            // final two placeholders.
            statement += " order by login desc limit ? offset ?";

            p = 1;

            ps = cp.getPreparedStatement(c, statement);
            ps.setInt(p++, accountID);
            ps.setTimestamp(p++, start);
            ps.setTimestamp(p++, start);
            ps.setTimestamp(p++, end);
            ps.setTimestamp(p++, start);
            if (agentID != -1) {
                ps.setInt(p++, agentID);
            }
            if (!"".equals(smartFilter)) {
                if (!includeLoggedOutAgents) {
                    ps.setTimestamp(p++, start);
                    ps.setTimestamp(p++, end);
                }
                ps.setInt(p++, accountID);
            }
            // -1 is mapped to Integer.MAX_VALUE so that the same limit clause can return every
            // row.
            if (limit == -1) {
                ps.setInt(p++, Integer.MAX_VALUE);
            } else {
                ps.setInt(p++, limit);
            }
            ps.setInt(p++, offset);

            log.info("Statement: " + ps);
            rs = ps.executeQuery();
            p = 1;
            // Columns are read by position in select order. Under JDBC, a null logoutcode reads as
            // 0 and a null logout reads as null.
            while (rs.next()) {
                AgentSession session = new AgentSession();
                p = 1;
                session.agentID = rs.getInt(p++);
                session.login = rs.getTimestamp(p++);
                session.logout = rs.getTimestamp(p++);
                session.logoutCode = rs.getInt(p++);
                session.timeSince = rs.getDouble(p++);
                sessions.add(session);
            }
            rs.close();
        } catch (SQLException sqle) {
            log.log(Level.SEVERE, "Error in SQL", sqle);

        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);

        } catch (Exception e) {
            log.log(Level.WARNING, "Error", e);
            cp.shutdown();
        } finally {
            try {
                if (c != null) {
                    cp.freeConnection(c);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Error while freeing resources", e);
            }
        }
        return sessions;
    }
}
