/*
 * The processor AGIServer.main uses when none is named: answers the call, plays a sound file and
 * hangs up.
 */
package com.evdelix.orderlycalls.asterisk.agi.examples;

import com.evdelix.orderlycalls.asterisk.agi.AGIConnection;
import com.evdelix.orderlycalls.asterisk.agi.AGIProcessor;
import com.evdelix.orderlycalls.asterisk.agi.PressedException;
import com.evdelix.orderlycalls.io.ClientConnection;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Each connection passed in must be an AGIConnection, or the cast below throws ClassCastException.
 */
public class OrderlyQDemo implements AGIProcessor {

	static Logger log = Logger.getLogger("com.evdelix.orderlycalls.asterisk.agi.examples.OrderlyQDemo");

	public void process(ClientConnection connection) throws IOException {
		AGIConnection agi = (AGIConnection) connection;
		// Both properties are logged before the call is answered; a null value prints as null.
		log.info("Call from " + agi.getAGIProperty("agi_callerid") + " on " + agi.getAGIProperty("agi_channel"));
		agi.answer();
		// A key press during playback is only logged, so hangUp still runs; an IOException
		// propagates and skips hangUp.
		try {
			agi.streamFile("demo-congrats");
		} catch (PressedException pe) {
			log.info("Pressed " + pe.getDigit());
		}
		agi.hangUp();
	}
}
