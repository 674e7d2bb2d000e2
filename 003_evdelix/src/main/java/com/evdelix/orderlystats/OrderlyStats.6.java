package com.evdelix.orderlystats;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.db.DatabaseService;

import gnu.trove.map.hash.THashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrderlyStats
  implements Cloneable, Runnable
{
  ValueSet calls = new ValueSet(true, true, true, true);
  ValueSet holdTime = new ValueSet(true, true, true, true);
  ValueSet entryPos = new ValueSet(true, true, true, true);
  ValueSet exitPos = new ValueSet(false, true, true, true);
  ValueSet callers = new ValueSet(true, true);
  ValueSet unknown = new ValueSet(true, true);
  ValueSet callTime = new ValueSet(true, true);
  ValueSet talkTime = new ValueSet(true, false);
  ValueSet wrapTime = new ValueSet(true, false);
  ValueSet handleTime = new ValueSet(true, false);
  ValueSet oqCallsToAnswer = new ValueSet();
  ValueSet oqAnnounced = new ValueSet();
  ValueSet working = new ValueSet();
  ValueSet needed = new ValueSet();
  double returned;
  double dialled;
  int timedOut = 0;
  int agentHungUp = 0;
  int callerHungUp = 0;
  public static String dbName = "OrderlyStatsDB";
  AuthUser authUser;
  int acdQueueID = 1;
  public THashMap<Integer, OrderlyStats> subBins = null;
  String smartFilter = null;
  String ringingIDSmartFilter = null;
  public static boolean doHandleTime = true;

  static Logger log = Logger.getLogger("com.evdelix.orderlystats.OrderlyStats");

  public static void runInner(DatabaseService cp, Date start, Date end, boolean isQuick, OrderlyStats[] bins, int groupType, int interval, int dayType, int breakdownType, Set<Integer> groupFilter, Set<Integer> noteFilter, Set<Integer> pauseFilter)
  {
    PreparedStatement ps = null;
    ResultSet rs = null;
    PreparedStatement ps2 = null;
    ResultSet rs2 = null;

    if (cp == null) return;

    if (cp == null) {
      log.info("Database " + dbName + " Not Found");
      return;
    }

    Connection c = null;

    log.info("Pause Filter: " + pauseFilter);
    try
    {
      c = cp.getConnection();

      PreparedStatement ps3 = null;
      Timestamp startTS = new Timestamp(start.getTime());
      Timestamp endTS = new Timestamp(end.getTime());
      OrderlyStats bin = bins[0];

      String exitStr = null;
      switch (cp.getDBType()) {
      case 2:
        exitStr = "`exit`"; break;
      default:
        exitStr = "exit";
      }

      log.info("DB TYPE: " + cp.getDBType() + " DayType: " + dayType + " breakdownType " + breakdownType);
      String statementStr = "select count(case when oqholdtime is not null and agentid is not null then 1 else null end)," +
        "sum(case when oqholdtime is not null and agentid is not null then oqholdtime else null end), " +
        "min(case when oqholdtime is not null and agentid is not null then oqholdtime else null end), " +
        "max(case when oqholdtime is not null and agentid is not null then oqholdtime else null end), " +
        "count(case when oqholdtime is not null and (agentid is null) and (reason is null or reason = 4) then 1 else null end)," +
        "sum(case when oqholdtime is not null and agentid is null and (reason is null or reason = 4) then oqholdtime else null end), " +
        "min(case when oqholdtime is not null and agentid is null and (reason is null or reason = 4) then oqholdtime else null end), " +
        "max(case when oqholdtime is not null and agentid is null and (reason is null or reason = 4) then oqholdtime else null end), " +
        "count(case when acdholdtime is not null and agentid is not null then 1 else null end)," +
        "sum(case when acdholdtime is not null and agentid is not null then acdholdtime else null end), " +
        "min(case when acdholdtime is not null and agentid is not null then acdholdtime else null end), " +
        "max(case when acdholdtime is not null and agentid is not null then acdholdtime else null end), " +
        "count(case when acdholdtime is not null and agentid is null and (reason is null or reason = 4) then 1 else null end)," +
        "sum(case when acdholdtime is not null and agentid is null and (reason is null or reason = 4) then acdholdtime else null end), " +
        "min(case when acdholdtime is not null and agentid is null and (reason is null or reason = 4) then acdholdtime else null end), " +
        "max(case when acdholdtime is not null and agentid is null and (reason is null or reason =4) then acdholdtime else null end), " +
        "count(case when agentid is not null then 1 else null end)," +
        "sum(case when agentid is not null then calltime else null end), " +
        "min(case when agentid is not null then calltime else null end), " +
        "max(case when agentid is not null then calltime else null end), " +
        "count(1),count(oqannounced),sum(oqannounced), min(oqannounced), max(oqannounced), " +
        "count(working), sum(working), min(working),max(working), count(needed), sum(needed), min(needed),max(needed), ";
      if (!isQuick) {
        statementStr = statementStr + "count(case when note is not null then 1 else null end)," +
          "count(case when agentid is not null then 1 else null end)," +
          "sum(case when agentid is not null then oqnumcalls else null end), " +
          "min(case when agentid is not null then oqnumcalls else null end), " +
          "max(case when agentid is not null then oqnumcalls else null end), " +
          "count(case when reason=3 and reason is not null then 1 else null end), " +
          "count(case when agentid is not null and callerID='unknown' then 1 else null end), " +
          "count(case when agentid is null and reason is null and callerID='unknown' then 1 else null end), " +
          "count(case when agentid is null and reason is not null and reason=3 and callerID='unknown' then 1 else null end), " +
          "count(distinct(case when ((agentid is not null) or (calledback is not null)) then callerID else null end)), " +
          "count(distinct(case when agentid is null and reason is not null and reason = 3 then callerID else null end)), " +
          "count(distinct(callerID)), ";
      }
      statementStr = statementStr + "sum(talktime),min(talktime),max(talktime)";
      if (!isQuick) {
        if (doHandleTime) {
          statementStr = statementStr + ",sum(wraptime),min(wraptime),max(wraptime),sum(talktime+(case when wraptime is null then 0 else wraptime end)),min(talktime+(case when wraptime is null then 0 else wraptime end)),max(talktime+(case when wraptime is null then 0 else wraptime end))";
        }
        statementStr = statementStr + ", sum(case when agentid is not null then acdentrypos else null end), " +
          "min(case when agentid is not null then acdentrypos else null end), " +
          "max(case when agentid is not null then acdentrypos else null end), " +
          "sum(case when agentid is null and (reason is null or reason=4) then acdentrypos else null end), " +
          "min(case when agentid is null and (reason is null or reason=4) then acdentrypos else null end), " +
          "max(case when agentid is null and (reason is null or reason=4) then acdentrypos else null end), " +
          "sum(case when agentid is null and (reason is null or reason=4) then acdexitpos else null end), " +
          "min(case when agentid is null and (reason is null or reason=4) then acdexitpos else null end), " +
          "max(case when agentid is null and (reason is null or reason=4) then acdexitpos else null end), " +
          "count(case when reason is not null and reason = 1 then 1 else null end), " +
          "count(case when reason = 4 then 1 else null end) ";
      }

      statementStr = statementStr + ", count(case when calledback is not null and agentid is null then 1 else null end)";

      statementStr = statementStr + ", count(case when calledback = 2 and agentid is null then 1 else null end) ";

      log.info("Before Switch groupType: " + groupType + " breakdownType: " + breakdownType);
      switch (groupType)
      {
      case 0:
      case 1:
        switch (cp.getDBType()) {
        case 2:
          statementStr = statementStr + ", floor((unix_timestamp(entry)-unix_timestamp(?))/?) as period ";
          break;
        case 4:
          statementStr = statementStr + ", floor(" + 
            "timestampdiff(SQL_TSI_SECOND,?,entry)" + 
            "/?) as period ";
          break;
        default:
          statementStr = statementStr + ", floor((extract(epoch from entry - ?))/ ? ) as period "; break;
        }

        statementStr = statementStr + getBreakdownSelectPart(breakdownType);
        break;
      case 2:
        switch (cp.getDBType()) {
        case 2:
        case 4:
          statementStr = statementStr + ", ((extract(year from entry)*12) + extract(month from entry) -1) as period ";
          break;
        default:
          statementStr = statementStr + ", ((extract(year from entry at time zone ? )*12) + extract(month from entry at time zone ?) -1) as period "; break;
        }

        statementStr = statementStr + getBreakdownSelectPart(breakdownType);
        break;
      case 3:
        switch (cp.getDBType()) {
        case 2:
        case 4:
          statementStr = statementStr + ", floor(((extract(HOUR from entry)*60) + extract(MINUTE from entry)) / ?) as period ";
          break;
        default:
          statementStr = statementStr + ", floor((extract(hour from entry at time zone ? )*60 + extract(minute from entry at time zone ? )) / ?) as period "; break;
        }

        statementStr = statementStr + getBreakdownSelectPart(breakdownType);
        break;
      case 4:
        switch (cp.getDBType()) {
        case 2:
        case 4:
          statementStr = statementStr + ", dayofweek(entry)-1 as period "; break;
        default:
          statementStr = statementStr + ", extract(dow from entry at time zone ? ) as period "; break;
        }

        statementStr = statementStr + getBreakdownSelectPart(breakdownType);
      }

      statementStr = statementStr + " from orderlystats_call where " + bin.getACDQueueIDClause() + " and entry > ? and entry < ? and accountid=? ";

      if ((groupFilter != null) && (groupFilter.size() > 0)) {
        statementStr = statementStr + " and (acdsubqueueid in (";
        for (Iterator<Integer> it = groupFilter.iterator(); it.hasNext(); ) {
          statementStr = statementStr + it.next();
          if (it.hasNext())
            statementStr = statementStr + ",";
        }
        statementStr = statementStr + ") ";
        if (groupFilter.contains(Integer.valueOf(0))) {
          statementStr = statementStr + " or acdsubqueueid is null ";
        }
        statementStr = statementStr + ") ";
      }

      if ((noteFilter != null) && (noteFilter.size() > 0)) {
        statementStr = statementStr + " and (notecode in (";
        for (Iterator<Integer> it = noteFilter.iterator(); it.hasNext(); ) {
          statementStr = statementStr + it.next();
          if (it.hasNext())
            statementStr = statementStr + ",";
        }
        statementStr = statementStr + ") ";
        if (noteFilter.contains(Integer.valueOf(0))) {
          statementStr = statementStr + " or notecode is null ";
        }
        statementStr = statementStr + ") ";
      }

      if ((pauseFilter != null) && (pauseFilter.size() > 0)) {
        statementStr = statementStr + " and (wrapcode in (";
        for (Iterator<Integer> it = pauseFilter.iterator(); it.hasNext(); ) {
          statementStr = statementStr + it.next();
          if (it.hasNext())
            statementStr = statementStr + ",";
        }
        statementStr = statementStr + ") ";
        if (pauseFilter.contains(Integer.valueOf(0))) {
          statementStr = statementStr + " or wrapcode is null ";
        }
        statementStr = statementStr + ") ";
      }

      if ((dayType != 0) && (groupType == 3)) {
        switch (dayType) {
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          switch (cp.getDBType()) {
          case 2:
          case 4:
            statementStr = statementStr + " and dayofweek(entry)-1 = ? ";
            break;
          default:
            statementStr = statementStr + " and extract(dow from entry at time zone ?) = ? "; break;
          }break;
        case 8:
          switch (cp.getDBType()) {
          case 2:
          case 4:
            statementStr = statementStr + " and dayofweek(entry)-1 in (1,2,3,4,5) ";
            break;
          default:
            statementStr = statementStr + " and extract(dow from entry at time zone ?) in (1,2,3,4,5) "; break;
          }break;
        case 9:
          switch (cp.getDBType()) {
          case 2:
          case 4:
            statementStr = statementStr + " and dayofweek(entry)-1 in (0,6) ";
            break;
          default:
            statementStr = statementStr + " and extract(dow from entry at time zone ?) in (0,6) "; break;
          }break;
        }
      }

      String smartFilter = bin.getSmartFilter();
      log.info("Smartfilter is " + smartFilter + " ringing " + bin.ringingIDSmartFilter);
      statementStr = statementStr + smartFilter;
      statementStr = statementStr + bin.ringingIDSmartFilter;
      if (groupType != -1) {
        log.info("BreakdownType is::: " + breakdownType);
        if (breakdownType == 2)
          statementStr = statementStr + " group by period, acdqueueid order by period, acdqueueid asc";
        else if (breakdownType == 3)
          statementStr = statementStr + " group by period, acdsubqueueid order by period, acdsubqueueid asc";
        else {
          statementStr = statementStr + " group by period order by period asc";
        }
      }

      ps = cp.getPreparedStatement(c, statementStr);
      log.info("Group type is " + groupType + " Interval is " + interval);
      log.info("Before set statement is " + ps);
      int p = 1;

      int firstBin = 0;

      Calendar cal = Calendar.getInstance();
      cal.setTimeZone(bin.authUser.getTimeZone());
      cal.setTime(startTS);
      log.info("GroupType: " + groupType + " BreakdownType: " + breakdownType);
      switch (groupType)
      {
      case 0:
      case 1:
        if (interval == 0) interval = 60;
        ps.setTimestamp(p++, startTS);
        ps.setInt(p++, interval * 60);
        firstBin = 0;
        break;
      case 2:
        if (cp.getDBType() == 1) {
          ps.setString(p++, bin.authUser.getTimeZone().getID());
          ps.setString(p++, bin.authUser.getTimeZone().getID());
        }
        firstBin = cal.get(1) * 12;
        firstBin += cal.get(2);
        break;
      case 3:
        if (cp.getDBType() == 1) {
          ps.setString(p++, bin.authUser.getTimeZone().getID());
          ps.setString(p++, bin.authUser.getTimeZone().getID());
        }
        ps.setInt(p++, interval);
        firstBin = cal.get(11) * 60;
        firstBin += cal.get(12);
        firstBin /= interval;
        break;
      case 4:
        if (cp.getDBType() == 1) {
          ps.setString(p++, bin.authUser.getTimeZone().getID());
        }

        firstBin = 0;
      }

      log.info("FirstBin: " + firstBin);

      ps.setTimestamp(p++, startTS);
      ps.setTimestamp(p++, endTS);
      ps.setInt(p++, bin.authUser.accountID);
      if ((dayType != 0) && (groupType == 3)) {
        if (cp.getDBType() == 1) {
          ps.setString(p++, bin.authUser.getTimeZone().getID());
        }
        switch (dayType) {
        case 1:
          ps.setInt(p++, 0);
          break;
        case 2:
          ps.setInt(p++, 1);
          break;
        case 3:
          ps.setInt(p++, 2);
          break;
        case 4:
          ps.setInt(p++, 3);
          break;
        case 5:
          ps.setInt(p++, 4);
          break;
        case 6:
          ps.setInt(p++, 5);
          break;
        case 7:
          ps.setInt(p++, 6);
        }

      }

      log.info("Smartfilter at use is " + p + " " + smartFilter);
      if (!"".equals(smartFilter)) {
        if (!bin.getIncludeLoggedOutAgents()) {
          ps.setTimestamp(p++, startTS);
          ps.setTimestamp(p++, endTS);
        }
        ps.setInt(p++, bin.authUser.accountID);
      }

      if (!"".equals(bin.ringingIDSmartFilter)) {
        if (!bin.getIncludeLoggedOutAgents()) {
          ps.setTimestamp(p++, startTS);
          ps.setTimestamp(p++, endTS);
        }
        ps.setInt(p++, bin.authUser.accountID);
      }

      log.info("SMARTFILTER Statement: " + ps);
      log.info("Executing query 1");
      rs = ps.executeQuery();
      log.info("Done 1");

      p = 1;

      Thread.yield();
      int periodColumnIndex = -1;
      try {
        periodColumnIndex = rs.findColumn("period");
        log.info("Period column index is " + periodColumnIndex);
      } catch (Exception e) {
        log.info("period not found.");
        periodColumnIndex = -1;
      }

      int acdQueueIDColumnIndex = -1;
      try {
        acdQueueIDColumnIndex = rs.findColumn("acdqueueid");
        log.info("acdQueueId column index is " + acdQueueIDColumnIndex);
      }
      catch (Exception e) {
        log.info("acdQueueId not found.");
        acdQueueIDColumnIndex = -1;
      }

      int acdSubQueueIDColumnIndex = -1;
      try {
        acdSubQueueIDColumnIndex = rs.findColumn("acdsubqueueid");
        log.info("acdSubQueueId column index is: " + acdSubQueueIDColumnIndex);
      }
      catch (Exception e) {
        log.info("acdSubQueueId not found.");
        acdSubQueueIDColumnIndex = -1;
      }
      while (rs.next()) {
        p = 1;
        int index = 0;
        if (periodColumnIndex > -1) {
          int period = rs.getInt(periodColumnIndex);
          log.info("Period is " + period);
          if (period >= firstBin)
          {
            log.info("period is: " + period + " index is: " + index + " firstBin is: " + firstBin + "bin size is: " + bins.length);
            log.info("formula outcome of period - firstbing = index is: " + period + "-" + firstBin + "=" + index);
            index = period - firstBin;
            if ((index < 0) || (index > bins.length - 1)) {
              log.info("Index outside bins - ignoring.");
              continue;
            } else {
              bin = bins[index];
            }
          }
          else
          {
            continue;
          }
        } else {
          bin = bins[0];
        }
        log.info("Bin: " + bin.getStart() + " to " + bin.getEnd());
        if (acdQueueIDColumnIndex != -1) {
          int acdQueueID = rs.getInt(acdQueueIDColumnIndex);
          if (bin.subBins == null) {
            bin.subBins = new THashMap();
          }
          OrderlyStats subBin = (OrderlyStats)bin.subBins.get(Integer.valueOf(acdQueueID));
          if (subBin == null) {
            subBin = new OrderlyStats(bin.authUser);
            bin.subBins.put(Integer.valueOf(acdQueueID), subBin);
          }
          bin = subBin;
        }
        else if (acdSubQueueIDColumnIndex != -1) {
          int acdSubQueueID = rs.getInt(acdSubQueueIDColumnIndex);
          if (bin.subBins == null) {
            bin.subBins = new THashMap();
          }
          OrderlyStats subBin = (OrderlyStats)bin.subBins.get(Integer.valueOf(acdSubQueueID));
          if (subBin == null) {
            subBin = new OrderlyStats(bin.authUser);
            bin.subBins.put(Integer.valueOf(acdSubQueueID), subBin);
          }
          bin = subBin;
        }

        bin.holdTime.oq.answered.setCount(rs.getInt(p++));
        bin.holdTime.oq.answered.setTotal(rs.getDouble(p++));
        bin.holdTime.oq.answered.setMin(rs.getDouble(p++));
        bin.holdTime.oq.answered.setMax(rs.getDouble(p++));
        bin.holdTime.oq.unanswered.setCount(rs.getInt(p++));
        bin.holdTime.oq.unanswered.setTotal(rs.getDouble(p++));
        bin.holdTime.oq.unanswered.setMin(rs.getDouble(p++));
        bin.holdTime.oq.unanswered.setMax(rs.getDouble(p++));

        bin.holdTime.acd.answered.setCount(rs.getInt(p++));
        bin.holdTime.acd.answered.setTotal(rs.getDouble(p++));
        bin.holdTime.acd.answered.setMin(rs.getDouble(p++));
        bin.holdTime.acd.answered.setMax(rs.getDouble(p++));

        bin.holdTime.acd.unanswered.setCount(rs.getInt(p++));
        bin.holdTime.acd.unanswered.setTotal(rs.getDouble(p++));
        bin.holdTime.acd.unanswered.setMin(rs.getDouble(p++));
        bin.holdTime.acd.unanswered.setMax(rs.getDouble(p++));

        sumUp(bin.holdTime);

        bin.holdTime.setCount(Math.max(bin.holdTime.oq.count, bin.holdTime.acd.count));
        bin.holdTime.answered.setCount(Math.max(bin.holdTime.oq.answered.count, bin.holdTime.acd.answered.count));
        bin.holdTime.unanswered.setCount(Math.max(bin.holdTime.oq.unanswered.count, bin.holdTime.acd.unanswered.count));

        bin.callTime.answered.setCount(rs.getInt(p++));
        bin.callTime.answered.setTotal(rs.getDouble(p++));
        bin.callTime.answered.setMin(rs.getDouble(p++));
        bin.callTime.answered.setMax(rs.getDouble(p++));

        copy(bin.holdTime.unanswered, bin.callTime.unanswered);
        sumUp(bin.callTime);

        bin.calls.count = rs.getInt(p++);

        bin.oqAnnounced.setCount(rs.getInt(p++));
        bin.oqAnnounced.setTotal(rs.getDouble(p++));
        bin.oqAnnounced.setMin(rs.getDouble(p++));
        bin.oqAnnounced.setMax(rs.getDouble(p++));
        bin.working.setCount(rs.getInt(p++));
        bin.working.setTotal(rs.getDouble(p++));
        bin.working.setMin(rs.getDouble(p++));
        bin.working.setMax(rs.getDouble(p++));
        bin.needed.setCount(rs.getInt(p++));
        bin.needed.setTotal(rs.getDouble(p++));
        bin.needed.setMin(rs.getDouble(p++));
        bin.needed.setMax(rs.getDouble(p++));

        bin.calls.oq.answered.setCount(bin.holdTime.oq.answered.count);
        bin.calls.acd.answered.setCount(bin.holdTime.acd.answered.count);

        bin.calls.oq.unanswered.setCount(bin.holdTime.oq.unanswered.count);
        bin.calls.acd.unanswered.setCount(bin.holdTime.acd.unanswered.count);

        bin.calls.answered.setCount(Math.max(bin.calls.oq.answered.count, bin.calls.acd.answered.count));
        bin.calls.unanswered.setCount(Math.max(bin.calls.oq.unanswered.count, bin.calls.acd.unanswered.count));

        Thread.yield();

        if (!isQuick)
        {
          int numNotes = rs.getInt(p++);
          if (numNotes > 0) {
            bin.setHasNotes(true);
          }
          else {
            bin.setHasNotes(false);
          }
          bin.oqCallsToAnswer.setCount(rs.getInt(p++));
          bin.oqCallsToAnswer.setTotal(rs.getDouble(p++));
          bin.oqCallsToAnswer.setMin(rs.getDouble(p++));
          bin.oqCallsToAnswer.setMax(rs.getDouble(p++));

          bin.calls.jumped = rs.getInt(p++);
          bin.calls.setCount(bin.calls.answered.count + bin.calls.unanswered.count + bin.calls.jumped);

          bin.unknown.answered.setCount(rs.getInt(p++));
          bin.unknown.unanswered.setCount(rs.getInt(p++));
          bin.unknown.jumped = rs.getInt(p++);
          bin.unknown.setCount(bin.unknown.answered.count + bin.unknown.unanswered.count + bin.unknown.jumped);

          bin.callers.answered.setCount(rs.getInt(p++));
          if (bin.unknown.answered.count > 0.0D) {
            bin.callers.answered.count -= 1.0D;
          }
          bin.callers.jumped = rs.getInt(p++);
          if (bin.unknown.jumped > 0) {
            bin.callers.jumped--;
          }
          bin.callers.count = rs.getInt(p++);
          if (bin.unknown.count > 0.0D) {
            bin.callers.count -= 1.0D;
          }
          log.info("Callers: " + bin.callers.count + " Answered: " + bin.callers.answered.count + " Jumped: " + bin.callers.jumped);
          bin.callers.unanswered.setCount(bin.callers.count - bin.callers.answered.count);
        }

        bin.getTalkTime().setTotal(rs.getDouble(p++));
        bin.getTalkTime().setMin(rs.getDouble(p++));
        bin.getTalkTime().setMax(rs.getDouble(p++));
        bin.getTalkTime().setCount(bin.calls.answered.count);
        if (!isQuick)
        {
          if (doHandleTime) {
            bin.wrapTime.setTotal(rs.getDouble(p++));
            bin.wrapTime.setMin(rs.getDouble(p++));
            bin.wrapTime.setMax(rs.getDouble(p++));
            bin.wrapTime.setCount(bin.calls.answered.count);

            bin.handleTime.setTotal(rs.getDouble(p++));
            bin.handleTime.setMin(rs.getDouble(p++));
            bin.handleTime.setMax(rs.getDouble(p++));
            bin.handleTime.setCount(bin.calls.answered.count);
          }
          bin.entryPos.acd.answered.setTotal(rs.getDouble(p++));
          bin.entryPos.acd.answered.setMin(rs.getDouble(p++));
          bin.entryPos.acd.answered.setMax(rs.getDouble(p++));
          bin.entryPos.acd.answered.setCount(bin.holdTime.acd.answered.count);

          bin.entryPos.acd.unanswered.setTotal(rs.getDouble(p++));
          bin.entryPos.acd.unanswered.setMin(rs.getDouble(p++));
          bin.entryPos.acd.unanswered.setMax(rs.getDouble(p++));
          bin.entryPos.acd.unanswered.setCount(bin.holdTime.acd.unanswered.count);
          sumUp(bin.entryPos.acd);

          bin.exitPos.acd.unanswered.setTotal(rs.getDouble(p++));
          bin.exitPos.acd.unanswered.setMin(rs.getDouble(p++));
          bin.exitPos.acd.unanswered.setMax(rs.getDouble(p++));
          bin.exitPos.acd.unanswered.setCount(bin.holdTime.acd.unanswered.count);

          bin.agentHungUp = rs.getInt(p++);
          bin.callerHungUp = (int)(bin.talkTime.count - bin.agentHungUp);
          bin.timedOut = rs.getInt(p++);
        }
        bin.returned = rs.getInt(p++);
        bin.dialled = rs.getInt(p++);
        p = 1;
        Thread.yield();
      }
      rs.close();
      if (isQuick) return;
      log.info("NOT QUICK " + bin);

      Helper.stack(log);
      bin.slasAndRetention();

      Thread.yield();
      p = 1;

      String statement1 = "select  agentid, reason, count(1), sum(talktime), min(talktime), max(talktime), sum(presented), sum(wraptime), sum(ringtime)";
      if (Helper.trackMusic)
      {
        statement1 = statement1 + ", sum(music)";
      }
      statement1 = statement1 + " from orderlystats_call where entry > ? and entry < ? and ";

      statement1 = statement1 + bin.getACDQueueIDClause();

      statement1 = statement1 + " and (agentid is not null) and accountid = ? group by agentid, reason order by agentid asc";
      ps = cp.getPreparedStatement(c, statement1);
      ps.setTimestamp(1, startTS);
      ps.setTimestamp(2, endTS);
      ps.setInt(3, bin.authUser.accountID);

      log.info("AGENT SELECTION STATEMENT 1 " + ps);
      rs = ps.executeQuery();

      log.info("MAKING AGENT SELECTION 2 " + bin.getSmartFilter());
      String query = "select agentid, count(1), sum(duration), min(duration), max(duration) from orderlystats_agent_log where logout > ? and login < ? and (duration is not null) and accountid = ? ";

      query = query + bin.getSmartFilter();
      if (bin.getACDQueueIDClause() != null) {
        query = query + " and agentid in (select agentid from orderlystats_agentacdqueue where " + bin.getACDQueueIDClause() + ") ";
      }
      query = query + " group by agentid order by agentid asc";

      ps2 = cp.getPreparedStatement(c, query);

      int q = 1;
      ps2.setTimestamp(q++, startTS);
      ps2.setTimestamp(q++, endTS);
      ps2.setInt(q++, bin.authUser.accountID);

      log.info("MAKING AGENT SELECTION 3 " + bin.getSmartFilter());
      query = "select agentid, max(login) from orderlystats_agent_log where login < ? and (duration is null) and accountid = ? ";

      query = query + bin.getSmartFilter();
      if (bin.getACDQueueIDClause() != null) {
        query = query + " and agentid in (select agentid from orderlystats_agentacdqueue where " + bin.getACDQueueIDClause() + ") ";
      }
      query = query + " group by agentid order by agentid asc";

      ps3 = cp.getPreparedStatement(c, query);

      int r = 1;
      ps3.setTimestamp(r++, endTS);
      ps3.setInt(r++, bin.authUser.accountID);

      int s = 1;
      while (rs.next()) {
        s = 1;
        int agentID = rs.getInt(s++);
        int reason = rs.getInt(s++);

        StatsAgent agent = bin.getAgent(agentID);
        if (agent == null) continue;
        int count = rs.getInt(s++);
        double totalTalk = rs.getDouble(s++);
        double minTalk = rs.getDouble(s++);
        double maxTalk = rs.getDouble(s++);
        int presented = rs.getInt(s++);
        double totalWrapTime = rs.getDouble(s++);
        double ringTime = rs.getDouble(s++);
        if (reason == 1) agent.setAgentHungUp(agent.getAgentHungUp() + count); else {
          agent.setCallerHungUp(agent.getCallerHungUp() + count);
        }
        agent.setAnswered(agent.getAnswered() + count);

        agent.getTalkTime().total += totalTalk;
        if (agent.getTalkTime().min == -1.0D) agent.getTalkTime().min = minTalk; else {
          agent.getTalkTime().min = Math.min(minTalk, agent.getTalkTime().min);
        }
        if (agent.getTalkTime().max == -1.0D) agent.getTalkTime().max = maxTalk; else {
          agent.getTalkTime().max = Math.max(maxTalk, agent.getTalkTime().max);
        }
        agent.getTalkTime().count = agent.getAnswered();

        agent.setPresented(agent.getPresented() + presented);

        agent.setWrapTime(agent.getWrapTime() + totalWrapTime);

        agent.setRingTime(agent.getRingTime() + ringTime);
        if (Helper.trackMusic) {
          agent.setMusicTime(agent.getMusicTime() + rs.getDouble(s++));
        }
        Thread.yield();
      }
      rs.close();

      if (!"".equals(smartFilter)) {
        if (!bin.getIncludeLoggedOutAgents()) {
          ps2.setTimestamp(q++, startTS);
          ps2.setTimestamp(q++, endTS);
        }
        ps2.setInt(q++, bin.authUser.accountID);
      }
      log.info("AGENT SELECTION STATEMENT 2 " + ps2);
      rs2 = ps2.executeQuery();

      while (rs2.next()) {
        p = 1;
        int agentID = rs2.getInt(p++);
        StatsAgent agent = bin.getAgent(agentID);
        if (agent == null) {
          log.info("Unattached agent id: " + agentID);
          continue;
        }
        agent.getLoggedInTime().count = rs2.getInt(p++);
        agent.getLoggedInTime().total = rs2.getDouble(p++);
        agent.getLoggedInTime().min = rs2.getDouble(p++);
        agent.getLoggedInTime().max = rs2.getDouble(p++);
        Thread.yield();
      }
      rs2.close();

      if (!"".equals(smartFilter)) {
        if (!bin.getIncludeLoggedOutAgents()) {
          ps3.setTimestamp(r++, startTS);
          ps3.setTimestamp(r++, endTS);
        }
        ps3.setInt(r++, bin.authUser.accountID);
      }
      log.info("AGENT SELECTION STATEMENT 3 " + ps3);
      rs2 = ps3.executeQuery();
      while (rs2.next()) {
        p = 1;
        int agentID = rs2.getInt(p++);
        StatsAgent agent = bin.getAgent(agentID);
        if (agent == null) {
          log.info("Unattached agent id: " + agentID);
          continue;
        }
        log.info("UNATTACHED AGENT LOGIN");
        Timestamp login = rs2.getTimestamp(p++);
        if (login.getTime() < startTS.getTime()) {
          login = startTS;
        }
        Timestamp logout = new Timestamp(new Date().getTime());
        if (logout.getTime() > endTS.getTime()) {
          logout = endTS;
        }
        double duration = (logout.getTime() - login.getTime());
        duration /= 1000.0D;
        agent.getLoggedInTime().count += 1.0D;
        agent.getLoggedInTime().total += duration;
        if (duration < agent.getLoggedInTime().min) {
          agent.getLoggedInTime().min = duration;
        }
        if (duration > agent.getLoggedInTime().max) {
          agent.getLoggedInTime().max = duration;
        }
      }
      rs2.close();
    }
    catch (SQLException sqle) {
      log.log(Level.SEVERE, "Error in SQL", sqle);
    } catch (NullPointerException npe) {
      log.log(Level.SEVERE, "NullPointer in SQL", npe);
    } catch (Exception e) {
      log.log(Level.WARNING, "Error", e);
      cp.shutdown();
    } finally {
      try {
        if (rs != null) rs.close();
        if (rs2 != null) rs2.close();
        if ((cp != null) && (c != null))
          cp.freeConnection(c);
      }
      catch (Exception e2) {
        log.log(Level.WARNING, "Error while freeing resources", e2);
      }
    }
  }
}
