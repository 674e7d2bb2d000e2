package com.evdelix.orderlyq.main;

import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the start of today in a time zone and tells its listeners when the
 * day turns there.
 */
public class TodaySource implements Schedulable {
	public static Logger log = Logger.getLogger("com.evdelix.orderlyq.main.TodaySource");

	TimeZone timeZone;
	Account account;
	/* Start of today in timeZone */
	Timestamp today;
	CopyOnWriteArraySet<TodayListener> listeners = new CopyOnWriteArraySet<TodayListener>();

	public TodaySource(TimeZone timeZone, Account account) {
		this.timeZone = timeZone;
		this.account = account;
		today = startOfDay(System.currentTimeMillis());
		log.info(this + " today is " + today);
		scheduleNextDay();
	}

	/** Returns the start of the day holding the given time, in timeZone. */
	Timestamp startOfDay(long time) {
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return new Timestamp(calendar.getTimeInMillis());
	}

	/* Runs periodic() once at the start of the next day. */
	void scheduleNextDay() {
		Calendar calendar = Calendar.getInstance(timeZone);
		calendar.setTimeInMillis(today.getTime());
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		long delay = calendar.getTimeInMillis() - System.currentTimeMillis();
		if (delay < 1) delay = 1;
		new Scheduler(this, delay, true, log);
	}

	/** Returns the start of today in the time zone. */
	public Timestamp getToday() {
		return today;
	}

	public void addTodayListener(TodayListener listener) {
		listeners.add(listener);
	}

	public void removeTodayListener(TodayListener listener) {
		listeners.remove(listener);
	}

	/* Called at the start of the next day. */
	public void periodic() {
		try {
			Timestamp newToday = startOfDay(System.currentTimeMillis());
			if (!newToday.equals(today)) {
				today = newToday;
				log.info(this + " new day " + today);
				Iterator<TodayListener> it = listeners.iterator();
				while (it.hasNext()) {
					TodayListener listener = it.next();
					try {
						listener.onNewDay(today);
					}
					catch (Exception e) {
						log.log(Level.WARNING, "Exception in onNewDay of " + listener, e);
					}
				}
			}
		}
		finally {
			scheduleNextDay();
		}
	}

	public String toString() {
		return "TodaySource:" + account + ":" + timeZone.getID();
	}
}
