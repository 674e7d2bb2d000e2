/*
 * Holds one queue's counters, schedule, rate, message texts and many phone settings, and moves
 * them between memory, database rows and a small XML file. get(ResultSet) reads the persisted
 * fields in the order prepare(PreparedStatement) binds them, with one extra leading id column,
 * while fromFile and toFile handle the XML form. merge reconciles two copies of a queue using
 * per-field modification times. The database helpers each take a pooled connection from a
 * DatabaseService, run one statement, free the connection in finally and log failures rather than
 * throw them. The static sFactory serves lookups by id, by name and by account.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlyq.realtime.ActiveFactory;
import com.evdelix.orderlyq.realtime.ActiveQueue;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor;
import com.evdelix.util.DatabaseObject;

import gnu.trove.map.hash.THashMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Queue extends DatabaseObject {

    /**
     * Shared by all instances. getByID throws SQLException and getForAccount returns an empty list
     * while it is null, but getByNameAndAccountID and setAccountID(..., true) use it directly, so
     * it must be assigned before those two are called.
     */
    public static QueueFactory sFactory;
    /**
     * Cache filled by getDisplayName; once non-null it is returned with no lookups, and
     * setDisplayName(null) makes the next call look the name up again.
     */
    String displayName = null;

    /**
     * Codes for the phone model. getPhoneModel only ever returns SHELL, HYBRID or AGENT_DEPENDENT.
     * Several values share numbers with Queue's own constants, such as LINE_DEPENDENT and NEAREST
     * at 15 and PROBE and ENTER_NUMBER at 19, so a bare int does not say which set it came from.
     */
    public class Model {

        public final static int LINE_DEPENDENT = 15;
        public final static int AGENT_DEPENDENT = 1;
        public final static int PROBE = 19;
        public final static int CALLER_PROBE = 20;
        public final static int HYBRID = 21;
        public final static int SHELL = 26;

    }

    /**
     * Result holder for getAnsweredCallsAndCallersInfo. The caller counts are derived from the
     * call counts in that method, and totalWait and totalTalk are plain sums of the holdtime and
     * talktime columns in whatever unit those columns hold.
     */
    public class QueueAnsweredInfo {
        public int answeredCalls;
        public int unansweredCalls;
        public int answeredCallers;
        public int unansweredCallers;
        public double totalWait;
        public double totalTalk;
    }

    /**
     * Name of the service that getACDQueueID, the answered-info query and getMaxGivenRequest look
     * up; setAccountID looks up sFactory.dbName instead.
     */
    public static final String DBNAME = Helper.dbName;

    public Logger log = Logger.getLogger("com.orderlyq.Queue");
    public static Logger slog = Logger.getLogger("com.orderlyq.Queue");

    /**
     * Within this class only the last line of fromFile sets this, so a file load that throws part
     * way leaves it false; merge relies on it to choose which copy wins.
     */
    boolean valid = false;

    int id;
    String name;
    int serving = 1;
    int request = 1;
    Date turnOn;
    Date turnOff;
    /**
     * Starts at -1 until a stored or file value replaces it.
     */
    float rate = -1;
    int accountID;

    /**
     * Start at the epoch, so in merge any real timestamp on the other copy counts as newer and its
     * counter or rate is taken.
     */
    Date modServing = new Date(0);
    Date modRequest = new Date(0);
    Date modRate = new Date(0);

    /**
     * Zero means not looked up yet; getACDQueueID fills and caches it on the first successful
     * lookup.
     */
    int acdQueueID;

    // email stuff
    String emailFrom;
    String emailName;
    String emailSubject;
    String emailMessage;
    String smsMessage;

    //phone stuff
    int phoneAgents;

    int waitCap;

    int atLeast;

    public String getPhoneSoundPath() {
        return phoneSoundPath;
    }

    public void setPhoneSoundPath(String phoneSoundPath) {
        this.phoneSoundPath = phoneSoundPath;
    }

    static THashMap queues = new THashMap();

    /**
     * One flat code space shared by many int settings below. TIME equals FIXED at 0, and
     * ENTER_NUMBER, DEACTIVATE and QIN reuse 19 to 21, so meaning depends on which field holds the
     * value.
     */
    public final static int INVALID = -1;
    public final static int FIXED = 0;
    public final static int ALL = 2;
    public final static int SIZE = 3;
    public final static int WAIT = 4;
    public final static int NONE = 5;
    public final static int ENTRY = 6;
    public final static int MOBILES = 7;
    public final static int IMMEDIATE = 8;
    public final static int DELAY = 9;
    public final static int BUSY = 10;
    public final static int UP = 11; //time rounding
    public final static int DOWN = 12; //time rounding
    public final static int DEMO = 13;
    public final static int PASS = 14;
    public final static int NEAREST = 15; //time rounding
    public final static int QUEUE = 16;
    public final static int OFF = 17;
    public final static int ON = 18;
    public final static int ORDERLYQ = 22;
    public final static int SHORTSTAFF = 23;
    public final static int REGULAR = 24;
    public final static int POSITION = 25;
    public final static int TIME = 0;
    public final static int ENTER_NUMBER = 19;
    public final static int DEACTIVATE = 20;
    public final static int QIN = 21;
    
    
    /**
     * Indexed by code value in constToStr, so entry i is the name printed for value i. It mixes
     * Queue and Model names by number, for example index 1 is AGENT_DEPENDENT and index 15 is
     * LINE_DEPENDENT. Its 20 entries cover 0 to 19, and any other value prints as INVALID.
     */
    private final static String [] names = new String [] {
    	"FIXED",
    	"AGENT_DEPENDENT",
    	"ALL",
    	"SIZE",
    	"WAIT",
    	"NONE",
    	"ENTRY",
    	"MOBILES",
    	"IMMEDIATE",
    	"DELAY",
    	"BUSY",
    	"UP",
    	"DOWN",
    	"DEMO",
    	"PASS",
    	"LINE_DEPENDENT",
    	"QUEUE",
    	"OFF",
    	"ON",
    	"PROBE"
    };

    /**
     * Defaults for a queue that has not been loaded. Each int holds one of the codes above; a
     * *Size or *Wait value goes with the setting of the same prefix and, as toString shows,
     * matters when that setting is SIZE or WAIT. phonePersistNoCall starts at 12 * 60 = 720.
     */
    private int phoneRateStrategy = DEMO; 
    private int phoneActivate = BUSY;
    private int phoneActivateSize = 2;
    private double phoneActivateWait = 1.5;
    private int phoneHangUp = NONE;
    private int phoneHangUpSize = 2;
    private double phoneHangUpWait = 1.5;
    private String phoneMusic = "default";
    private int phoneExtraPrompt = ENTRY;
    private int phoneExtraOffer = NONE;
    private int phoneExtraSize = 2;
    private double phoneExtraWait = 1.5;
    private int phoneJumpPrompt = ENTRY;
    private int phoneJumpOffer = NONE;
    private int phoneJumpSize = 2;
    private double phoneJumpWait = 1.5;
    private String phoneMobilePattern = "";
    private int phoneTextAvailable = ALL;
    private int phoneTextPrompt = ENTRY;
    private int phoneTextOffer = NONE;
    private int phoneTextSize = 2;
    private double phoneTextWait = 1.5;
    private int phoneTextSend = IMMEDIATE;
    private double phoneTextDelay = 0.0;
    private double phonePersistNoCall = 12 * 60;
    private double phonePersistAfterCall = 0;
    private int phoneRounding = UP;
    private String ipAddress;
    /**
     * Stored as given, but getPhoneModel only reads it to test for SHELL.
     */
    private int phoneModel = -1;
    private int phoneTargetProbes = 1;
    private int phoneUnknownStrategy = -1;
    private String phoneSoundPath = "OrderlyQ/";
    private int phoneComfortTime = -1;
    /**
     * getQueueType maps any non-positive stored value back to this default.
     */
    private int queueType = ORDERLYQ;
    private double phoneInitialWait = -1;
    private int phoneLongComfortDelay = 0;
    private int phoneOverdueDelay = 0;
    private int hasDialler = 0;
    private int comfortRotation = 0;
    
    /**
     * Not bound by prepare or read by get, so it keeps this default unless setWaitType is called.
     */
    private int waitType = POSITION;

    URL target;
    /**
     * toString prints *** in place of a non-null value; toFile writes it as it is.
     */
    String secret;

    public String getEmailFrom() {
	return emailFrom;
    }

    public void setEmailFrom(String emailFrom) {
	this.emailFrom = emailFrom;
    }

    public String getEmailMessage() {
	return emailMessage;
    }

    public void setEmailMessage(String emailMessage) {
	this.emailMessage = emailMessage;
    }

    public String getEmailName() {
	return emailName;
    }

    public void setEmailName(String emailName) {
	this.emailName = emailName;
    }

    public String getEmailSubject() {
	return emailSubject;
    }

    public void setEmailSubject(String emailSubject) {
	this.emailSubject = emailSubject;
    }

    public Queue() {
    }

    /**
     * Any exception from fromFile, whether a missing file, bad XML or an unparsable attribute, is
     * logged and swallowed. valid stays false in that case, so callers must check isValid() before
     * using the object.
     */
    public Queue(String path) {
	try {
	    fromFile(path);
	} catch (Exception e) {
	    log.log(Level.WARNING, "File " + path + " Not Found.", e);
	}
    }

    public String getName() {
	return name;
    }

    public boolean isValid() {
	return valid;
    }

    public void setName(String name) {
	this.name = name;
    }

    public int getID() {
	return id;
    }

    public void setAccountID(int accountID) {
	setAccountID(accountID, false);
    }

    /**
     * With update false this only sets the field, which is what get(ResultSet) uses. With update
     * true the statistics rows are moved from the old account to the new one first, and the field
     * changes only afterwards.
     */
    public void setAccountID(int accountID, boolean update) {
	if (update) {
	    // Captured before any change because every WHERE clause below matches on the old account.
	    int oldAccountID = this.accountID;

	    Connection c = null;
	    PreparedStatement ps = null;
	    ResultSet rs = null;
	    int acdQueueID = getACDQueueID();
	    log.info("ACDQueueID for " + getName() + " is " + acdQueueID);
	    DatabaseService cp = (DatabaseService) OrderlyCalls
		    .getService(sFactory.dbName);
	    if (cp == null) {
		return;
	    }
	    String query;
	    try {
		c = cp.getConnection();
		int p = 1;
		// getACDQueueID yields -1 when its service is down and can yield 0 after an SQL error; in
		// both cases only the call rows below are moved.
		if (acdQueueID > 0) {
		    query = "update orderlystats_acdqueue set accountid=? where accountid=? and id=?";
		    ps = cp.getPreparedStatement(c, query);
		    ps.setInt(p++, accountID);
		    ps.setInt(p++, oldAccountID);
		    ps.setInt(p++, acdQueueID);
		    ps.executeUpdate();

		    p = 1;
		    query = "update orderlystats_agentacdqueue set accountid=? where accountid=? and acdqueueid=?";
		    ps = cp.getPreparedStatement(c, query);
		    ps.setInt(p++, accountID);
		    ps.setInt(p++, oldAccountID);
		    ps.setInt(p++, acdQueueID);
		    ps.executeUpdate();
		}

		p = 1;
		// Call rows are keyed by this queue's own id in oqid, not by the ACD queue id, so this
		// update runs whether or not an ACD queue exists.
		query = "update orderlystats_call set accountid=? where accountid=? and oqid=?";
		ps = cp.getPreparedStatement(c, query);
		ps.setInt(p++, accountID);
		ps.setInt(p++, oldAccountID);
		ps.setInt(p++, getID());
		ps.executeUpdate();

	    } catch (NullPointerException npe) {
		log.log(Level.SEVERE, "NullPointer in SQL", npe);
	    } catch (java.sql.SQLException se) {
		log.log(Level.WARNING, "SQL Error", se);
	    } catch (Exception e) {
		log.log(Level.WARNING, "Exception while getting ID", e);
		// Only exceptions other than SQL and null-pointer failures shut the service down; the same
		// split is used by every database method in this class.
		cp.shutdown();
	    } finally {
		try {
		    if (rs != null)
			rs.close();
		    if (c != null)
			cp.freeConnection(c);
		} catch (Exception e) {
		    log.log(Level.WARNING, "Exception while freeing resources",
			    e);
		}
	    }
	}
	this.accountID = accountID;
    }

    public int getAccountID() {
	return accountID;
    }

    public void setID(int id) {
	this.id = id;
    }

    public int getRequest() {
	return request;
    }

    public void setRequest(int request) {
	this.request = request;
    }

    public int getServing() {
	return serving;
    }

    public void setServing(int serving) {
	this.serving = serving;
    }

    public float getRate() {
	return rate;
    }

    public void setRate(float rate) {
	this.rate = rate;
    }

    public java.util.Date getModServing() {
	return modServing;
    }

    public void setModServing(java.util.Date modServing) {
	this.modServing = modServing;
    }

    public java.util.Date getModRequest() {
	return modRequest;
    }

    public void setModRequest(java.util.Date modRequest) {
	this.modRequest = modRequest;
    }

    public java.util.Date getModRate() {
	return modRate;
    }

    public void setModRate(java.util.Date modRate) {
	this.modRate = modRate;
    }

    public Date getTurnOn() {
	return turnOn;
    }

    public void setTurnOn(Date turnOn) {
	this.turnOn = turnOn;
    }

    public Date getTurnOff() {
	return turnOff;
    }

    public void setTurnOff(Date turnOff) {
	this.turnOff = turnOff;
    }

    public URL getTarget() {
	return target;
    }

    public void setTarget(URL target) {
	this.target = target;
    }

    public String getSecret() {
	return secret;
    }

    public void setSecret(String secret) {
	this.secret = secret;
    }

    public static Queue getByID(int id) throws SQLException {
	if (sFactory == null)
	    throw new SQLException("No factory.");
	// Delegates to the factory; the cast assumes the factory returns Queue objects.
	Queue q = (Queue) sFactory.get(id);
	return q;
    }

    /**
     * Keeps a null date as null so the statement binds SQL NULL instead of failing on getTime().
     */
    private Timestamp timestampOrNull(Date cand) {
	if (cand == null)
	    return null;
	return new Timestamp(cand.getTime());
    }

    /**
     * Not used
     */
    public void phoneUpdateNotUsed() {
	Connection c = null;
	PreparedStatement ps = null;
	ResultSet rs = null;

	DatabaseService cp = (DatabaseService) OrderlyCalls.getService(DBNAME);
	if (cp == null || !cp.isRunning())
	    return;
	try {
	    c = cp.getConnection();
	    ps = cp
		    .getPreparedStatement(
			    c,
			    "update queue set serving=?, request=?, phoneAgents=? where id = ? and accountid=?");
	    int index = 1;
	    ps.setInt(index++, getServing());
	    ps.setInt(index++, getRequest());
	    ps.setInt(index++, getPhoneAgents());
	    ps.setInt(index++, id);
	    ps.setInt(index++, accountID);
	    // c is cleared once executeAndFreeConnection has run, so the finally block does not free
	    // the same connection a second time.
	    cp.executeAndFreeConnection(ps);
	    c = null;
	} catch (SQLException sqle) {
	    log.log(Level.SEVERE, "Error in SQL", sqle);
	} catch (NullPointerException npe) {
	    log.log(Level.SEVERE, "NullPointer in SQL", npe);
	} catch (Exception e) {
	    log.log(Level.WARNING, "Exception while updating queue", e);
	    if (cp != null)
		cp.shutdown();
	} finally {
	    try {
		if (rs != null)
		    rs.close();
		if (cp != null && c != null)
		    cp.freeConnection(c);
	    } catch (Exception e) {
		log.log(Level.WARNING, "Exception while freeing resources", e);
	    }
	}

    }

    /**
     * Binds 59 parameters from index 1 and returns 60, the next free index, so the caller can bind
     * more, such as an id for a WHERE clause. The order must match the caller's SQL and also
     * get(ResultSet), which reads the same columns after a leading id. modServing and modRequest
     * are stamped with the current time on every write, while modRate keeps its stored value.
     */
    public int prepare(PreparedStatement ps) throws SQLException {
	int index = 1;
	ps.setString(index++, getName());
	ps.setInt(index++, getServing());
	ps.setInt(index++, getRequest());
	ps.setTimestamp(index++, timestampOrNull(getTurnOn()));
	ps.setTimestamp(index++, timestampOrNull(getTurnOff()));
	ps.setFloat(index++, getRate());
	ps.setTimestamp(index++, timestampOrNull(new Date()));
	ps.setTimestamp(index++, timestampOrNull(new Date()));
	ps.setTimestamp(index++, timestampOrNull(getModRate()));
	if (getTarget() == null)
	    ps.setString(index++, null);
	else
	    ps.setString(index++, "" + getTarget());
	ps.setString(index++, getSecret());
	ps.setString(index++, getEmailName());
	ps.setString(index++, getEmailFrom());
	ps.setString(index++, getEmailSubject());
	ps.setString(index++, getEmailMessage());
	ps.setString(index++, getSmsMessage());
	ps.setInt(index++, getPhoneRateStrategy());
	ps.setInt(index++, getPhoneActivate());
	ps.setInt(index++, getPhoneActivateSize());
	ps.setDouble(index++, getPhoneActivateWait());
	ps.setInt(index++, getPhoneHangUp());
	ps.setInt(index++, getPhoneHangUpSize());
	ps.setDouble(index++, getPhoneHangUpWait());
	ps.setString(index++, getPhoneMusic());
	ps.setInt(index++, getPhoneExtraPrompt());
	ps.setInt(index++, getPhoneExtraOffer());
	ps.setInt(index++, getPhoneExtraSize());
	ps.setDouble(index++, getPhoneExtraWait());
	ps.setInt(index++, getPhoneJumpPrompt());
	ps.setInt(index++, getPhoneJumpOffer());
	ps.setInt(index++, getPhoneJumpSize());
	ps.setDouble(index++, getPhoneJumpWait());
	ps.setString(index++, getPhoneMobilePattern());
	ps.setInt(index++, getPhoneTextAvailable());
	ps.setInt(index++, getPhoneTextPrompt());
	ps.setInt(index++, getPhoneTextOffer());
	ps.setInt(index++, getPhoneTextSize());
	ps.setDouble(index++, getPhoneTextWait());
	ps.setInt(index++, getPhoneTextSend());
	ps.setDouble(index++, getPhoneTextDelay());
	ps.setDouble(index++, getPhonePersistNoCall());
	ps.setDouble(index++, getPhonePersistAfterCall());
	ps.setInt(index++, getPhoneRounding());
	ps.setString(index++, getIPAddress());
	ps.setInt(index++, getPhoneAgents());
	ps.setString(index++, getPhoneSoundPath());
	// Binds the derived value from getPhoneModel, not the raw field, so a stored code other than
	// SHELL is written back as HYBRID or AGENT_DEPENDENT.
	ps.setInt(index++, getPhoneModel());
	ps.setInt(index++, getPhoneTargetProbes());
	ps.setInt(index++, getPhoneUnknownStrategy());
	ps.setInt(index++, getPhoneComfortTime());
	ps.setDouble(index++, getPhoneInitialWait());
	ps.setInt(index++, getQueueType());
	ps.setInt(index++, getPhoneLongComfortDelay());
	ps.setInt(index++, getPhoneOverdueDelay());
	ps.setInt(index++, getWaitCap());
	ps.setInt(index++, getAtLeast());
	ps.setInt(index++, hasDialler());
	ps.setInt(index++, getComfortRotation());
	ps.setInt(index++, getAccountID());
	return index;
    }

    /**
     * create and update both run the inherited store(); any insert or update choice is left to it.
     */
    public void create() {
	store();
    }

    public void update() {
	store();
    }

    public static Queue getByNameAndAccountID(String queueName, int accountID) {
	// Lookup is by account and name together, so the same name under two accounts gives two
	// different queues.
	return sFactory.retrieveQueue(accountID, queueName);
    }

    /**
     * Zero means not cached yet. A missing or stopped service returns -1 without caching, so a
     * later call tries again. A missing row creates an ACD queue through OrderlyStatsACDMonitor
     * and caches the id that call returns. After an SQL error the cached value stays 0 and 0 is
     * returned.
     */
    public int getACDQueueID() {
	if (acdQueueID != 0)
	    return acdQueueID;

	Connection c = null;
	PreparedStatement ps = null;
	ResultSet rs = null;

	DatabaseService cp = (DatabaseService) OrderlyCalls.getService(DBNAME);
	if (cp == null || !cp.isRunning())
	    return -1;
	try {
	    c = cp.getConnection();
	    ps = cp.getPreparedStatement(c,
		    "select id from orderlystats_acdqueue where name = ? and accountid = ?");
	    ps.setString(1, getName());
	    ps.setInt(2, getAccountID());

	    rs = ps.executeQuery();

	    if (!rs.next()) {
		log.warning("Queue row for id " + id + " not found. "
			+ getAccountID() + " " + getName());
		acdQueueID = OrderlyStatsACDMonitor.createACDQueueID(DBNAME,
			getName(), accountID, -20);
	    } else {
		acdQueueID = rs.getInt(1);
	    }
	} catch (SQLException sqle) {
	    log.log(Level.SEVERE, "Error in SQL", sqle);
	} catch (NullPointerException npe) {
	    log.log(Level.SEVERE, "NullPointer in SQL", npe);
	} catch (Exception e) {
	    log.log(Level.SEVERE, "Error in queue.get", e);
	    cp.shutdown();
	} finally {
	    try {
		if (rs != null)
		    rs.close();
		if (c != null)
		    cp.freeConnection(c);
	    } catch (Exception e) {
		log.log(Level.SEVERE, "Error in queue.get finally", e);
	    }
	}

	return this.acdQueueID;
    }

    /**
     * Reads columns by position: the id first, then the same order prepare binds. The last column
     * goes through the one-argument setAccountID, so loading a row never rewrites the statistics
     * tables.
     */
    public void get(ResultSet rs) throws SQLException {
	int index = 1;
	setID(rs.getInt(index++));
	setName(rs.getString(index++));
	setServing(rs.getInt(index++));
	setRequest(rs.getInt(index++));
	setTurnOn(rs.getTimestamp(index++));
	setTurnOff(rs.getTimestamp(index++));
	setRate(rs.getFloat(index++));
	setModServing(rs.getTimestamp(index++));
	setModRequest(rs.getTimestamp(index++));
	setModRate(rs.getTimestamp(index++));
	String targetStr = rs.getString(index++);
	// A null or malformed target string ends up as a null target instead of failing the whole
	// load.
	try {
	    setTarget(new URL(targetStr));
	} catch (Exception e) {
	    setTarget(null);
	}
	setSecret(rs.getString(index++));
	setEmailName(rs.getString(index++));
	setEmailFrom(rs.getString(index++));
	setEmailSubject(rs.getString(index++));
	setEmailMessage(rs.getString(index++));
	setSmsMessage(rs.getString(index++));
	setPhoneRateStrategy(rs.getInt(index++));
	setPhoneActivate(rs.getInt(index++));
	setPhoneActivateSize(rs.getInt(index++));
	setPhoneActivateWait(rs.getDouble(index++));
	setPhoneHangUp(rs.getInt(index++));
	setPhoneHangUpSize(rs.getInt(index++));
	setPhoneHangUpWait(rs.getDouble(index++));
	setPhoneMusic(rs.getString(index++));
	setPhoneExtraPrompt(rs.getInt(index++));
	setPhoneExtraOffer(rs.getInt(index++));
	setPhoneExtraSize(rs.getInt(index++));
	setPhoneExtraWait(rs.getDouble(index++));
	setPhoneJumpPrompt(rs.getInt(index++));
	setPhoneJumpOffer(rs.getInt(index++));
	setPhoneJumpSize(rs.getInt(index++));
	setPhoneJumpWait(rs.getDouble(index++));
	setPhoneMobilePattern(rs.getString(index++));
	setPhoneTextAvailable(rs.getInt(index++));
	setPhoneTextPrompt(rs.getInt(index++));
	setPhoneTextOffer(rs.getInt(index++));
	setPhoneTextSize(rs.getInt(index++));
	setPhoneTextWait(rs.getDouble(index++));
	setPhoneTextSend(rs.getInt(index++));
	setPhoneTextDelay(rs.getFloat(index++));
	setPhonePersistNoCall(rs.getFloat(index++));
	setPhonePersistAfterCall(rs.getFloat(index++));
	setPhoneRounding(rs.getInt(index++));
	setIPAddress(rs.getString(index++));
	setPhoneAgents(rs.getInt(index++));
	setPhoneSoundPath(rs.getString(index++));
	setPhoneModel(rs.getInt(index++));
	setPhoneTargetProbes(rs.getInt(index++));
	setPhoneUnknownStrategy(rs.getInt(index++));
	setPhoneComfortTime(rs.getInt(index++));
	setPhoneInitialWait(rs.getDouble(index++));
	setQueueType(rs.getInt(index++));
	setPhoneLongComfortDelay(rs.getInt(index++));
	setPhoneOverdueDelay(rs.getInt(index++));
	setWaitCap(rs.getInt(index++));
	setAtLeast(rs.getInt(index++));
	setHasDialler(rs.getInt(index++));
	setComfortRotation(rs.getInt(index++));
	setAccountID(rs.getInt(index++));
    }

    /**
     * The copy is taken while holding the factory's lock, so the caller gets a separate list it
     * can iterate while the factory's map changes.
     */
    public static ArrayList<Queue> getForAccount(int accountID) {
	new ArrayList<Queue>();
	if (sFactory == null)
	    return new ArrayList<Queue>();
	LinkedHashMap<String, Queue> queues = sFactory.retrieveQueues(accountID);
	synchronized (sFactory) {
	    return new ArrayList<Queue>(queues.values());
	}
    }

    /**
     * Maps a code through the names table; for example 4 gives WAIT and 14 gives PASS, while a
     * negative value or one of 20 or more gives INVALID.
     */
    public static String constToStr(int val) {
	if (val >= 0 && val < names.length) {
	    return names[val];
	}
	return "INVALID";
    }
    
    /**
     * Builds a one-line description for logs. The secret is masked, and each size or wait detail
     * is appended only when its setting is SIZE or WAIT; for example phoneActivate WAIT with
     * phoneActivateWait 1.5 adds "activate: WAIT time: 1.5".
     */
    public String toString() {
	StringBuffer sb = new StringBuffer(super.toString() + " id:" + id
		+ " name:" + name + " serving:" + serving + " request:"
		+ request + " turnOn:" + turnOn + " turnOff:" + turnOff
		+ " rate:" + rate + " modServing:" + modServing
		+ " modRequest:" + modRequest + " modRate:" + modRate
		+ " target:" + target + " secret:" + (secret == null ? null : "***"));
	sb.append(" (rateStrategy: ");
	sb.append(constToStr(getPhoneRateStrategy()));
	sb.append(" model: ");
	sb.append(constToStr(getPhoneModel()));
	sb.append(" activate: ");
	int i = getPhoneActivate();
	sb.append(constToStr(i));
	if (i == SIZE) {
	    sb.append(" size: ");
	    sb.append(getPhoneActivateSize());
	} else if (i == WAIT) {
	    sb.append(" time: ");
	    sb.append(getPhoneActivateWait());
	}
	sb.append(" hangup: ");
	i = getPhoneHangUp();
	sb.append(constToStr(i));
	if (i == SIZE) {
	    sb.append(" people: ");
	    sb.append(getPhoneHangUpSize());
	} else if (i == WAIT) {
	    sb.append(" time: ");
	    sb.append(getPhoneHangUpWait());
	}
	sb.append(" rounding: ");
	i = getPhoneRounding();
	sb.append(constToStr(i));
	sb.append(" music: ");
	sb.append(getPhoneMusic());
	sb.append(" extra number prompt: ");
	sb.append(constToStr(getPhoneExtraPrompt()));
	sb.append(" extra number offer: ");
	i = getPhoneExtraOffer();
	sb.append(constToStr(i));
	if (i == SIZE) {
	    sb.append(" people: ");
	    sb.append(getPhoneExtraSize());
	} else if (i == WAIT) {
	    sb.append(" time: ");
	    sb.append(getPhoneExtraWait());
	}
	sb.append(" jump-out prompt: ");
	sb.append(constToStr(getPhoneJumpPrompt()));
	sb.append(" jump-out offer: ");
	i = getPhoneJumpOffer();
	sb.append(constToStr(i));
	if (i == SIZE) {
	    sb.append(" people: ");
	    sb.append(getPhoneJumpSize());
	} else if (i == WAIT) {
	    sb.append(" time: ");
	    sb.append(getPhoneJumpWait());
	}
	sb.append(" mobiles match: ");
	sb.append(getPhoneMobilePattern());
	sb.append(" texts for: ");
	sb.append(constToStr(getPhoneTextAvailable()));
	sb.append(" text prompt: ");
	sb.append(constToStr(getPhoneTextPrompt()));
	sb.append(" text offer: ");
	i = getPhoneTextOffer();
	sb.append(constToStr(i));
	if (i == SIZE) {
	    sb.append(" people: ");
	    sb.append(getPhoneTextSize());
	} else if (i == WAIT) {
	    sb.append(" time: ");
	    sb.append(getPhoneTextWait());
	}
	sb.append(" text delay: ");
	sb.append(getPhoneTextDelay());
	sb.append(")");
	return sb.toString();
    }

    /**
     * Both are created lazily on first use and then reused by every instance.
     */
    static SimpleDateFormat df;
    static Transformer transformer;

    /**
     * Writes a single self-closing queue element with only the fields fromFile reads back. Null
     * values are concatenated as the text null, and dates use Timestamp.toString, which is the
     * form timestampOrNull(String) parses. Write failures are logged and not thrown.
     */
    public void toFile(String path) {
	try {
	    String xml = "<queue id=\"" + id + "\" name=\"" + name
		    + "\" serving=\"" + serving + "\" request=\"" + request
		    + "\" turnOn=\"" + timestampOrNull(turnOn) + "\" turnOff=\"" + timestampOrNull(turnOff)
		    + "\" rate=\"" + rate + "\" target=\"" + target
		    + "\" secret=\"" + secret + "\" />";
	    File f = new File(path);
	    FileOutputStream fos = new FileOutputStream(f);
	    PrintWriter pw = new PrintWriter(fos);
	    pw.write(xml);
	    pw.close();
	} catch (Exception e) {
	    log.log(Level.WARNING, "Exception while writing to file " + path, e);
	}
    }

    /**
     * Runs an identity transform from the file into a DOM. The file's first node must be the queue
     * element, and each number, date and URL attribute must parse, or the method throws before
     * valid is set.
     */
    public void fromFile(String path) throws Exception {
	if (transformer == null) {
	    TransformerFactory fact = TransformerFactory.newInstance();
	    // keep the parser from resolving external DTDs and entities
	    try {
		fact.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
	    } catch (IllegalArgumentException e) {
		log.log(Level.WARNING, "External DTD access cannot be restricted", e);
	    }
	    transformer = fact.newTransformer();
	}

	File f = new File(path);
	FileInputStream fis = new FileInputStream(f);

	StreamSource source = new StreamSource(fis);
	DOMResult result = new DOMResult();
	try {
	    transformer.transform(source, result);
	} finally {
	    fis.close();
	}
	// For a DOMResult created without a node, the root is a new Document, so its first child is
	// the file's top element.
	Node root = result.getNode();
	Element q = (Element) root.getFirstChild();

	setID(Integer.parseInt(q.getAttribute("id")));
	setName(q.getAttribute("name"));
	setServing(Integer.parseInt(q.getAttribute("serving")));
	setRequest(Integer.parseInt(q.getAttribute("request")));
	setTurnOn(timestampOrNull(q.getAttribute("turnOn")));
	setTurnOff(timestampOrNull(q.getAttribute("turnOff")));
	setRate(Float.parseFloat(q.getAttribute("rate")));
	setSecret(q.getAttribute("secret"));

	// All three modification times take the file's last-modified time, so merge compares edits to
	// the file against changes recorded for the other copy.
	Timestamp mod = new Timestamp(f.lastModified());
	setModRequest(mod);
	setModServing(mod);
	setModRate(mod);

	// Runs last among the setters because new URL throws on a missing or null target, which leaves
	// valid false.
	setTarget(new URL(q.getAttribute("target")));
	valid = true;
    }

    /**
     * Treats the literal text null as absent, because toFile writes null fields that way.
     */
    String getOrNull(String value) {
	if (value == null || value.equals("null"))
	    return null;
	return value;
    }

    /**
     * Cuts the value at the first dot to drop the fractional seconds that Timestamp.toString adds,
     * then parses with yyyy-MM-dd HH:mm:ss. A parse failure is logged and gives null, leaving that
     * date unset.
     */
    Timestamp timestampOrNull(String value) {
	value = getOrNull(value);
	if (value == null)
	    return null;
	int j = value.indexOf(".");
	if (j != -1)
	    value = value.substring(0, j);

	try {
	    if (df == null) {
		df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		df.setLenient(true);
	    }
	    Date d = df.parse(value);
	    Timestamp timestamp = new Timestamp(d.getTime());
	    return timestamp;
	} catch (Exception e) {
	    log.log(Level.WARNING,
		    "Exception while getting timestamp for " + value, e);
	    return null;
	}
    }

    /**
     * Returns the copy to keep: this when it is valid and newer is not, newer when this is not
     * valid, otherwise this with newer's fields merged in. Counters and rate move only when
     * newer's time is strictly later; with equal times this keeps its value. For example,
     * modServing 100 here and 120 on newer copies newer's serving and sets modServing to 120. When
     * both are valid, newer must carry a secret, a target and all three dates, since each is
     * dereferenced.
     */
    public Queue merge( Queue newer) {
	// no newer copy (the database can't be read): this one stands
	if (newer == null)
	    return this;
	if (!isValid())
	    return newer;

	if (!newer.isValid())
	    return this;
	if (newer.getModServing().after(getModServing())) { 
	    log.info("ModServing");
	    setServing(newer.getServing());
	    setModServing(newer.getModServing());
	}
	if (newer.getModRequest().after(getModRequest())) {
	    setRequest(newer.getRequest());
	    setModRequest(newer.getModRequest()) ;
	    log.info("MODREQUEST");
	}
	if (newer.getModRate().after(getModRate())) {
	    setRate(newer.getRate());
	    setModRate(newer.getModRate());
	    log.info("MODRATE");
	}

	if (!newer.getSecret().equals(getSecret())) { 
	    setSecret(newer.getSecret());
	}
	
	if (!newer.getTarget().equals(getTarget())) {
	    setTarget(newer.getTarget());
	}

	// The schedule is taken from newer unconditionally, with no timestamp check.
	setTurnOn(newer.getTurnOn());
	setTurnOff(newer.getTurnOff());

	return this;
    }

    public static void main(String args[]) throws Exception {
	// Loads ./test.xml through the file constructor and prints the result, which shows the
	// defaults if the load failed.
	Queue q = new Queue("./test.xml");
	System.out.println(q);
    }

    public String getSmsMessage() {
	return smsMessage;
    }

    public void setSmsMessage(String smsMessage) {
	this.smsMessage = smsMessage;
    }

    public int getPhoneActivate() {
	return phoneActivate;
    }

    public void setPhoneActivate(int phoneActivate) {
	this.phoneActivate = phoneActivate;
    }

    public int getPhoneActivateSize() {
	return phoneActivateSize;
    }

    public void setPhoneActivateSize(int phoneActivateSize) {
	this.phoneActivateSize = phoneActivateSize;
    }

    public double getPhoneActivateWait() {
	return phoneActivateWait;
    }

    public void setPhoneActivateWait(double phoneActivateWait) {
	this.phoneActivateWait = phoneActivateWait;
    }

    public int getPhoneExtraOffer() {
	return phoneExtraOffer;
    }

    public void setPhoneExtraOffer(int phoneExtraOffer) {
	this.phoneExtraOffer = phoneExtraOffer;
    }

    public int getPhoneExtraPrompt() {
	return phoneExtraPrompt;
    }

    public void setPhoneExtraPrompt(int phoneExtraPrompt) {
	this.phoneExtraPrompt = phoneExtraPrompt;
    }

    public int getPhoneExtraSize() {
	return phoneExtraSize;
    }

    public void setPhoneExtraSize(int phoneExtraSize) {
	this.phoneExtraSize = phoneExtraSize;
    }

    public double getPhoneExtraWait() {
	return phoneExtraWait;
    }

    public void setPhoneExtraWait(double phoneExtraWait) {
	this.phoneExtraWait = phoneExtraWait;
    }

    public int getPhoneHangUp() {
	return phoneHangUp;
    }

    public void setPhoneHangUp(int phoneHangUp) {
	this.phoneHangUp = phoneHangUp;
    }

    public int getPhoneHangUpSize() {
	return phoneHangUpSize;
    }

    public void setPhoneHangUpSize(int phoneHangUpSize) {
	this.phoneHangUpSize = phoneHangUpSize;
    }

    public double getPhoneHangUpWait() {
	return phoneHangUpWait;
    }

    public void setPhoneHangUpWait(double phoneHangUpWait) {
	this.phoneHangUpWait = phoneHangUpWait;
    }

    public String getPhoneMobilePattern() {
	return phoneMobilePattern;
    }

    public void setPhoneMobilePattern(String phoneMobilePattern) {
	this.phoneMobilePattern = phoneMobilePattern;
    }

    public String getPhoneMusic() {
	return phoneMusic;
    }

    public void setPhoneMusic(String phoneMusic) {
	this.phoneMusic = phoneMusic;
    }

    public double getPhonePersistAfterCall() {
	return phonePersistAfterCall;
    }

    public void setPhonePersistAfterCall(double phonePersistAfterCall) {
	this.phonePersistAfterCall = phonePersistAfterCall;
    }

    public double getPhonePersistNoCall() {
	return phonePersistNoCall;
    }

    public void setPhonePersistNoCall(double phonePersistNoCall) {
	this.phonePersistNoCall = phonePersistNoCall;
    }

    public int getPhoneRateStrategy() {
	return phoneRateStrategy;
    }

    public void setPhoneRateStrategy(int phoneRateStrategy) {
	this.phoneRateStrategy = phoneRateStrategy;
    }

    public int getPhoneRounding() {
	return phoneRounding;
    }

    public void setPhoneRounding(int phoneRounding) {
	this.phoneRounding = phoneRounding;
    }

    public int getPhoneTextAvailable() {
	return phoneTextAvailable;
    }

    public void setPhoneTextAvailable(int phoneTextAvailable) {
	this.phoneTextAvailable = phoneTextAvailable;
    }

    public double getPhoneTextDelay() {
	return phoneTextDelay;
    }

    public void setPhoneTextDelay(double phoneTextDelay) {
	this.phoneTextDelay = phoneTextDelay;
    }

    public int getPhoneTextOffer() {
	return phoneTextOffer;
    }

    public void setPhoneTextOffer(int phoneTextOffer) {
	this.phoneTextOffer = phoneTextOffer;
    }

    public int getPhoneTextPrompt() {
	return phoneTextPrompt;
    }

    public void setPhoneTextPrompt(int phoneTextPrompt) {
	this.phoneTextPrompt = phoneTextPrompt;
    }

    public int getPhoneTextSend() {
	return phoneTextSend;
    }

    public void setPhoneTextSend(int phoneTextSend) {
	this.phoneTextSend = phoneTextSend;
    }

    public int getPhoneTextSize() {
	return phoneTextSize;
    }

    public void setPhoneTextSize(int phoneTextSize) {
	this.phoneTextSize = phoneTextSize;
    }

    public double getPhoneTextWait() {
	return phoneTextWait;
    }

    public void setPhoneTextWait(double phoneTextWait) {
	this.phoneTextWait = phoneTextWait;
    }

    public String getIPAddress() {
	return ipAddress;
    }

    public void setIPAddress(String ipAddress) {
	this.ipAddress = ipAddress;
    }

    public int getPhoneAgents() {
	return phoneAgents;
    }

    public void setPhoneAgents(int phoneAgents) {
	this.phoneAgents = phoneAgents;
    }

    /**
     * The returned value is derived: a stored SHELL stays SHELL, otherwise rate strategy QUEUE
     * gives HYBRID and any other strategy gives AGENT_DEPENDENT. For example, a stored PROBE under
     * strategy DEMO reads as AGENT_DEPENDENT.
     */
    public int getPhoneModel() {
	if (phoneModel == Model.SHELL) {
	    return Model.SHELL;
	}
	if (getPhoneRateStrategy() == QUEUE) {
	    return Model.HYBRID;
	}
	return Model.AGENT_DEPENDENT;
    }

    public void setPhoneModel(int phoneModel) {
	this.phoneModel = phoneModel;
    }

    public int getPhoneJumpOffer() {
	return phoneJumpOffer;
    }

    public void setPhoneJumpOffer(int phoneJumpOffer) {
	this.phoneJumpOffer = phoneJumpOffer;
    }

    public int getPhoneJumpPrompt() {
	return phoneJumpPrompt;
    }

    public void setPhoneJumpPrompt(int phoneJumpPrompt) {
	this.phoneJumpPrompt = phoneJumpPrompt;
    }

    public int getPhoneJumpSize() {
	return phoneJumpSize;
    }

    public void setPhoneJumpSize(int phoneJumpSize) {
	this.phoneJumpSize = phoneJumpSize;
    }

    public double getPhoneJumpWait() {
	return phoneJumpWait;
    }

    public void setPhoneJumpWait(double phoneJumpWait) {
	this.phoneJumpWait = phoneJumpWait;
    }

    public int getPhoneTargetProbes() {
	return phoneTargetProbes;
    }

    public void setPhoneTargetProbes(int phoneTargetProbes) {
	this.phoneTargetProbes = phoneTargetProbes;
    }

    public int getPhoneUnknownStrategy() {
	return (phoneUnknownStrategy);
    }

    public void setPhoneUnknownStrategy(int phoneUnknownStrategy) {
	this.phoneUnknownStrategy = phoneUnknownStrategy;
    }

    public int getPhoneComfortTime() {
	return phoneComfortTime;
    }

    public void setPhoneComfortTime(int phoneComfortTime) {
	this.phoneComfortTime = phoneComfortTime;
    }

    public double getPhoneInitialWait() {
	return phoneInitialWait;
    }

    public void setPhoneInitialWait(double phoneInitialWait) {
	this.phoneInitialWait = phoneInitialWait;
    }

    /**
     * Non-positive stored values read back as ORDERLYQ (22), and that is what prepare writes for
     * them.
     */
    public int getQueueType() {
	if (queueType > 0)
	    return queueType;
	return ORDERLYQ;
    }

    public void setQueueType(int queueType) {
	if (queueType <= 0)
	    this.queueType = ORDERLYQ;
	this.queueType = queueType;
    }

    public int getPhoneLongComfortDelay() {
	return phoneLongComfortDelay;
    }

    public void setPhoneLongComfortDelay(int phoneLongComfortDelay) {
	this.phoneLongComfortDelay = phoneLongComfortDelay;
    }

    public int getPhoneOverdueDelay() {
	return phoneOverdueDelay;
    }

    public void setPhoneOverdueDelay(int phoneOverdueDelay) {
	this.phoneOverdueDelay = phoneOverdueDelay;
    }

    /**
     * PASS never measures callers and DEMO always does; QUEUE does unless the raw queueType field
     * is REGULAR. Any other strategy returns false.
     */
    public boolean measureCallers() {
	if (phoneRateStrategy == Queue.PASS)
	    return false;
	if (phoneRateStrategy == Queue.DEMO)
	    return true;
	if (phoneRateStrategy == Queue.QUEUE) {
	    if (queueType == REGULAR)
		return false;
	    return true;
	}
	return false;
    }

    public int getWaitCap() {
	return waitCap;
    }

    public void setWaitCap(int waitCap) {
	this.waitCap = waitCap;
    }
    
    public QueueAnsweredInfo getAnsweredInfo(Timestamp from, Timestamp to) {
	return getAnsweredCallsAndCallersInfo(from, to);
    }
    
    public QueueAnsweredInfo getAnsweredCallsAndCallersInfo(Timestamp from, Timestamp to) {
	return getAnsweredCallsAndCallersInfo(from, to, -1); // -1 means no 'acdqueueid' constraint for inner queries.
    }

    /**
     * Counts answered and unanswered calls and callers for this queue between two times.
     * When acdQueueID is -1 the calls are matched by this queue's id instead of the ACD queue id.
     * @param from
     * @param to
     * @param acdQueueID
     * @return the counts, or null if the database is not available
     */
    public QueueAnsweredInfo getAnsweredCallsAndCallersInfo(Timestamp from, Timestamp to, int acdQueueID) {
    	log.info("Retrieving callers for " + getName());
    	DatabaseService cp = (DatabaseService)OrderlyCalls.getService(DBNAME);
    	// Created before the service check, but the missing-service path returns null rather than
    	// this empty object.
    	QueueAnsweredInfo info = new QueueAnsweredInfo();
    	if (cp == null) {
    		log.info("Database " + DBNAME + " Not Found");
    		return null;
    	}
    	
    	Connection c = null;
    	ResultSet rs = null;
    	
    	try {
	        c = cp.getConnection();
	        
	        /*
	        The columns of the query, in order:
	        
	        - answered known callers: distinct, because callers are counted, not calls.
	        - answered unknown callers: no distinct, because unknown callers are
	          counted as a group.
	        - all known callers, including unanswered: distinct, because callers are
	          counted, not calls.
	        - all unknown callers: no distinct, because unknown callers are counted
	          as a group.
	        - sum(holdtime): the total wait time.
	        - sum(talktime): the total talk time.
	        - the number of answered calls.
	        - the number of unanswered calls.
			*/
			String query = "select count(distinct(case when agentid is not null and callerid!='unknown' then callerID else null end)), count(case when callerid='unknown' and agentid is not null then 1 else null end), count(distinct(case when callerid!='unknown' then callerid else null end)),count(case when callerid='unknown' then 1 else null end), sum(holdtime), sum(talktime), count(case when agentid is not null then 1 else null end), count(case when agentid is null then 1 else null end)  from orderlystats_call where entry > ? and entry < ? ";
			if (acdQueueID != -1) {
				query += " and acdqueueid= ? ";
			}
			else {
				query += " and oqid= ? ";
			}
			query += " and accountid = ?";
	        PreparedStatement ps = cp.getPreparedStatement(c, query);
	        int p = 1;
	        ps.setTimestamp(p++, from);
	        ps.setTimestamp(p++, to);
	        if (acdQueueID != -1) {
	        	ps.setInt(p++, acdQueueID);
	        }
	        else {
	        	ps.setInt(p++, getID());
	        }
	        ps.setInt(p++, getAccountID());
		    log.info("Statement: " + ps);
	        rs = ps.executeQuery();
	        // An aggregate query with no GROUP BY returns exactly one row even when no calls
	        // match; the counts are then 0 and the sums read as 0.0.
	        rs.next();
			p = 1;
	        
	        int knownAnsweredCallers = rs.getInt(p++);
	        int unknownAnsweredCallers = rs.getInt(p++);
	        int allKnownCallers = rs.getInt(p++);
	        int allUnknownCallers = rs.getInt(p++);
	        info.totalWait = rs.getDouble(p++);
	        info.totalTalk = rs.getDouble(p++);
	        
	        info.answeredCalls = rs.getInt(p++);
	        info.unansweredCalls = rs.getInt(p++);
	        
	        // Worked example: 5 distinct known callers plus 3 unknown calls gives 8 callers. With
	        // 4 known and 2 unknown answered, 8 - 4 - 2 = 2 are unanswered and 8 - 2 = 6 are
	        // answered, which equals the two answered counts added together.
	        int totalCallers = allKnownCallers + allUnknownCallers;
	        
	        info.unansweredCallers = totalCallers - knownAnsweredCallers - unknownAnsweredCallers;
	        info.answeredCallers = totalCallers - info.unansweredCallers;
	        log.info("Known Answered Callers: " + knownAnsweredCallers
	        		+ " Unknown Answered Callers: " + unknownAnsweredCallers);
	        log.info("KnownCallers: " + allKnownCallers + " UnknownCallers: " + allUnknownCallers);
	        log.info("Answered callers: " + info.answeredCallers + " Unanswered callers: " + info.unansweredCallers);
    	}
    	catch (SQLException sqle) {
	       	log.log(Level.SEVERE, "Error in SQL", sqle);
	       	// Only SQL and null-pointer failures turn the result into null; other exceptions shut
	       	// the service down and return info as filled so far.
	       	info = null;
    	}
    	catch (NullPointerException npe) {
    		log.log(Level.SEVERE, "NullPointer in SQL", npe);
    		info = null;
	    } 
    	catch (Exception e) {
    		log.log(Level.WARNING, "Error", e);
    		cp.shutdown();
    	}
    	finally {
    		try {
    			if (rs != null)
    				rs.close();
    			if (cp != null && c != null) {
    				cp.freeConnection(c);
    			}
    		} 
    		catch (Exception e) {
    			log.log(Level.WARNING, "Error while freeing resources", e);
    		}
    	}
    	return info;
    }

    public int getAtLeast() {
	return atLeast;
    }

    public void setAtLeast(int atLeast) {
	this.atLeast = atLeast;
    }

    public int hasDialler() {
	return hasDialler;
    }

    public void setHasDialler(int hasDialler) {
	this.hasDialler = hasDialler;
    }

    public int getComfortRotation() {
	return comfortRotation;
    }

    public void setComfortRotation(int comfortRotation) {
	this.comfortRotation = comfortRotation;
    }

	/**
	 * Sets the three modification times and turnOn to now, so in merge this copy keeps its
	 * counters until the other copy has a later time. The PASS strategy makes measureCallers
	 * return false.
	 */
	public void setDefaults() {
		setPhoneModel(Model.AGENT_DEPENDENT);
		setPhoneRateStrategy(Queue.PASS);
		setModRate(new Date());
		setModServing(new Date());
		setModRequest(new Date());
		setTurnOn(new Date());
		setPhoneUnknownStrategy(Model.HYBRID);
	}
	
	/** 
	 * Get the next request number for the queue: one more than the highest request given out,
	 * or 1 if none have been given out or the lookup fails.
	 */
	public int getMaxGivenRequest() {
	    // Stays 1 unless the query succeeds, so a missing service or any failure gives 1.
	    int ret = 1;
		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(DBNAME);
        if (cp == null) {
        	log.info("Database " + DBNAME + " Not Found");
            return ret;
        }
        
        Connection c = null;
        ResultSet rs = null;

        Queue queue = this;
        if (queue == null) {
        	log.warning("Queue not set.");
        	return ret;
        }
        try {
	        c = cp.getConnection();
	        
	        String query = "select max(request) from phone where queueid = ? and accountid = ?";
	        PreparedStatement ps = cp.getPreparedStatement(c, query);
	        ps.setInt(1, getID());
	        ps.setInt(2, queue.getAccountID());

	        log.info("Statement: " + ps);
	        rs = ps.executeQuery();
	        if (rs.next()) {
	        	// max over no rows returns one row holding SQL NULL, which getInt reads as 0, so
	        	// an empty queue gives 1; a highest request of 41 gives 42.
	        	ret = rs.getInt(1) + 1;
	        }
	        else {
	        	ret = 1;
	        }
	        log.info("Next request is " + ret);
        }
		catch (SQLException sqle) {
	       	log.log(Level.SEVERE, "Error in SQL", sqle);
		}
		catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
	    } 
		catch (Exception e) {
			log.log(Level.WARNING, "Error", e);
			cp.shutdown();
		}
		finally {
			try {
				if (rs != null)
					rs.close();
				if (cp != null && c != null) {
					cp.freeConnection(c);
				}
			} 
			catch (Exception e) {
				log.log(Level.WARNING, "Error while freeing resources", e);
			}
		}
        return ret;
	}

	/**
	 * Refreshes the fields through the inherited load(); the rate strategy is read before and
	 * after so that a change is detected.
	 */
	public void reload() {
		log.info("Reloading " + this);
		int oldStrategy = getPhoneRateStrategy();
		load();
		int newStrategy = getPhoneRateStrategy();
		// Only a change of rate strategy makes the owning account purge; reloads that change other
		// fields leave the account alone.
		if (oldStrategy != newStrategy) {
			Account account = Account.get(getAccountID());
			log.info("Got account " + account);
			if (account != null) {
				account.purge();
			}
		}
	}
	
	public int getWaitType() {
	   return waitType;
	}

    public void setWaitType(int waitType) {
       this.waitType = waitType;
    }

	/**
	 * Returns the cached name if there is one. If the account, its driver or its active factory is
	 * missing, the plain name is returned without caching, so a later call tries again. Otherwise
	 * the active queue with the same name supplies the display name, falling back to the plain
	 * name, and that result is cached.
	 */
	public String getDisplayName() {
		if (displayName != null) {
			return displayName;
		}
		String ret = getName();
		Account account = Account.get(getAccountID());
		if (account == null) {
			return name;
		}
		Driver driver = account.getDriver();
		if (driver == null) {
			return name;
		}
		// The factory is read and searched while holding the driver's lock object.
		synchronized (driver.getSynch()) {
			ActiveFactory fact = driver.getUnsafeActiveFactory();
			if (fact == null) {
				return ret;
			}
			ActiveQueue aq = fact.getActiveQueueByName(ret);
			if (aq != null) {
				ret = aq.getDisplayName();
			}
		}
		displayName = ret;
		return ret;
	}

	public void setDisplayName(String displayName) {
		this.displayName  = displayName;
	}
}
