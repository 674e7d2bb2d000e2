package com.evdelix.orderlycalls.base;

import org.w3c.dom.Element;

/**
 * The contents of settings store the configuration information for service
 * instances.
 */
public class Settings {

  /**
   * The XML element these settings were read from; its "name" attribute
   * becomes the name.
   */

  Element xmlSettings = null;
  String name = "default";

  private ClassLoader classLoader;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Element getXMLSettings() {
    return xmlSettings;
  }

  public boolean setXMLSettings(Element xmlSettings) {
    this.xmlSettings = xmlSettings;
    name = xmlSettings.getAttribute("name");
    return true;
  }

  public boolean equals(Object o) {
    if (!(this.getClass().isInstance(o)))
      return false;
    Settings settings = (Settings) o;
    if (this.name.equals(settings.getName())) {
      return true;
    } else {
      return false;
    }
  }

  public int hashCode() {
    return name == null ? 0 : name.hashCode();
  }

  public String toString() {
    return "Name: " + name;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }
}
