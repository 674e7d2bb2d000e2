/*
 * Runs a Schedulable's periodic method on one Timer shared by every Scheduler: repeatedly with a
 * fixed delay, once after a delay, or at a fixed rate from a start date. Scheduling happens inside
 * the constructor, so creating a Scheduler is enough to start it.
 */
package com.evdelix.acd;

import com.evdelix.formatting.Helper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler extends TimerTask {

	Schedulable task;

	/**
	 * Created lazily by getTimer and then shared, so every task runs in turn on the Timer's single
	 * thread.
	 */
	static Timer timer;

	long interval = 1000;

	public static Logger slog = Logger.getLogger("com.evdelix.acd.Scheduler");

	public Logger log = slog;

	public Scheduler(Logger log, Schedulable task, long interval) {
		this(task, interval, false, log);
	}

	public Scheduler(Logger log, Schedulable task) {
		this(log, task, 1000);
	}

	/**
	 * interval is in milliseconds. With runOnce it is only the delay before the single run.
	 */
	public Scheduler(Schedulable task, long interval, boolean runOnce, Logger log) {

		this.task = task;
		this.interval = interval;

		if (log != null) {
			this.log = log;
		}

		this.log.info("Scheduling " + task + ": " + interval + " " + runOnce);
		Helper.stack(this.log);

		if (!runOnce) {
			getTimer().schedule(this, interval, interval);
		} else {
			// run once
			getTimer().schedule(this, interval);
		}
	}

	public Scheduler(Logger log, Schedulable task, Date firstRun, long interval) {
		this.task = task;
		this.interval = interval;
		this.log = log;
		log.info("Scheduling At Fixed Rate" + task + ": " + firstRun + " " + interval);
		getTimer().scheduleAtFixedRate(this, firstRun, interval);
	}

	/**
	 * Exceptions are caught and logged, so one failing run cannot kill the shared Timer thread and
	 * cancel every other task.
	 */
	public void run() {
		try {
			log.info("Running " + task);
			task.periodic();
		} catch (Exception e) {
			log.log(Level.SEVERE, "Uncaught exception in scheduled task " + task, e);
		}
	}

	public static synchronized Timer getTimer() {
		if (timer == null) {
			timer = new Timer();
		}

		return timer;
	}

}
