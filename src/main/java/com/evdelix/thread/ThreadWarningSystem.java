/*
 * Warns listeners about JVM threads by polling the thread MXBean on a daemon timer every 10
 * seconds, starting 10 seconds after construction. Each check reports newly deadlocked threads one
 * by one, and sends a full thread dump when the live count first rises above 1000. Listeners run
 * on the timer thread until stop cancels it.
 */
package com.evdelix.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Checks the threads of the JVM periodically and tells its listeners of
 * deadlocked threads (once per thread) and of the thread count going over a
 * threshold (once each time it goes over).
 */
public class ThreadWarningSystem {
	/**
	 * A daemon timer, so a running monitor does not keep the JVM from exiting.
	 */
	private final Timer threadCheck = new Timer("Thread Monitor", true);
	private final ThreadMXBean mbean = ManagementFactory.getThreadMXBean();
	private final Collection<Listener> listeners = new ArrayList<Listener>();
	static Logger log = Logger.getLogger("ThreadWarningSystem");

	/** Time between checks */
	private static final int DEADLOCK_CHECK_PERIOD = 10000;
	/** Thread count above which listeners are warned */
	private static final int MAX_THREADS = 1000;

	/* Deadlocked threads already reported */
	private final Set<Long> deadlockedThreads = new HashSet<Long>();
	/**
	 * Armed again only when a check sees the count back at or below the limit.
	 */
	private boolean thresholdReported = false;

	public interface Listener {
		void deadlockDetected(ThreadInfo deadlockedThread);
		void thresholdExceeded(ThreadInfo[] allThreads);
	}

	public ThreadWarningSystem() {
		threadCheck.schedule(new TimerTask() {
			public void run() {
				try {
					// The catch keeps an exception from ending the timer thread, which would
					// cancel all later checks.
					check();
				} catch (Exception e) {
					log.log(Level.WARNING, "Error while checking threads", e);
				}
			}
		}, DEADLOCK_CHECK_PERIOD, DEADLOCK_CHECK_PERIOD);
	}

	void check() {
		long[] ids = mbean.findDeadlockedThreads();
		if (ids != null) {
			ThreadInfo[] infos = mbean.getThreadInfo(ids, true, true);
			for (int i = 0; i < infos.length; i++) {
				// getThreadInfo gives null for a thread that is no longer alive.
				if (infos[i] == null) continue;
				// The set is never cleared, so each thread id is reported at most once.
				if (!deadlockedThreads.add(infos[i].getThreadId())) continue;
				fireDeadlockDetected(infos[i]);
			}
		}
		// Example: 1001 threads sends one dump; 1001 again sends nothing; 1000 re-arms.
		if (mbean.getThreadCount() > MAX_THREADS) {
			if (!thresholdReported) {
				thresholdReported = true;
				fireThresholdExceeded(mbean.dumpAllThreads(true, true));
			}
		} else {
			thresholdReported = false;
		}
	}

	private void fireDeadlockDetected(ThreadInfo thread) {
		synchronized (listeners) {
			Iterator<Listener> it = listeners.iterator();
			while (it.hasNext()) {
				it.next().deadlockDetected(thread);
			}
		}
	}

	private void fireThresholdExceeded(ThreadInfo[] allThreads) {
		synchronized (listeners) {
			Iterator<Listener> it = listeners.iterator();
			while (it.hasNext()) {
				it.next().thresholdExceeded(allThreads);
			}
		}
	}

	public boolean addListener(Listener l) {
		synchronized (listeners) {
			return listeners.add(l);
		}
	}

	/** Stops the checks. */
	public void stop() {
		threadCheck.cancel();
	}
}
