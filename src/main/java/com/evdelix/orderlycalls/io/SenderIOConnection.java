/*
 * Sends through a queued Sender instead of writing straight to the socket, and defers cleanup to
 * the shared executor: after a one-second pause it closes the sender, then runs the base clean.
 */
package com.evdelix.orderlycalls.io;

import java.io.IOException;
import java.io.PrintWriter;

public class SenderIOConnection extends IOConnection {

	Sender sender;

	public SenderIOConnection() {
		
	}

	public void setOutput(PrintWriter pout) {
		// Every new writer gets a fresh Sender; send throws while no output is set.
		sender = new Sender(pout);
		super.setOutput(pout);
	}

	private class Cleaner implements Runnable {
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
			log.info("Closing sender");
			if (sender != null)
				sender.close();
			log.info("Closing ioConnection");
			SenderIOConnection.super.clean();
			log.info("Closed.");
		}
	}

	public void clean() {
		Cleaner c = new Cleaner();
		Server.getExecutorService().execute(c);
	}

	protected void send(String s) throws IOException {
		if (getOutput() == null) {
			throw new IOException("Null output.");
		}
		// The terminator is added before queueing, so each queued entry is one whole message.
		sender.send(s + getOutputTerminator());
	}

	public Sender getSender() {
		return sender;
	}

	public void setSender(Sender sender) {
		this.sender = sender;
	}

	public void setInterval(long interval) {
		if (sender != null)
			sender.setInterval(interval);
	}

}
