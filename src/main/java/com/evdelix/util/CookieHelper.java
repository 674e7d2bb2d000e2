/*
 * Builds, finds and expires servlet cookies with a shared path, domain and secure setting, and
 * turns serializable objects into strings and back. All three cookie methods pass names through
 * nameCookie, so getCookie matches names written by newCookie. objToString and stringToObject must
 * use the same objectEncoding for a round trip.
 */
package com.evdelix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLEncoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class CookieHelper {

	public static Logger log = Logger.getLogger("com.orderlyq.Helper");

	/**
	 * When true, every cookie built here is marked secure.
	 */
	public static boolean doSecure = false;

	public static String objectEncoding = "ISO-8859-1";

	static String nameCookie(String name) {
		try {
			// If encoding fails, the unencoded name is returned and used as is.
			name = URLEncoder.encode(name, "UTF-8");

		}
		catch (Exception e) {
			log.log(Level.WARNING, "Error while encoding cookie name " + name, e);
		}
		return name;
	}

	/**
	 * Null leaves the domain unset on new and killed cookies.
	 */
	public static String cookieDomain = ".sample-site.example";

	public static Cookie killCookie(String name) {
		Cookie c = new Cookie(nameCookie(name), null);
		if (doSecure) {
			c.setSecure(true);
		}
		// Max age zero, sent with the same name, path and domain, tells the browser to delete the
		// matching cookie.
		c.setMaxAge(0);
		c.setPath("/");
		if (cookieDomain != null) {
			c.setDomain(cookieDomain);
		}

		return c;
	}

	public static Cookie newCookie(String name, String value) {
		Cookie c = new Cookie(nameCookie(name), value);
		if (doSecure) {
			c.setSecure(true);
		}
		// A negative max age makes this a session cookie
		c.setMaxAge(-1141367296);
		c.setPath("/");
		if (cookieDomain != null) {
			c.setDomain(cookieDomain);
		}

		return c;
	}

	public static Cookie getCookie(HttpServletRequest request, String cookieName) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null || cookies.length == 0) {

			return null;
		}

		// Encoded the same way as on creation, so names with special characters still compare
		// equal.
		cookieName = nameCookie(cookieName);

		for (int i = 0; i < cookies.length; i++) {
			if (cookies[i].getName().equals(cookieName)) {
				return cookies[i];
			}
		}

		return null;

	}

	public static String objToString(Object o) {
		String ret = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			ObjectOutputStream oos = new ObjectOutputStream(os);
			oos.writeObject(o);
			oos.flush();
			oos.close();
			if (objectEncoding != null) {
				// With ISO-8859-1 each serialized byte becomes exactly one character, so the bytes
				// come back unchanged in stringToObject.
				ret = os.toString(objectEncoding);
			}
			else {
				ret = os.toString();
			}

		}
		catch (Exception e) {
			// Any serialization failure, such as an object that is not serializable, is logged and
			// gives null.
			log.log(Level.WARNING, "Could not toString " + o, e);
		}
		return ret;

	}

	public static Object stringToObject(String s) {
		Object ret = null;
		try {
			ByteArrayInputStream is = null;
			if (objectEncoding != null) {
				is = new ByteArrayInputStream(s.getBytes(objectEncoding));
			}
			else {
				is = new ByteArrayInputStream(s.getBytes());
			}

			ObjectInputStream ois = new ObjectInputStream(is);
			// Accepts classes under java and com.evdelix packages; the trailing !* rejects every
			// other class, and that rejection is caught below.
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.evdelix.**;!*"));
			ret = ois.readObject();
		}
		catch (Exception e) {
			// Every failure, including a null string or a rejected class, is logged at INFO and
			// yields null.
			log.log(Level.INFO, "Could not fromString " + s + " " + e.getMessage());
		}
		return ret;
	}
}
