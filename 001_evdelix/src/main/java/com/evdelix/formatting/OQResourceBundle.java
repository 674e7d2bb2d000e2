/*
 * Loads resource bundles through getOQBundle and caches each one under its name, locale and class
 * loader. Without debug, the cached bundle is a NoExceptionResourceBundle wrapper. With debug, it
 * is an OQResourceBundle whose messages begin with coloured HTML showing a bundle tag and the key.
 * Both forms answer from the wrapped bundle and return an HTML notice for a missing key. debug is
 * read only when a bundle is first loaded, so bundles cached before a change keep their old form.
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

public class OQResourceBundle extends PropertyResourceBundle {

    ResourceBundle instance;
    public static boolean debug = false;
    /**
     * Tag shown in front of each key in debug output; it stays empty for the stream constructor.
     */
    String prefix = "";
    //cache of bundles keyed by name, locale and loader
    static HashMap<String, ResourceBundle> bundles = new HashMap<String, ResourceBundle>();

    public OQResourceBundle(InputStream stream) throws IOException {
        super(stream);
    }

    public OQResourceBundle(ResourceBundle instance, String prefix) throws IOException {
        this(new StringBufferInputStream(""));
        this.instance = instance;
        this.prefix = prefix;
    }

    /**
     * See javadoc for ResourceBundle
     * Caches the bundles. In debug mode each message is marked with a
     * prefix derived from the bundle name and with its key.
     * @param name
     * @param locale
     * @param loader
     * @return the bundle, or null if it can't be loaded
     */
    public synchronized static ResourceBundle getOQBundle(String name, Locale locale, ClassLoader loader) {
        try {
            // The key calls toString on the locale and loader, so a null for either throws, is
            // caught, and yields null.
            String bundleKey = name + ":" + locale.toString() + ":" + loader.toString();
            ResourceBundle bundle = bundles.get(bundleKey);
            if (bundle != null) {
                return bundle;
            } else {
                if (debug) {
                    ResourceBundle inner = ResourceBundle.getBundle(name, locale, loader);
                    if (inner == null) {
                        return null;
                    }
                    String prefix = "";
                    // The tests run in order and the last match wins, so a name containing both
                    // "stats" and "se" gets SE; Helper's q, stats and se bundle names map to Q,
                    // STATS and SE.
                    if (name.indexOf("q") != -1) {
                        prefix = "Q";
                    }
                    if (name.indexOf("stats") != -1) {
                        prefix = "STATS";
                    }
                    if (name.indexOf("se") != -1) {
                        prefix = "SE";
                    }
                    ResourceBundle ret = new OQResourceBundle(inner, prefix);
                    bundles.put(bundleKey, ret);
                    return ret;
                } else {
                    // When the base bundle can't be found, getBundle throws, the catch returns
                    // null and nothing is cached, so a later call tries again.
                    ResourceBundle ret = new NoExceptionResourceBundle(ResourceBundle.getBundle(name, locale, loader));
                    bundles.put(bundleKey, ret);
                    return ret;
                }
            }
        } catch (Exception e) {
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
            // A found message comes out as the tag in one colour, the key in another, then the
            // real text, e.g. "SE", "title" and then the translated title.
            return "<font color='#888800'>" + prefix + "</font><font color='#008800'>" + key + "</font>" + instance.getString(key);
        } catch (Exception e) {
            e.printStackTrace();
            return "<font color='#880000'> No resource found for key " + key + " please contact Example Ltd for support</font>";
        }
    }
}
