/*
 * A connection that checks liveness by pinging on a schedule and watching incoming text for a pong
 * marker. preProcess creates a Scheduler with this object and 10000L. Each periodic call closes
 * the connection if no pong arrived since the last ping; otherwise it clears the flag and sends a
 * new ping. receive sets the flag when the text contains pongMatch. A failure in send, receive or
 * ping calls clean, which resets the flags, cancels the scheduler and closes through the
 * superclass.
 */
package com.evdelix.util;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.io.SenderIOConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class PingConnection
extends SenderIOConnection
implements Schedulable
{

	public boolean
		scheduled = false,
		running = false;

	/**
	 * Starts true, so the first periodic call pings instead of closing.
	 */
	public boolean ponged = true;


	boolean
		done = false;

	Scheduler scheduler;

	public String
		pongMatch =
			"<Pong />";

	Logger
		log =
			Logger.getLogger("PingConnection");

	public PingConnection() {
		super();
	}

	public void periodic(
		) {

		running = true;

		if (ponged==false && running) {
			log.info("No pong received - closing.");
			clean();
			return;
		}
		try {
			// Cleared before sending, so only a pong received after this ping sets it again.
			ponged = false;
			ping();
		} catch (
				Exception
				e) {
			log.log(
					Level.INFO,
					"Exeption while pinging "+this,
					e
					);
			clean();
		}

	}

	public void preProcess(
			) {
		scheduled = true;
		ponged = true;
		scheduler =
			new Scheduler
			(
				log,
				this,
				10000L
				);
	}

	public abstract void ping(
			) throws IOException;

	public void send(
			String message
			)
	throws IOException {
		try {
			super.send(message);
		} catch (IOException ioe) {
			log.log(Level.WARNING, "Could not send "+message+" to "+this, ioe);
			clean();
			throw ioe;
		}
	}

	public String receive(
			) throws IOException {
		String s = null;
		try {
			log.info("Receiving");
			s = super.receive();
			// A null from the superclass becomes an IOException, so it takes the same cleanup
			// path.
			if (s==null)
				throw new IOException("Null input from client.");

			// Matches the marker anywhere in the received text.
			if (s.indexOf(pongMatch)!=-1) {
				ponged = true;
				log.info(this+" Ponged.");
			}

			return s;
		}
		catch (IOException ioe) {
			log.log(Level.INFO,"Could not receive from "+
					this);
			clean();
			throw ioe;
		}
	}

	public void clean(
			) {
		running = false;

		log.info(
				"Really cleaning2 "
				+this);
		Helper.stack(log);

		running = false;

		ponged = true;

		done = false;

		scheduled = false;

		// The scheduler is set to null after cancel, so a second clean skips this step.
		if (scheduler!=null) {
			log.info("Cancelling scheduler");
			scheduler.cancel();
			scheduler = null;
		}

		log.info("Closing socket!");
		super.clean();
	}

	public InputStream getInputStream()
	throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream()
	throws IOException {
		return socket.getOutputStream();
	}
}
