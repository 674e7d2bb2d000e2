/*
 * Static helpers for formatting, parsing and lookups: numbers, durations, per-string colour codes,
 * caller ID and channel strings, HTML tables, salted SHA hashes, database checks, date/time
 * formats and a bank-holiday test. Most methods keep no state. getColor and getPastelColor each
 * cache their results in a map that they lock on every access. getHash creates one MessageDigest
 * on first use and shares it through md. isBankHol builds its date set on its first call. The
 * public static fields hold settings: serverName feeds getStatsLoc and getProgLoc, hashBase salts
 * getHash, doStack switches stack on or off, and enLocale fixes the format used by formatDoubleEn.
 */
package com.evdelix.formatting;

import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.db.DatabaseService;

import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods
 */
public class Helper {
    public static String defaultWarnTime = "300";
    public static String defaultWaitWarnTime = "30";
    public static String defaultPauseWarnTime = "60";
    public static boolean trackMusic = false;
    /**
     * The locale formatDoubleEn always uses, so its output has a point as the decimal separator
     * whatever the default locale is.
     */
    public static Locale enLocale = Locale.ENGLISH;
    public static String warningEmail = "warning@product.example";
    public static String disconnectionEmail = "disconnection@product.example";
    /**
     * Set by getHash the first time it runs, then shared and locked by every later hashing call.
     */
    public static MessageDigest md;
    public static String seBundleName = "intl.se.Orderly";
    public static String statsBundleName = "intl.stats.Orderly";
    public static String qBundleName = "intl.q.Orderly";
    public static Logger log = Logger.getLogger("com.evdelix.formatting.Helper");
    /**
     * Caches for getColor and getPastelColor, keyed by the prefixed input string; each get and put
     * locks the map, and no entry is ever removed.
     */
    static HashMap codeMap = new HashMap();
    static HashMap pastelCodeMap = new HashMap();
    /**
     * When false, both stack methods return at once, so one flag turns all stack logging on or
     * off.
     */
    public static boolean doStack = false;
    static public int fakeID = 101;

    public static String statsDBName = "OrderlyStatsDB";
    public static String dbName = "db";

    public static String language = "";
    public static String country = "";
    /**
     * Left null until getLocale fills it with the JVM default.
     */
    public static Locale locale;
    public static boolean isLocal = false;
    public static boolean clearPopOnBlank = true;

    public static String productName = "OrderlyStatsSE";

    /**
     * Salt put in front of every password in getHash, so changing it changes every stored hash.
     */
    public static String hashBase = "HASH_BASE_PLACEHOLDER";

    public static final String licenceServer = "http://licence.product.example/oslicence";
    public static final String logHost = "203.0.113.10";
    public static final String logServer = "http://" + logHost + "/log.php";

    static public ResourceBundle messages;

    public static boolean highPerformance = false;

    /**
     * Host and port read by getStatsLoc and getProgLoc on each call, so a change takes effect at
     * once.
     */
    public static String serverName = "localhost:8079";
    public static String webServerName = "localhost";
    public static String serverEmail = "stats@product.example";
    public static String serverEmailName = "OrderlyStats";
    public static String awsPath = null;

    public static boolean alwaysWSS = false;
    public static boolean neverWS = false;

    public static String reportsPath = "/reports";

    public static boolean doWrapCodes = false;

    public static boolean doLogoutCodes = false;

    public static void newMethod(){
    	System.out.println("NEw Method");
    }

    /**
     * Strip non-numeric characters from a string
     * @param input String
     * @return String
     */
    public static String stripNonNumeric(String input) {
        // Drops every non-digit, e.g. "+44 (0)20-1234" gives "440201234"; a null input throws
        // NullPointerException.
        return input.replaceAll("[^\\d]", "");
    }

    /**
     * Dump the stack so we can tell where we were.
     */
    public static void stack(Logger log, Level level) {
        if (!doStack) {
            return;
        }
        try {
            // Throwing and catching a new Throwable records the current call stack, which the
            // logger prints with the message.
            throw new Throwable();
        } catch (Throwable e) {
            log.log(level, "Stack Trace: ", e);
        }

    }

    public static void stack(Logger log) {
        if (!doStack) {
            return;
        }
        try {
            throw new Throwable();
        } catch (Throwable e) {
            // Same as the two-argument form, fixed at INFO level.
            log.log(Level.INFO, "Stack Trace: ", e);
        }

    }
    /**
     * Convert a byte array into a hex string conatining pairs of 0 padded hex digits
     * @param in byte[]
     * @return String
     */
    public static String fromBytes(byte[] in) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < in.length; i++) {
            // Each byte becomes two upper-case hex digits, with negative bytes shown unsigned, so
            // 10 gives "0A" and (byte)-1 gives "FF"; an empty array gives "".
            sb.append(String.format("%02X", new Byte(in[i])));
        }
        return sb.toString();
    }

    /**
     * Format a double num to precision decplaces
     *
     * @param d double
     * @param precision int
     * @return String
     */
    public static String formatDouble(double d, int precision) {
        // A negative precision is clamped to 0, so (2.5, -1) builds "%.0f" and rounds half up to
        // "3".
        if (precision < 0)
            precision = 0;
        // Uses the default locale, so some locales print a comma as the separator; formatDoubleEn
        // is the fixed-English variant.
        return String.format("%." + precision + "f", new Double(d));
    }

    /**
     * Format a double num to precision decplaces in en locale
     *
     * @param d double
     * @param precision int
     * @return String
     */
    public static String formatDoubleEn(double d, int precision) {
        if (precision < 0)
            precision = 0;
        return String.format(enLocale, "%." + precision + "f", new Double(d));
    }

    /**
     * Format a decimal number of seconds into hours, minutes and seconds
     *
     * @param d double - decimal number of seconds
     * @param precision int - number of digits after decimal point
     * @return String a formated time like 23s or 2m 10.1s
     */
    public static String formatTime(double d, int precision) {
        // Only zero with precision -1 gives ""; with any other precision zero prints as "0s" (or
        // "0.0s" and so on).
        if (d == 0.0 && precision == -1) {
            return "";
        }
        if (d < 60) {
            // Negative values also take this branch, e.g. -5 gives "-5s".
            return formatDouble(d, precision) + "s";
        }
        if (d < 3600) {
            // The leftover seconds recurse with the same precision, e.g. 130.1 with precision 1
            // gives "2m 10.1s".
            return (int) Math.floor(d / 60) + "m " +
                formatTime(d % 60, precision);
        }
        // Hours recurse through the minute branch, e.g. 3725 with precision 0 gives "1h 2m 5s"; an
        // exact 3600 with precision -1 gives "1h " because the zero remainder formats as "".
        return (int) Math.floor(d / 3600) + "h " + formatTime(d % 3600, precision);
    }

    /**
     * Hash a string and generate an arbitrary colour code based on the result
     *
     * @param in String to generate colour based on
     * @return String A character string containing a colour code like AABBFF
     */
    public static String getPastelColor(String in) {
        in = "OrderlyStats" + in;
        String ret;
        // Returns the cached code when there is one; the lock covers only the get, but equal
        // inputs always compute equal codes.
        synchronized (pastelCodeMap) { ret = (String) pastelCodeMap.get(in); }
        if (ret != null) {
            return ret;
        }
        int hash = in.hashCode();
        byte bytes[] = new byte[3];
        // Seeding Random with the string's hashCode makes the colour depend only on the input, so
        // it is the same on every call and every run.
        Random rand = new Random(hash);
        for (int i = 0; i < 3; ++i) {
            int j;
            double d = rand.nextDouble();
            double d2 = rand.nextDouble();
            // Half the time a channel comes from the full 0-255 range and half the time from
            // 128-255, which leans towards lighter values.
            if (d2 < .5) {
                j = (int) (d * 256);
            } else {
                j = (int) (d * 128);
                j += 128;
            }
            // Dividing by 4 and adding 192 squeezes each channel into 192-255 so the colour stays
            // pale, e.g. 100 becomes 25 + 192 = 217, printed as D9.
            j /= 4;
            j += 192;
            bytes[i] = (byte) j;
        }
        // Three bytes give a six-digit code such as "D9F0C4".
        ret = fromBytes(bytes);
        synchronized (pastelCodeMap) { pastelCodeMap.put(in, ret); }
        return ret;
    }

    /**
     * Uses the same seeding and caching as getPastelColor but its own map, and skips the squeeze
     * into the pale range, so channels span 0-255 with a lean towards the upper half.
     */
    public static String getColor(String in) {
        in = "OrderlyStats" + in;
        String ret;
        synchronized (codeMap) { ret = (String) codeMap.get(in); }
        if (ret != null) {
            return ret;
        }
        int hash = in.hashCode();
        byte bytes[] = new byte[3];
        Random rand = new Random(hash);
        for (int i = 0; i < 3; ++i) {
            int j;
            double d = rand.nextDouble();
            double d2 = rand.nextDouble();
            if (d2 < .5) {
                j = (int) (d * 256);
                bytes[i] = (byte) j;
            } else {
                j = (int) (d * 128);
                j += 128;
                bytes[i] = (byte) j;
            }
        }
        ret = fromBytes(bytes);
        synchronized (codeMap) { codeMap.put(in, ret); }
        return ret;
    }

    /**
     * A number is unknown if it is null or has fewer than two digits
     * @param numberStr String
     * @return boolean
     */
    public static boolean isUnknown(String numberStr) {
        if (numberStr == null) {
            return true;
        }
        // Known only when the string holds at least two digits anywhere, e.g. "ext 12" is known,
        // while "5" and "" are unknown.
        if (numberStr.matches(".*[0-9].*[0-9].*")) {
            return false;
        }
        return true;
    }

    boolean doFrag = true;

    public static void bomb() {
        // Prints the current stack to standard error, then ends the JVM with status 0.
        Thread.dumpStack();
        System.exit(0);
    }

    public static String map2Table(Map m) {
        // A null map gives null and an empty map gives "<table></table>"; each entry's key and
        // value are added through toString.
        if (m == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<table>");
        // Holding the map's own monitor while iterating shuts out other code that locks the same
        // map, as maps from Collections.synchronizedMap require.
        synchronized (m) {
            Iterator it = m.keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                Object value = m.get(key);
                sb.append("<tr><td>");
                sb.append(key);
                sb.append(":</td><td>&nbsp;&nbsp;&nbsp;</td><td>");
                sb.append(value);
                sb.append("</tr>");
            }
        }
        sb.append("</table>");

        return sb.toString();
    }

    /**
     * One row per element in iteration order, using the same null and locking rules as map2Table.
     */
    public static String collection2Table(Collection c) {
        if (c == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        sb.append("<table>");
        synchronized (c) {
            Iterator it = c.iterator();
            while (it.hasNext()) {
                Object key = it.next();
                sb.append("<tr><td>");
                sb.append(key);
                sb.append("</td></tr>");
            }
        }
        sb.append("</table>");

        return sb.toString();
    }

    public static String getStatsLoc() {
        // getProgLoc builds the same way, differing only in the path, and both read serverName
        // anew each call.
        return "http://" + serverName + "/orderlystats/";
    }

    public static String getProgLoc() {
        return "http://" + serverName + "/orderlyq/";
    }

    /**
     * Manual check that prints one zone's ID, short and long names, whether it uses and is now in
     * daylight time, and the current time in that zone, then the ID-to-name map.
     */
    public static void main(String[] args) {
        Date today = new Date();
        TimeZone.getAvailableIDs();
        TreeMap ids = new TreeMap();
        String zoneID = "US/Mountain";
        TimeZone tz = TimeZone.getTimeZone(zoneID);
        // The names follow today's daylight state, e.g. the summer abbreviation rather than the
        // standard one.
        String shortName = tz.getDisplayName(tz.inDaylightTime(today), TimeZone.SHORT);
        String longName = tz.getDisplayName(tz.inDaylightTime(today), TimeZone.LONG);
        int rawOffset = tz.getRawOffset();
        int hour = rawOffset / (1000 * 60 * 60);
        int min = Math.abs(rawOffset / (1000 * 60)) % 60;
        boolean hasDST = tz.useDaylightTime();
        boolean inDST = tz.inDaylightTime(today);
        ids.put(tz.getID(), tz.getDisplayName());
        DateFormat df = DateFormat.getDateTimeInstance();
        df.setTimeZone(tz);
        System.out.println(tz.getID() + ";" + shortName + ";" + longName + " " +
                           hasDST + " " + inDST + " " + df.format(new Date()));
        Iterator it = ids.keySet().iterator();
        while (it.hasNext()) {
            String key = (String) it.next();
            System.out.println(key + ";" + ids.get(key));
        }
    }

    /**
     * Returns the first of CallerID, CallerIDNum and CallerIDName that is
     * set and not unknown, otherwise "Unknown".
     * @param e ManagerEvent
     * @return String
     */
    public static String getCallerIDFromEvent(ManagerEvent e) {
        String callerID = e.getValue("CallerID");
        // The check ignores case, so "<unknown>" or "UNKNOWN" falls through to the next field.
        if (callerID != null && callerID.toLowerCase().indexOf("unknown") == -1) {
            return callerID;
        }
        callerID = e.getValue("CallerIDNum");
        if (callerID != null && callerID.toLowerCase().indexOf("unknown") == -1) {
            return callerID;
        }
        callerID = e.getValue("CallerIDName");
        if (callerID != null && callerID.toLowerCase().indexOf("unknown") == -1) {
            return callerID;
        }
        return "Unknown";
    }

    /**
     * Cuts from the last comma, or from the last semicolon only when there is no comma, so
     * "a;b,c;d" gives "a;b"; a string with neither comes back unchanged.
     */
    public static String stripComma(String channel) {
        if (channel == null) {
            return null;
        }
        int i = channel.lastIndexOf(',');
        if (i != -1) {
            return channel.substring(0, i);
        }
        i = channel.lastIndexOf(';');
        if (i != -1) {
            return channel.substring(0, i);
        }
        return channel;
    }

    public static int extractEndFromLocalChannel(String channelStr) {
        // Only channels starting with "Local" are parsed, e.g. "Local/100@ctx,2" gives 2; other
        // channels, a missing separator or a non-numeric tail give -1, while a null argument
        // throws NullPointerException.
        if (channelStr.startsWith("Local")) {
            int i = channelStr.lastIndexOf(",");
            if (i == -1) {
                i = channelStr.lastIndexOf(";");
            }
            if (i != -1) {
                try {
                    return Integer.parseInt(channelStr.substring(i + 1));
                } catch (Exception e) {
                    return -1;
                }
            }
        }
        return -1;
    }

    public static boolean isValidChannel(String s) {
        // Rejects null and any name that contains ZOMBIE, MASQ, Bridge or Parked or that starts
        // with AsyncGoto/ or Transfered/; matching is case-sensitive.
        if (s != null && s.indexOf("ZOMBIE") == -1 && s.indexOf("MASQ") == -1
            && s.indexOf("Bridge") == -1
            && s.indexOf("Parked") == -1
            && !s.startsWith("AsyncGoto/")
            && !s.startsWith("Transfered/")
            ) {
            // A "/SIP/" inside an accepted name only prints a notice; the channel is still
            // reported valid.
            if (s.indexOf("/SIP/") != -1) {
                System.out.println("SEVERE Channel.isValidChannel new channeltype? " + s);
            }
            return true;
        }
        return false;
    }

    //todo: this is not initialised thread safely. It should be called from
    //one place only otherwise we may end up with two instances in memory
    public static TreeSet<Date> bankhols = null;

    public static void restartTomcat(){
    	// Only prints a marker line and ends the JVM with status 0; nothing here starts anything
    	// again.
    	System.out.println("RESTARTME");
    	System.exit(0);
    }

    /**
     * Null gives "", anything else its trimmed toString, e.g. "  42 " gives "42".
     */
    public static String formFormat(Object o) {
        if (o == null) {
            return "";
        }
        String s = o.toString();
        return s.trim();
    }
    
    public static String getHash(String plainPass) {
        if (plainPass == null) {
            return null;
        }
        String output = null;
        // The result is what HexString.bufferToHex builds from the SHA digest of hashBase followed
        // by the password.
        String s = hashBase + plainPass;
        MessageDigest digest = md;
        // The first caller creates the SHA digest and stores it in md; if it can't be obtained,
        // the JVM ends.
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("SHA");
                md = digest;
            } catch (Exception e) {
                System.out.println("SEVERE: Unable to obtain SHA message digest");
                e.printStackTrace();
                System.exit(0);
            }
        }
        //MessageDigest is not thread safe, so guard the shared instance
        synchronized (digest) {
            // getBytes uses the platform default charset, so the bytes hashed for non-ASCII
            // passwords follow that charset.
            digest.update(s.getBytes());
            // digest() finishes the hash and resets the object, leaving it ready for the next
            // caller.
            output = HexString.bufferToHex(digest.digest());

            //probably not necessary
            digest.reset();
        }
        return output;
    }
    
    public static String checkDB(String url, String driver, String username, String password) {
        String result = "SUCCESS";
        try {
            // Opens and at once closes a JDBC connection; the result is "SUCCESS" or the
            // exception's message, which can be null.
            DriverManager.getConnection(url, username, password).close();
        } catch (Exception e) {
            result = e.getMessage();
        }
        return result;
    }

    public static String checkDB(DatabaseService ds) {
        String result = "SUCCESS";
        Connection con = null;
        ResultSet rs = null;
        Statement s = null;
        try {
            // Borrows a pooled connection and counts the account rows, giving e.g. "SUCCESS: 12";
            // if no row comes back, the result stays "SUCCESS".
            con = ds.getConnection();
            String query = "select count(1) from account";
            s = con.createStatement();
            rs = s.executeQuery(query);
            if (rs.next()) {
                int numAccounts = rs.getInt(1);
                result = "SUCCESS: " + numAccounts;
            }
        } catch (Exception e) {
            result = e.getMessage();
        } finally {
            // One try covers all three steps, and the connection goes back through
            // ds.freeConnection rather than close; an exception in an earlier step is logged and
            // the later steps are not run.
            try {
                if (rs != null) {
                    rs.close();
                }
                if (s != null) {
                    s.close();
                }
                if (con != null) {
                    ds.freeConnection(con);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Error while freeing resources", e);
            }
        }
        return result;
    }

    public static Locale getLocale() {
        // The JVM default is filled in the first time locale is read while null; after that the
        // stored value stays.
        if (locale == null) {
            locale = Locale.getDefault();
        }
        return locale;
    }

    private static String getTimePattern(int type) {
        String pattern = "HH:mm:ss";
        // In DateFormat constants, 1 is LONG and adds the zone, 3 is SHORT and drops seconds, and
        // any other value, such as MEDIUM (2), gives HH:mm:ss.
        if (type == 1) {
            pattern = "HH:mm:ss z";
        } else if (type == 3) {
            pattern = "HH:mm";
        }
        return pattern;
    }

    private static String getDatePattern(int type) {
        String pattern = "yyyy-MM-dd";
        // Only SHORT (3) switches to a two-digit year; every other type gives yyyy-MM-dd.
        if (type == 3) {
            pattern = "yy-MM-dd";
        }
        return pattern;

    }

    public static DateFormat getTimeInstance(int type){
     // A new SimpleDateFormat on each call lets callers use it without sharing, since instances
     // keep mutable state; the pattern is fixed whatever the locale.
     return new SimpleDateFormat(getTimePattern(type));

    }

    public static DateFormat getDateInstance(int type) {
      return new SimpleDateFormat(getDatePattern(type));

    }

    public static OSDateFormat getDateTimeInstance(int dateType, int timeType){
         return new OSDateFormat(dateType, timeType);
    }

    public static OSDateFormat getDateTimeInstance(){
         return getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    }

    public static DateFormat getDateInstance(){
      // MEDIUM falls through to the default pattern, giving yyyy-MM-dd.
      return getDateInstance(DateFormat.MEDIUM);
    }
    /**
      * A convenience method. To be called rather than is null wo taking care
      * @param s String
      * @return String
      */
     public static String blankForNull(String s) {
         if (s == null) {
             return "";
         }
         return s;
     }

     /**
       * A convenience method for displaying 0 as blank
       * @param i int
       * @return String
       */
      public static String blankForZero(int i) {
          // Any non-zero value, negatives included, prints as is, e.g. -3 gives "-3".
          if (i == 0) {
              return "";
          }
          return "" + i;
      }


      /**
       * Pulls the numeric callerID out of a channel id, taking the part
       * between the last '/' and the last '-'.
       * @param id String
       * @return String the digits found, or null if the id can't be parsed
       */
      public static String extractCallerIDFromChannelID(String id){
        try {
          // With no "/" the index is -1 and the whole string is kept, e.g. "SIP/1234-0000abcd"
          // becomes "1234-0000abcd", then "1234".
          int i = id.lastIndexOf("/");
          id = id.substring(i + 1);
          i = id.lastIndexOf("-");
          // With no "-" the index is -1 and substring throws, so such an id (or a null one) is
          // logged and null is returned.
          id = id.substring(0, i);
          id = Helper.stripNonNumeric(id);
          return id;
        } catch (Exception ex) {
          log.log(Level.WARNING, "Excpetion extracting callerID from " + id, ex);
          return null;
        }

      }

      /**
       * Synchronized on the class, so concurrent calls to this method can't both build the set.
       */
      public static synchronized boolean isBankHol(Date when) {
        if (bankhols == null) {
            //Bank hols
            bankhols = new TreeSet<Date>();
            // Each date string is parsed as local midnight in the default time zone.
            bankhols.add(new Date("18 Apr 2014"));    // Good Friday
            bankhols.add(new Date("21 Apr 2014"));    // Easter Monday
            bankhols.add(new Date("05 May 2014"));    // May Day
            bankhols.add(new Date("26 May 2014"));    // Spring
            bankhols.add(new Date("25 Aug 2014"));    // Summer
            bankhols.add(new Date("25 Dec 2014"));    // Xmas Day
            bankhols.add(new Date("26 Dec 2014"));    // Boxing Day
            bankhols.add(new Date("01 Jan 2015"));    // New Years Day
            bankhols.add(new Date("03 Apr 2015"));    // Good Friday
            bankhols.add(new Date("06 Apr 2015"));    // Easter Monday
            bankhols.add(new Date("05 May 2015"));    // May Day
            bankhols.add(new Date("25 May 2015"));    // Spring
            bankhols.add(new Date("31 Aug 2015"));    // Summer
            bankhols.add(new Date("25 Dec 2015"));    // Xmas Day
            bankhols.add(new Date("28 Dec 2015"));    // Boxing Day
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(when);
        // Setting the time to local midnight makes the exact-millisecond compare in contains work,
        // e.g. a 15:30 timestamp becomes 00:00 on the same day and matches a listed day.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        when = cal.getTime();
        if (bankhols.contains(when)) {
            return true;
        }
        return false;
      }
}
