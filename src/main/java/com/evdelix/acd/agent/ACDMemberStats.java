/*
 * Accumulates a member's call counts and times, both per queue and as member-wide totals.
 * Per-queue figures live in QueueStats entries, held in a TreeMap by queue name and created on
 * first lookup, so any getter or setter that takes a name also adds that queue. Some updates feed
 * both levels: answer bumps the queue's answered count and totalAnswered, and callEnd adds talk
 * time to the queue and to talkTotal. A Logger must be set through setLogger before
 * present(String), incRawPresented, setTotalWrap or a null-name lookup, since these log through
 * it.
 */
package com.evdelix.acd.agent;

import com.evdelix.formatting.Helper;

import java.util.TreeMap;
import java.util.logging.Logger;

public class ACDMemberStats
{
  /**
   * Sorted by queue name, so iterating getStatsByQueueName yields queues in alphabetical order.
   */
  TreeMap<String, QueueStats> statsByQueueName = new TreeMap();
  int rawPresented;
  long ringTotal;
  int totalAnswered;
  long talkTotal;
  long wrapTotal;
  static final boolean harshExit = false;
  Logger log;
  
  public ACDMemberStats() {}

  /**
   * Clears the per-queue map and the presented, ring, answered and talk totals; wrapTotal keeps
   * its value.
   */
  public void reset()
  {
    this.statsByQueueName = new TreeMap();
    this.rawPresented = 0;
    this.ringTotal = 0L;
    this.totalAnswered = 0;
    this.talkTotal = 0L;
  }

  /**
   * An inner class rather than a static one, so each entry can reach its owner's logger and
   * talkTotal.
   */
  public class QueueStats
  {
    String queueName = null;
    int answered = 0;
    int presented = 0;
    long totalTalk = 0L;
    long totalWrap = 0L;
    
    public String getQueueName() {
      return this.queueName;
    }
    
    public void setQueueName(String queueName) {
      this.queueName = queueName;
    }
    
    public int getAnswered() {
      return this.answered;
    }
    
    public void incAnswered() { this.answered += 1; }
    
    /**
     * Clamped at zero: presented 3 and answered 5 gives -2, which is reported as 0.
     */
    public int getMissed()
    {
      int missed = this.presented - this.answered;
      if (missed < 0)
        missed = 0;
      return missed;
    }
    
    public void incPresented() {
      ACDMemberStats.this.log.info("Incing presented");
      this.presented += 1;
    }
    
    /**
     * Adds to this queue's talk time and to the owner's talkTotal in one step.
     */
    public void incTotalTalk(long talkTime) {
      this.totalTalk += talkTime;
      ACDMemberStats.this.talkTotal += talkTime;
    }
    
    public long getTotalTalk() { return this.totalTalk; }
    
    public int getPresented()
    {
      return this.presented;
    }
  }
  
  /**
   * A lookup that creates: a missing name gets a fresh, zeroed QueueStats, while null is logged
   * with a stack trace and returns null without creating an entry.
   */
  public QueueStats getQueueStats(String name) {
    if (name == null)
    {
      this.log.severe("Attempt to get stats for null queue name.");
      Helper.stack(this.log);
      return null;
    }
    QueueStats ret = this.statsByQueueName.get(name);
    if (ret == null)
      return createQueueStats(name);
    return ret;
  }
  
  public QueueStats createQueueStats(String name) {
    QueueStats ret = new QueueStats();
    ret.setQueueName(name);
    this.statsByQueueName.put(name, ret);
    return ret;
  }
  
  public long getTotalRing() {
    return this.ringTotal;
  }
  
  public void incTotalRing(long ringTime) {
    this.ringTotal += ringTime;
  }
  
  public void answer(String queueName) {
    QueueStats qs = getQueueStats(queueName);
    qs.incAnswered();
    this.totalAnswered += 1;
  }
  
  public void callEnd(String queueName, long talkTime) {
    QueueStats qs = getQueueStats(queueName);
    qs.incTotalTalk(talkTime);
  }
  
  /**
   * Overwrites only this queue's figure and leaves talkTotal as it was, unlike callEnd.
   */
  public void setTotalTalk(String queueName, long talkTime) {
    QueueStats qs = getQueueStats(queueName);
    qs.totalTalk = talkTime;
  }
  
  public void setTotalWrap(long wrapTime) {
    this.log.info("Setting total wrap to " + wrapTime);
    this.wrapTotal = wrapTime;
  }
  
  public long getTotalWrap() { return this.wrapTotal; }
  
  public void present(String queueName)
  {
    QueueStats qs = getQueueStats(queueName);
    qs.incPresented();
  }
  
  /**
   * Adds howMany directly, without the log line that incPresented writes.
   */
  public void present(String queueName, int howMany) {
    QueueStats qs = getQueueStats(queueName);
    qs.presented += howMany;
  }
  
  public int getRawPresented() {
    return this.rawPresented;
  }
  
  public void setRawPresented(int rawPresented) {
    this.rawPresented = rawPresented;
  }
  
  public Logger getLogger() {
    return this.log;
  }
  
  public void setLogger(Logger log) {
    this.log = log;
  }
  
  public TreeMap<String, QueueStats> getStatsByQueueName() {
    return this.statsByQueueName;
  }
  
  public void setStatsByQueueName(TreeMap<String, QueueStats> statsByQueueName) {
    this.statsByQueueName = statsByQueueName;
  }
  
  public void incRawPresented() {
    this.log.info("Incing raw presented");
    this.rawPresented += 1;
  }

  public int getAnswered(String name)
  {
    return getQueueStats(name).getAnswered();
  }
  
  public void setAnswered(String name, int howMany) {
    getQueueStats(name).answered = howMany;
  }
  
  public int getPresented(String name) {
    return getQueueStats(name).getPresented();
  }
  
  public int getMissed(String name)
  {
    return getQueueStats(name).getMissed();
  }
  
  public long getTotalTalk(String name) {
    return getQueueStats(name).getTotalTalk();
  }
  
  public long getTotalTalk() {
    return this.talkTotal;
  }
  
  public void setTotalTalk(long talkTotal) {
    this.talkTotal = talkTotal;
  }
  
  public int getTotalAnswered() {
    return this.totalAnswered;
  }
  
  public void setTotalAnswered(int totalAnswered) {
    this.totalAnswered = totalAnswered;
  }
}
