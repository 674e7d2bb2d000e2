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

/**
 * Helps return, encode and decode cookies from cookie names
 * Encodes and decodes objects into and out of strings suitable for storage into cookies
 */

public class CookieHelper {
  public static Logger log= Logger.getLogger("com.orderlyq.Helper");
  public static String objectEncoding= null;
  public static String cookieDomain= ".cookiehost.example";
  /**
   * Escapes cookie name
   * @param name The name of a cookie
   * @return a URL-encoded string representing name, or name itself if encoding fails
   */
  static String nameCookie(String name) {
    String encoded= name;
    try {
      encoded= URLEncoder.encode(name,"UTF-8");
    } catch(Exception e) {
      log.log(Level.WARNING,"Error while encoding cookie name "+name,e);
    }
    return encoded;
  }
  /**
   * Resets a cookie with no value and no life
   * @param name The name of the cookie, also escaped
   * @return A Cookie that is about to die and be removed
   */
  public static Cookie killCookie(String name) {
    Cookie cookie= new Cookie(nameCookie(name),null);
    cookie.setMaxAge(0);
    cookie.setPath("/");
    if(cookieDomain!=null) { cookie.setDomain(cookieDomain); }
    return cookie;
  }
  /**
   * Returns a new cookie with the given name and value
   * @param name The name of the cookie, also escaped
   * @param value The value of the new cookie
   * @return The freshly baked cookie
   */
  public static Cookie newCookie(String name,String value) {
    Cookie cookie= new Cookie(nameCookie(name),value);
    cookie.setMaxAge(60*60*24*30); // 30 days
    cookie.setPath("/");
    if(cookieDomain!=null) { cookie.setDomain(cookieDomain); }
    return cookie;
  }
  /**
   * Gets a cookie with the given name
   * @param request The request carrying the cookies
   * @param cookieName The unescaped name of the cookie
   * @return The cookie, or null if it is not present
   */
  public static Cookie getCookie(HttpServletRequest request,String cookieName) {
    Cookie cookies[]= request.getCookies();
    if((cookies==null)||(cookies.length==0)) { return null; }
    cookieName= nameCookie(cookieName);
    for(int i=0;i<cookies.length;i++) {
      if(cookies[i].getName().equals(cookieName)) { return cookies[i]; }
    }
    return null;
  }
  /**
   * Converts an object to a serialized string
   * @param obj The object
   * @return a String, or null if serialization fails
   */
  public static String objToString(Object obj) {
    String s= null;
    ByteArrayOutputStream bytes= new ByteArrayOutputStream();
    try {
      ObjectOutputStream out= new ObjectOutputStream(bytes);
      out.writeObject(obj);
      out.flush();
      out.close();
      if(objectEncoding!=null) {
        s= bytes.toString(objectEncoding);
      } else {
        s= bytes.toString("ISO-8859-1");
      }
    } catch(Exception e) {
      log.log(Level.WARNING,"Could not toString "+obj,e);
    }
    return s;
  }
  /**
   * Returns a new object from a string
   * @param s The serialized string
   * @return The deserialized object, or null if deserialization fails
   */
  public static Object stringToObject(String s) {
    Object o= null;
    try {
      ByteArrayInputStream bytes= null;
      if(objectEncoding!=null) {
        bytes= new ByteArrayInputStream(s.getBytes(objectEncoding));
      } else {
        bytes= new ByteArrayInputStream(s.getBytes("ISO-8859-1"));
      }
      ObjectInputStream in= new ObjectInputStream(bytes);
      in.setObjectInputFilter(ObjectInputFilter.Config.createFilter("java.**;com.evdelix.**;!*"));
      o= in.readObject();
    } catch(Exception e) {
      log.log(Level.WARNING,"Could not fromString "+s,e);
    }
    return o;
  }
} // class CookieHelper
