/*
 * A static front over one shared OrderlyCallsImpl: each init, lookup, add, remove and shutdown
 * call is passed to getInstance(), so all callers see the same service and settings maps. Callers
 * first init from an XML path, file or stream, or from a ready settings-to-definition map, and
 * only then do lookups by name or class find anything. setInstance replaces the shared object for
 * every later call. main prints the banner and initialises from the first argument or a default
 * path, and hash returns a SHA-256 hex string.
 */
package com.evdelix.orderlycalls;

import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.base.Settings;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;

/**********************************************************************

  This is intended as a singleton-style registry for multiple APIs
  below.  It functions in an analogous way to the Java Naming and
  Directory Interface (jndi), but without the complexity.

*********************************************************************/

public class OrderlyCalls {

  public static Logger log = Logger.getLogger("com.evdelix.orderlycalls.OrderlyCalls");

  static final String logo[] = {
    "________          .___       ._         _________     ._  ._"                     ,
    "\\_____  \\_________|  /_______| |____.__.\\_   ___ \\___ | | | |  ______"         ,
    " /   |   \\   _ \\ __ | __ \\  _ \\|\\   |  |/    \\  \\__  \\| | | | /  ___/"        ,
    "/    |    \\  |\\//_/ | ___/  |\\/|_|___  |\\     \\__/ __ \\ |_| |_\\___ \\"          ,
    "\\_________/__|\\_____|____\\__|_____\\____| \\_______\\____/____\\___\\___/"          ,
    "                            __              __    _"                               ,
    "__________________  |_     /  \\ _ _| _ _|  (_  _ (_|_    _  _ _"                ,
    "__________________  |_)\\/  \\__/| (_|(-| |\\/__)(_)| |_\\\\/(_|| (- "             ,
    "                       /                 / "

  };


  public static String[] getLogo() { return logo; }

  /**
   * This is the target of every static forwarder below; it stays null until the first getInstance
   * call or until setInstance is called.
   */
  static OrderlyCallsImpl instance = null;

  public static OrderlyCallsImpl getInstance() {
    if (instance == null) { instance = new OrderlyCallsImpl(); }
    return instance;
  }

  public static Service[] init(String path) {
    return getInstance().init(path);
  }
  /**
   * The map keys are Settings objects and the values are their Definitions. reuse=true keeps an
   * already registered service of the same name instead of shutting it down and creating it again.
   */
  public static Service[] init(HashMap definitionsBySettings, ClassLoader loader, boolean reuse) {
    return getInstance().init(definitionsBySettings, loader, reuse);
  }
  public static Service[] init(File f) { return getInstance().init(f); }
  public static Service[] init(InputStream is) { return getInstance().init(is); }

  public static Service[] init(InputStream is, ClassLoader loader, boolean reuse) { return getInstance().init(is, loader, reuse); }

  public static void setLogLevel(Level level) {
    getInstance().setLogLevel(level);
  }

  /**
   * Level.parse accepts a level name such as "FINE" or an integer string, and throws
   * IllegalArgumentException for anything else.
   */
  public static void setLogLevel(String levelStr) {
    setLogLevel(Level.parse(levelStr));
  }

  public static Service[] init(HashMap definitionsBySettings){
    return getInstance().init(definitionsBySettings);
  }
  /**
   * Services are stopped in reverse creation order but stay in the maps, so a later lookup
   * restarts them.
   */
  public static void shutdown() { getInstance().shutdown(); }


 public static void main(String[] args) {
  for (int i=0;i<logo.length;i++) { System.err.println(logo[i]); }
  log.info("OrderlyCalls 1.0.1");
   String defaultPath = "./OrderlyCalls.xml";
   
   String path = defaultPath;
   // A blank or whitespace-only argument falls back to the default path; a non-blank argument is
   // used untrimmed.
   if ((args.length>0)&&(!args[0].trim().equals(""))) { path = args[0]; }
   // The returned services are discarded; on a missing or bad file init logs the problem and
   // returns null.
   init(path);
 }

 public static HashMap getServicesMap() { return getInstance().getServicesMap(); }

  public static HashMap getSettingsMap() { return getInstance().getSettingsMap(); }

  public static Service getService(String name) { return getInstance().getService(name); }


  /**
   * The return type is Object because several matches come back as a list rather than as a single
   * Service.
   */
  public static Object getService(Class serviceClass) { return getInstance().getService(serviceClass); }

  public static Settings getSettings(String name) { return getInstance().getSettings(name); }

  /**
   * Passing null makes the next getInstance call build a fresh, empty registry.
   */
  public static void setInstance(OrderlyCallsImpl newInstance) { instance = newInstance; }

  public static void addService(Service service) {
    getInstance().addService(service);
  }

  public static void removeService(Service service) {
    getInstance().removeService(service);
  }

  public static Service createService(Class serviceClass, Settings settings) {
    return getInstance().createService(serviceClass, settings);
  }
  public static void setServletContext(ServletContext context) { getInstance().setServletContext(context);}
  public static ServletContext getServletContext(String name) { return getInstance().getServletContext(name); }

  /**
   * The string's bytes are taken in the platform default charset, so the same text can hash
   * differently on machines with different defaults.
   */
  public static String hash (String str)
  {
    try
    {
      MessageDigest hasher = MessageDigest.getInstance("SHA-256");
      hasher.update (str.getBytes());
      // Signum 1 reads the 32-byte digest as an unsigned number. toString(16) then drops leading
      // zero digits, and the check below restores only an even length. For example, a first byte
      // 0x0a gives 63 digits, padded to 64, while a first byte 0x00 and a second byte 0x1f give 62
      // digits, left as they are.
      BigInteger bi = new BigInteger(1,hasher.digest());
      String s = bi.toString (16);
      if ((s.length()%2)!=0)
      {
	s = "0" + s;
      }
      return s;
    }
    catch (Exception e) {
      return null;
    }
  }


}
