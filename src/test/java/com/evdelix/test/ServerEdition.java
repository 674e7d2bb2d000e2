package com.evdelix.test;

import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlyq.main.AsteriskDriver;
import com.evdelix.phonedeployment.ExecLauncher;
import com.evdelix.se.deployment.OrderlyStatsWebDeployer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

/**
 * The Server Edition started as Tomcat starts it: OrderlyStatsWebDeployer with the web.xml
 * parameters and the webapp's own OrderlyCalls config, its ActiveServer on the given port and its
 * database the given one.
 */
public class ServerEdition {
	public final OrderlyStatsWebDeployer deployer = new OrderlyStatsWebDeployer();
	public final ServletContextEvent sce;

	public ServerEdition(final int activePort, final String db) throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		params.put("OrderlyCallsConfigPath", "/WEB-INF/OrderlyStatsSE.xml");
		params.put("OrderlyCallsReuseServices", "false");
		params.put("OrderlyStatsDebug", "true");
		final String logs = Files.createTempDirectory("se-logs").toString();
		ServletContext sc = (ServletContext) Proxy.newProxyInstance(ServerEdition.class.getClassLoader(),
				new Class[] {ServletContext.class}, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				String n = m.getName();
				if (n.equals("getInitParameter")) return params.get(args[0]);
				if (n.equals("getServletContextName")) return "orderly-test";
				if (n.equals("getRealPath")) return logs;
				if (n.equals("getResourceAsStream")) {
					String xml = new String(Files.readAllBytes(Paths.get("src/main/webapp" + args[0])), "UTF-8");
					xml = xml.replace("port=\"7999\"", "port=\"" + activePort + "\"").replace("localhost/orderly\"", "localhost/" + db + "\"");
					return new ByteArrayInputStream(xml.getBytes("UTF-8"));
				}
				if (n.equals("hashCode")) return System.identityHashCode(proxy);
				if (n.equals("equals")) return proxy == args[0];
				return null;
			}
		});
		sce = new ServletContextEvent(sc);
		deployer.serverEditionInit(sce, deployer.isOrderlyQSE(), deployer.getProductName(), deployer.getHashBase(),
				deployer.getServerName(), deployer.getWebServerName(), deployer.getServerEmail(),
				deployer.getServerEmailName(), AsteriskDriver.class);
		// ExecLauncher's own test switch: read only accounts in status 'Testing' (its first read is
		// initSleep, 5 s, away), so that other accounts in the database do not count
		ExecLauncher.testing = true;
	}

	public void stop() {
		ExecLauncher.stopAll();
		Service mc = OrderlyCalls.getService("OrderlyQClient:127.0.0.1");
		if (mc != null) OrderlyCalls.removeService(mc);
		deployer.contextDestroyed(sce);
		// ExecLauncher's shutdown ends the services' shared executor: give later tests a new one
		Service.setExecutorService(null);
		Service.serviceInit();
		ExecLauncher.testing = false;
	}
}
