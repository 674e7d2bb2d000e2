/*
 * Plain settings holder: setXMLSettings copies four attributes in one pass and always reports
 * success, and toString prints everything except the password.
 */
package com.evdelix.orderlycalls.db;

import com.evdelix.orderlycalls.base.Settings;

import org.w3c.dom.Element;

/**
 * JDBC driver class, url and login of a DatabaseService, read from the driver, url, username and
 * password attributes.
 */
public class DatabaseSettings extends Settings {
    /**
     * All four stay null until they are set from XML or by a setter.
     */
    String driver, url, username, password;

    public boolean setXMLSettings(Element xmlSettings) {
        // The base class result is not checked, so parsing here never reports failure.
        super.setXMLSettings(xmlSettings);
        // A missing attribute gives an empty string, not null, as Element.getAttribute does.
        driver = xmlSettings.getAttribute("driver");
        url = xmlSettings.getAttribute("url");
        username = xmlSettings.getAttribute("username");
        password = xmlSettings.getAttribute("password");
        return true;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String toString() {
        return "Database " + super.toString() + ", driver: " + driver + ", url: " + url + ", username: " + username;
    }
}
