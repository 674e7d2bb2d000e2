/*
 * Static utilities and process-wide settings: colour derivation, number, time and date formatting,
 * password hashing, database checks, channel-string parsing and HTML table rendering. Every
 * setting is a public static field, so a reassignment such as serverName, locale, doStack or
 * hashBase is seen by all callers at once. The two colour methods cache results in static maps
 * keyed by the prefixed input. getHash lazily creates one shared digest and guards it with a lock.
 * The date and time factories return new SimpleDateFormat objects built from fixed patterns, and
 * OSDateFormat combines them.
 */
package com.evdelix.formatting;

import com.evdelix.orderlycalls.db.DatabaseService;

import java.awt.Color;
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

public class Helper {
    public static String defaultWarnTime = "300";
    public static String defaultWaitWarnTime = "30";
    public static String defaultPauseWarnTime="60";
    public static boolean trackMusic = false;
    public static Locale enLocale = Locale.ENGLISH;

    public static String warningEmail="warning@vendor.example";
    public static String disconnectionEmail="disconnection@vendor.example";

    /**
     * Created on the first getHash call and then shared; every use of it is inside a block
     * synchronized on it.
     */
    public static MessageDigest md;

    public static String seBundleName = "intl.se.Orderly";
    public static String statsBundleName = "intl.stats.Orderly";
    public static String qBundleName = "intl.q.Orderly";

    public static Logger log = Logger.getLogger("com.evdelix.formatting.Helper");

    /**
     * Caches keyed by the prefixed input, so each distinct string is derived once and the same hex
     * value is returned afterwards.
     */
    static HashMap codeMap = new HashMap();
    static HashMap pastelCodeMap = new HashMap();


    public static void newMethod() {
	System.out.println("NEw Method");
    }

    /**
     * Adds the leading hash that Color.decode needs, then applies darker or brighter amount times,
     * each step compounding on the last; an amount of zero or less returns the colour unchanged,
     * null gives 000000, and text that is not hex throws NumberFormatException.
     */
    private static String darkerOrBrighter(String input,int amount,boolean isDarker) {
    	if (input == null) {
    	    return "000000";
    	}
    	if (!input.startsWith("#")) {
    	    input = "#"+input;
    	}

    	Color c = Color.decode(input);
    	for (int i=0;i<amount;i++) {
    	    if (isDarker) {
    		c = c.darker();
    	    } else {
    		c = c.brighter();
    	    }
    	}
    	// Colours from Color.decode are opaque, so getRGB has ff in its top byte and the hex
    	// string always has eight digits; dropping the first two leaves RRGGBB with no hash.
    	return Integer.toHexString(c.getRGB()).substring(2);
    }

    public static String brighter(String input,int amount) {
        return darkerOrBrighter(input,amount,false);
    }

    public static String darker(String input,int amount) {
        return darkerOrBrighter(input,amount,true);
    }

    /**
     * Only digits survive, so "+1 (555)" becomes 1555; a null input throws.
     */
    public static String stripNonNumeric(String input) {
	return input.replaceAll("[^\\d]","");
    }

    /**
     * Throwing and catching a Throwable captures the caller's current stack, which is then logged
     * at the given level; nothing is logged unless doStack is set.
     */
    public static void stack(Logger log,Level level) {
	if (!doStack) {return;}
	try {
	    throw new Throwable();
	} catch (Throwable e) {
	    log.log(level,"Stack Trace: ",e);
	}
    }

    public static void stack(Logger log) {
	if (!doStack) {return;}

	try {
	    throw new Throwable();
	} catch (Throwable e) {
	    log.log(Level.INFO,"Stack Trace: ",e);   
	}
    }

    /**
     * Each byte becomes two uppercase hex digits; %X on a Byte uses the unsigned value, so
     * (byte)-1 gives FF, and an empty array gives an empty string.
     */
    public static String fromBytes(byte[] in) {
        StringBuffer sb = new StringBuffer();
        for (int i=0;i<in.length;i++) {
            sb.append(String.format("%02X",new Byte(in[i])));
        }
        return sb.toString();
    }

    /**
     * Uses the default locale, so the decimal separator may be a comma; a negative precision is
     * clamped to 0, so 3.6 with -1 gives 4.
     */
    public static String formatDouble(double d,int precision) {
	if (precision < 0) { precision = 0; }
        return String.format("%."+precision+"f",new Double(d));
    }

    /**
     * Same as formatDouble, but the English locale always gives a dot separator.
     */
    public static String formatDoubleEn(double d,int precision) {
	if (precision < 0) { precision = 0; }
        return String.format(enLocale,"%."+precision+"f",new Double(d));
    }

    /**
     * Splits seconds by recursing on the remainder: 3725 with precision 0 gives 1h, then
     * formatTime(125) gives 2m, then formatTime(5) gives 5s, so "1h 2m 5s". Precision -1 turns a
     * zero into an empty string, so 3600 gives "1h " with no seconds part, while a nonzero value
     * with -1 is clamped to 0 places by formatDouble.
     */
    public static String formatTime(double d,int precision) {
	if (d == 0 && precision == -1) {return "";}

	if (d < 60) {
	    return formatDouble(d,precision)+"s";
	} else if (d < (60*60)) {
            return ((int)(Math.floor(d/60)))+"m "+Helper.formatTime(d%60,precision);
        } else {
            return ((int)(Math.floor(d/(60*60))))+"h "+Helper.formatTime(d%(60*60),precision);
	}
    }

    /**
     * Seeding Random with the prefixed string's hashCode makes the colour depend only on the
     * input, so it is the same on every call and across runs.
     */
    public static String getPastelColor(String in) {
        in = "OrderlyStats"+in;
        String ret;
        synchronized (pastelCodeMap) { ret = (String) pastelCodeMap.get(in); }
        if (ret!=null) {
            return ret;
        }
	int hash = in.hashCode();
        byte[] bytes = new byte[3];
        Random rand = new Random(hash);
        for (int i=0;i<3;i++) {
            double d = rand.nextDouble();
            double d2 = rand.nextDouble();
	    int j;
	    // Each channel starts in 0-255, or in 128-255 when d2 is at least 0.5, then is squeezed
	    // into 192-255 to keep the colour light: j=200 gives 50 and then 242, and j=255 gives 255.
	    // Because getColor draws the same sequence from the same seed, each pastel channel equals
	    // the getColor channel divided by 4 plus 192.
	    if (d2<0.5) {
		j = (int)(d*256);
	    } else {
		j = (int)(d*128);
		j += 128;
	    }
	    j/=4;
	    j += 192;
            bytes[i] = (byte) j;
        }

	ret = fromBytes(bytes);
        synchronized (pastelCodeMap) { pastelCodeMap.put(in,ret); }
        return ret;
    }

    /**
     * Same seeding as getPastelColor, but the channels keep their full 0-255 range.
     */
    public static String getColor(String in) {
        in = "OrderlyStats"+in;
        String ret;
        synchronized (codeMap) { ret = (String) codeMap.get(in); }
        if (ret!=null) {return ret;}
        int hash = in.hashCode();
        byte[] bytes = new byte[3];
        Random rand = new Random(hash);
        for (int i=0;i<3;i++) {
            double d = rand.nextDouble();
            double d2 = rand.nextDouble();
	    if (d2<0.5) {
		int j = (int)(d*256);
		bytes[i] = (byte) j;
	    } else {
		int j = (int)(d*128);
		j += 128;
		bytes[i] = (byte) j;
	    }
        }

	ret = fromBytes(bytes);
        synchronized (codeMap) { codeMap.put(in,ret); }
        return ret;
    }
    
    /**
     * A number counts as known only if it has at least two digits somewhere: null, an empty
     * string, anonymous and 5 are unknown, while x1y2 is known.
     */
    public static boolean isUnknown(String numberStr) {
		if (numberStr == null) {
			return true;
		}
	
		if (numberStr.matches(".*[0-9].*[0-9].*")) {
		    return false;
		}
	
		return true;
    }

    boolean doFrag = true;

    /**
     * Gates both stack methods; it is off by default, so they log nothing.
     */
    public static boolean doStack = false;

    public static int fakeID = 103;

    /**
     * Thread.dumpStack prints the current stack to standard error, and then the JVM ends with
     * status 0.
     */
    public static void bomb() {
	Thread.dumpStack();
	System.exit(0);
    }

    /**
     * Each entry becomes a row of key plus colon, a spacer cell and then the value, in the map's
     * iteration order; an empty map gives an empty table and a null map gives null.
     */
    public static String map2Table(Map m) {
	if (m == null) { return null;}

	StringBuffer sb = new StringBuffer();   
	sb.append("<table>");   
	Iterator it = m.keySet().iterator();   
	while(it.hasNext()) { 
	    Object key = it.next();
	    Object value = m.get(key);
	    sb.append("<tr>");
	    sb.append("<td>");
	    sb.append(key);
	    sb.append(":</td>");
	    sb.append("<td>&nbsp;&nbsp;&nbsp;</td>");
	    sb.append("<td>");
	    sb.append(value);
	    sb.append("</tr>");
	}
	sb.append("</table>");
	return sb.toString();
    }

    /**
     * One single-cell row per element in iteration order; a null element prints as the text null.
     */
    public static String collection2Table(Collection c) {
	if (c == null) { return null;}

	StringBuffer sb = new StringBuffer();   
	sb.append("<table>");   
	Iterator it = c.iterator();   
	while(it.hasNext()) { 
	    Object key = it.next();
	    sb.append("<tr>");
	    sb.append("<td>");
	    sb.append(key);
	    sb.append("</td>");
	    sb.append("</tr>");
	}
	sb.append("</table>");
	return sb.toString();
    }
    
    public static String statsDBName = "OrderlyStatsDB";
    public static String dbName = "db";

    public static String language = "";
    public static String country = "";
    /**
     * Filled with the JVM default by getLocale while it is still null.
     */
    public static Locale locale;
    
    public static boolean isLocal = false;
    public static boolean clearPopOnBlank = true;

    public static String provider = "Acme Communications";
    
    public static String companyWebAddress = "www.vendor.example";
    public static String qWebAddress = "www.vendor.example";
    public static String qProductName = "OrderlyQ";
    public static String diallerProductName = "OrderlyDialler";
    public static String emailBackground = "http://www.vendor.example/images/blueborder.jpg";
    public static String productPhone = "+44 (0)20 7946 0000";
    public static String statsProductName = "OrderlyStats";
    public static String manualFile = "OrderlyStatsSEManual.pdf";
    public static String mailFrom = "reports@vendor.example";
    public static String salesEmail = "sales@vendor.example";

    public static String meta = "OrderlyQ: The Internet Queueing System. "+
	" The order queues we provide protect eCommerce businesses against outages and overloads."+
	"  If your businesss provides a high-demand e-Commerce product, then we can save you time, money and server capacity during"+
	" peaks of high load, down time or server outages.";

    public static String keywords = "queue, servers, server, order, orders, eCommerce, e-Commerce, down time,"+
	" outage, outages, high availability, high load, capacity, lost business, protect, protection";


    public static String productName = "OrderlyStats SE";
    public static String webappName = "orderlystatsse";
    
    public static String hashBase="HASH_BASE_PLACEHOLDER";

    public static final String licenceServer="http://licence.vendor.example/oslicence";
    public static final String logHost = "www.vendor.example";
	public static final String logServer = "http://www.vendor.example/log.php";
    

    public static ResourceBundle messages;

    public static boolean highPerformance = false;

    /**
     * Host and port that getProgLoc and getStatsLoc put into their URLs.
     */
    public static String serverName="localhost:8079";
    public static String webServerName="localhost";
    public
    static String serverEmail="orderlystats@vendor.example";    
    public static String supportEmail="support@vendor.example";

    public static String serverEmailName="OrderlyStats";

    public static String awsPath = null;
    public static boolean alwaysWSS=false;
    public static boolean neverWS = false;
    
    public static String reportsPath="/reports";
    
    public static boolean doWrapCodes = false;
    public static boolean doLogoutCodes=false;
    
    /**
     * Returns the hex SHA-256 of hashBase followed by the password, so changing hashBase changes
     * every hash; null input gives null. If the algorithm cannot be obtained, the whole process
     * exits.
     */
    public static String getHash(String plainPass) {
	if (plainPass == null) { return null;}
	
	String output = null;
	String s = hashBase+plainPass;
	synchronized (Helper.class) {
	if (md == null) {
	    try {
	    	md = MessageDigest.getInstance("SHA-256");
	    } catch(Exception e) {
	    	System.out.println("SEVERE: Unable to obtain SHA message digest");
	    	e.printStackTrace();
	    	System.exit(0);
	    }
    	}
	}
	
    // The digest is stateful and shared, so update, digest and reset run together under its lock.
    // getBytes uses the platform default charset, so the hash of non-ASCII input depends on that
    // charset.
    synchronized(md) {
    	md.update(s.getBytes());
	output = HexString.bufferToHex( md.digest() );
	md.reset();
    }
	return output;
    }
    
    /**
     * Gives SUCCESS when DriverManager can open a connection with these credentials, and otherwise
     * the exception's message, which may itself be null.
     */
    public static String checkDB(String url,String driver,String username,String password) {
    	String result="SUCCESS";
    	try {
    		Connection con = DriverManager.getConnection(url,username,password);    		    		
    		con.close();
    	} catch(Exception e) {
    		result = e.getMessage();
    	}

    	return result;
    }
    
    /**
     * Counts the rows of the account table through the service, giving for example SUCCESS: 12, or
     * the exception's message on failure. The finally block closes the result set and hands the
     * connection back with freeConnection whether or not the query failed.
     */
    public static String checkDB(DatabaseService ds) {
    	String result="SUCCESS";

    	Connection con = null;
    	ResultSet rs = null;
    	Statement s = null;
    	
    	try {
    		con = ds.getConnection();
    		
	    	String query = "select count(1) from account";
	    	
			s = con.createStatement();
			rs  = s.executeQuery(query);
			
			if (rs.next()) {
				int numAccounts = rs.getInt(1);
				result = "SUCCESS: "+numAccounts;
			}
    	} catch(Exception e) {
    		result = e.getMessage();
    	} finally {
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
    		} catch(Exception e2) {
    			log.log(Level.WARNING,"Error while freeing resources",e2);
    		}
    	}

    	return result;
    }

    /**
     * The JVM default is captured on the first call and kept, so later default changes are seen
     * only if locale is set back to null.
     */
    public static Locale getLocale() {
	if (locale == null) {
	    locale = Locale.getDefault();
	}
	return locale;
    }
    
    public static TreeSet<Date> bankhols = null;

    public static boolean easyHotdesk = false;
    public static boolean easyHotdeskAgents = false;
    
    /**
     * Ignores locale and always uses 24-hour patterns. A new formatter is built on each call, so a
     * caller may change its time zone without affecting anyone else.
     */
    public static DateFormat getTimeInstance(int type) {
	return new SimpleDateFormat(getTimePattern(type));
    }

    private static String getTimePattern(int type) {
	String pattern = "HH:mm:ss";
	// SHORT gives HH:mm and LONG adds the zone; MEDIUM, FULL and any other value fall through to
	// HH:mm:ss.
	if (type == DateFormat.LONG) {
	    pattern = "HH:mm:ss z";
	} else if (type == DateFormat.SHORT) {
	    pattern = "HH:mm";
	}
	
	return pattern;
    }

    private static String getDatePattern(int type) {
	// Year-month-day order for every type; only SHORT switches to a two-digit year.
	String pattern = "yyyy-MM-dd";
	
	if (type == DateFormat.SHORT) {
	    pattern = "yy-MM-dd";
	}
	
	return pattern;
    }

    public static DateFormat getDateInstance(int type) {
	return new SimpleDateFormat(getDatePattern(type));
    }
    
    public static OSDateFormat getDateTimeInstance(int dateType,int timeType) {
	return new OSDateFormat(dateType,timeType);
    }
    
    public static OSDateFormat getDateTimeInstance() {
    	return getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM);
    }
    
    public static DateFormat getDateInstance() {
    	return getDateInstance(DateFormat.MEDIUM);
    }
    
    /**
     * toString and then trim; null gives an empty string.
     */
    public static String formFormat(Object o) {
    	if (o==null) {return "";}
    	String s = o.toString();
    	return s.trim();
        }

    /**
     * Unlike formFormat, surrounding whitespace is kept.
     */
    public static String blankForNull(Object s) {
    	if (s==null) {return "";}
    	return s.toString();
        }

        /**
         * Whitespace-only input becomes null, and any other input comes back trimmed.
         */
        public static String nullForBlank(String s) {
        if (s==null) {return null;}
        s = s.trim();
    	if (("".equals(s))) { return null;}
    	return s;

    }
    
    /**
     * Only exactly 0 becomes empty; negative numbers are kept as text.
     */
    public static String blankForZero(int i) {
    	if (i==0) {return "";}
    	return i+"";
        }

    /**
     * Checks whether the given day is a listed bank holiday; the time of day is ignored.
     */
    public static synchronized boolean isBankHol(Date when) {
	// The fixed set is built on the first call only. A date string without a zone parses as local
	// midnight, which is why the argument is truncated to local midnight below before the exact
	// lookup.
	if (bankhols == null) {
	    bankhols = new TreeSet<Date>();
	    bankhols.add(new Date("01 Jan 2019"));
	    bankhols.add(new Date("19 Apr 2019"));
	    bankhols.add(new Date("22 Apr 2019"));
	    bankhols.add(new Date("06 May 2019"));
	    bankhols.add(new Date("27 May 2019"));
	    bankhols.add(new Date("26 Aug 2019"));
	    bankhols.add(new Date("25 Dec 2019"));
	    bankhols.add(new Date("26 Dec 2019"));
	    bankhols.add(new Date("01 Jan 2020"));
	    bankhols.add(new Date("10 Apr 2020"));
	    bankhols.add(new Date("13 Apr 2020"));
	    bankhols.add(new Date("08 May 2020"));
	    bankhols.add(new Date("25 May 2020"));
	    bankhols.add(new Date("31 Aug 2020"));
	    bankhols.add(new Date("25 Dec 2020"));
	    bankhols.add(new Date("28 Dec 2020"));
	}

	// The default time zone matches how the entries were parsed; leaving any hour, minute, second
	// or millisecond would make contains miss, and a day outside the listed years is never a
	// holiday.
	Calendar cal = Calendar.getInstance();
	cal.setTime(when);
	cal.set(Calendar.HOUR_OF_DAY,0);
	cal.set(Calendar.MINUTE,0);
	cal.set(Calendar.SECOND,0);
	cal.set(Calendar.MILLISECOND,0);
	when = cal.getTime();

	if (bankhols.contains(when)) {
	    return true;
	}
	return false;
    }

    /**
     * Always http, built from serverName, with a trailing slash.
     */
    public static String getProgLoc() {
	return "http://"+serverName+"/orderlyq/";
    }

    public static String getStatsLoc() {
	return "http://"+serverName+"/orderlystats/";
    } 

    /**
     * Prints one zone's ID, its short and long display names, whether it uses daylight time and
     * whether it is in daylight time now, and the current time there, then lists the single
     * collected ID with its display name.
     */
    public static void main(String args[]) {
	Date today = new Date();

	String zones[] = TimeZone.getAvailableIDs();
	
	TreeMap ids = new TreeMap();
	String zoneID = "US/Mountain";
	TimeZone tz = TimeZone.getTimeZone(zoneID);
	String shortName = tz.getDisplayName(tz.inDaylightTime(today),TimeZone.SHORT);
	String longName = tz.getDisplayName(tz.inDaylightTime(today),TimeZone.LONG);
	int rawOffset = tz.getRawOffset();
	int hour = rawOffset/(60*60*1000);
	int min = Math.abs(rawOffset/(60*1000)) % 60;
	boolean hasDST = tz.useDaylightTime();
	boolean inDST = tz.inDaylightTime(today);
	ids.put(tz.getID(),tz.getDisplayName());
	DateFormat df = DateFormat.getDateTimeInstance();
	df.setTimeZone(tz);
	System.out.println(tz.getID()+";"+shortName+";"+longName+" "+hasDST+" "+inDST+" "+df.format(new Date()));

	Iterator it = ids.keySet().iterator();
	while(it.hasNext()) {
	    String key = (String)it.next();
	    System.out.println(key+";"+ids.get(key));
	}

    }

    /**
     * Cuts at the last comma; only when there is no comma does it cut at the last semicolon, so
     * a;b,c gives a;b and Local/100@ctx;2 gives Local/100@ctx. Null returns null.
     */
    public static String stripComma(String channel) {
	if (channel == null) { return null; }
	
	    int i = channel.lastIndexOf(',');
	    if (i!=-1) {
		return channel.substring(0,i);
	    }

	    i = channel.lastIndexOf(';');
	    if (i!=-1) {
		return channel.substring(0,i);
	    }
	    
	    return channel;
    }

    /**
     * Only strings starting with Local are parsed, using the text after the last comma or, if
     * there is none, after the last semicolon: Local/100@ctx;2 gives 2. A string that is not
     * Local, has no separator, or has a suffix that is not an integer gives -1, and a null
     * argument throws.
     */
    public static int extractEndFromLocalChannel(String channelStr) {
	if (channelStr.startsWith("Local")) {
	    int i = channelStr.lastIndexOf(",");
	    if (i==-1) {
		i = channelStr.lastIndexOf(";");
	    }
	    
	    if (i!=-1) {
		try {
		    return Integer.parseInt(channelStr.substring(i+1));
		} catch (Exception e) {
		    return -1;
		}
	    }
	}
	return -1;
    }

    public static boolean isValidChannel(String s) {
        // Matching is case-sensitive: null, none, anything containing ZOMBIE, MASQ, Bridge or
        // Parked, and anything starting with AsyncGoto/ or Transfered/ is rejected.
        if (s==null ||
            s.indexOf("ZOMBIE") != -1 ||
            s.indexOf("MASQ") != -1 ||
            s.indexOf("Bridge") != -1 || 
            s.indexOf("Parked") != -1 ||
            s.startsWith("AsyncGoto/") ||
	    s.startsWith("Transfered/") ||
            s.equals("none")) {
            
            return false;
        } else {
		// Such channels are still accepted; they are only reported on standard output.
		if (s.indexOf("/SIP/") != -1 || s.indexOf("/DAHDI/") != -1) {
			System.out.println("SEVERE Channel.isValidChannel new channeltype? "+s);
		}
            return true;
        }
    }
    
    /**
     * Prints a RESTARTME marker to standard output, then ends the JVM with status 0.
     */
    public static void restartTomcat() {

	System.out.println("RESTARTME");
	System.exit(0);


    }


}
