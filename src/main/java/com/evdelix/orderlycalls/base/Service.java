package com.evdelix.orderlycalls.base;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The main superclass for the application, requiring the implementation of init
 * and shutdown methods.
 */
public abstract class Service {

  public ServiceLogger log;

  /**
   * the map which holds the service instances, keyed by settings name
   */

  static HashMap instances = new LinkedHashMap();

  /**
   * The settings associated with this service instance, from XML.
   * 
   * see also com.evdelix.orderlycalls.base.Settings
   */
  protected Settings settings;
  public static Logger staticLog = Logger.getLogger(Service.class.getName());

  static ExecutorService executorService;

  static {
    serviceInit();
  }

  public static void serviceInit() {
    if (executorService != null) {
      return;
    }
    executorService = Executors.newCachedThreadPool();
    try {
      ThreadPoolExecutor tpe = (ThreadPoolExecutor) executorService;
      tpe.setMaximumPoolSize(100000);
    } catch (Exception ex) {
      System.out.println(ex);
    }
  }

  public Service() {
    serviceInit();
    if (executorService == null) {
      serviceInit();
    }
  }

  public Service(Settings settings) {
    serviceInit();
    this.settings = settings;
    log = (ServiceLogger) ServiceLogger.getLogger(getClass().getName());
    log.setPrefix(this.getLogName());
  }

  /**
   * Returns an instance of a service, creating it if it does not already exist
   * or if reuse is not allowed.
   * 
   * @param serviceClass
   *          - the class to instantiate
   * @param settings
   *          - the settings associated with this instance
   * @param reuse
   *          - will allow reuse of an instance or not
   */
  public static Service getInstance(Class serviceClass, Settings settings,
      boolean reuse) {
    Service instance = (Service) instances.get(settings.getName());
    if (reuse && instance != null) {
      if (!instance.isRunning()) {
        instance.init();
      }
      return instance;
    }
    Object[] settingsArr = null;
    try {
      Class[] clazzArgs = { settings.getClass() };
      Constructor constructor = serviceClass.getConstructor(clazzArgs);
      settingsArr = new Object[1];
      settingsArr[0] = settings;
      instance = (Service) constructor.newInstance(settingsArr);
      instances.put(settings.getName(), instance);
      instance.init();
    } catch (Exception e) {
      String name = null;
      if (serviceClass != null)
        name = serviceClass.getName();
      if (settingsArr == null) {
        settingsArr = new Object[1];
      }
      staticLog
          .log(Level.WARNING, "Could not instantiate class " + name
              + " with args " + settingsArr[0], e);
      if (e.getCause() != null && e.getCause() != e) {
        staticLog.log(Level.WARNING, "Caused by: ", e.getCause());
      }
    }
    return instance;
  }

  /**
   * Implements the singleton style invocation.
   * 
   * @param settings
   *          - the settings associated with this instance
   * 
   */
  public static Service getInstance(Settings settings) {
    return getInstance(settings, true);
  }

  public static Service getInstance(Settings settings, boolean reuse) {
    return getInstance(Service.class, settings, reuse);
  }

  public static Service getInstanceByName(String name) {
    return (Service) instances.get(name);
  }

  /**
   * Starts the service; called by getInstance after construction and when a
   * reused instance is not running.
   */
  public abstract void init();

  /**
   * Terminate the process.
   */
  public abstract void shutdown();

  public Settings getSettings() {
    return settings;
  }

  public abstract boolean isRunning();

  public String getName() {
    return settings.getName();
  }

  public String getLogName() {
    return getClass().getSimpleName() + ":" + getName();
  }

  public static void shutdownAll() {

  }

  public static ExecutorService getExecutorService() {
    return Service.executorService;
  }

  public static void setExecutorService(ExecutorService executorService) {
    Service.executorService = executorService;
  }

  String cName = null;

  public String toString() {
    if (cName == null) {
      cName = getClass().getName();
      int i = cName.lastIndexOf(".");
      if (i != -1) {
        cName = cName.substring(i + 1);
      }
    }
    return cName + ":" + getName();
  }
}
