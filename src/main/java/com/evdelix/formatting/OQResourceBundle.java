/*
 * Loads, wraps and caches message bundles. getOQBundle loads through UTF8Control or the standard
 * loader and wraps the result in RewritingResourceBundle. It then wraps that in
 * NoExceptionResourceBundle, or in this class when debug is set. Instances of this class prefix
 * every message with coloured HTML showing a bundle tag and the key. Built bundles are cached for
 * the life of the process, keyed by name, locale and loader.
 */
package com.evdelix.formatting;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class OQResourceBundle extends PropertyResourceBundle {
    ResourceBundle instance;

    static Logger log = Logger.getLogger("OQResourceBundle");
    public static boolean debug = false;
    String prefix = "";

    public static boolean useUTF8 = true;

    public static UTF8Control control = new UTF8Control();

    static HashMap<String,ResourceBundle> bundles = new HashMap<String,ResourceBundle>();

    public OQResourceBundle(InputStream stream) throws IOException {
	super(stream);
    }

    public OQResourceBundle(ResourceBundle instance,String prefix) throws IOException {
		this(new StringBufferInputStream(""));
		this.instance = instance;
		this.prefix = prefix;
	}

    /**
     * The lock makes the cache check and the insert atomic. Any exception, including a null locale
     * or loader, is printed and gives null; a null inner bundle is not cached, so the next call
     * tries again.
     */
    static public synchronized ResourceBundle getOQBundle (String name,Locale locale,ClassLoader loader) {
	try {
	    String bundleKey = name+":"+locale.toString()+":"+loader.toString();
	    ResourceBundle bundle = bundles.get(bundleKey);
	    if (bundle != null) {
		return bundle;
	    }
	    
	    ResourceBundle inner;
	    if (useUTF8) {
		inner = control.getUTF8Bundle(name,locale,loader);
	    } else {
		inner = ResourceBundle.getBundle(name,locale,loader);
	    }

	    if (inner == null) {
		log.warning("Bundle is null for "+name);
		return null;
	    }

	    inner = new RewritingResourceBundle(inner);
	    
	    // The cache keeps whichever wrapper was built first for a key, so toggling debug later
	    // does not change bundles that are already cached.
	    if (!debug) { 
		ResourceBundle ret = new NoExceptionResourceBundle(inner);
		bundles.put(bundleKey,ret);
		
		return ret;
	    }

	    // Debug mode: tag every message with its bundle prefix and key
	    String prefix = "";
	    // Substring matches are case-sensitive, and later checks override earlier ones:
	    // intl.q.Orderly gives Q, intl.stats.Orderly gives STATS, and intl.se.Orderly gives SE.
	    if (name.indexOf("q") != -1) { prefix = "Q";} 
	    if (name.indexOf("stats") != -1) { prefix = "STATS"; }
	    if (name.indexOf("se") != -1) { prefix = "SE"; }
	    ResourceBundle ret = new OQResourceBundle(inner,prefix);
	    bundles.put(bundleKey,ret);

	    return ret;
	} catch(Exception e) {
	    e.printStackTrace();
	    return null;
	}
    }

    @Override
    public Enumeration getKeys() {
	return instance.getKeys();
    }


    @Override
    public Object handleGetObject(String key) {
	try {
	    // Debug output puts the tag and the key in their own colours before the real text, so key
	    // title in a Q bundle shows Q, then title, then its value.
	    return "<font color='#888800'>"+prefix+"</font><font color='#008800'>"+key+"</font>"+instance.getString(key);
	} catch(Exception e) {
	    e.printStackTrace();
	    return 	    "<font color='#880000'> No resource found for key "+key+" please contact Acme Communications for support</font>";
	}
    }
}
