/*
 * Loads a resource bundle's .properties file as UTF-8 text, trying the most specific locale file
 * first. getStream builds the locale-qualified resource name and drops one "_" suffix per attempt,
 * making three attempts at most, and getUTF8Bundle wraps the found stream in a UTF-8 reader,
 * builds a PropertyResourceBundle and closes the stream. When no file matches, both methods log a
 * warning and getUTF8Bundle returns null.
 */
package com.evdelix.formatting;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Logger;

public class UTF8Control
    extends ResourceBundle.Control {

    static Logger log = Logger.getLogger("UTF8Control");

    public static boolean doLog = false;

    private InputStream getStream(String name, Locale locale,
            ClassLoader loader) {

        //Name could be nonstandard, but try it anyway.
        String bundleName = toBundleName(name, locale);
        String resourceName = toResourceName(bundleName, "properties");
        
        if(doLog) log.info("First: " + loader.getResource(resourceName));
        InputStream stream =  loader.getResourceAsStream(resourceName);
        if(stream != null) return stream;

        if(doLog) log.info("No stream for " + resourceName);
        
        int cut = bundleName.lastIndexOf("_");
        // The cut happens only when the last underscore lies in the locale suffix, so an
        // underscore in the base name survives; name "app" with en_GB tries "app_en_GB", then
        // "app_en", then "app".
        if(cut >= name.length()) bundleName = bundleName.substring(0,cut); //Lose country
        resourceName = toResourceName(bundleName, "properties");
        if(doLog) log.info("Second: " + loader.getResource(resourceName));
        stream =  loader.getResourceAsStream(resourceName);
        if(stream != null) return stream;
        
        if(doLog) log.info("No stream for " + resourceName);
        
        cut = bundleName.lastIndexOf("_");
        if(cut >= name.length()) bundleName = bundleName.substring(0,cut); //Lose language
        resourceName = toResourceName(bundleName, "properties");
        
        if(doLog) log.info("Third: " + loader.getResource(resourceName));
        stream =  loader.getResourceAsStream(resourceName);
        
        //If that's not it we're up the creek
        if(stream == null) {
            log.warning("No stream for " + name);
        }
        return stream;
    
    }

    public ResourceBundle getUTF8Bundle(String name, Locale locale, ClassLoader loader)
            throws UnsupportedEncodingException,
            IOException {
        ResourceBundle ret = null;
        InputStream stream = getStream(name, locale, loader);

        if (stream != null) {
            try {
                ret = new PropertyResourceBundle(new InputStreamReader(stream, "UTF-8"));
            } finally {
                // Closed even if parsing fails; PropertyResourceBundle has already read every
                // entry by this point.
                stream.close();
            }
        } else {
            log.warning("No stream for " + name);
        }
        return ret;
    }
}
