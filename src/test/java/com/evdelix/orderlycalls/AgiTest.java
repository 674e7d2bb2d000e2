package com.evdelix.orderlycalls;

import static org.junit.Assert.*;

import com.evdelix.orderlycalls.asterisk.agi.AGIConnection;
import com.evdelix.orderlycalls.asterisk.agi.AGIProcessor;
import com.evdelix.orderlycalls.io.ClientConnection;
import com.evdelix.test.StandIn;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/** The FastAGI server runs the processor that the agi_request path names. */
public class AgiTest {
	@After public void clean() { ContainerTest.stopAll(); }

	/** Sends NOOP, then reads a variable: gets the variable's reply only if noop read its own. */
	public static class NoopThenGetVariable implements AGIProcessor {
		/**
		 * Static, because the server builds the processor from its class name and the test never
		 * holds that instance; the test waits on poll.
		 */
		static LinkedBlockingQueue<String> got = new LinkedBlockingQueue<String>();
		public void process(ClientConnection connection) throws IOException {
			AGIConnection agi = (AGIConnection) connection;
			agi.noop();
			// "" + turns a null reply into the text "null", so a misread reply still reaches the
			// queue and fails the equality check.
			got.add("" + agi.getVariable("LEVEL"));
			agi.hangUp();
		}
	}

	@Test public void callRunsProcessorOfRequestPathAndNoopReadsItsReply() throws Exception {
		int p = StandIn.freePort();
		ContainerTest.start("<AGIServer name='a4'><Bind host='127.0.0.1' port='" + p + "'/>"
				+ "<Processor name='demo' class='com.evdelix.orderlycalls.asterisk.agi.examples.OrderlyQDemo'/>"
				+ "<Processor name='noop' class='com.evdelix.orderlycalls.AgiTest$NoopThenGetVariable'/></AGIServer>");
		ContainerTest.connect(p).close();
		String uri = "agi://127.0.0.1:" + p + "/";
		StandIn call = new StandIn("agi", "127.0.0.1", "" + p, uri + "demo", "agi_callerid=5550100");
		try {
			assertNotNull(call.await("ANSWER", 30000));
			assertNotNull(call.await("STREAM FILE demo-congrats", 10000));
			assertNotNull(call.await("HANGUP", 10000));
		} finally {
			call.stop();
		}
		call = new StandIn("agi", "127.0.0.1", "" + p, uri + "noop", "reply:GET VARIABLE=200 result=1 (gold)");
		try {
			assertEquals("gold", NoopThenGetVariable.got.poll(30, TimeUnit.SECONDS));
		} finally {
			call.stop();
		}
	}
}
