/*
 * Agent member that tracks login and logout details, account ownership, a deleted flag and wrap-up
 * state, and that turns its call flags into display status strings. getStatusStr ranks the flags
 * to pick a status, and its queue overload turns "Talking" into "Busy" when none of the answered
 * calls come from the given queue. refresh syncs the member with its database row through the
 * owning factory's populateAgent and then load. setAccountID can also move the agent's rows in
 * three statistics tables to the new account. setNoRelease stores only real changes, and end
 * stamps the call end time on the caller.
 */
package com.evdelix.orderlystats.acd;

import com.evdelix.acd.agent.CallACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.util.KeyedHashSet;

import gnu.trove.procedure.TObjectProcedure;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.logging.Level;

public class OrderlyStatsACDMember extends CallACDMember {

    boolean wrapping = false;
    Timestamp loginTime = null;
    public int numLogOuts = 0;
    private int accountID;
    private boolean deleted;
    /**
     * Holds -1 until setIsUnterminated supplies a count.
     */
    private int unterminated = -1;
    private int logoutCode;
    public Timestamp logoutTime;
    
    public OrderlyStatsACDMember() {
    	// Each member gets its own stats object.
    	this.setMemberStats(new OrderlyStatsACDMemberStats());
    }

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
    
    
    public String getStatusStr(String queueName) {
        String statusStr = getStatusStr();
        // Statuses other than Talking are returned as they are, and so is Talking when there is no
        // answered set to inspect.
        if (statusStr != "Talking") {
            return statusStr;
        }
        if (getAnswered() == null) {
            return statusStr;
        }
        boolean talkingToThisQueue = false;
        // carries the result out of the KeyedHashSet's forEach and stops at the first call in this queue
        class TalkingFinder implements TObjectProcedure<Call> {
            String queueName;
            boolean talkingToThisQueue = false;
            ACDCaller caller;
            /**
             * Returning false stops the forEach at the first call whose caller is in the queue.
             * Null calls and null callers are skipped.
             */
            public boolean execute(Call call) {
                if (call == null) {
                    return true;
                }
                caller = call.getCaller();
                if (caller == null) {
                    return true;
                }
                if (caller.isInQueue(queueName)) {
                    talkingToThisQueue = true;
                    return false;
                }
                return true;
            }
        };
        // The forEach call below casts getAnswered to KeyedHashSet.
        TalkingFinder tf = new TalkingFinder();
        tf.queueName = queueName;
        ((KeyedHashSet)getAnswered()).forEach(tf);
        talkingToThisQueue = tf.talkingToThisQueue;
        // If the agent is talking, but only to callers outside this queue, the result is "Busy".
        // For example, on a call from queue "sales", a query for "support" returns "Busy".
        if (!talkingToThisQueue) {
            return "Busy";
        }
        return "Talking";
    }
    
    /**
     * Talking is tested before login, so an agent who has logged off mid-call still reports
     * Talking. After that the order is Logged Off, Paused, Dialling, Ringing, then Waiting.
     */
    public String getStatusStr() {
        if (isTalking()) {
            return "Talking";
        }
        if (!isLoggedIn()) {
            return "Logged Off";
        }
        if (isPaused()) {
            return "Paused";
        }
        if (isDialling()) {
            return "Dialling";
        }
        if (isRinging()) {
            return "Ringing";
        }
        return "Waiting";
    }
    
    /**
     * First maps the numeric talk status to a string, starting from "Invalid:<code>" for codes
     * with no case, then applies overrides. For example, with code 3, no answered calls, ringing
     * and paused, the switch gives "Ringing" and the paused rule turns that into "Paused".
     */
    public String getOldStatusStr() {
        String statusStr = "Invalid:"+getTalkStatus();
        boolean talking = true;
        
        if (countAnswered() == 0) {
            talking = false;
        }
        log.info(this+" talkStatus: "+getTalkStatus());
        switch (getTalkStatus()) {
        case -1 :
            statusStr = "Waiting";
            break;
        case 0 :
        case 1 :
            if (talking) {
                statusStr = "Talking";
            } else if (isPaused()) {
                statusStr = "Paused";
            } else {
                statusStr = "Waiting";
            }
            break;
        case 3 :
            if (talking) {
                statusStr = "Talking";
            } else if (isRinging()) {
                statusStr = "Ringing";
            } else {
                statusStr = "Waiting";
            }
            break;
        case 2 :
        case 7 :
            if (talking) {
                statusStr = "Talking";
            } else if (isRinging()) {
                statusStr = "Ringing";
            }
            break;
        case 5 :
            statusStr = "Logged Off";
            break;
        case 6 :
            if (isRinging()) {
                statusStr = "Ringing";
            } else if (isTalking()) {
                statusStr = "Talking";
            }
            statusStr = "Waiting";
            break;
        case 8 :
            statusStr = "On Hold";
        default:
            break;
        }
        // Logging off wins over the switch result only when no call is answered.
        if (!isLoggedIn() && !talking) {
            statusStr = "Logged Off";            
        }
        // Any answered call forces "Talking", whatever the switch chose.
        if (talking) {
            if (!statusStr.equals("Talking")) {
                return "Talking";
            }
        }
        if ("Ringing".equals(statusStr)) {
            if (isPaused()) {
                statusStr = "Paused";
            }
        }
        if (statusStr.equals("Waiting")) {
            if (isRinging()) {
                statusStr = "Ringing";
            }            
        }
        return statusStr;
    }

    public OrderlyStatsACDFactory getFactory() {
    	// The cast relies on the factory being an OrderlyStatsACDFactory, as claimAgents sets it.
    	return (OrderlyStatsACDFactory)super.getFactory();
    }
    
    /**
     * This method is called to sync the stored info with the actual record
     * in the database. IF the record doesn't exist then create it using the
     * factory.
     */
    public void refresh() {
        // The loading flag is cleared first so that populateAgent's isLoading check does not skip
        // storing a missing row. It is set back to true once load has read the record.
        setFlagLoading(false);
        if (getFactory() != null) {
        	getFactory().populateAgent(this);            
        }
        load();
        setFlagLoading(true);
    }

    /**
     * Use this to re-assign the accountID 
     */
    public void setAccountID(int newAccountID) {
    	// Changes only the in-memory field and leaves the database rows untouched.
    	setAccountID(newAccountID, false);
    }
    /**
     * Use this to re-assign the accountID 
     */
    public void setAccountID(int newAccountID, boolean updateGroupsAndStatsArchive) {
    	log.info("Setting accountID to "+newAccountID+" update "+updateGroupsAndStatsArchive+" "+getFactory());

    	// Moves this agent's rows in the queue, agent log and call tables from the old account to
    	// the new one, in that order, over one connection. With no DatabaseService registered
    	// under Helper.dbName, the method returns early and the field keeps the old account.
    	if (updateGroupsAndStatsArchive) {
    		int oldAccountID = accountID;
    		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(Helper.dbName);
    		log.info("CP is "+cp);
    		if (cp == null) {
    			return;
    		}
    		Connection c = null;
    	    PreparedStatement ps = null;
    	    ResultSet rs = null;
	        
    	    try {
    	    	c = cp.getConnection();
    	    	String query = "update orderlystats_agentacdqueue set accountid=? where accountid=? and agentid=?";
            	ps = cp.getPreparedStatement(c, query);
    	        int p = 1;
    	        ps.setInt(p++, newAccountID);
    	        ps.setInt(p++, oldAccountID);
    	        ps.setInt(p++, getID());
    	        ps.executeUpdate();
    	    	query = "update orderlystats_agent_log set accountid=? where accountid=? and agentid=?";
            	ps = cp.getPreparedStatement(c, query);
    	        p = 1;
    	        ps.setInt(p++, newAccountID);
    	        ps.setInt(p++, oldAccountID);
    	        ps.setInt(p++, getID());
    	        ps.executeUpdate();
    	    	query = "update orderlystats_call set accountid=? where accountid=? and agentid=?";
            	ps = cp.getPreparedStatement(c, query);
    	        p = 1;
    	        ps.setInt(p++, newAccountID);
    	        ps.setInt(p++, oldAccountID);
    	        ps.setInt(p++, getID());
    	        ps.executeUpdate();
    	    } catch (NullPointerException npe) {
    	        log.log (Level.SEVERE,"NullPointer in SQL",npe);
    	    } catch (SQLException se) {
    	        log.log(Level.WARNING,"SQL Error",se);
    	    } catch (Exception e) {
    	        log.log(Level.WARNING, "Exception while getting ID", e);
    	        cp.shutdown();
    	    } finally {
    	        try {
    	            if (rs != null) rs.close();
    	            // The connection goes back to the service in every path.
    	            if (c != null) cp.freeConnection (c);
    	        } catch (Exception e) {
    	            log.log(Level.WARNING, "Exception while freeing resources", e);
    	        }
    	    }
    	}
        this.accountID = newAccountID;
    }

    public int getAccountID() {
        return accountID;
    }
    
	/**
	 * @param noRelease The noRelease to set.
	 */
	public void setNoRelease(boolean noRelease) {
        if (getName() == null) {
            return;
        }
        // The prefix test is case-sensitive, unlike the factory's "agent/" test. Null names and
        // other prefixes leave the flag unchanged.
        if (!getName().startsWith("Local/") && !getName().startsWith("Agent/")) {
            return;
        }
        boolean oldNoRelease = isNoRelease();
		super.setNoRelease(noRelease);
        log.info("hasRow(): "+hasRow());
        // Stores only a real change on an agent that already has a row, so no new row is created
        // here.
        if ((noRelease != oldNoRelease) && hasRow()) {
            log.info(this+" Change in norelease to "+noRelease+" - storing.");
            store();
        }
	}
	
	public boolean end(ACDMonitor sMon, Call endCall, Date timeStamp, int reason) {
	    log.info("End call between "+getName()+" and call "+endCall);
		ACDCaller theCaller = endCall.getCaller();
		// Only OrderlyStats callers get the end time, taken from the event's Date millis, before
		// the base end runs and its result is returned.
		if (theCaller instanceof OrderlyStatsACDCaller) {
    		OrderlyStatsACDCaller osCaller = (OrderlyStatsACDCaller)theCaller;
            osCaller.setCallEnd(new Timestamp(timeStamp.getTime()));
		}
		return super.end(sMon, endCall, timeStamp, reason);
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
	    log.info(getName()+" setting logoutCode to "+logoutCode);
		this.logoutCode = logoutCode;
	}

	public Timestamp getLogoutTime() {
		return logoutTime;
	}

	public void setLogoutTime(Timestamp logoutTime) {
		this.logoutTime = logoutTime;
	}
}
