/*
 * Accumulates call counters for one agent, both per queue and in totals across all queues.
 * Per-queue figures sit in QueueStats objects that are created lazily by getQueueStats. Because
 * QueueStats is an inner class, incTotalTalk also updates the enclosing object's talkTotal. The
 * answer method bumps both the per-queue answered count and totalAnswered. The setters overwrite
 * single figures without adjusting the matching total. The logger must be set before a null queue
 * name is passed or setTotalWrap is called, since both write to it.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;

import java.util.TreeMap;
import java.util.logging.Logger;

public class ACDMemberStats
{


    long ringTotal;


    Logger log;
    /**  This is the answered count ungrouped by queue name
         (redundant but convenient for reporting).
    */
    int totalAnswered;



    /**
     * Replaces the per-queue map and zeroes rawPresented, ringTotal and totalAnswered; talkTotal
     * and wrapTotal keep their values.
     */
    public void reset()
    {
        statsByQueueName = new TreeMap<String, QueueStats>();
        rawPresented = 0;
        ringTotal=0;
        totalAnswered=0;

    }

    /**
     * Non-static inner class, so each instance belongs to one ACDMemberStats and can reach its
     * fields.
     */
    public class QueueStats 
    {
        String queueName = null;
        int answered = 0;
        int presented = 0;
        long totalTalk = 0;
        long totalWrap = 0;


        public String getQueueName()
        {
            return queueName;
        }

        public void setQueueName(String queueName)
        {
            this.queueName = queueName;
        }

        public int getAnswered()
        {
            return answered;
        }

        public void incAnswered()
        {
            this.answered++;
        }


        /**
         * Clamped at zero: with presented 5 and answered 2 the result is 3, but presented 3 and
         * answered 5 gives 0, not -2.
         */
        public int getMissed()
        {
            int missed = presented - answered;
            if (missed < 0)
                missed = 0;
            return missed;
        }


        public void incPresented()
        { presented++;
        }


        public void incTotalTalk(long talkTime)
        {
            this.totalTalk += talkTime;
            // Writes the enclosing object's talkTotal, so one call updates both the per-queue and
            // the overall talk time.
            talkTotal += talkTime;
        }

        public long getTotalTalk()
        {
            return totalTalk;
        }

        public int getPresented()
        {
            return presented;
        }

    }

    /**
     * Any lookup of a name not yet seen inserts an empty QueueStats into the map. Plain getters
     * such as getAnswered therefore add entries.
     */
    public QueueStats getQueueStats(String name)
    {
        if (name == null)
        {
            // A null name yields null rather than a new entry, so null never becomes a map key.
            log.severe("Attempt to get stats for null queue name.");
            Helper.stack(log);
            return null;
        }
        QueueStats ret = statsByQueueName.get(name);
        if (ret == null)
        {
            return createQueueStats(name);
        }

        return ret;
    }

    public QueueStats createQueueStats(String name)
    {
        QueueStats ret = new QueueStats();
        ret.setQueueName(name);
        statsByQueueName.put(name, ret);
        return ret;
    }

    public long getTotalRing()
    {
        return ringTotal;
    }

    public void incTotalRing(long ringTime)
    {
        ringTotal += ringTime;
    }

    /**
     * Keeps the ungrouped totalAnswered in step with the per-queue count. setAnswered and
     * setTotalAnswered do not keep this pairing.
     */
    public void answer(String queueName)
    {
        QueueStats qs = getQueueStats(queueName);
        if (qs == null)
            return;
        qs.incAnswered();
        totalAnswered++;
    }

    public void callEnd(String queueName, long talkTime)
    {
        QueueStats qs = getQueueStats(queueName);
        if (qs == null)
            return;
        qs.incTotalTalk(talkTime);
    }

    /**
     * A TreeMap keeps queue names in sorted order for anyone iterating getStatsByQueueName.
     */
    TreeMap<String, QueueStats> statsByQueueName = new TreeMap<String, QueueStats>();
    long talkTotal;
    long wrapTotal;

    /**
     * Sets only the per-queue figure; talkTotal is left unchanged, unlike incTotalTalk.
     */
    public void setTotalTalk(String queueName, long talkTime)
    {
        QueueStats qs = getQueueStats(queueName);
        qs.totalTalk = talkTime;
    }

    public void setTotalWrap(long wrapTime)
    {
        log.info("Setting total wrap to " +wrapTime);
        this.wrapTotal = wrapTime;
    }

    public long getTotalWrap()
    {
        return this.wrapTotal;
    }

    public void present(String queueName)
    {
        QueueStats qs = getQueueStats(queueName);
        if (qs == null)
            return;
        qs.incPresented();
    }
    
    /**
     * Adds directly to the counter, so a howMany of 3 raises presented by 3 in one step.
     */
    public void present(String queueName, int howMany)
    {
        QueueStats qs = getQueueStats(queueName);
        qs.presented+=howMany;
    }

    /**  Phone rung one or more times, or caller hung up before agent timeout. 
    */
    int rawPresented;

    public int getRawPresented()
    {
        return rawPresented;
    }

    public void setRawPresented(int rawPresented)
    {
        this.rawPresented = rawPresented;
    }

    static final boolean harshExit = false;


    public Logger getLogger()
    {
        return log;
    }

    public void setLogger(Logger log)
    {
        this.log = log;
    }

    /**
     * Returns the live map, not a copy, so changes made by the caller affect these stats.
     */
    public TreeMap<String, QueueStats> getStatsByQueueName()
    {
        return statsByQueueName;
    }

    public void setStatsByQueueName(TreeMap<String, QueueStats> statsByQueueName)
    {
        this.statsByQueueName = statsByQueueName;
    }

    public void incRawPresented()
    {
        rawPresented++;
    }

    public int getAnswered(String name)
    {
        return getQueueStats(name).getAnswered();
    }

    public void setAnswered(String name, int howMany)
    {
        getQueueStats(name).answered = howMany;
    }

    public int getPresented(String name)
    {
        return getQueueStats(name).getPresented();
    }

    public int getMissed(String name)
    {
        return getQueueStats(name).getMissed();
    }

    public long getTotalTalk(String name)
    {
        return getQueueStats(name).getTotalTalk();
    }

    public long getTotalTalk()
    {
        return talkTotal;
    }

    public void setTotalTalk(long talkTotal)
    {
        this.talkTotal = talkTotal;
    }

    public int getTotalAnswered()
    {
        return totalAnswered;
    }

    public void setTotalAnswered(int totalAnswered)
    {
        this.totalAnswered = totalAnswered;
    }




}
