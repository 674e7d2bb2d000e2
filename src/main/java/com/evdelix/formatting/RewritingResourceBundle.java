/*
 * Serves localized strings from a wrapped bundle, filling gaps from static Helper fields and the
 * current year, and expands %name% placeholders by looking each name up again. handleGetObject
 * checks a per-instance cache, then getOutput resolves the raw text through getRawValue and
 * substitutes placeholders recursively. The shared usesYear flag lets any nested lookup of "year"
 * keep the final result out of the cache, so year-dependent strings are rebuilt on every call.
 */
package com.evdelix.formatting;

import gnu.trove.map.hash.THashMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringBufferInputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RewritingResourceBundle
    extends
    PropertyResourceBundle {

    static Logger log =
    Logger.getLogger("RewritingResourceBundle");

    boolean doLog = false;

    /**
     * Source of raw values; only the ResourceBundle constructor sets it, and getRawValue reads it
     * on every uncached lookup.
     */
    ResourceBundle instance;

    /**
     * Expanded strings by key; entries are never removed, and results that touched "year" are
     * never added.
     */
    THashMap<String, String> filtered = new THashMap<String, String>();

    boolean usesYear;

    public RewritingResourceBundle(InputStream inputStream)
        throws IOException {
        super(inputStream);
    }

    public RewritingResourceBundle(Reader reader) throws IOException {
        super(reader);
    }

    @SuppressWarnings("deprecation")
    public RewritingResourceBundle(ResourceBundle instance)
        throws IOException {
        // The inherited property table is filled from an empty stream; values come from instance
        // through the overridden handleGetObject.
        this(new StringBufferInputStream(""));
        this.instance = instance;
    }

    @Override
    public synchronized Object handleGetObject(String key) {
        String ret;
        if ((ret = filtered.get(key)) != null) {
            return ret;
        }
        if (doLog) {
            log.info("Asked for " + key);
        }

        String input = getRawValue(key);

        // Cleared before each expansion so that only a "year" lookup inside this expansion can set
        // it.
        usesYear = false;
        // getOutput repeats the raw lookup itself, so input matters only if that lookup yields
        // null.
        ret = getOutput(key, input);
        // A null result, as when an unknown placeholder name aborts the expansion, is returned
        // without caching.
        if (ret != null && !usesYear) {
            filtered.put(key, ret);
        }
        return ret;
    }

    /**
     * Tries the wrapped bundle first; only after it throws MissingResourceException are the fixed
     * keys checked, with "year" formatted as the current four-digit year. An unmatched key
     * rethrows the bundle's exception, so null comes back only if the bundle returned null without
     * throwing.
     */
    public String getRawValue(String key)
        throws MissingResourceException {
        String ret = null;
        MissingResourceException e = null;
        try {
            ret = instance.getString(key);
        } catch (MissingResourceException ex) {
            e = ex;
        }
        if (ret != null) {
            return ret;
        }
        if ("productName".equals(key)) {
            return Helper.productName;
        }
        if ("provider".equals(key)) {
            return Helper.provider;
        }
        if ("companyWebAddress".equals(key)) {
            return Helper.companyWebAddress;
        }
        if ("qWebAddress".equals(key)) {
            return Helper.qWebAddress;
        }
        if ("qProductName".equals(key)) {
            return Helper.qProductName;
        }
        if ("statsProductName".equals(key)) {
            return Helper.statsProductName;
        }
        if ("diallerProductName".equals(key)) {
            return Helper.diallerProductName;
        }
        if ("manualFile".equals(key)) {
            return Helper.manualFile;
        }
        if ("emailBackground".equals(key)) {
            return Helper.emailBackground;
        }
        if ("productPhone".equals(key)) {
            return Helper.productPhone;
        }
        if ("mailFrom".equals(key)) {
            return Helper.mailFrom;
        }
        if ("salesEmail".equals(key)) {
            return Helper.salesEmail;
        }
        if ("meta".equals(key)) {
            return Helper.meta;
        }
        if ("keywords".equals(key)) {
            return Helper.keywords;
        }
        if ("serverEmail".equals(key)) {
            return Helper.serverEmail;
        }
        if ("supportEmail".equals(key)) {
            return Helper.supportEmail;
        }
        if ("year".equals(key)) {
            return new SimpleDateFormat("yyyy").format(new Date());
        }

        if (e != null) {
            throw e;
        }
        return null;
    }

    /**
     * Copies the text before each opening %, replaces the placeholder with the expanded value of
     * its name, and resumes after the closing %. Example: "50% off %productName%" first reads "
     * off " as a name, keeps it as text because it holds spaces, then expands productName, giving
     * "50% off " plus that value.
     */
    private String getOutput(String key, String input) {
        if (doLog) {
            log.info("Asked for " + key);
        }

        String ret = null;
        String test = getRawValue(key);
        if ("year".equals(key)) {
            usesYear = true;
        }
        if (test != null) {
            input = test;
        }

        String output = "";
        try {
            if (input != null) {
                int start = 0;
                int i = input.indexOf("%", start);
                if (i == -1) {
                    ret = input;
                } else {
                    int j = 0;
                    while (i != -1) {
                        j = input.indexOf("%", i + 1);
                        if (j == -1) {
                            ret = input;
                            return ret;
                        }
                        String name = input.substring(i + 1, j);
                        if (name.indexOf(" ") != -1) {
                            start = j;
                            i = j;
                            continue;
                        }
                        String value = "";
                        // An empty name (as in "%%") or one equal to the current key becomes an
                        // empty string, which blocks direct self-reference.
                        if (name.trim().length() != 0
                            && !name.trim().equals(key)) {
                            value = getOutput(name, null);
                        }
                        if (doLog) {
                            log.info("Value is " + value);
                        }
                        output += input.substring(0, i);
                        output += value;
                        input = input.substring(j + 1);
                        if (doLog) {
                            log.info("Remaining input is " + input);
                        }
                        i = input.indexOf("%");
                    }
                    if (doLog) {
                        log.info("Remaining input is " + input);
                    }
                    ret = output + input;
                }
            }
        } catch (Exception e) {
            if (doLog) {
                log.log(Level.WARNING, "Exception parsing " + input
                    + " for key " + key, e);
            }
        }
        return ret;
    }

}
