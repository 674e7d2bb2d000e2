package com.evdelix.orderlyq.main;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

/** TodaySource tells its listeners once when the day turns in its time zone. */
public class TodaySourceTest {

	@Test
	public void dayTurnTellsListenersOnce() {
		TodaySource source = new TodaySource(TimeZone.getTimeZone("Pacific/Auckland"), null);
		final List<Date> days = new ArrayList<Date>();
		source.addTodayListener(new TodayListener() {
			public void onNewDay(Date today) { days.add(today); }
		});
		Date today = source.getToday();
		source.periodic(); // the same day: nothing told
		assertEquals(0, days.size());

		source.today = source.startOfDay(today.getTime() - 12 * 3600 * 1000L); // as if yesterday
		source.periodic();
		assertEquals(1, days.size());
		assertEquals(today, days.get(0));
		assertEquals(today, source.getToday());
	}
}
