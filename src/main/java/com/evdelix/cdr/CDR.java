/*
 * Holds one call detail record and moves it to and from a "cdr" table through a DatabaseService.
 * write binds all 21 fields in column order, then either runs the insert at once or adds it to a
 * batch. complete executes a batch on a newly prepared statement and resets the shared counter.
 * read(ResultSet) maps a row back in the same column order, and read(double, ...) looks up one row
 * by uniqueid. The static debug flag, countLim and newCallCount are shared by every instance and
 * govern all database calls.
 */
package com.evdelix.cdr;

import com.evdelix.orderlycalls.db.DatabaseService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CDR {
	/**
	 * toString keys on ordinal 1 (currently NO_ANSWER) and returns it with a space, so stored text
	 * differs from name(); reordering the constants would move that special case. read and
	 * CDRMonitor map "NO ANSWER" back before Enum.valueOf.
	 */
	public enum Disposition { ANSWERED, NO_ANSWER, BUSY, FAILED ;
		public String toString(){
			switch(ordinal()) {
			case 1:
				return "NO ANSWER";
			default:
				return super.toString();
			}
		}};

	/**
	 * Stored by constant name and read back with Enum.valueOf, so database text must match these
	 * names exactly.
	 */
	public enum AMAFlags { DOCUMENTATION, BILL, IGNORE ;};
	
	/**
	 * When true, write and complete return at once and read(double, ...) returns null, so no
	 * database work happens.
	 */
	public static boolean debug = false;
	static Logger log = Logger.getLogger("com.evdelix.billing.CDR");
    /**
     * Zero runs each insert immediately; a positive value batches inserts until newCallCount
     * exceeds it, e.g. with 2 the batch executes on the third write.
     */
    public static int countLim = 0;
    /**
     * Static, so the count spans all instances; write increments it even when countLim is 0, and
     * only a batch execution or complete resets it.
     */
    static int newCallCount;
    private double rate;
    /**
     * Only consulted when countLim is 0: true runs executeUpdate here and frees the connection in
     * finally, false hands the statement to executeAndFreeConnection.
     */
    boolean synchUpdate = false;
    private int accountID;

	String accountCode;
	String source;
	String destination;
	String destinationContext;
	String callerID;
	String channel;
	String destinationChannel;
	String lastApplication;
	String lastData;
	Timestamp startTime;
	Timestamp answerTime;
	Timestamp endTime;
	int duration;
	int billableSeconds;
	Disposition disposition;
	AMAFlags amaFlags;
	/**
	 * Zero means no unique ID; write stores SQL NULL for it and read gets 0 back from a NULL
	 * column.
	 */
	double uniqueID = 0d;
	String userField;
	String originator;
	/**
	 * Not written to the table and not part of toString.
	 */
	float charge;

	public CDR(int accountID) {
		super();
		setAccountID(accountID);
	}

	public String getAccountCode() {
		return accountCode;
	}

	public void setAccountCode(String accountCode) {
		this.accountCode = accountCode;
	}

	public AMAFlags getAMAFlags() {
		return amaFlags;
	}

	public void setAMAFlags(AMAFlags amaFlags) {
		this.amaFlags = amaFlags;
	}

	public int getBillableSeconds() {
		return billableSeconds;
	}

	public void setBillableSeconds(int billSec) {
		this.billableSeconds = billSec;
	}

	public Timestamp getStartTime() {
		return startTime;
	}

	public void setStartTime(Timestamp callDate) {
		this.startTime = callDate;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getDestinationContext() {
		return destinationContext;
	}

	public void setDestinationContext(String context) {
		destinationContext = context;
	}

	public Disposition getDisposition() {
		return disposition;
	}

	public void setDisposition(Disposition disposition) {
		this.disposition = disposition;
	}

	public String getDestination() {
		return destination;
	}

	public void setDestination(String dst) {
		this.destination = dst;
	}

	public String getDestinationChannel() {
		return destinationChannel;
	}

	public void setDestinationChannel(String dstChannel) {
		this.destinationChannel = dstChannel;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public String getLastApplication() {
		return lastApplication;
	}

	public void setLastApplication(String lastapp) {
		this.lastApplication = lastapp;
	}

	public String getLastData() {
		return lastData;
	}

	public void setLastData(String lastdata) {
		this.lastData = lastdata;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String src) {
		source = src;
	}

	public double getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(double uniqueID) {
		this.uniqueID = uniqueID;
	}

	public String getUserField() {
		return userField;
	}

	public void setUserField(String userField) {
		this.userField = userField;
	}

	public String getOriginator() {
		return originator;
	}

	public void setOriginator(String originator) {
		this.originator = originator;
	}

	public Timestamp getAnswerTime() {
		return answerTime;
	}

	public void setAnswerTime(Timestamp answerTime) {
		this.answerTime = answerTime;
	}

	public String getCallerID() {
		return callerID;
	}

	public void setCallerID(String callerID) {
		this.callerID = callerID;
	}

	public Timestamp getEndTime() {
		return endTime;
	}

	public void setEndTime(Timestamp endTime) {
		this.endTime = endTime;
	}

	/**
	 * Parses in the JVM's default time zone; the shared static instance is used by every call to
	 * getTimestampFromDateStr.
	 */
	static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * @param dateStr date in "yyyy-MM-dd HH:mm:ss" form
	 * @return the timestamp, or null for a null or empty string
	 * @throws ParseException if the string cannot be parsed
	 */
	public static Timestamp getTimestampFromDateStr(String dateStr) throws ParseException  {
		if (dateStr == null || dateStr.length() == 0)
			return null;
		Date date = df.parse(dateStr);
		// Keeps the millisecond value of the parsed Date, e.g. "2000-01-01 00:00:00" becomes that
		// instant in local time.
		return new Timestamp(date.getTime());
	}

	/**
	 * Inserts this record; failures are logged rather than thrown, so callers cannot tell whether
	 * a row was written.
	 */
	public void write(DatabaseService cp) {
		if (cp == null || debug)
			return;
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			c = cp.getConnection();
			ps = cp.getPreparedStatement(
					c,
					"insert into cdr (accountcode, source, destination, destinationcontext, callerid," +
					"channel, destinationchannel, lastapplication, lastdata, starttime, answertime," +
					" endtime, duration, billableseconds, disposition, amaflags, uniqueid, userfield," +
					" originator, rate, accountid) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

			// Parameter positions must follow the column list above exactly; a new column needs
			// its setter at the matching position.
			int p = 1;
			ps.setString(p++, accountCode);
			ps.setString(p++, source);
			ps.setString(p++, destination);
			ps.setString(p++, destinationContext);
			ps.setString(p++, callerID);
			ps.setString(p++, channel);
			ps.setString(p++, destinationChannel);
			ps.setString(p++, lastApplication);
			ps.setString(p++, lastData);
			ps.setTimestamp(p++, startTime);
			ps.setTimestamp(p++, answerTime);
			ps.setTimestamp(p++, endTime);
			ps.setInt(p++, duration);
			ps.setInt(p++, billableSeconds);
			// A null disposition or amaFlags throws NullPointerException here, which the handler
			// below logs and no row is written.
			ps.setString(p++, disposition.toString());
			ps.setString(p++, amaFlags.toString());
			if (this.uniqueID != 0d)
				ps.setDouble(p++, uniqueID);
			else
				ps.setNull(p++,java.sql.Types.DOUBLE);
			ps.setString(p++, userField);
			ps.setString(p++, originator);
			ps.setDouble(p++, rate);
			ps.setInt(p++, accountID);
			// Counted before the mode is chosen, so the batch threshold compares against writes
			// including this one.
			newCallCount++;
			log.info("Statement: " + ps);
			if (countLim == 0) {
				if (synchUpdate){
					ps.executeUpdate();
				}
				else {
					 // will free connection
					cp.executeAndFreeConnection(ps);
					// The service now owns the connection; clearing c stops finally from freeing
					// it a second time.
					c = null;
				}
			}
			else {
				ps.addBatch();
				// Strictly greater than, so countLim + 1 statements accumulate before executeBatch
				// runs.
				if(newCallCount>countLim) {
					ps.executeBatch();
					newCallCount=0;
					ps.clearBatch();
				}
			}
		}
		catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		}
		catch (SQLException se) {
			log.log(Level.WARNING, "SQL Error", se);
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Exception is ", e);
			// Exceptions other than SQL and null-pointer ones shut the whole service down, not
			// just this call.
			cp.shutdown();
		}
		finally
		{
			// rs is never assigned in write, so only the connection is released, and only when it
			// was not handed off.
			try {
				if (rs != null)
					rs.close();
				if (c != null) {
					cp.freeConnection(c);
				}
			}
			catch (Exception e) {
				log.log(Level.WARNING, "Exception while freeing resources", e);
			}
		}
	}

	/**
	 * Executes a batch on a freshly prepared insert and resets newCallCount to 0; errors are
	 * logged and handled as in write.
	 */
	public static void complete(DatabaseService cp) {
		if (cp == null || debug)
			return;
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try
		{
			c = cp.getConnection();
			ps = cp.getPreparedStatement(
					c,
					"insert into cdr (accountcode, source, destination, destinationcontext, callerid," +
					"channel, destinationchannel, lastapplication, lastdata, starttime, answertime," +
					" endtime, duration, billableseconds, disposition, amaflags, uniqueid, userfield," +
					" originator, rate, accountid) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			ps.executeBatch();
			newCallCount=0;
			ps.clearBatch();
		}
		catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		}
		catch (SQLException se) {
			log.log(Level.WARNING, "SQL Error", se);
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Exception is ", e);
			cp.shutdown();
		}
		finally
		{
			try {
				if (rs != null)
					rs.close();
				if (c != null) {
					cp.freeConnection(c);
				}
			}
			catch (Exception e) {
				log.log(Level.WARNING, "Exception while freeing resources", e);
			}
		}
	}

	/**
	 * Reads the current row by position, in the same 21-column order that write and read(double,
	 * ...) use; the -1 account ID is replaced by the last column. Unknown or null disposition or
	 * AMA flag text makes Enum.valueOf throw to the caller.
	 */
	public static CDR read(ResultSet rs)
	throws SQLException	{
		CDR cdr = new CDR(-1);
			int p = 1;

			cdr.accountCode = rs.getString(p++);
			cdr.source = rs.getString(p++);
			cdr.destination = rs.getString(p++);
			cdr.destinationContext = rs.getString(p++);
			cdr.callerID = rs.getString(p++);
			cdr.channel = rs.getString(p++);
			cdr.destinationChannel = rs.getString(p++);
			cdr.lastApplication = rs.getString(p++);
			cdr.lastData = rs.getString(p++);
			cdr.startTime = rs.getTimestamp(p++);
			cdr.answerTime = rs.getTimestamp(p++);
			cdr.endTime = rs.getTimestamp(p++);
			cdr.duration = rs.getInt(p++);
			cdr.billableSeconds = rs.getInt(p++);
			String dispStr = rs.getString(p++);
			// stored through Disposition.toString(), which writes NO_ANSWER with a space
			if ("NO ANSWER".equals(dispStr))
				dispStr = "NO_ANSWER";
			cdr.disposition = Enum.valueOf(Disposition.class, dispStr);
			cdr.amaFlags = Enum.valueOf(AMAFlags.class, rs.getString(p++));
			// getDouble yields 0 for SQL NULL, which matches the unset convention for uniqueID.
			cdr.uniqueID = rs.getDouble(p++);
			cdr.userField = rs.getString(p++);
			cdr.originator = rs.getString(p++);
			cdr.rate = rs.getDouble(p++);
			cdr.accountID = rs.getInt(p++);
		return cdr;
	}

	/**
	 * Returns the first row whose uniqueid matches, or null when none matches, an error occurs,
	 * the service is null or debug is set.
	 */
	public static CDR read(double uniqueID, DatabaseService cp) {
		if (cp == null || debug)
			return null;
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		CDR cdr = null;
		try
		{
			c = cp.getConnection();
			ps = cp.getPreparedStatement(
					c,
					"select accountcode, source, destination, destinationcontext, callerid," +
					"channel, destinationchannel, lastapplication, lastdata, starttime, answertime," +
					" endtime, duration, billableseconds, disposition, amaflags, uniqueid, userfield," +
					" originator, rate, accountID from cdr where uniqueid= ?");

			int p = 1;
			ps.setDouble(p++,uniqueID);
			rs = ps.executeQuery();
			if (rs.next())
				cdr = read(rs);
		}
		catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		}
		catch (SQLException se) {
			log.log(Level.WARNING, "SQL Error", se);
		}
		catch (Exception e) {
			log.log(Level.WARNING, "Exception is ", e);
			cp.shutdown();
		}
		finally
		{
			try {
				if (rs != null)
					rs.close();
				if (c != null) {
					cp.freeConnection(c);
				}
			}
			catch (Exception e) {
				log.log(Level.WARNING, "Exception while freeing resources", e);
			}
		}
		return cdr;
	}

	public  float getCharge() {
		return charge;
	}
	
	public void setCharge(float charge) {
		this.charge = charge;
	}

	/**
	 * Comma-joined subset ending at rate; null fields print as "null" and uniqueID, userField,
	 * originator, accountID and charge are omitted.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(accountCode); sb.append(",");
		sb.append(source); sb.append(",");
		sb.append(destination); sb.append(",");
		sb.append(destinationContext); sb.append(",");
		sb.append(callerID); sb.append(",");
		sb.append(channel); sb.append(",");
		sb.append(destinationChannel); sb.append(",");
		sb.append(lastApplication); sb.append(",");
		sb.append(lastData); sb.append(",");
		sb.append(startTime); sb.append(",");
		sb.append(answerTime); sb.append(",");
		sb.append(endTime); sb.append(",");
		sb.append(duration); sb.append(",");
		sb.append(billableSeconds); sb.append(",");
		sb.append(disposition); sb.append(",");
		sb.append(amaFlags); sb.append(",");
		sb.append(rate);
		return sb.toString();
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	public int getAccountID() {
		return accountID;
	}

	public void setAccountID(int accountID) {
		this.accountID = accountID;
	}

}
