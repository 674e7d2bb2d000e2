package com.evdelix.orderlyq.main;

import java.util.Date;

/** Told by a TodaySource when a new day starts in its time zone. */
public interface TodayListener {
	public void onNewDay(Date today);
}
