package com.evdelix.orderlystats;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrderlyStats
    implements Cloneable, Runnable {

    Date start, end;

    String smartFilter = null;
    String ringingIDSmartFilter = null;

    // database type whose calls must be serialized on the synch lock
    static int synchDBType = 2;
    public static String synch = "Synch";
    Map breakdownByQueue = null;
    Map breakdownByGroup = null;
    Map breakdownByNoteCode = null;
    Map breakdownByWrapCode = null;
    Map breakdownBySourceExtension = null;
    String queueName = "TEST";

    static Logger log = Logger.getLogger("com.evdelix.orderlystats.OrderlyStats");
    TreeMap<Integer, Integer> slas = new TreeMap<Integer, Integer>();
    TreeMap<Integer, Integer> retention = new TreeMap<Integer, Integer>();
    ValueSet calls = new ValueSet(true, true, true, true);
    ValueSet holdTime = new ValueSet(true, true, true, true);
    ValueSet entryPos = new ValueSet(true, true, true, true);
    ValueSet exitPos = new ValueSet(false, true, true, true);
    ValueSet callTime = new ValueSet(true, true);
    ValueSet talkTime = new ValueSet(true, false);
    ValueSet wrapTime = new ValueSet(true, false);
    ValueSet handleTime = new ValueSet(true, false);
    int agentHungUp = 0;
    int callerHungUp = 0;
    public static String dbName = "OrderlyStatsDB";
    LinkedHashMap<Integer, StatsAgent> agentsByID = new LinkedHashMap<Integer, StatsAgent>();
    AuthUser authUser;
    private boolean includeLoggedOutAgents;

    
    public class Breakdown {
        public int calls;
        public int answered;
        public double time;

        public String toString() {
            return calls + "";
        }
    }

    public static void main(String[] args) {
        
    }

    public int getAgentHungUp() {
        return agentHungUp;
    }

    public void setAgentHungUp(int agentHungUp) {
        this.agentHungUp = agentHungUp;
    }

    public int getCallerHungUp() {
        return callerHungUp;
    }

    public void setCallerHungUp(int callerHungUp) {
        this.callerHungUp = callerHungUp;
    }

    public ValueSet getTalkTime() {
        return talkTime;
    }

    public ValueSet getWrapTime() {
        return wrapTime;
    }
    
    public ValueSet getHandleTime() {
        return handleTime;
    }

    public void setTalkTime(ValueSet agentTime) {
        this.talkTime = agentTime;
    }

    public Date getEnd() {
        if (end == null) {
            log.warning("Null end!");
            end = new Date();
        }
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    public ValueSet getEntryPos() {
        return entryPos;
    }

    public void setEntryPos(ValueSet entryPos) {
        this.entryPos = entryPos;
    }

    public ValueSet getHoldTime() {
        return holdTime;
    }

    public void setHoldTime(ValueSet holdTime) {
        this.holdTime = holdTime;
    }

    public ValueSet getCalls() {
        return calls;
    }

    public void setCalls(ValueSet calls) {
        this.calls = calls;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public TreeMap getSlas() {
        return slas;
    }

    public void setSlas(TreeMap<Integer, Integer> slas) {
        this.slas = slas;
    }

    public Date getStart() {
        if (start == null) {
            log.warning("Null start!");
            start = new Date();
        }
        if (authUser != null && authUser.getUser() != null && authUser.getUser().getAdmin() == 2) {
            log.info("User has admin 2");
            long when =
                System.currentTimeMillis() - ((long) 2 * 365 * 24 * 60 * 60 * 1000);
            if (start.getTime() < when) {
                log.info("Resetting date to two years");
                start = new Date(when);
            }
        }
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public ValueSet getExitPos() {
        return exitPos;
    }

    public void setExitPos(ValueSet exitPos) {
        this.exitPos = exitPos;
    }

    public ValueSet getCallTime() {
        return callTime;
    }

    public void setCallTime(ValueSet allTime) {
        this.callTime = allTime;
    }

    public TreeMap getRetention() {
        return retention;
    }

    public void setRetention(TreeMap<Integer, Integer> retention) {
        this.retention = retention;
    }

    public LinkedHashMap getAgentsByID() {
        return agentsByID;
    }

    public void setAgentsByID(LinkedHashMap<Integer, StatsAgent> agentsByID) {
        this.agentsByID = agentsByID;
    }

    public Map getBreakdownByGroup() {
        if (breakdownByGroup != null)
            return breakdownByGroup;
        String statement = "select count(1) as c,  acdsubqueueid, count(case when agentid is not null then 1 else null end) as a from orderlystats_call where ";
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " + getSmartFilter() + " " +
            ringingIDSmartFilter + " group by acdsubqueueid order by c desc";
        breakdownByGroup = getBreakdown(statement);
        return breakdownByGroup;
    }

    private Map getBreakdown(String statement) {
        return getBreakdown(statement, -1);
    }

    private Map getBreakdown(String statement, int agentID) {
        return getBreakdown(statement, agentID, -1);
    }

    public static boolean synchDBCalls(DatabaseService cp) {
        if(cp == null)
            return false;
        if (cp.getDBType() == synchDBType)
            return true;
        return false;
    }

    private Map getBreakdown(String statement, int agentID, int type) {
        DatabaseService cp =
            (DatabaseService) OrderlyCalls.getService(OrderlyStats.dbName);
        if (cp == null)
            return null;
        if (synchDBCalls(cp))
            synchronized (synch) {
                return getBreakdownInner(cp, statement, agentID, type);
            }
        else
            return getBreakdownInner(cp, statement, agentID, type);
    }
    
    private Map getBreakdownInner(DatabaseService cp, String statement, int agentID, int type) {
        log.info("Statement before: " + statement);
        LinkedHashMap<Integer, Breakdown> ret =
            new LinkedHashMap<Integer, Breakdown>();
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

            ps.setTimestamp(p++, startTS);
            ps.setTimestamp(p++, endTS);
            ps.setInt(p++, authUser.accountID);
            if (agentID != -1)
                ps.setInt(p++, agentID);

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
                Breakdown b = new Breakdown();
                b.calls = rs.getInt(1);
                b.answered = rs.getInt(3);
                if(type == 1)
                    b.time = rs.getDouble(4);
                ret.put(new Integer(rs.getInt(2)), b);
            }
            rs.close();
        } catch (SQLException sqle) {
            log.log(Level.SEVERE, "Error in SQL", sqle);
            return ret;
        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
            return ret;
        } catch (Exception e) {
            log.log(Level.WARNING, "Error while freeing resources", e);
            cp.shutdown();
        } finally {
        // We have to manually dispose of these things when we're done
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

    public Map getBreakdownByNoteCode() {
        if (breakdownByNoteCode != null)
            return breakdownByNoteCode;
        breakdownByNoteCode = getBreakdownByNoteCode( -1);
        return breakdownByNoteCode;
    }

    public Map getBreakdownByWrapCode() {
        if (breakdownByWrapCode != null)
            return breakdownByWrapCode;
        breakdownByWrapCode = getBreakdownByWrapCode( -1);
        return breakdownByWrapCode;
    }
    
    public Map getBreakdownBySourceExtension() {
        if (breakdownBySourceExtension != null)
            return breakdownBySourceExtension;
        breakdownBySourceExtension = getBreakdownBySourceExtension( -1);
        return breakdownBySourceExtension;
    }

    public Map getBreakdownBySourceExtension(int agentID) {
        String statement = "select count(1) as c, source, count(case when agentid is not null then 1 else null end) as a from orderlystats_call where ";
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " ;
        if (agentID >= 0)
            statement +=  " and agentid = ? " ;
        statement += getSmartFilter() + ringingIDSmartFilter;
        statement += " group by source ";
        statement += " order by c desc";
        return getBreakdown(statement, agentID);
    }

    public Map getBreakdownByNoteCode(int agentID) {
        String statement = "select count(1) as c,  notecode, count(case when agentid is not null then 1 else null end) as a from orderlystats_call where ";
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " ;
        if (agentID >= 0)
            statement +=  " and agentid = ? " ;
        statement += getSmartFilter() + ringingIDSmartFilter;
        statement += " group by notecode ";
        statement += " order by c desc";
        return getBreakdown(statement, agentID);
    }

    public Map getBreakdownByWrapCode(int agentID) {
        String statement = "select count(1) as c,  wrapcode, count(case when agentid is not null then 1 else null end) as a, sum(wraptime) from orderlystats_call where ";
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " ;
        if (agentID != -1)
            statement +=  " and agentid = ? " ;
        statement += getSmartFilter() + ringingIDSmartFilter;
        statement += " group by wrapcode order by c desc";
        return getBreakdown(statement, agentID, 1);
    }
    
    public Map getAgentBreakdownByWrapCode() {
        String statement = "select agentid, count(1) as c,  wrapcode, count(case when agentid is not null then 1 else null end) as a, sum(wraptime) from orderlystats_call where ";
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " ;
        statement += getSmartFilter() + ringingIDSmartFilter;
        statement += " group by wrapcode,agentid order by c desc";
        return getAgentBreakdown(statement);
    }

    private Map getAgentBreakdown(String statement) {
        DatabaseService cp =
            (DatabaseService) OrderlyCalls.getService(OrderlyStats.dbName);
        if (cp == null)
            return null;
        if (synchDBCalls(cp))
            synchronized (synch) {
                return getAgentBreakdownInner(cp, statement);
            }
        else
            return getAgentBreakdownInner(cp, statement);
    }

    private Map getAgentBreakdownInner(DatabaseService cp, String statement) {
        log.info("Statement before: " + statement);
        LinkedHashMap<Integer, TreeMap<Integer, Breakdown>> ret =
            new LinkedHashMap<Integer, TreeMap<Integer, Breakdown>>();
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
                int agentID = rs.getInt(1);
                Breakdown b = new Breakdown();
                b.calls = rs.getInt(2);
                b.answered = rs.getInt(4);
                b.time = rs.getDouble(5);
                int wrapcode = rs.getInt(3);
                TreeMap<Integer, Breakdown> agentMap = ret.get(agentID);
                if(agentMap == null) {
                    agentMap = new TreeMap<Integer, Breakdown>();
                    ret.put(agentID, agentMap);
                }
                agentMap.put(wrapcode, b);
            }
            rs.close();
        } catch (SQLException sqle) {
            log.log(Level.SEVERE, "Error in SQL", sqle);
            return ret;
        } catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
            return ret;
        } catch (Exception e) {
            log.log(Level.WARNING, "Error while freeing resources", e);
            cp.shutdown();
        } finally {
        // We have to manually dispose of these things when we're done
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
    

    public Map getBreakdownByQueue() {
        if (breakdownByQueue != null)
            return breakdownByQueue;
        String statement = "select count(1) as c, acdqueueid, count(case when agentid is not null then 1 else null end) as a from orderlystats_call where";
        statement += " " + getACDQueueIDClause() + " and entry >= ? and entry < ? and accountid = ? " + getSmartFilter() + ringingIDSmartFilter + " group by acdqueueid order by c desc";
        breakdownByQueue = getBreakdown(statement);
        return breakdownByQueue;
    }

    public TreeMap getHistogram(int type, double interval, 
            Object[] data) {
        DatabaseService cp =
            (DatabaseService) OrderlyCalls.getService(OrderlyStats.dbName);
        if (cp == null)
            return null;
        if (synchDBCalls(cp))
            synchronized (synch) {
                return getHistogramInner(cp, type, interval, data);
            }
        else
            return getHistogramInner(cp, type, interval, data);
    }
}
