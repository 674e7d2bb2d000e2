/*
 * Wraps another bundle so that a missing key returns an HTML error message instead of throwing.
 * The wrapper's own properties come from an empty stream, so key listing and every lookup are
 * passed to the wrapped bundle.
 */
package com.evdelix.formatting;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class NoExceptionResourceBundle extends PropertyResourceBundle {
    public boolean doStackTrace=true;

    ResourceBundle instance;

    public NoExceptionResourceBundle(InputStream stream) throws IOException {
	super(stream);
    }

    /**
     * The empty stream leaves the superclass with no entries, so lookups work only once instance
     * is set here.
     */
    public NoExceptionResourceBundle(ResourceBundle instance) throws IOException {
	this(new StringBufferInputStream(""));
	this.instance = instance;
    }

    @Override
    public Enumeration getKeys() {
	return instance.getKeys();
    }

    @Override
    public Object handleGetObject(String key) {
	try {
	    // getString also throws for values that are not strings, and those fall back to the
	    // message too; doStackTrace only decides whether the exception is printed.
	    return instance.getString(key);
	} catch(Exception e) {
	    if (doStackTrace) {
		e.printStackTrace();
	    }
	    return 	    "<font color='#880000'> No resource found for key "+key+" please contact Acme Communications for support</font>";
	}
    }
}
