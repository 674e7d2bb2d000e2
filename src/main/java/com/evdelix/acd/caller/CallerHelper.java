package com.evdelix.acd.caller;

import java.util.logging.Level;
import java.util.logging.Logger;

public class CallerHelper {
	static boolean forceUnknown = false;
	static Logger slog = Logger.getLogger("com.evdelix.acd.ACDCaller");

	/**
	 * returns the part of the id between &lt; and &gt;, or the id unchanged
	 * @param id
	 */
	public static String extractNumberFromID(String id) {
		String ret = id;
		try {
			int i = id.indexOf("<");
			if (i == -1)
				return ret;
			int j = id.indexOf(">", i);
			if (j == -1)
				return ret;
			return id.substring(i+1, j);
		} catch (Exception e) {
			slog.log(Level.WARNING, "Error while extracting ID from "+id, e);
		}
		return ret;
	}
	
	/**
	 * determines whether the caller is unknown.
	 */
	public static boolean isUnknown(String numberStr) {
		if (forceUnknown)
			return true;
		if (numberStr == null) {
			return true;
		}
		
		// at least two digits: assume it is a real number
		if (numberStr.matches(".*[0-9].*[0-9].*")) {
			return false;
		}
		String lowerNumber = numberStr.toLowerCase();
		if ("".equals(numberStr))
			return true;
		if ("unknown".equals(lowerNumber))
			return true;
		if (lowerNumber.startsWith("anonymous"))
			return true;
		if ("withheld".equals(lowerNumber))
			return true;
		if ("withheld".equals(lowerNumber))
			return true;
		return false;
	}
}
