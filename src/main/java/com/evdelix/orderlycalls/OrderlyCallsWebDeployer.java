/*
 * A servlet context listener that builds the OrderlyCalls services when a web application starts
 * and removes them when it stops. On start it reads the OrderlyCallsConfigPath and
 * OrderlyCallsReuseServices init parameters and opens the configuration as a web resource. It then
 * registers the servlet context and initialises from that stream with this class's loader, keeping
 * the returned services. On stop, unless reuse is on, it shuts down and unregisters each of those
 * services.
 */
package com.evdelix.orderlycalls;

import com.evdelix.orderlycalls.base.Service;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class OrderlyCallsWebDeployer implements ServletContextListener {

  static Logger log = Logger.getLogger("com.evdelix.orderlycalls.OrderlyCallsWebDeployer");

  private boolean running = false;

  String overrideConfigPathStr = null;

  /**
   * This stays null if start-up fails, so contextDestroyed then removes nothing.
   */
  Service[] generated;

  public void contextInitialized(ServletContextEvent sce) {
    running = true;
    StringBuffer logoSB = new StringBuffer("\n");
    String[] logo = OrderlyCalls.getLogo();
    for (int i=0;i<logo.length;i++) { logoSB.append(logo[i]); logoSB.append("\n"); }
    log.info(logoSB + "OrderlyCalls (for Servlets) 1.0.1");
    ServletContext context = sce.getServletContext();

   try {
      String reuseStr = context.getInitParameter("OrderlyCallsReuseServices");
      String configStr = context.getInitParameter("OrderlyCallsConfigPath");
      // parseBoolean is true only for "true" in any case; a missing parameter gives false.
      boolean reuse = Boolean.parseBoolean (reuseStr);

      log.info("Gettting config file: " + configStr);

      // The path is resolved against the web application root, so it must start with "/".
      InputStream configIS = context.getResourceAsStream(configStr);
      log.info("Got input stream: " + configIS);
      if (configIS == null) {
	throw new IOException("Could not open " + configStr);
      }
      // The context is stored before init so services can look it up by name while they are being
      // created.
      OrderlyCalls.setServletContext(context);
      // This class's loader lets service and settings classes be found inside the web application.
      generated = OrderlyCalls.init(configIS, this.getClass().getClassLoader(), reuse);
      configIS.close();
    } catch (Exception e) {
      log.log(Level.SEVERE, "Failed to initialize OrderlyCalls services from OrderlyCallsConfigPath", e);
    }
  }

  public void contextDestroyed(ServletContextEvent sce) {
    log.info("Destroyed Context: " + sce);
    running = false;

    ServletContext context = sce.getServletContext();

    try {
      String reuseStr = context.getInitParameter("OrderlyCallsReuseServices");
      context.getInitParameter("OrderlyCallsConfigPath");
      boolean reuse = Boolean.parseBoolean (reuseStr);
      // With reuse on, the services stay running and registered for a later context that uses the
      // same names.
      if (!reuse && generated != null) {
	for (int i = 0; i < generated.length; i++) {
	  OrderlyCalls.removeService(generated[i]);
	}
      }
    } catch (Exception e) {
      log.log(Level.SEVERE, "Error while shutting down context", e);
    }
  }

  public boolean isRunning() { return running; }

  public void setRunning(boolean running) { this.running = running; }
}
