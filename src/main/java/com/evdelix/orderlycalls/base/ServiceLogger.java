/*
 * Logger that forwards to a wrapped Logger while replacing each record's source class name with a
 * per-service prefix. Each static factory wraps the matching standard Logger lookup in a new
 * ServiceLogger, so two calls with one name give distinct wrappers over one underlying logger.
 * Handler, filter, level, parent and bundle calls go to the wrapped logger, and the level checks
 * inherited from Logger consult isLoggable, which here asks the wrapped logger.
 */
package com.evdelix.orderlycalls.base;

import java.util.ResourceBundle;
import java.util.logging.Filter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class ServiceLogger extends Logger {

  Logger log;
  String prefix;

  public ServiceLogger(Logger log) {
    // The superclass gets the same name and bundle name, but this instance is built directly and
    // is not registered with the LogManager.
    super(log.getName(), log.getResourceBundleName());
    this.log = log;
  }

  public void addHandler(Handler handler) {
    log.addHandler(handler);
  }

  /**
   * Returns this so a call can be chained onto a factory result, as the Service constructor does
   * with getLogName().
   */
  public ServiceLogger setPrefix(String prefix) {
    this.prefix = prefix;
    return this;
  }

  public static Logger getAnonymousLogger() {
    return new ServiceLogger(Logger.getAnonymousLogger());
  }

  public static Logger getAnonymousLogger(String resourceBundleName) {
    return new ServiceLogger(Logger.getAnonymousLogger(resourceBundleName));
  }

  public Filter getFilter() {
    return log.getFilter();
  }

  public Handler[] getHandlers() {
    return log.getHandlers();
  }

  public Level getLevel() {
    return log.getLevel();
  }

  public static Logger getLogger(String name) {
    return new ServiceLogger(Logger.getLogger(name));
  }

  public static Logger getLogger(String name, String resourceBundleName) {
    return new ServiceLogger(Logger.getLogger(name, resourceBundleName));
  }

  public String getName() {
    return log.getName();
  }

  public Logger getParent() {
    return log.getParent();
  }

  public ResourceBundle getResourceBundle() {
    return log.getResourceBundle();
  }

  public String getResourceBundleName() {
    return log.getResourceBundleName();
  }

  public boolean getUseParentHandlers() {
    return log.getUseParentHandlers();
  }

  public boolean isLoggable(Level level) {
    return log.isLoggable(level);
  }

  public void log(LogRecord record) {
    record.getSourceClassName();
    // Until setPrefix is called, prefix is null, so records are passed on with a null source class
    // name.
    record.setSourceClassName(prefix);
    record.setMessage(record.getMessage());
    log.log(record);
  }

  public void removeHandler(Handler handler) {
    log.removeHandler(handler);
  }

  public void setFilter(Filter newFilter) {
    log.setFilter(newFilter);
  }

  public void setLevel(Level newLevel) {
    log.setLevel(newLevel);
  }

  public void setParent(Logger parent) {
    log.setParent(parent);
  }

  public void setUseParentHandlers(boolean useParentHandlers) {
    log.setUseParentHandlers(useParentHandlers);
  }

}
