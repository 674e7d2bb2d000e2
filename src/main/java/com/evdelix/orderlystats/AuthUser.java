/*
 * Holds the state of one signed-in user: identity and account fields, feature flags, the current
 * LogSorter and User, a time zone, and whether logged-out agents are included. Most fields are
 * public and set directly. The constructor supplies the defaults the rest of the code sees before
 * anything else is set.
 */
package com.evdelix.orderlystats;

import com.evdelix.formatting.Helper;

import java.util.TimeZone;
import java.util.logging.Logger;

public class AuthUser {

    public String username;
    public String password;
    public String pHash;
    public int id;
    public int accountID;
    public String accountCode;
    public boolean hasOrderlyQ;
    public int hasCustomReport;
    public int hasDialler;
    public String customReport;
    public String recordingBase;
    public boolean hasAgents;
    public boolean hasCSV;
    public LogSorter logSorter;
    public User user;
    private TimeZone timeZone;
    static Logger log = Logger.getLogger("com.evdelix.orderlystats.AuthUser");
    private boolean includeLoggedOutAgents;

    /**
     * The defaults are: logged-out agents included, no OrderlyQ, dialler or custom report, and the
     * Europe/London zone. id, accountID and the string fields keep Java defaults.
     */
    public AuthUser() {
        includeLoggedOutAgents = true;
        hasOrderlyQ = false;
        hasCustomReport = 0;
        hasDialler = 0;
        customReport = null;
        timeZone = TimeZone.getTimeZone("Europe/London");
    }

    public boolean getIncludeLoggedOutAgents() {
        return includeLoggedOutAgents;
    }

    public void setIncludeLoggedOutAgents(boolean includeLoggedOutAgents) {
        this.includeLoggedOutAgents = includeLoggedOutAgents;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(TimeZone timeZone) {
        // Calls Helper.stack with this class's logger each time the zone is replaced.
        Helper.stack(log);
        this.timeZone = timeZone;
    }

    public LogSorter getLogSorter() {
        return logSorter;
    }

    public void setLogSorter(LogSorter logSorter) {
        this.logSorter = logSorter;
    }

    public User getUser () {
        return this.user;
    }

    public void setUser (User user) {
        this.user = user;
    }

}
