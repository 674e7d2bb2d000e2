/*
 * The processor AGISettings uses when the configuration names none: answers the call, says the
 * caller's number and hangs up.
 */
package com.evdelix.orderlycalls.examples;

import com.evdelix.orderlycalls.asterisk.agi.AGIConnection;
import com.evdelix.orderlycalls.asterisk.agi.AGIProcessor;
import com.evdelix.orderlycalls.asterisk.agi.PressedException;
import com.evdelix.orderlycalls.io.ClientConnection;

import java.io.IOException;
import java.util.logging.Logger;

/**
 * Runs once per AGI connection, which must be an AGIConnection for the cast to succeed; the call
 * is answered before any digits are spoken.
 */
public class OrderlyQExample implements AGIProcessor {

	static Logger log = Logger.getLogger("com.evdelix.orderlycalls.examples.OrderlyQExample");

	public void process(ClientConnection connection) throws IOException {
		AGIConnection agi = (AGIConnection) connection;
		String callerID = agi.getAGIProperty("agi_callerid");
		log.info("Request " + agi.getAGIProperty("agi_request") + " from " + callerID);
		agi.answer();
		// A missing or empty caller id skips the digits. A key press is only logged, so hangUp
		// still runs. An IOException propagates and skips hangUp.
		try {
			if (callerID != null && callerID.length() > 0) {
				agi.sayDigits(callerID, null);
			}
		} catch (PressedException pe) {
			log.info("Pressed " + pe.getDigit());
		}
		agi.hangUp();
	}
}
