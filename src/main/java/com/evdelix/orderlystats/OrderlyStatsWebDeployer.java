package com.evdelix.orderlystats;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.OrderlyCallsWebDeployer;

import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

/**
 * Deploys OrderlyStats: sets the product parameters and reads the
 * <i>OrderlyStatsWrapCodes</i> and <i>OrderlyStatsLogoutCodes</i> context parameters
 * before the base deployment runs.
 */
public class OrderlyStatsWebDeployer extends OrderlyCallsWebDeployer {

   Logger log = Logger.getLogger("OrderlyStatsWebDeployer");

   public OrderlyStatsWebDeployer() {
      log.info("OrderlyStatsWebDeployer created.");
      // override params
      User.sFactory.dbName = "OrderlyStatsDB";
      Helper.productName = "OrderlyQ";
      Helper.hashBase = "HASH_BASE_PLACEHOLDER";
   }

   @Override
   public void contextInitialized(ServletContextEvent sce) {
      log.info("OrderlyStats starting deployment.");
      // base level params
      ServletContext sc = sce.getServletContext();

      // check the wrap codes param (default is false)...
      String doWrapStr = sc.getInitParameter("OrderlyStatsWrapCodes");
      if (doWrapStr != null) {
         if ("true".equals(doWrapStr.toLowerCase())) {
            Helper.doWrapCodes = true;
         }
      }
      // check the logout codes param (default is false)...
      String doLogoutStr = sc.getInitParameter("OrderlyStatsLogoutCodes");
      if (doLogoutStr != null) {
         if ("true".equals(doLogoutStr.toLowerCase())) {
            Helper.doLogoutCodes = true;
         }
      }
      super.contextInitialized(sce);
      log.info("OrderlyCalls instance: " + OrderlyCalls.getInstance());
   }
}
