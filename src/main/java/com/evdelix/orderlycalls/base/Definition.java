package com.evdelix.orderlycalls.base;

/**
 * Contains the tag, underlying class and settings name for a process to be
 * instantiated.
 */
public class Definition {
  String tag, className, settingsName;

  public String getClassName() {
    return className;
  }

  public void setClassName(String className) {
    this.className = className;
  }

  public String getSettingsName() {
    return settingsName;
  }

  public void setSettingsName(String settingsName) {
    this.settingsName = settingsName;
  }

  public String getTag() {
    return tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  /**
   * Constructor which takes the arguments: a specified tag, the underlying class
   * name, and the settings name.
   * 
   * @param tag
   *          - the tag of this definition
   * @param className
   *          - the class to instantiate
   * @param settingsName
   *          - the settings class name; defaults to the base Settings class
   */
  public Definition(String tag, String className, String settingsName) {
    this.tag = tag;
    this.className = className;
    this.settingsName = settingsName;
    if (this.settingsName == null || this.settingsName.equals("")) {
      this.settingsName = "com.evdelix.orderlycalls.base.Settings";
    }
  }

  /**
   * Override of toString so we can output this object for logging.
   */
  public String toString() {
    return tag + ',' + className + ',' + settingsName;
  }
}
