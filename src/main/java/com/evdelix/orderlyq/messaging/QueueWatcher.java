/*
 * Base for background services that poll queues. init sets running and starts a thread; each pass
 * calls the subclass's process on every entry in queues, then sleeps ten seconds. shutdown clears
 * the flag, and the loop stops at its next check.
 */
package com.evdelix.orderlyq.messaging;

import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.base.Settings;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlyq.main.Queue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public abstract class QueueWatcher extends Service implements Runnable {
	DatabaseService cp;
	Thread t;
	/**
	 * Volatile so the loop thread sees shutdown's write.
	 */
	volatile boolean running=false;
	
	public QueueWatcher(Settings settings) {
		super(settings);
	}
	public static Service getInstance(Settings settings) {
		return getInstance(settings, true);
	}
	public static Service getInstance(Settings settings, boolean reuse) {
		return getInstance(QueueWatcher.class, settings, reuse);
	}
	ArrayList queues=new ArrayList();
	public boolean isRunning() {
		return this.running;
	}

	static Logger log=Logger.getLogger("com.evdelix.orderlyq.messaging.QueueWatcher");
	
	public void run() {
		while(running) {
			Iterator it=queues.iterator();
			while(it.hasNext()) {
				Queue queue=(Queue)it.next();
				process(queue);
			}
			try {
				Thread.sleep(10000);
			} catch(InterruptedException ie) {
				ie.printStackTrace();
			}
		}
	}
	
	public abstract void process(Queue queue);

	public void init() {
		running=true;
		t=new Thread(this);
		t.start();
	}
	public void shutdown() {
		log.info("Performing post-run cleanup.");
		running=false;
	}
}
