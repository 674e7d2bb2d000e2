package com.evdelix.orderlystats;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.db.DatabaseService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OrderlyStats
 * Basic statistics for ACD queue metrics.
 */

public class OrderlyStats implements Cloneable, Runnable {

    Date start;
    Date end;

    public static String synch = "Synch";
    private int progress = 0;

    Timestamp startReturned;
    Timestamp endReturned;
    double returned;
    double dialled;

    public int occurrences = 0;

    int acdQueueID = 1;
    int[] acdQueueIDs = null;

    static Logger log = Logger.getLogger("com.evdelix.orderlystats.OrderlyStats");

    ValueSet calls = new ValueSet(true, true, true, true);
    ValueSet holdTime = new ValueSet(true, true, true, true);
    ValueSet entryPos = new ValueSet(true, true, true, true);
    ValueSet exitPos = new ValueSet(false, true, true, true);
    ValueSet talkTime = new ValueSet(true, false);
    int agentHungUp = 0;
    int callerHungUp = 0;

    public static String dbName = "OrderlyStatsDB";
    AuthUser authUser;
    Thread reqThread = null;
    Thread procThread = null;
    QuickBackground qb;

    public void output() {
        ValueSet time = holdTime;

        // Overall
        log.info("Overall: " + calls.count);
        log.info("Time on Hold: " + time.total + "/" + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        time = entryPos.acd;
        log.info("Entry Position: " + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        log.info("");

        // Answered
        time = holdTime.answered;
        log.info("Answered: " + calls.answered.count);
        log.info("Time on Hold: " + time.total + "/" + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        time = talkTime;
        log.info("Time on Call: " + time.total + "/" + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        time = entryPos.acd.answered;
        log.info("Entry Position: " + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        double ahup = agentHungUp * 100.0f / calls.answered.count;
        double chup = callerHungUp * 100.0f / calls.answered.count;
        log.info("Hang Up Agent:Caller " + agentHungUp + ":" + callerHungUp + " (" + ahup + "%:" + chup + "%)");
        log.info("");

        // Unanswered
        time = holdTime.unanswered;
        log.info("Unanswered: " + calls.unanswered.count);
        log.info("Time on Hold: " + time.total + "/" + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        time = entryPos.acd.unanswered;
        log.info("Entry Position: " + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        time = exitPos.acd.unanswered;
        log.info("Exit Position: " + time.min + "/" + time.getMean() + "/" + time.max + "/" + time.getStdDev());
        log.info("");

        // Retention
        // Retained calls / Total calls received
        double retention = calls.answered.count * 100.0d / calls.count;
        log.info("Retention: " + retention + "%");
    }

    public static void quick(OrderlyStats bins[], Timestamp start, Timestamp end, long jump, int groupType) {
        quick(bins, start, end, jump, groupType, 0, 0, null, null, null);
    }

    public static boolean isOK(Calendar cal, long now, int dayType) {
        cal.setTimeInMillis(now);
        int dow = cal.get(Calendar.DAY_OF_WEEK);
        switch (dayType) {
            case 0: return (true);
            case 8:
                if ((dow == Calendar.SATURDAY) || (dow == Calendar.SUNDAY)) {
                    return (false); // Only Mon - Fri
                }
                return (true);
            case 9:
                if ((dow != Calendar.SATURDAY) && (dow != Calendar.SUNDAY)) {
                    return (false); // Only Sat+Sun
                }
                return (true);
        }

        if (dow != dayType) {
            return (false);
        }
        return (true);
    }
    public static void quick(OrderlyStats bins[], Timestamp start, Timestamp end, long jump, int groupType, int dayType, int breakdownType,
            Set<Integer> groupFilter, Set<Integer> noteFilter, Set<Integer> pauseFilter) {

        DatabaseService cp = (DatabaseService) (Object) OrderlyCalls.getService(dbName);
        if (cp == null) {
            return;
        }
        if (synchDBCalls(cp)) {
            synchronized(synch) {
                quickInner(cp, bins, start, end, jump, groupType, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);
            }
        }
        else {
            quickInner(cp, bins, start, end, jump, groupType, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);
        }
    }

    private static void quickInner(DatabaseService cp, OrderlyStats bins[], Timestamp start, Timestamp end, long jump, int groupType, int dayType,
            int breakdownType, Set<Integer> groupFilter, Set<Integer> noteFilter,
            Set<Integer> pauseFilter) {

        start = (Timestamp) start.clone();
        end = (Timestamp) end.clone();

        OrderlyStats stats = bins[0];
        String dbName = OrderlyStats.dbName;
        int acdQueueID = bins[0].acdQueueID;

        if (cp == null) {
            log.info("Database " + dbName + " Not Found");
            return;
        }
        Connection c = null;
        PreparedStatement ps = null, ps2 = null, ps3 = null;
        ResultSet rs = null, rs2 = null, rs3 = null;
        // Set Stats
        int i = 0;
        OrderlyStats bin = bins[0];
        long oneDay = (long) 1000 * 60 * 60 * 24;

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(bin.authUser.getTimeZone());
        log.info("Running bins: " + jump + " " + noteFilter + " " + pauseFilter);
        try {
            c = cp.getConnection();
            log.info("Length: " + bins.length);
            if (jump == 0) { // straight run
                // check difference between start and end times
                // if under 2 hours, the returned range spans all bins, otherwise each bin's own range is used
                boolean returnedByBin = true;
                long delta = bins[0].getEnd().getTime() - bins[0].getStart().getTime();
                if (delta < (1000 * 60 * 60 * 2)) {
                    returnedByBin = false;
                }

                for (i = 0; i < bins.length; i++) {
                    bin = bins[i];
                    if (returnedByBin) {
                        bin.startReturned = new Timestamp(bin.start.getTime());
                        bin.endReturned = new Timestamp(bin.end.getTime());
                    }
                    else {
                        bin.startReturned = new Timestamp(bins[0].start.getTime());
                        bin.endReturned = new Timestamp(bins[bins.length - 1].end.getTime());
                    }
                }
                log.info("BIN RUN");
                long interval = 0;

                if (bins.length > 1) {
                    interval = bins[1].getStart().getTime() - bins[0].getStart().getTime();
                    interval /= 60 * 1000;
                }
                run(start, end, true, bins, groupType, (int) interval, 0, breakdownType, groupFilter, noteFilter, pauseFilter);
                Thread.yield();
                return;
            }
            // one run over the whole range, then count how often each bin's time of day occurs.
            if (jump == oneDay) {
                log.info("Start is " + start + " End is " + end);
                int j = 0;
                int lim = 100;

                boolean returnedByBin = true;
                long delta = bins[0].getEnd().getTime() - bins[0].getStart().getTime();
                if (delta < (1000 * 60 * 60 * 2)) {
                    log.info("Setting returned by bin to false.");
                    returnedByBin = false;
                }
                for (i = 0; i < bins.length; i++) {
                    bin = bins[i];
                    if (returnedByBin) {
                        bin.startReturned = new Timestamp(bin.start.getTime());
                        bin.endReturned = new Timestamp(bin.end.getTime());
                    }
                    else {
                        bin.startReturned = new Timestamp(bins[0].start.getTime());
                        bin.endReturned = new Timestamp(bins[bins.length - 1].end.getTime());
                    }
                }

                log.info("BIN RUN");
                long interval = 0;
                if (bins.length > 1) {
                    interval = bins[1].getStart().getTime() - bins[0].getStart().getTime();
                    interval /= 60 * 1000;
                }
                run(start, end, true, bins, groupType, (int) interval, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);

                long startL = start.getTime();
                long endL = end.getTime();
                long now = startL;
                if (bins.length > 1) {
                    long diff = bins[1].getStart().getTime() - bins[0].getStart().getTime();

                    int k = 0;
                    int oldk = 0;
                    Calendar startCal = Calendar.getInstance();
                    Calendar testCal = Calendar.getInstance();
                    startCal.setTime(bins[0].getStart());
                    while (now < endL) {
                        testCal.setTimeInMillis(now);
                        testCal.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE));
                        if (isOK(cal, now, dayType)) {
                            OrderlyStats tbin = null;
                            for (int l = 0; l < bins.length; l++) {
                                tbin = bins[l];
                                if (tbin != null) {
                                    if (tbin.start.getTime() == testCal.getTimeInMillis()) {
                                        tbin.occurrences++;
                                        break;
                                    }
                                }
                            }
                        }
                        now += diff;
                    }

                    for (int l = 0; l < bins.length; l++) {
                        bin = bins[l];
                        if (bin.occurrences > 1) {
                            averageBins(bin);
                        }
                    }
                }
                return;
            }
            // Remainder of time: by day of week.
            log.info("DOW Start is " + start + " End is " + end);
            int j = 0;
            int lim = 100;

            boolean returnedByBin = true;
            long delta = bins[0].getEnd().getTime() - bins[0].getStart().getTime();
            if (delta < (1000 * 60 * 60 * 2)) {
                returnedByBin = false;
            }
            for (i = 0; i < bins.length; i++) {
                bin = bins[i];
                if (returnedByBin) {
                    bin.startReturned = new Timestamp(bin.start.getTime());
                    bin.endReturned = new Timestamp(bin.end.getTime());
                }
                else {
                    bin.startReturned = new Timestamp(bins[0].start.getTime());
                    bin.endReturned = new Timestamp(bins[bins.length - 1].end.getTime());
                }
            }

            log.info("BIN RUN");

            long interval = 0;
            if (bins.length > 1) {
                interval = bins[1].getStart().getTime() - bins[0].getStart().getTime();
                interval /= 60 * 1000;
            }
            run(start, end, true, bins, groupType, (int) interval, 0, breakdownType, groupFilter, noteFilter, pauseFilter);

            long startL = start.getTime();
            long endL = end.getTime();
            long now = startL;
            if (bins.length > 1) {
                long diff = oneDay;
                int k = 0;

                // Get day of week from start
                cal.setTime(start);
                while (now < endL) {
                    k = cal.get(Calendar.DAY_OF_WEEK) - 1;
                    log.info("Now is " + (new Date(now)) + " " + k + " " + diff);
                    bins[k].occurrences++;
                    k++;
                    if (k >= bins.length) {
                        k = 0;
                    }
                    now += diff;
                    cal.setTime(new Date(now));
                }

                for (int l = 0; l < bins.length; l++) {
                    bin = bins[l];
                    log.info("Answered: " + l + " " + bin.occurrences + " " + bin.calls.answered);
                    if (bin.occurrences > 1) {
                        averageBins(bin);
                    }
                }
                // Move Saturday's bin to the head of the list.
                OrderlyStats saturday = bins[6];
                for (int l = bins.length - 1; l >= 1; l--) {
                    bins[l] = bins[l - 1];
                }
                bins[0] = saturday;
            }
            return;
        }
        catch (NullPointerException npe) {
            log.log(Level.SEVERE, "NullPointer in SQL", npe);
            return;
        }
        catch (Exception e) {
            log.log(Level.WARNING, "Error", e);
            cp.shutdown();
            return;
        }
        finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (c != null) {
                    cp.freeConnection(c);
                }
            }
            catch (Exception e) {
                log.log(Level.WARNING, "Error while freeing resources", e);
            }
            log.info("Done quick.");
        }
    }

    private static void averageBins(OrderlyStats bin) {
        int occurrences = bin.occurrences;
        log.info("Bin " + bin.start + " occurrences " + occurrences);
        bin.calls.answered.count /= (float) occurrences;
        bin.returned /= (float) occurrences;
        bin.calls.unanswered.count /= (float) occurrences;
        bin.calls.count /= (float) occurrences;
        bin.dialled /= (float) occurrences;
    }

    private static void copy(ValueSet from, ValueSet to) {
        sumUpInner(to, from, to);
    }

    private static void sumUpInner(ValueSet vs, ValueSet vs1, ValueSet vs2) {
        if (vs1.count == -1) {
            vs.count = vs2.count;
        }
        else {
            if (vs2.count == -1) {
                vs.count = vs1.count;
            }
            else {
                vs.count = vs1.count + vs2.count;
            }
        }
        if (vs1.min == -1) {
            vs.min = vs2.min;
        }
        else {
            if (vs2.min == -1) {
                vs.min = vs1.min;
            }
            else {
                vs.min = Math.min(vs1.min, vs2.min);
            }
        }
        if (vs1.max == -1) {
            vs.max = vs2.max;
        }
        else {
            if (vs2.max == -1) {
                vs.max = vs1.max;
            }
            else {
                vs.max = Math.max(vs1.max, vs2.max);
            }
        }

        if (vs1.total == -1) {
            vs.total = vs2.total;
        }
        else {
            if (vs2.total == -1) {
                vs.total = vs1.total;
            }
            else {
                vs.total = vs1.total + vs2.total;
            }
        }
    }

    private static void sumUp(ValueSet vs) {
        if (vs.oq != null) {
            sumUpInner(vs.oq, vs.oq.answered, vs.oq.unanswered);
        }
        if (vs.acd != null) {
            sumUpInner(vs.acd, vs.acd.answered, vs.acd.unanswered);
        }
        if (vs.oq != null && vs.acd != null) {
            sumUpInner(vs.answered, vs.oq.answered, vs.acd.answered);
            sumUpInner(vs.unanswered, vs.oq.unanswered, vs.acd.unanswered);
        }

        sumUpInner(vs, vs.answered, vs.unanswered);
    }

    @Override
    public void run() {
        synchronized(this) {
            procThread = Thread.currentThread();
        }
        log.info("Set procThread to " + procThread);
        progress = 0;
        try {
            long startl = System.currentTimeMillis();
            run(start, end);
            if (acdQueueIDs != null) {
                getBreakdownByQueue();
            }

            long endl = System.currentTimeMillis();
            log.info("REPORT COMPLETE " + ((endl - startl) / 1000.0) + " s");
        }
        catch (Exception e) {
            log.info("Exception while running report");
        }
        finally {
            progress = -1;
        }

        synchronized(this) {
            if (reqThread != null) {
                synchronized (reqThread) {
                    reqThread.notify();
                }
            }
        }
    }

    public int runBackground(Date start, Date end, long maxWait) {
        if (procThread == null && progress != -1) {
            log.info("No report running: " + procThread + " " + this);
            // There's no in progress report
            progress = 0;
            // to run, we need to set start and end.
            this.start = (Date) start.clone();
            this.end = (Date) end.clone();

            ExecutorService es = Service.getExecutorService();
            synchronized(this) {
                reqThread = Thread.currentThread();
            }
            es.execute(this);
            Helper.stack(log);
            try {
                synchronized (reqThread) {
                    reqThread.wait(maxWait);
                }
                synchronized(this) {
                    reqThread = null;
                }
            }
            catch (InterruptedException ie) {
                log.info("OrderlyStats thread interrupted.");
            }
            synchronized(this) {
                reqThread = null;
            }
            log.info("Returning " + progress);

            return progress;
        }
        // report already running or completed.
        log.info("Already running report.  Returning " + progress);
        if (progress == -1) {
            // return the report and clean up.
            log.info("We're done.");
            procThread = null;
        }
        return progress;
    }

    public OrderlyStats[] quickBackground(OrderlyStats bins[], Timestamp start, Timestamp end, long jump, int groupType, int dayType, long maxWait, Set<Integer> groupFilter, Set<Integer> noteFilter, Set<Integer> pauseFilter) {
        if (qb == null) {
            qb = new QuickBackground(bins, start, end, jump, groupType, dayType, 1, groupFilter, noteFilter, pauseFilter);
        }
        return qb.go(maxWait);
    }

    public OrderlyStats[] quickBackground(OrderlyStats bins[], Timestamp start, Timestamp end, long jump, int groupType, int dayType, int breakdownType, long maxWait, Set<Integer> groupFilter, Set<Integer> noteFilter, Set<Integer> pauseFilter) {
        if (qb == null) {
            qb = new QuickBackground(bins, start, end, jump, groupType, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);
        }
        return qb.go(maxWait);
    }

    public void run(Date start, Date end) {
        this.start = (Date) start.clone();
        this.end = (Date) end.clone();
        reset();
        run(start, end, false, new OrderlyStats[] {
                    this}, -1, 1, 0);
    }

    public static void run(Date start, Date end, boolean isQuick, OrderlyStats bins[], int groupType, int breakdownType, int interval) {
        run(start, end, isQuick, bins, groupType, interval, 0, breakdownType, null, null, null);
    }

    public static void run(Date start, Date end, boolean isQuick, OrderlyStats bins[], int groupType, int interval, int dayType, int breakdownType,
            Set<Integer> groupFilter, Set<Integer> noteFilter, Set<Integer> pauseFilter) {
        DatabaseService cp = (DatabaseService) (Object) OrderlyCalls.getService(dbName);
        if (cp == null) {
            return;
        }

        if (synchDBCalls(cp)) {
            synchronized(synch) {
                runInner(cp, start, end, isQuick, bins, groupType, interval, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);
            }
        }
        else {
            runInner(cp, start, end, isQuick, bins, groupType, interval, dayType, breakdownType, groupFilter, noteFilter, pauseFilter);
        }
    }
}
