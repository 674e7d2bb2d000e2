package com.evdelix.orderlystats;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.db.DatabaseService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java class which calculates call statistics
 *
 */
public class OrderlyStats implements Cloneable, Runnable {
	static Logger log = Logger.getLogger("com.evdelix.orderlystats.OrderlyStats");
	
	/// Array of ACD Queue IDs to run stats over
	int[] acdQueueIDs = null;
	/// Single ACD Queue ID to run stats over
	int acdQueueID = 1;
	
	private String acdQueueIDsStr = null;
	
	int orderlyQHungUp = 0;
	
	/// Include agents that were logged out during the period in smart filters
	private boolean includeLoggedOutAgents;
	
	/**
	 * Builds a histogram of call counts, keyed by the lower bound of each interval,
	 * for the measure selected by type
	 */
	private TreeMap getHistogramInner(DatabaseService cp, int type, double interval, Object[] data) {
		TreeMap<Double, Integer> ret = new TreeMap<Double, Integer>();
		String statement = null;
		boolean acdOnly = false;
		if (type == 0) {
			statement = "select count(1), floor(calltime/?) as period from orderlystats_call where";
		} else if (type == 1) {
			statement = "select count(1), floor(holdtime/?) as period from orderlystats_call where";
		} else if (type == 2) {
			statement = "select count(1), floor(acdentryPos/?) as period from orderlystats_call where";
		} else if (type == 3) {
			statement = "select count(1), floor(calltime/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 4) {
			statement = "select count(1), floor(holdtime/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 5) {
			statement = "select count(1), floor(talktime/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 15) {
			statement = "select count(1), floor(wraptime/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 16) {
			statement = "select count(1), floor((talktime+(case when wraptime > 0 then wraptime else 0 end))/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 6) {
			statement = "select count(1), floor(acdentryPos/?) as period from orderlystats_call where (agentid is not null) and";
		} else if (type == 7) {
			statement = "select count(1), floor(holdtime/?) as period from orderlystats_call where (agentid is null) and";
		} else if (type == 8) {
			statement = "select count(1), floor(acdentryPos/?) as period from orderlystats_call where (agentid is null) and";
		} else if (type == 9) {
			statement = "select count(1), floor(acdexitPos/?) as period from orderlystats_call where (agentid is null) and";
		} else if (type == 10) {
			statement = "select count(1), floor(talktime/?) as period from orderlystats_call where agentid =? and";
		} else if (type == 13) {
			statement = "select count(1), floor(oqnumcalls/?) as period from orderlystats_call where (agentid is not null) and ";
		} else if (type == 12) {
			statement = "select count(1), floor(oqannounced/?) as period from orderlystats_call where oqnumcalls=1 and";
			acdOnly = false;
		} else if (type == 14) {
			statement = "select count(1), floor(oqholdtime/?) as period from orderlystats_call where";
			acdOnly = false;
		}
		if (statement == null)
			return null;
		
		statement = statement + " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and";
		if (acdOnly)
			statement = statement + " and (acdentry is not null) and";
		statement = statement + " accountid = ? ";
		statement = statement + getSmartFilter() + ringingIDSmartFilter;
		statement = statement + " group by period";
		
		if (cp == null) {
			log.info("Database " + dbName + " Not Found");
			return null;
		}
		
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		Timestamp startTS = new Timestamp(start.getTime());
		Timestamp endTS = new Timestamp(end.getTime());
		try {
			c = cp.getConnection();
			ps = cp.getPreparedStatement(c, statement);
			int p = 1;
			ps.setDouble(p++, interval);
			if (type == 10)
				ps.setInt(p++, (Integer) data[0]);
			ps.setTimestamp(p++, startTS);
			ps.setTimestamp(p++, endTS);
			ps.setInt(p++, authUser.accountID);
			if (!"".equals(smartFilter)) {
				if (!includeLoggedOutAgents) {
					ps.setTimestamp(p++, new Timestamp(getStart().getTime()));
					ps.setTimestamp(p++, new Timestamp(getEnd().getTime()));
				}
				ps.setInt(p++, authUser.accountID);
			}
			if (!"".equals(ringingIDSmartFilter)) {
				if (!includeLoggedOutAgents) {
					ps.setTimestamp(p++, new Timestamp(getStart().getTime()));
					ps.setTimestamp(p++, new Timestamp(getEnd().getTime()));
				}
				ps.setInt(p++, authUser.accountID);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				int bin = rs.getInt(2);
				int val = rs.getInt(1);
				log.info(bin + ":" + val);
				ret.put(new Double(bin * interval), new Integer(val));
			}
			rs.close();
		} catch (SQLException sqle) {
			log.log(Level.SEVERE, "Error in SQL", sqle);
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (Exception e) {
			log.log(Level.WARNING, "Error while freeing resources", e);
			cp.shutdown();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (c != null)
					cp.freeConnection(c);
			} catch (Exception e) {
				log.log(Level.WARNING, "Error while freeing resources", e);
			}
		}
		return ret;
	}
    
    public int[] getACDQueueIDs() {
        return acdQueueIDs;
    }
    
    public void setACDQueueIDs(int[] acdQueueIDs) {
        this.acdQueueIDs = acdQueueIDs;
        if (acdQueueIDs == null) {
            acdQueueIDsStr = null;
            return;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("(");
        for (int i=0; i<acdQueueIDs.length; i++) {
            sb.append(acdQueueIDs[i]);
            if (i != acdQueueIDs.length - 1)
                sb.append(",");
        }
        sb.append(")");
        this.acdQueueIDsStr = sb.toString();
    }
    
    public int getACDQueueID() {
        return acdQueueID;
    }
    
    public void setACDQueueID(int acdQueueID) {
        this.acdQueueID = acdQueueID;
    }
    
	public int getOrderlyQHungUp() {
        return orderlyQHungUp;
    }
    
    public void setOrderlyQHungUp(int orderlyQHungUp) {
        this.orderlyQHungUp = orderlyQHungUp;
    }

	/// Date range to run against
	Date start, end;
	/// Extra SQL filter clauses appended to queries
	String smartFilter = null;
	String ringingIDSmartFilter = null;
	/// Progress of work currently being undertaken by this class
	private int progress = 0;
	
	/// Value set of stats for "unknown" calls
	ValueSet unknown = new ValueSet(true,true);
	/// Value set of stats for "working" agents
	ValueSet working = new ValueSet();
	/// Value set of stats for "needed" staffing
	ValueSet needed = new ValueSet();
	
	double returned;
	double dialled;
	HashMap<String, String> displayNames = new HashMap<String, String>();

	LinkedHashMap<Integer, String> subQueues = null;
	
	int timedOut = 0;
	/// Set if additional info is stored against the stats period
	boolean hasNotes;
	/// Unique calls received
	int uniqueCalls = 0;
	
	/// Name of the stats database
	public static String dbName = "OrderlyStatsDB";
	/// Authenticated user viewing the stats
	AuthUser authUser;
	
	public ValueSet getUnknown() {
		return unknown;
	}

	public double getReturned() {
		return returned;
	}

	public void setReturned(double returned) {
		this.returned = returned;
	}

	public double getDialled() {
		return dialled;
	}

	public void setDialled(double dialled) {
		this.dialled = dialled;
	}
	
	public LinkedHashMap<Integer, String> getSubQueues() {
        return subQueues;
    }
    
    public void setSubQueues(LinkedHashMap<Integer, String> subQueues) {
        this.subQueues = subQueues;
    }
    
    public String getSubQueueName(int subQueueID) {
        if ((subQueueID == 0) || (subQueues == null))
            return null;
        return subQueues.get(subQueueID);
    }

	public int getTimedOut() {
		return timedOut;
	}

	public void setTimedOut(int timedOut) {
		this.timedOut = timedOut;
	}

	public int getUniqueCalls() {
		return uniqueCalls;
	}

	public void setUniqueCalls(int uniqueCalls) {
		this.uniqueCalls = uniqueCalls;
	}

	public AuthUser getAuthUser() {
		return authUser;
	}

	public void setAuthUser(AuthUser authUser) {
		this.authUser = authUser;
	}

	public ValueSet getWorking() {
		return working;
	}

	public void setWorking(ValueSet working) {
		this.working = working;
	}

	public ValueSet getNeeded() {
		return needed;
	}

	public void setNeeded(ValueSet needed) {
		this.needed = needed;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	/// Background worker
	QuickBackground qb;
	public QuickBackground getQuickBackground() {
		return qb;
	}
	/**
	 * Indicator set if event notes exist
	 * @return boolean indicating whether or not account has notes
	 */	
	public boolean hasNotes() {
		return hasNotes;
	}
	public void setHasNotes(boolean hasNotes) {
		this.hasNotes = hasNotes;
	}
	public Map<String, String> getDisplayNames() {
		return displayNames;
	}

    public static String getBreakdownSelectPart(int breakdownSelect) {
		// Add in breakdown stat if any
		System.out.println("Breakdown type is " + breakdownSelect);
		switch (breakdownSelect) {
        case 2:
            return ",acdqueueid ";
        case 3:
            return ",acdsubqueueid ";
        default:
            return "";
        }
    }
	
	public boolean doLocalise = true;
	public String localise(ResourceBundle messages, String key) {
		if (doLocalise)
			return messages.getString(key);
		else
			return key;
	}
	
	static private String[] searchChars = { ",", "\"", "\r", "\n"}; 
	
	static public String escapeForCSV(String text) {
		boolean hadSearchString = false;
		
		if (text == null)
			return "";
		
		for (String searchChar : searchChars) {
			if (text.contains(searchChar)) {
				hadSearchString = true;
				break;
			}
		}
		if (!hadSearchString)
			return text;
		
		text = text.replaceAll("\"", "\"\"");
		return "\"" + text + "\"";
	}
	
	static public String printTableValue(int val, OrderlyStats os, double dn, int dp, int tableValuesType) {
		return OrderlyStats.printTableOrCSVValue(false, val, os, dn, dp, tableValuesType);
	}

	static public String printCSVValue(int val, OrderlyStats os, double dn, int dp, int tableValuesType) {
		return OrderlyStats.printTableOrCSVValue(true, val, os, dn, dp, tableValuesType);
	}
	
	static public String formatTimeForTableOrCSV(boolean isCSV, double val) {
		if (isCSV) 
			return Helper.formatDouble(val, 1);
		else
			return Helper.formatTime(val, 0);
	}

	/**
	 * Return a column's value from the statistical data for this period
	 */
	static public String printTableOrCSVValue(boolean isCSV, int val, OrderlyStats os, double dn, int dp, int tableValuesType) {
		if (os == null) {
			if (dp == 0)
				return "0";
			else
				return "0.0";
		}
		
		double x = 0;
		switch (val) {
		case -47: 
			x = os.getWorking().getMean();
			dp = 1;
			break;
		case -48: 
			x = os.getWorking().getMax();
			break;
		case -49: 
			x = os.getNeeded().getMean();
			dp = 1;
			break;
		case -50: 
			x = os.getNeeded().getMax();
			break;
		case -5:
			if (os.getCalls().count == 0.0)
				return "0.0";
			double pca = os.getCalls().answered.count / os.getCalls().count;
			return Helper.formatDouble(pca * 100.0, 1);
		case 1:
			x = os.getCalls().answered.count / dn;
			break;
		case 2:
			x = (os.getReturned() - os.getDialled()) / dn;
			break;
		case 3:
			x = os.getDialled() / dn;
			break;
		case 4:
			x = (os.getCalls().count - os.getCalls().answered.count - os.getReturned()) / dn;
			log.info("UNRETURNED " + os.getCalls().count + " " + os.getCalls().answered.count + " " + os.getReturned() + " " + dn + " " + x);
			break;
		case 5:
			if (os.getCalls().count == 0.0)
				return "0.0";
			
			double pcard = (os.getCalls().count - os.getCalls().answered.count - os.getReturned()) / os.getCalls().count;
			pcard = 1.0 - pcard;
			return Helper.formatDouble(pcard * 100.0, 1);
		case 6:
			if (tableValuesType == 0)
				return formatTimeForTableOrCSV(isCSV, os.getOQAnnounced().getTotal());
			else
				return formatTimeForTableOrCSV(isCSV, os.getOQAnnounced().getMean());
		case 7:
			if (tableValuesType == 0)
				return formatTimeForTableOrCSV(isCSV, os.getHoldTime().getAnswered().getTotal());
			else
				return formatTimeForTableOrCSV(isCSV, os.getHoldTime().getAnswered().getMean());
		case 8:
			if (tableValuesType == 0)
				return formatTimeForTableOrCSV(isCSV, os.getHoldTime().getUnanswered().getTotal());
			else
				return formatTimeForTableOrCSV(isCSV, os.getHoldTime().getUnanswered().getMean());
		case 9:
			if (tableValuesType == 0)
				return formatTimeForTableOrCSV(isCSV, os.getTalkTime().getTotal());
			else
				return formatTimeForTableOrCSV(isCSV, os.getTalkTime().getMean());
		case 10:
			if (tableValuesType == 0)
				return formatTimeForTableOrCSV(isCSV, os.getCallTime().getTotal());
			else
				return formatTimeForTableOrCSV(isCSV, os.getCallTime().getMean());
		}
		return Helper.formatDouble(x, dp);
	}

	static public Map transpose(Map m) {
	  TreeMap ret = new TreeMap();
	  for (Object o : m.keySet()) {
	    Object value = m.get(o);
	    if (value == null)
	    	value = "Unset";
	    ret.put(value, o);
	  }
	  return ret;
	}

}
