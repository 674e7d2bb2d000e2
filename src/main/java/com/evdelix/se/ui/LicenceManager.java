package com.evdelix.se.ui;

import com.evdelix.formatting.Helper;
import com.evdelix.phonedeployment.ExecLauncher;

import java.util.logging.Logger;

/**
 * Keeps the licence of this installation.  A licence is had only by registering
 * with the licence server (Helper.licenceServer), which cannot be reached from
 * here: registration always fails, no licence is held, and the program runs in
 * its unregistered limits (1 account, 2 agents).
 */
public class LicenceManager {
	static Logger log = Logger.getLogger("com.evdelix.se.ui.LicenceManager");

	/** Set when the licence should be renewed. */
	public static boolean needsRenew = false;
	/** 1 for a silent install, 0 otherwise. */
	public static int installType = 0;

	/* No licence is held: nothing is registered, no email, no grace. */
	static boolean registered = false;
	static String licenceEmail = null;

	/** Reads the licence held: there is none. */
	public static void init() {
		registered = false;
		licenceEmail = null;
		rlog("No licence held - running unregistered.");
	}

	public static boolean isRegistered() {
		return registered;
	}

	public static boolean isInGrace() {
		return false;
	}

	/** The email the licence was registered with, or null if none. */
	public static String getLicenceEmail() {
		return licenceEmail;
	}

	/** Registers with the licence server; it cannot be reached, so this always fails. */
	public static void registerNow(String email) throws Exception {
		rlog("Registering " + email + " with " + Helper.licenceServer);
		registered = false;
		rlog("Registration failed: licence server cannot be reached.");
		throw new Exception("Registration failed: licence server " + Helper.licenceServer + " cannot be reached.");
	}

	/** Assigns the licences held to the accounts; with none, the unregistered limits apply. */
	public static void assignLicences() {
		rlog("No licences to assign - unregistered limits apply.");
		ExecLauncher.maxAgents = 2;
		ExecLauncher.maxSeats = 0;
		ExecLauncher.maxAccounts = 1;
	}

	/** Logs a step of the licence and start-up process. */
	public static void rlog(String msg) {
		log.info(msg);
	}
}
