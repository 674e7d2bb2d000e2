/*
 * Represents an agent in the stats layer, adding an account ID, login and logout times, a logout
 * code, a wrap-up flag and a deletion flag to the base member, with OrderlyStatsACDMemberStats as
 * its stats object. Display status is derived from the base state: getStatusStr applies a fixed
 * priority order, and the queue-specific overload turns Talking into Busy when none of the agent's
 * callers is in that queue. setAccountID can also move the agent's history rows to a new account.
 * callEnd stamps the caller's end time before the base class handles the end of the call.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.ACDCaller;
import com.evdelix.acd.ACDMemberImpl;
import com.evdelix.acd.ACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;

import gnu.trove.procedure.TObjectProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;

public class OrderlyStatsACDMember extends ACDMemberImpl {
    boolean wrapping = false;
    Timestamp loginTime = null;
    public int numLogOuts = 0;
    private int accountID;
    private boolean deleted;
    /**
     * -1 until setIsUnterminated assigns a count.
     */
    private int unterminated = -1;
    private int logoutCode;
    public Timestamp logoutTime;

    public OrderlyStatsACDMember() {
        setMemberStats(new OrderlyStatsACDMemberStats());
    }

    /**
     * Always false, so login and logout events are never skipped for these agents.
     */
    public boolean ignoreLoginAndLogout() {
        return false;
    }

    public Timestamp getLoginTime() {
        return loginTime;
    }

    public void setLoginTime(Timestamp loginTime) {
        this.loginTime = loginTime;
    }

    public int getNumLogOuts() {
        return numLogOuts;
    }

    public void setNumLogOuts(int numLogOuts) {
        this.numLogOuts = numLogOuts;
    }
    public boolean isWrapping() {
        return wrapping;
    }

    public void setWrapping(boolean wrapping) {
        this.wrapping = wrapping;
    }

    /**
     * Only a Talking status is refined: without a caller map it stays Talking, otherwise it
     * becomes Busy unless some caller is in the queue. Example: talking to a caller in "support"
     * but asked about "sales" gives "Busy".
     */
    public String getStatusStr(String queueName) {
        String statusStr = getStatusStr();
        if (statusStr != "Talking") {
            return statusStr;
        }
        if (getCallersByAgentChannel() == null) {
            return statusStr;
        }
        boolean talkingToThisQueue = false;
        // A local class with fields lets the callback carry its result out, which a lambda could
        // not do by assigning the captured local; returning false from execute stops Trove's
        // forEachValue at the first matching caller.
        class TalkingFinder implements TObjectProcedure<ACDCaller> {
            String queueName;
            boolean talkingToThisQueue = false;

            public boolean execute(ACDCaller caller) {
                if (caller.isInQueue(queueName)) {
                    talkingToThisQueue = true;
                    return false;
                }
                return true;
            }
        };

        TalkingFinder tf = new TalkingFinder();
        tf.queueName = queueName;
        getCallersByAgentChannel().forEachValue(tf);

        talkingToThisQueue = tf.talkingToThisQueue;

        if (!talkingToThisQueue) {
            return "Busy";
        }
        return "Talking";
    }

    /**
     * Talking outranks everything, so an agent on a call who has logged out still shows Talking;
     * Paused outranks Dialling and Ringing, so a paused agent whose phone rings shows Paused.
     */
    public String getStatusStr() {
        if (isTalking())
            return "Talking";
        if (!isLoggedIn())
            return "Logged Off";
        if (isPaused())
            return "Paused";
        if (isDialling())
            return "Dialling";
        if (isRinging())
            return "Ringing";
        return "Waiting";
    }
    /**
     * Maps the code from getTalkStatus to a label, treating the agent as talking when countCallers
     * is not 0; a code with no case keeps "Invalid:" plus the code until the checks after the
     * switch replace it.
     */
    public String getOldStatusStr() {
        String statusStr = "Invalid:" + getTalkStatus();
        boolean talking = true;
        if (countCallers() == 0) talking = false;
        log.info(this + " talkStatus: " + getTalkStatus());
        switch (getTalkStatus()) {
        case 0:
        case 1:
            if (talking) {
                statusStr = "Talking";
            } else {
                if (isPaused())
                    statusStr = "Paused";

                else {
                    statusStr = "Waiting";
                }
            }
            break;
        case 2:
        case 7:
            if (talking) {
                statusStr = "Talking";
            } else {
                if (isRinging()) {
                    statusStr = "Ringing";
                }
            }
            break;
        case 3:
            if (talking) {
                statusStr = "Talking";
            } else {
                if (isRinging()) {
                    statusStr = "Ringing";
                } else {
                    statusStr = "Waiting";
                }
            }
            break;
        case 6:
            if (isRinging()) {
                statusStr = "Ringing";
            } else {
                if (isTalking()) {
                    statusStr = "Talking";
                }
            }
            statusStr = "Waiting";

            break;
        case 5:
            statusStr = "Logged Off";
            break;
        case 8:
            statusStr = "On Hold";
            break;
        case -1:
            statusStr = "Waiting";
            break;

        default:
            break;
        }
        // These checks run in order after the switch: no login and no callers gives Logged Off,
        // any caller forces Talking, Ringing while paused becomes Paused, and Waiting while
        // ringing becomes Ringing. Example: code 5 with one caller returns Talking.
        if (!isLoggedIn() && !talking) {
            statusStr = "Logged Off";
        }
        if (talking && !statusStr.equals("Talking"))
            return "Talking";
        if ("Ringing".equals(statusStr)) {
            if (isPaused())
                statusStr = "Paused";
        }
        if (statusStr.equals("Waiting")) {
            if (isRinging())
                statusStr = "Ringing";
        }
        return statusStr;
    }

    /**
     * Throws ClassCastException if the agent was attached to a factory of another type.
     */
    public OrderlyStatsACDFactory getFactory() {
        return (OrderlyStatsACDFactory) super.getFactory();
    }

    /**
     * populateAgent runs first so an agent without a row gets this account and is stored before
     * load reads it back.
     */
    public void refresh() {
        if (getFactory() != null)
            getFactory().populateAgent(this);
        load();
    }

    public void setAccountID(int newAccountID) {
        setAccountID(newAccountID, false);
    }
    /**
     * With updateStats, moves this agent's rows in three tables from the old account to the new
     * one on one connection. Example: agent 42 moving from account 3 to 9 changes rows with
     * accountid 3 and agentid 42 to 9. Without a database service it returns before changing the
     * field.
     */
    public void setAccountID(int newAccountID, boolean updateStats) {
        log.info("Setting accountID to " + newAccountID
                + " update " + updateStats + " " + getFactory());
        if (updateStats) {
            // Captured before the field changes, because each update matches rows on the old
            // value.
            int oldAccountID = accountID;
            DatabaseService dbService = (DatabaseService)OrderlyCalls.getService(Helper.dbName);
            log.info("CP is " + dbService);
            if (dbService == null) {
                return;
            }
            Connection connection = null;
            PreparedStatement statement = null;

            ResultSet resultSet = null;
            try {
                connection = dbService.getConnection();
                String sql = "update orderlystats_agentacdqueue set accountid=? where accountid=? and agentid=?";
                statement = dbService.getPreparedStatement(connection, sql);
                int p = 1;
                statement.setInt(p++, newAccountID);
                statement.setInt(p++, oldAccountID);
                statement.setInt(p++, getID());

                statement.executeUpdate();

                // Parameter positions restart at 1 for each new statement.
                p = 1;
                sql = "update orderlystats_agent_log set accountid=? where accountid=? and agentid=?";
                statement = dbService.getPreparedStatement(connection, sql);
                statement.setInt(p++, newAccountID);
                statement.setInt(p++, oldAccountID);
                statement.setInt(p++, getID());

                statement.executeUpdate();

                p = 1;
                sql = "update orderlystats_call set accountid=? where accountid=? and agentid=?";
                statement = dbService.getPreparedStatement(connection, sql);
                statement.setInt(p++, newAccountID);
                statement.setInt(p++, oldAccountID);
                statement.setInt(p++, getID());

                statement.executeUpdate();

            } catch (NullPointerException npe) {
                log.log(Level.SEVERE, "NullPointer in SQL", npe);
            } catch (SQLException se) {
                log.log(Level.WARNING, "SQL Error", se);
            } catch (Exception e) {
                // Any exception other than a null pointer or SQL error also shuts the database
                // service down; in every case the connection goes back to the service in the
                // finally block.
                log.log(Level.WARNING, "Exception while getting ID", e);
                dbService.shutdown();
            } finally {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    if (connection != null) {
                        dbService.freeConnection(connection);
                    }
                } catch (Exception e) {
                    log.log(Level.WARNING, "Exception while freeing resources", e);
                }
            }
        }
        // Reached after logged SQL errors too, so the in-memory account changes even if some rows
        // were not moved.
        accountID = newAccountID;
    }

    public int getAccountID() {
        return accountID;
    }

    /**
     * Applies only to names starting with "Local/"; others keep their current value. A change is
     * stored only when the value differs and the agent already has a row.
     */
    public void setNoRelease(boolean noRelease) {
        if (getName() == null || !getName().startsWith("Local/")) {
            return;
        }
        boolean oldNoRelease = isNoRelease();
        super.setNoRelease(noRelease);
        log.info("hasRow(): " + hasRow());
        if (noRelease != oldNoRelease && hasRow()) {
            log.info(this + " Change in norelease to " + noRelease + " - storing.");
            store();
        }
    }
    /**
     * Sets the caller's end time from the event time before the base class processes the end of
     * the call.
     */
    @Override
    public void callEnd(ACDMonitor originator, ACDCaller caller, Date time, int reason) {
        log.info("End call between " + getName() + " and caller " + caller);
        if (caller instanceof OrderlyStatsACDCaller) {
            OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller) caller;
            osCaller.setCallEnd(new Timestamp(time.getTime()));
        }
        super.callEnd(originator, caller, time, reason);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public void setIsUnterminated(int count) {
        this.unterminated = count;
    }

    public int getIsUnterminated() {
        return unterminated;
    }

    public int getLogoutCode() {
        return logoutCode;
    }

    public void setLogoutCode(int logoutCode) {
        // Logs every assignment with the agent's name, including repeated values.
        log.info(getName() + " setting logoutCode to " + logoutCode);
        this.logoutCode = logoutCode;
    }

    public Timestamp getLogoutTime() {
        return logoutTime;
    }

    public void setLogoutTime(Timestamp logoutTime) {
        this.logoutTime = logoutTime;
    }

}
