/*
 * Runs as a pair of monitors named "INBOUND" and "OUTBOUND" that locate each other through the
 * controller. When INBOUND answers or abandons a call from a caller whose stats queue is
 * "INTERNAL", it also increments OUTBOUND's matching count directly. Normal counting then proceeds
 * on this monitor.
 */
package com.evdelix.orderlyq.phone.io;

import com.evdelix.acd.call.Call;
import com.evdelix.acd.call.PrivilegedCall;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.orderlyq.realtime.ActiveMonitor;
import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;

public class IOMonitor extends BasicMonitor {

  public IOMonitor(String name, AgentACDMonitor parentACDMonitor) {
    super(name, parentACDMonitor);
  }

  public IOMonitor(String name) {
    super(name);
  }


  public void setActiveMonitor(ActiveMonitor activeM)
  {
    activeMonitor = activeM;
  }

  public void abandon(Call call, java.util.Date date) {
    if (call == null) {
      log.info("Null call!");
      return;
    }
    OrderlyStatsACDCaller caller = (OrderlyStatsACDCaller) call.getCaller();
    if ("INTERNAL".equals(caller.getStatsQueueName()))
      if ("INBOUND".equals(getName())) {
        log.info("Incing unanswered OUTBOUND INTERNAL");
        // Changes the other monitor's field directly, so its own abandon logic and wait totals are
        // not applied.
        getOtherIOMonitor().unanswered++;
      }
    super.abandon(call, date);
  }

  /**
   * Reports true when the call, its caller or its called party carries a queue name, checked in
   * that order; a null call gives false.
   */
  public boolean isInQueueForIO(Call call) {

    if (call == null)
      return false;

    if (call.getQueueName() != null)
      return true;

    if (call.getCaller() != null &&
      call.getCaller().getQueueName() != null)
      return true;

    if (call.getCalled() != null &&
      call.getCalled().getQueueName() != null)
      return true;


    return false;

  }

  /**
   * Calls without an agent are logged and skipped. The call must be a PrivilegedCall; its key is
   * copied under this monitor's name before the superclass joins it.
   */
  public void join(Call call, java.util.Date time) {
    if (call.getAgent() == null) {
      log.info("Cannot join on call with null agent " + call);
      return;
    }
    ((PrivilegedCall) call).copyKey(call.getAgent(), getName());
    super.join(call, time);
  }

  public void answer(Call call, java.util.Date time) {
    if (call == null) {
      log.info("Null call!");
      return;
    }
    OrderlyStatsACDCaller caller = (OrderlyStatsACDCaller) call.getCaller();
    if ("INTERNAL".equals(caller.getStatsQueueName()))
      if ("INBOUND".equals(getName())) {
        log.info("Incing answered OUTBOUND INTERNAL");
        getOtherIOMonitor().answered++;
      }
    super.answer(call, time);
  }

  public void end(Call call, java.util.Date time, int cause) {
    super.end(call, time, cause);
  }

  /**
   * Any name other than "OUTBOUND", including "INBOUND", yields the outbound monitor. The
   * controller must already be set.
   */
  public IOMonitor getOtherIOMonitor() {
    if ("OUTBOUND".equals(getName()))
      return manager.getInbound();
    else
      return manager.getOutbound();
  }

}
