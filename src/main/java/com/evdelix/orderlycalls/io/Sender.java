/*
 * Writes strings to a PrintWriter from a background task: send queues a message and, on first use,
 * starts run on the shared executor, which takes messages in order, prints and flushes each, then
 * sleeps interval ms if set. Once broken is set, by a write error, a full queue, a stalled write
 * or close, it stays set and every later send throws.
 */
package com.evdelix.orderlycalls.io;

import com.evdelix.orderlycalls.base.Service;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Sender implements Runnable {
	int capacity = 1000;

	BlockingQueue<String> queue = new LinkedBlockingQueue<String>(capacity);

	boolean senderRunning;

	public Logger log = Logger.getLogger("Sender");

	Thread senderThread;

	PrintWriter pout;

	boolean broken = false;

	long sendAttempted = -1;

	long sendCompleted = -1;

	long interval = 0;
	long timeout = 10000; // 10 seconds

	public Sender(PrintWriter out, long timeout) {
		pout = out;
		this.timeout = timeout;
	}

	public Sender(PrintWriter out) {
		this(out, 10000);
	}

	static ExecutorService es;
	static {
		es = Service.getExecutorService();
	}

	/**
	 * Stall check against timeout: if the last write finished, its duration is compared; if one is
	 * still in progress, the time since it began is. With timeout 10000, a write started at t=0
	 * and not done by t=10001 marks the sender broken.
	 */
	public boolean isOK() {
		if (broken)
			return false;
		if (sendCompleted != -1) {
			if (sendCompleted - sendAttempted > timeout) {
				log.warning(this + " Last send did not complete in time");
				broken = true;
				return false;
			}
		} else {
			if (((System.currentTimeMillis() - sendAttempted) > timeout)
					&& (sendAttempted != -1)) {
				log.warning(this + " This send did not complete in time");
				broken = true;
				return false;
			}
		}
		return true;
	}

	public synchronized void send(String s) throws IOException {

		if (!isOK())
			throw new IOException("Sender broken.");
		if (!senderRunning) {
			senderRunning = true;
			es.execute(this);
		}
		try {
			// Refuses once more than 997 messages are waiting, marking the sender broken and
			// rethrowing to the caller.
			if (queue.size() > (capacity - 3)) {
				throw new IOException("Queue full.");
			}
			queue.put(s);
		} catch (InterruptedException ie) {
			log.info("Send thread interrupted - continuing.");
			Thread.currentThread().interrupt();
			if (!queue.offer(s)) {
				broken = true;
				throw new IOException("Queue full.");
			}
		} catch (IOException e) {
			log.log(Level.WARNING, "Could not queue message " + s, e);
			broken = true;
			throw e;
		} catch (Exception e) {
			log.log(Level.WARNING, "Unknown error while sending " + s, e);
			broken = true;
		}

	}

	public void close() {
		broken = true;
		senderRunning = false;
		synchronized (this) {
			if (senderThread != null) {
				// Interrupting wakes a run blocked in take, which then sees senderRunning false and
				// stops.
				senderThread.interrupt();
			}
		}
		pout = null;

	}

	public void run() {
		senderThread = Thread.currentThread();
		senderRunning = true;
		while ((!broken) && (senderRunning || (!queue.isEmpty()))) {
			String message = null;
			try {
				message = queue.take();
			} catch (Exception e) {
				log.info("Error while taking message.");
				if (!senderRunning) {
					broken = true;
					break;
				}
			}
			if (message == null) {
				log.warning(this + " Sender got null message! Terminating.");
				broken = true;
				break;
			}
			if (pout != null) {
				try {
					// sendCompleted goes back to -1 for the length of the write so isOK measures
					// the pending write.
					sendCompleted = -1;
					sendAttempted = System.currentTimeMillis();
					pout.print(message);
					pout.flush();
					sendCompleted = System.currentTimeMillis();

					if (interval > 0) {
						Thread.sleep(interval);
					}

				} catch (Exception e) {
					broken = true;
					log.log(Level.WARNING, this + " Error while sending: "
							+ message, e);
				}
			} else {
				log.warning(this + " Sender has no printwriter! Terminating.");
				broken = true;
				break;
			}
		}
		synchronized (this) {
			senderThread = null;
			Thread.interrupted();
		}
		log.info("Sender thread terminating.");
	}

	public long getInterval() {
		return interval;
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}
}
