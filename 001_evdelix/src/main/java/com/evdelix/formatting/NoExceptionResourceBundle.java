/*
 * Wraps another ResourceBundle so that a missing key returns a red HTML notice instead of
 * throwing. The empty stream given to the superclass leaves its own table empty, so key listing
 * and every lookup go to the wrapped bundle.
 */
package com.evdelix.formatting;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringBufferInputStream;
import java.util.Enumeration;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class NoExceptionResourceBundle extends PropertyResourceBundle {

    ResourceBundle instance;

    public NoExceptionResourceBundle(InputStream stream) throws IOException {
        super(stream);
    }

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
            return instance.getString(key);
        } catch (Exception e) {
            // The failure is printed to standard error, and the notice text is returned in place
            // of the message.
            e.printStackTrace();
            return "<font color='#880000'> No resource found for key " + key + " please contact Example Ltd for support</font>";
        }
    }
}
