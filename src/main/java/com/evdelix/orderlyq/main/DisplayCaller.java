/*
 * Contract for objects that can produce an OrderlyStatsACDCaller through makeForDisplay.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.orderlystats.acd.OrderlyStatsACDCaller;

public interface DisplayCaller {
  public OrderlyStatsACDCaller makeForDisplay();
}
