/*
 * Tracks answered and unanswered call counts, plus running wait and talk totals, for one queue of
 * one account. Counts start at -100, meaning not loaded, and are filled from stored daily stats
 * when first requested or when the account signals a new day. Live answer, abandon and end events
 * then add to them on top of the superclass handling. Agent lookups go through the superclass
 * factory. setQueue must come before setAccount, because setAccount immediately reloads stats
 * through the queue.
 */
package com.evdelix.orderlyq.phone.io;

import com.evdelix.acd.agent.ACDMember;
import com.evdelix.acd.call.Call;
import com.evdelix.acd.caller.ACDCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.acd.queue.AsteriskAgentACDMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.Queue;
import com.evdelix.orderlyq.main.QueueInfo;
import com.evdelix.orderlyq.main.TodayListener;
import com.evdelix.orderlyq.realtime.ActiveMonitor;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor;

import gnu.trove.map.hash.THashMap;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;

public class BasicMonitor extends AsteriskAgentACDMonitor implements QueueInfo, TodayListener {

  boolean overrideMonitorForAgents = true;
  /**
   * -100 marks the count as not yet loaded; getAnsweredCalls treats any negative value as a reason
   * to reload.
   */
  public int answered = -100;

  /**
   * getUnansweredCalls never triggers a load, so this stays -100 until getAnsweredCalls or
   * onNewDay has run retrieveCalls.
   */
  public int unanswered = -100;

  public Queue queue;

  public Account account;

  ACDController manager;
  public ActiveMonitor activeMonitor;

  public ActiveMonitor getActiveMonitor()
  {
    return activeMonitor;
  }

  public void setActiveMonitor(ActiveMonitor activeMonitor)
  {
    this.activeMonitor = activeMonitor;
  }


  /**
   * @param name              The name of the Monitor
   * @param parentACDMonitor  The parent monitor
   */
  public BasicMonitor(String name, AgentACDMonitor parentACDMonitor) {
    super(name, parentACDMonitor);
    ignoreHangupsOnNonQueuedChannels = false;
  }

  /**
   * @param name              The name of the monitor
   */
  public BasicMonitor(String name) {
    super(name);
    ignoreHangupsOnNonQueuedChannels = false;
    warnOnNoAgentCalled = false;
  }


  public ACDMember getAgentFromChannel(Channel c) {
    return getAgentFromChannel(c, false);
  }

  /**
   * Returns a new HashSet of the factory's agents, so callers can change the result without
   * touching the name map; returns null when no factory exists.
   */
  public Collection<ACDMember> getAgents() {

    if (getFactory() == null)
      return null;
    HashSet agents = new HashSet();
    agents.addAll(getFactory().getAgentsByName().values());
    return agents;
  }

  public ACDMember getAgent(String name) {

    if (getFactory() == null)
      return null;

    return getFactory().getAgent(name);
  }

  public THashMap getAgentsByName() {
    if (getFactory() == null)
      return null;
    return getFactory().getAgentsByName();
  }

  public Account getAccount() {
    return account;
  }

  /**
   * Lazily loads both counts through retrieveCalls on first use or after a reset.
   */
  public int getAnsweredCalls() {
    if (answered < 0)
      retrieveCalls();
    return answered;
  }

  public Queue getQueue() {
    return queue;
  }

  public int getUnansweredCalls() {
    return unanswered;
  }

  public Object[] toOrderedArray() {
    return new Object[0];
  }

  public void setQueue(Queue queue) {
    this.queue = queue;
    Helper.stack(log);
  }

  /**
   * Registers for day changes, then resets and reloads the counts for the account's current day;
   * queue must already be set.
   */
  public void setAccount(Account account) {
    this.account = account;
    account.getTodaySource().addTodayListener(this);
    onNewDay(account.getToday());
  }

  public AgentACDMonitor getACDMonitor() {
    return this;
  }

  public void retrieveCalls() {
    // The query window runs from account.getToday() to 86,400,000 ms later, one 24-hour span.
    Queue.QueueAnsweredInfo qui = queue.getAnsweredCallsAndCallersInfo(account.getToday(), new Timestamp(account.getToday().getTime() + 86400000L)); //24 hours
    if (qui == null) {
      log.warning("Could not retrieve stats.");
      return;
    }
    // Queue-only figures are stored first, so they remain if the internal lookup below fails.
    answered = qui.answeredCalls;
    unanswered = qui.unansweredCalls;
    // Internal stats are cached on the Account after the first lookup, so later calls reuse them
    // instead of querying again.
    Queue.QueueAnsweredInfo internalQui = account.getInternalInfo();
    if (internalQui == null) {
      log.info("Getting internalInfo");
      // Resolves the ID of this account's "INTERNAL" stats queue, then fetches its figures for the
      // same 24-hour window.
      int acdQueueID = OrderlyStatsACDMonitor.staticGetACDQueueID(Helper.dbName, "INTERNAL", account.getID(), -20);
      internalQui = queue.getAnsweredCallsAndCallersInfo(account.getToday(), new Timestamp(account.getToday().getTime() + 86400000L), acdQueueID);
      account.setInternalInfo(internalQui);
    }
    if (internalQui == null) {
      log.warning("Could not retrieve internal stats.");
      return;
    }
    // Totals combine both sources: for example 10 queue answers plus 3 internal gives 13.
    answered = qui.answeredCalls + internalQui.answeredCalls;
    unanswered = qui.unansweredCalls + internalQui.unansweredCalls;

  }

  public ACDController getController() {
    return manager;
  }

  public void setController(ACDController controller) {
    log.info("Setting controller to " + controller);
    this.manager = controller;
  }

  public double getTotalTalk() {
    return totalTalk;
  }

  public double getTotalHold() {
    // Hold time is the same accumulated value as getTotalWait.
    return totalWait;
  }

  public void onNewDay(java.util.Date today) {
    // Both counts go to -100 so that getAnsweredCalls reloads them; if the queue stats come back
    // null, both stay at -100.
    setUnansweredCalls(-100);
    setAnsweredCalls(-100);
    getAnsweredCalls();

  }

  public void setAnsweredCalls(int i) {
    answered = i;
  }

  public void setUnansweredCalls(int i) {
    unanswered = i;
  }


  public int countCallsOverdue() {
    return 0;
  }

  public int getAnsweredCallers() {
    return 0;
  }

  public int getUnansweredCallers() {
    return 0;
  }

  public double getTotalWait() {
    return totalWait;
  }

  public void setTotalWait(double totalWait) {
    this.totalWait = totalWait;
  }

  public double totalWait;
  public double totalTalk;

  public void setTotalTalk(double totalTalk) {
    this.totalTalk = totalTalk;
  }

  public void purge() {
    log.info("IOMonitor.purge() called");
  }

  public int acdCountWaiting() {
    return getWaiting().size();
  }

  /**
   * Requires the caller to be an OrderlyStatsACDCaller, or the cast throws. The unanswered count
   * is incremented before the superclass handles the abandon, and the hold time is added to
   * totalWait afterwards.
   */
  public void abandon(Call call, java.util.Date date) {
    if (call == null) {
      log.info("Null call!");
      return;
    }
    OrderlyStatsACDCaller caller = (OrderlyStatsACDCaller) call.getCaller();
    log.info("Incing unanswered " + getName());
    unanswered++;
    super.abandon(call, date);
    double holdTime = caller.getHoldTime();
    log.info("Caller wait: " + holdTime + " seconds.");
    totalWait += holdTime;
  }


  /**
   * Increments the answered count before passing the call to the superclass; a null call is logged
   * and ignored.
   */
  public void answer(Call call, java.util.Date time) {
    log.info("Agent Answer2 " + call + "");
    if (call == null) {
      log.info("Null call!");
      return;
    }
    log.info("Incing answered " + getName());
    answered++;
    super.answer(call, time);
  }


  /**
   * Unlike answer and abandon, this does not guard against a null call. For OrderlyStatsACDCaller
   * callers, the end time is stored before hold and talk times are read and added to the totals.
   * Other callers skip this and go straight to the superclass.
   */
  public void end(Call call, java.util.Date time, int cause) {
    ACDCaller acdc = call.getCaller();
    if (acdc != null && acdc instanceof OrderlyStatsACDCaller) {
      Timestamp ts = new Timestamp(time.getTime());
      ((OrderlyStatsACDCaller) acdc).setCallEnd(ts);
      double holdTime = ((OrderlyStatsACDCaller) acdc).getHoldTime();
      log.info("Caller wait: " + holdTime + " seconds.");
      totalWait += holdTime;
      double callTime = ((OrderlyStatsACDCaller) acdc).getTalkTime();
      log.info("Caller talk: " + callTime + " seconds.");
      totalTalk += callTime;
    }
    super.end(call, time, cause);

  }


  /**
   * With stats enabled, this builds a stats-backed monitor from the activeMonitor field, the queue
   * and account IDs and the account time zone, so queue and account must be set. Otherwise it
   * builds a plain monitor. Either way, the new ActiveMonitor is passed to setMonitor and is not
   * stored in the activeMonitor field.
   */
  public void createMonitors(boolean stats) {
    AgentACDMonitor amon = null;
    if (stats) {
      amon = new OrderlyStatsACDMonitor(activeMonitor, getQueue().getID(), getQueue().getAccountID(), getAccount().getTimeZone(), Helper.dbName);

    }
    else
      amon = new AgentACDMonitor(getName());
    log.info("Creating activeMonitor for " + this);
    ActiveMonitor active = new ActiveMonitor(getName(), amon, getQueue().getID());
    setMonitor(active);
    setLogger(log);
  }

}
