/*
 * Logs thread-warning events: a deadlocked thread is logged at SEVERE with the lock it waits on,
 * that lock's owner name and id, and its stack trace, one frame per tab-indented line, while an
 * exceeded thread threshold only logs one INFO line.
 */
package com.evdelix.thread;

import java.lang.management.ThreadInfo;
import java.util.logging.Logger;

public class DeadlockListener implements ThreadWarningSystem.Listener{
	Logger log = Logger.getLogger("DeadlockListener");
	
	public void deadlockDetected(ThreadInfo deadlockedThread) {
		log.severe("Deadlocked thread: "+deadlockedThread+" "+deadlockedThread.getLockName()+" "+deadlockedThread.getLockOwnerName()+" "+deadlockedThread.getLockOwnerId());
		StringBuffer ret = new StringBuffer();
		
		//stack trace:
		for(StackTraceElement ste:deadlockedThread.getStackTrace()){
			ret.append("\n\t");
			ret.append(ste);
		}
		log.severe("Stack trace: "+ret);
	}

	public void thresholdExceeded(ThreadInfo[] allThreads) {
		log.info("Thread threshold exceeded.");
	}
}
