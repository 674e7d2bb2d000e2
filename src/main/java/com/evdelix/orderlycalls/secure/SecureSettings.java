/*
 * Holds the key store path, password and type that SecureConnectionService.init uses to build its
 * SSL context. The values are filled from attributes of a settings XML element or through the
 * setters.
 */
package com.evdelix.orderlycalls.secure;

import com.evdelix.orderlycalls.base.Settings;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

/**
 * Settings for the key store used by secure connections.
 */
public class SecureSettings extends Settings {
	static Logger log = Logger
			.getLogger("com.evdelix.orderlycalls.asterisk.agi.AGISettings");
	String keystorePath, keystorePassword, keystoreType;

	/**
	 * Runs the base parsing first, then reads the three key store attributes. It returns true once
	 * they are read, and false only when reading them throws; the exception is logged.
	 */
	public boolean setXMLSettings(Element xmlSettings) {
		super.setXMLSettings(xmlSettings);
		try {
			keystorePath = xmlSettings.getAttribute("keystorePath");
			keystorePassword = xmlSettings.getAttribute("keystorePassword");
			keystoreType = xmlSettings.getAttribute("keystoreType");
			return true;
		} catch (Exception e) {
			log.log(Level.WARNING, "Error while gettting class for AGIServer ("
					+ getName() + "): ", e);
		}
		return false;
	}

	/**
	 * Prefixes "Trust " to the base description, which keeps the key store password out of the
	 * output.
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Trust ");
		sb.append(super.toString());
		return sb.toString();
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	public String getKeystorePassword() {
		return keystorePassword;
	}

	public void setKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getKeystoreType() {
		return keystoreType;
	}

	public void setKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}
}
