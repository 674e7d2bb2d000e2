/*
 * Starts and stops the web application for the server edition, and turns servlet context
 * parameters into settings held in static fields. On context start, serverEditionInit runs the
 * whole sequence: product and branding values from a resource bundle, context parameters, logging
 * levels, licence setup, the parent class's service start-up, account factory registration and
 * licence checks. Most of the shared state is static fields on Helper, Account, ExecLauncher,
 * LicenceManager and related classes, so the order of assignments decides which value wins. After
 * start-up, ExecLauncher calls postStartUp, which schedules a Daily job in the time zone of the
 * lowest-id account.
 */
package com.evdelix.se.deployment;

import com.evdelix.acd.factory.ACDFactoryHelper;
import com.evdelix.formatting.Helper;
import com.evdelix.formatting.NoExceptionResourceBundle;
import com.evdelix.formatting.OQResourceBundle;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.OrderlyCallsWebDeployer;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.AccountFactory;
import com.evdelix.orderlyq.main.AsteriskDriver;
import com.evdelix.orderlyq.main.ControllerCreator;
import com.evdelix.orderlyq.main.LoggerManager;
import com.evdelix.orderlyq.messaging.Updater;
import com.evdelix.orderlyq.phone.io.ACDController;
import com.evdelix.orderlyq.phone.io.OutboundMonitor;
import com.evdelix.orderlyq.realtime.ActiveMember;
import com.evdelix.orderlyq.realtime.ActiveMonitor;
import com.evdelix.orderlyq.realtime.ActiveWebSocket;
import com.evdelix.orderlyq.realtime.ActiveWebSocketConnection;
import com.evdelix.orderlystats.OrderlyStats;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMonitor;
import com.evdelix.phonedeployment.ExecLauncher;
import com.evdelix.phonedeployment.StartUpListener;
import com.evdelix.se.ui.LicenceManager;
import com.evdelix.thread.DeadlockListener;
import com.evdelix.thread.ThreadWarningSystem;
import com.evdelix.util.CookieHelper;
import com.evdelix.util.DatabaseObjectFactory;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

public class OrderlyStatsWebDeployer extends OrderlyCallsWebDeployer implements StartUpListener {

	/**
	 * Empty body: this listener takes no action on load; the work is done in postStartUp.
	 */
	public void onLoad(Object sc) {}

	/**
	 * Set in serverEditionInit from the parent's "db" service, and stays null if the parent
	 * start-up throws.
	 */
	public static DatabaseService ds = null;
	public static Logger log = Logger.getLogger("OrderlyStatsWebDeployer");

    /**
     * Attempts an auto-renew when the licence is unregistered or in grace and a licence email is
     * known. ExecLauncher.ready is set true on every path except when registerNow throws, because
     * that exception is swallowed before the assignment. A missing email falls to the else branch,
     * so an unregistered install with no email still becomes ready.
     */
    public static void checkLicence() {
    	try {
			boolean registered = LicenceManager.isRegistered();
    		if ((!registered || LicenceManager.isInGrace()) && (LicenceManager.getLicenceEmail()!=null)) {
    			LicenceManager.needsRenew =true;
    			log.info("Licence not valid - Attempting auto-renew.");
    			try {
    				LicenceManager.registerNow(LicenceManager.getLicenceEmail());
        			ExecLauncher.ready = true;
    			}catch(Exception e) { }
    		}else {
    			ExecLauncher.ready = true;
    		}
			log.info("Registered: "+registered);
    	}catch (Exception e) { e.printStackTrace(); }
    }

    static boolean debug = false;

    static ThreadWarningSystem tws;

    /**
     * Returns the local host name, or "exception" if the lookup fails. For an UnknownHostException
     * it tries to recover the name from the message text: the part before ": No address" is cut at
     * its last space. For example, "lookup myhost: No address" gives "myhost".
     */
    public static String getHostName() {
		String ret=null;
		try {

			InetAddress localMachine = InetAddress.getLocalHost();
			ret = localMachine.getHostName();
		} catch ( Exception uhe) {
			uhe.printStackTrace();
	    	ret = "exception";
			if (uhe instanceof UnknownHostException) {
				try {
					String message = uhe.getMessage();

					// indexOf <= 0 also skips a message that begins with ": No address", since no
					// name would come before it.
					if ((message==null) || (message.indexOf(": No address")<=0)) {
					}else {
						// get the substring prior to the No address, extract last word
						int i = message.indexOf(": No address");
						String name = message.substring(0,i);
						int j = name.lastIndexOf(" ");
						if (j != -1)
							name = name.substring((j+1));
						// An empty or literal "null" result is not returned, and the method falls
						// back to "exception".
						if ((name == null) || ("null".equals(name)) || ("".equals(name))) {
						}else {
							log.info("Extracted hostName "+name);
							return name;
						}
					}
				}catch (Exception ex2) {
					ex2.printStackTrace();
				}
			}
		}
		return ret;
	}
    /**
     * Copies the servlet context display name into Helper.webappName for the rest of the webapp to
     * use.
     */
    public void setWebappName(ServletContext sc) {
    	String webappName = sc.getServletContextName();
		log.info("Webapp name is "+webappName);
		Helper.webappName = webappName;
    }

	public static ServletContext currentSC;
    public static boolean doAlarm = false;
    /**
     * Reads the servlet context init parameters into static flags on Helper, Account,
     * ActiveMember, ActiveMonitor, OQResourceBundle and the logging classes. Boolean parameters
     * only count when they equal "true" ignoring case. Most are only switched on, never off, so a
     * flag already set elsewhere stays set.
     */
    public static void processVars(ServletContextEvent sce) {

    	ServletContext sc = sce.getServletContext();
        String debugStr = sc.getInitParameter("OrderlyStatsDebug");
    	String trackMusicStr = sc.getInitParameter("OrderlyStatsTrackMusic");
    	if ((trackMusicStr!=null) && ("true".equals(trackMusicStr.toLowerCase())))
    		Helper.trackMusic = true;

    	String hostName = getHostName();
		log.info("Host is "+hostName);

		// development machines always run in debug mode
		if (( "dev-a.example".equals(hostName.toLowerCase())   ) ||
			( "dev-b.example".equals(hostName.toLowerCase())) ||
			( "dev-c.example".equals(hostName.toLowerCase()))  ||
			( "dev-d.example".equals(hostName.toLowerCase())   )) {
			debugStr = "true";
		}

		String easyHotdesk = sc.getInitParameter("OrderlyStatsEasyHotdesk");
        if (easyHotdesk != null) {
        	easyHotdesk = easyHotdesk.toLowerCase();
        	// "on", "all", "agents" and "true" enable hotdesk for both panel and agents, and
        	// "panel" enables it for the panel only. Any other value leaves both flags unchanged.
        	if (("on".equals(easyHotdesk)) || ("all".equals(easyHotdesk)) || ("agents".equals(easyHotdesk)) || ("true".equals(easyHotdesk))) {
				Helper.easyHotdesk = true;
				Helper.easyHotdeskAgents = true;
        	}else if ("panel".equals(easyHotdesk)) {
        		Helper.easyHotdesk = true;
        	}
        }

		String keepPops = sc.getInitParameter("OrderlyStatsKeepPops");
        if ((keepPops != null) && ("true".equals(keepPops.toLowerCase())))
        	Helper.clearPopOnBlank = false;

        String doWrapStr       = sc.getInitParameter("OrderlyStatsWrapCodes");
        if ((doWrapStr != null) && ("true".equals(doWrapStr.toLowerCase()))) {
        	Account.doWrapCodes = true;
        	Helper.doWrapCodes = true;
        }

        String doLogoutStr     = sc.getInitParameter("OrderlyStatsLogoutCodes");
        if ((doLogoutStr != null) && ("true".equals(doLogoutStr.toLowerCase()))) {
        	Account.doLogoutCodes = true;
        	Helper.doLogoutCodes = true;
        }

        String doInUseStr      = sc.getInitParameter("OrderlyStatsDoInUse");
        String doAlarm      = sc.getInitParameter("OrderlyStatsAlarm");

        boolean isLocal = false;
        // debug and isLocal are set together, so the branch below picks the local settings
        // whenever debug mode applies.
        if ((debugStr != null) && ("true".equals(debugStr.toLowerCase()))) {
        	debug = true;
        	isLocal = true;
        }
        String transDebugStr = sc.getInitParameter("OrderlyStatsTrans");

		// Defaults to 2 when the parameter is absent. A value that is present but not recognised
		// gives 1, not the default 2. For example, "Trunk" lowercases to "trunk" and gives 1, and
		// "first" gives 3.
		int outboundCallerIDNameStyle = 2; //  default
		String outboundCallerIDNameStyleStr = sc.getInitParameter("OrderlyStatsOutboundCallerIDNameStyle");
		if (outboundCallerIDNameStyleStr != null) {
			outboundCallerIDNameStyleStr = outboundCallerIDNameStyleStr.toLowerCase();
			switch(outboundCallerIDNameStyleStr) {
				case "none":
					outboundCallerIDNameStyle = 0;
				break;
				case "trunk":
					outboundCallerIDNameStyle = 1;
				break;
				case "creation":
					outboundCallerIDNameStyle = 2;
				break;
				case "first":
					outboundCallerIDNameStyle = 3;
				break;
				case "firstcallerid":
					outboundCallerIDNameStyle = 4;
				break;
				case "last":
					outboundCallerIDNameStyle = 5;
				break;
				default:
					outboundCallerIDNameStyle = 1;
				break;
			}
		}

        if ((transDebugStr != null) && ("true".equals(transDebugStr.toLowerCase()))) {
        	OQResourceBundle.debug = true;
        }

        // The local branch uses INFO logging, a 5-second initial sleep and stack output. The
        // server branch picks WARNING or INFO from debug, enables new-extension handling in
        // ACDController and turns stack output off.
        if (isLocal) {
        	ActiveMember.logXML    = false;
        	ActiveMonitor.logXML   = false;
			LoggerManager.separateLogs = false;
        	ExecLauncher.initSleep = 5*1000;
			LoggerManager.setLevel(Level.INFO);
			ActiveWebSocketConnection.slog.setLevel(Level.INFO);
			ActiveWebSocketConnection.defaultLevel = Level.INFO;
        	Helper.doStack = true;
        }else { // on a server
        	ActiveMember.logXML    = false;
        	ActiveMonitor.logXML   = false; // no log
			LoggerManager.separateLogs = false;

			if (debug) {
				LoggerManager.setLevel(Level.INFO);
				ActiveWebSocketConnection.slog.setLevel(Level.INFO);
				ActiveWebSocketConnection.defaultLevel = Level.INFO;
			}else {
				LoggerManager.setLevel(Level.WARNING);
				ActiveWebSocketConnection.slog.setLevel(Level.WARNING);
				ActiveWebSocketConnection.defaultLevel = Level.WARNING;
				ActiveWebSocket.awslog.setLevel(Level.WARNING);
				OrderlyStatsACDMonitor.slog.setLevel(Level.WARNING);
			}

			ACDController.handleNewexten=true;
        	Helper.doStack = false;
        }

        // Unlike the other flags, doInUse is written both ways, so a missing or non-"true" value
        // explicitly clears it.
        if ((doInUseStr != null) && ("true".equals(doInUseStr.toLowerCase())))
        	ActiveMember.doInUse = true;
        else
        	ActiveMember.doInUse = false;

    	// Any non-empty value other than "false" (ignoring case) enables the alarm, so "yes" or
    	// "1" both turn it on.
    	if ((doAlarm != null) && (!"".equals(doAlarm)) && (!"false".equalsIgnoreCase(doAlarm))) // default false
    		ActiveMonitor.doAlarm = true;

    	OutboundMonitor.defaultOutboundCallerIDNameStyle = outboundCallerIDNameStyle;
	}
    /**
     * Instance defaults handed to serverEditionInit through the getters below.
     */
    private String productName = "OrderlyStats SE";
    private String hashBase = "HASH_BASE_PLACEHOLDER";
    private String serverName = "localhost:8079";
    private String webServerName= "localhost";
    private String serverEmail = "stats@vendor.example";
    private String serverEmailName = "OrderlyStats";
    private boolean isOrderlyQSE = false;



	@Override
	public void contextInitialized(ServletContextEvent sce) {

		// log all class path URLs
		ClassLoader cl = getClass().getClassLoader();
		// The cast requires the webapp's class loader to be a URLClassLoader, and a
		// ClassCastException here would stop the context start.
		URL[] urls = ((URLClassLoader)cl).getURLs();
		for(URL url: urls) {
			System.out.println(url.getFile());
		}


        serverEditionInit(sce, isOrderlyQSE(), getProductName(), getHashBase(), getServerName(), getWebServerName(), getServerEmail(), getServerEmailName(), AsteriskDriver.class);
	}
	/**
	 * Looks up a bundle key and returns null when the name is null, the lookup yields null, or the
	 * text contains "No resource found for". Stack traces are switched off for the lookup when the
	 * bundle is a NoExceptionResourceBundle. Afterwards they are set back to true rather than to
	 * their earlier value.
	 */
	private String keyOrNull(ResourceBundle messages, String name) {
		if (name==null) return null;

		NoExceptionResourceBundle noMessages = null;
		if (messages instanceof NoExceptionResourceBundle) {
			 noMessages = (NoExceptionResourceBundle) messages;
			noMessages.doStackTrace = false;
		}
		String msg = messages.getString(name);
		if (noMessages !=null)
			noMessages.doStackTrace = true;
		if (msg==null) return null;
		if (msg.indexOf("No resource found for")!=-1) return null;
		return msg;
	}

    /**
     * Runs the full start-up sequence, in an order that matters. Settings are gathered first, then
     * processVars runs and the fixed values are applied before LicenceManager.init. The start-up
     * listener is registered before the parent's contextInitialized. The account factory and
     * driver class are in place before checkLicence and assignLicences, and the wrap resetter is
     * scheduled last.
     */
    public void serverEditionInit(ServletContextEvent sce, boolean hasOrderlyQ,
    		String productName, String hashBase, String serverName, String webServerName,
    		String serverEmail, String serverEmailName, Class driverClass) {
        setWebappName(sce.getServletContext());

    	try {
    		File f = new File("/usr/share/orderly/install/silentinstall.sh");
			// A regular file at this path marks the install type as 1. A missing file leaves
			// installType unchanged.
			if ((f.exists()) && (!f.isDirectory())) {
				LicenceManager.installType = 1;
			}
		}catch (Exception e) {
			log.log(Level.WARNING,"Exception checking install type",e);
		}

        Helper.productName = productName;
        Helper.hashBase = hashBase;
		Helper.serverName = serverName;
		Helper.webServerName = webServerName;
		Helper.serverEmail = serverEmail;
		Helper.serverEmailName = serverEmailName;

        // These four Helper fields are then overwritten with fixed values, so the matching
        // arguments have no lasting effect here. Only serverEmail may still be replaced by the
        // bundle below.
        Helper.serverName = "localhost:8079";
		Helper.webServerName = "localhost";
		Helper.serverEmail = "stats@vendor.example";
		Helper.serverEmailName = "OrderlyStats";
		Helper.awsPath = null;
		Helper.alwaysWSS = false;
		Helper.neverWS = false;
		CookieHelper.cookieDomain = null;



		Locale l = Helper.getLocale();
		ResourceBundle messages = com.evdelix.formatting.OQResourceBundle.getOQBundle(Helper.seBundleName, l, getClass().getClassLoader());
		if (messages == null) {
			log.warning("Null messages!");
		}else {
			if (keyOrNull(messages,"productName")!=null) 		Helper.productName 			= messages.getString("productName");
			if (keyOrNull(messages,"provider")!=null) 			Helper.provider	   			= messages.getString("provider");
			if (keyOrNull(messages,"companyWebAddress")!=null) 	Helper.companyWebAddress 	= messages.getString("companyWebAddress");
			if (keyOrNull(messages,"qWebAddress")!=null) 		Helper.qWebAddress 			= messages.getString("qWebAddress");
			if (keyOrNull(messages,"qProductName")!=null) 		Helper.qProductName 		= messages.getString("qProductName");
			if (keyOrNull(messages,"statsProductName")!=null) 	Helper.statsProductName		= messages.getString("statsProductName");
			if (keyOrNull(messages,"diallerProductName")!=null)	Helper.diallerProductName	= messages.getString("diallerProductName");
			if (keyOrNull(messages,"manualFile")!=null) 		Helper.manualFile 			= messages.getString("manualFile");
			// The value "NONE" clears the email background to null instead of storing the text.
			if (keyOrNull(messages,"emailBackground")!=null)	{
				if (keyOrNull(messages,"emailBackground").equals("NONE")) 	{
					Helper.emailBackground = null;
				}else {
					Helper.emailBackground = messages.getString("emailBackground");
				}
			}
			if (keyOrNull(messages, "productPhone") != null)	Helper.productPhone = messages.getString("productPhone");
			if (keyOrNull(messages, "mailFrom") != null) 		Helper.mailFrom = messages.getString("mailFrom");
			if (keyOrNull(messages, "salesEmail") != null) 		Helper.salesEmail = messages.getString("salesEmail");
			if (keyOrNull(messages, "meta") != null) 			Helper.meta = messages.getString("meta");
			if (keyOrNull(messages, "keywords") != null) 		Helper.keywords = messages.getString("keywords");
			if (keyOrNull(messages, "serverEmail") != null) 	Helper.serverEmail = messages.getString("serverEmail");
			if (keyOrNull(messages, "supportEmail") != null) 	Helper.supportEmail = messages.getString("supportEmail");
		}

		LicenceManager.rlog("Started.");

    	Service.serviceInit();


 		LicenceManager.rlog("Done Init.");

 		ServletContext sc = sce.getServletContext();



 		long pauseOffsetMillis = 0;


 		// reset pause offset, given as hours:minutes
		String pauseOffsetStr = sc.getInitParameter("OrderlyStatsResetPause");
		// The value must be "hours:minutes". For example, "1:30" gives (1*60 + 30) * 60 * 1000 =
		// 5,400,000 ms. Without a colon, indexOf returns -1, substring throws, and nothing here
		// catches it.
		if ((pauseOffsetStr!=null) && (!"".equals(pauseOffsetStr))) {
			int i = pauseOffsetStr.indexOf(":");
			int hours = Integer.parseInt(pauseOffsetStr.substring(0, i));
			int minutes = Integer.parseInt(pauseOffsetStr.substring(i+1));
			pauseOffsetMillis = ((hours*60) + minutes) * 60 * 1000;
		}

		// neverWS is reset to false first, so only a disabling parameter value ("disabled",
		// "disable", "off", "false") turns WebSockets off.
		Helper.neverWS = false;
		String disableWSStr = sc.getInitParameter("OrderlyStatsWebSockets");
		if(disableWSStr != null) {
			disableWSStr=disableWSStr.toLowerCase();
			if ("disabled".equals(disableWSStr) || ("disable".equals(disableWSStr)) || ("off".equals(disableWSStr)) || ("false".equals(disableWSStr))) {
				log.warning("WebSocket support DISABLED in web.xml");
				Helper.neverWS = true;
			}
		}

		boolean highPerformance = false;


		// PROCESS ALL SETTINGS
		processVars(sce);

		currentSC = sc;

		Helper.statsDBName = "db";
		OrderlyStats.dbName = "db";

		ExecLauncher.testing = false;
		ExecLauncher.ready = false;
		ExecLauncher.doWarner = false;
		OrderlyStats.hasRecording = false;
		Updater.updateMatt = false;

		ACDFactoryHelper.handleLoggedOff = true; // always

			ExecLauncher.doGC = true;

		if (highPerformance) {
			ACDController.logEvents = false;
			ACDController.logSteps = false;
		}else {
			ACDController.logEvents = true;
			ACDController.logSteps = true;
		}

		if (debug) {
			ACDFactoryHelper.logAgents = true;
		}

		// Copies ActiveMember's flag so the two XML logging flags agree after processVars has set
		// them.
		ActiveMonitor.logXML   = ActiveMember.logXML;

		// Log location is resolved two directories above the webapp's real root.
		LoggerManager.logLoc = sc.getRealPath("../../logs");

		LicenceManager.init();
		LicenceManager.rlog("Done LicenceManager Init.");

		OrderlyStats.showWarnings = true;

       	tws = new ThreadWarningSystem();
        tws.addListener(new DeadlockListener());


       	// Registered before the parent start-up so ExecLauncher can call postStartUp on this
       	// instance once start-up completes.
       	ExecLauncher.startUpListener = this;


		try {
			// init database service
			super.contextInitialized(sce);

			// Reached only if the parent start-up succeeds. On failure the error is logged and
			// start-up continues with ds still null.
			ds = (DatabaseService) OrderlyCalls.getService("db");
		} catch (Exception e) {
			log.log(Level.SEVERE, "Could not start OrderlyCalls ",e);
			LicenceManager.rlog("Could not start: "+e.getClass()+" "+e.getMessage());
		}

		AccountFactory af = new AccountFactory(Account.class);
		DatabaseObjectFactory.registerDatabaseObjectFactory(Account.class, af);

    	AsteriskDriver.controllerCreator = new ControllerCreator(); // sets the generic ACDController creator

    	Account.webDeployer = this;
    	Account.driverClass = driverClass;

    	String doStateInterface = sc.getInitParameter("OrderlyStatsManagedStateInterface");
		if (doStateInterface!=null)
			doStateInterface=doStateInterface.toLowerCase();

    	// A missing, empty, "on", "yes", "true", "enabled" or "default" value gives mode 1,
    	// "memory" gives 2, and anything else gives 0.
    	if ((doStateInterface == null) || (doStateInterface.equals("")) || ("on".equals(doStateInterface)) || ("yes".equals(doStateInterface)) || ("true".equals(doStateInterface)) || ("enabled".equals(doStateInterface)) || ("default".equals(doStateInterface))) {
    		Account.doStateInterface = 1;
    	}else if ((doStateInterface != null) && ("memory".equals(doStateInterface))) {
    		Account.doStateInterface = 2;
    	}else {
    		Account.doStateInterface = 0;
    	}

    	checkLicence();

    	LicenceManager.assignLicences();
    	LicenceManager.rlog("End of context init.");

		log.info("Pause Offset Millis "+pauseOffsetMillis);
    	// A zero offset (no parameter) schedules nothing. Otherwise the wrap resetter is scheduled
    	// on account 1 only.
    	if (pauseOffsetMillis != 0) {
	    	Account account = Account.get(1);
	    	if (account != null)
	    		account.scheduleWrapResetter(pauseOffsetMillis);
	    	else
	    		log.info("Account is null");
    	}
	}


	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// tws is created in serverEditionInit, so this must follow a context start or stop() is
		// called on null.
		tws.stop();
		tws = null;
		super.contextDestroyed(sce);
	}

	/**
	 * Called by ExecLauncher after start-up.
	 */
	@Override
	public void postStartUp() {
		log.info("Post-start-up called.");

		Account account = null;
		// Selects the account with the smallest id through an SQL condition. If none is found, it
		// falls back to the account with id 1.
		Collection<Account> accounts = Account.getMany(" id=(select min(id) from account) ");
		if ((accounts==null) || (accounts.size() == 0)) {
			log.warning("No minimum id'd account found");
			account = (Account) Account.get(1);

		}else {
			account = accounts.iterator().next();
		}
		if (account == null) {
			log.warning("No account found.");
		} else {
			// The daily job runs in the chosen account's time zone. If there is no account, no job
			// is scheduled.
			Daily daily = new Daily();
			daily.schedule(account.getTimeZone());
		}
	}

	public String getProductName() {
		return productName;
	}
	public boolean isOrderlyQSE() {
		return isOrderlyQSE;
	}
	public String getHashBase() {
		return hashBase;
	}
	public String getServerName() {
		return serverName;
	}
	public String getWebServerName() {
		return webServerName;
	}
	public String getServerEmail() {
		return serverEmail;
	}
	public String getServerEmailName() {
		return serverEmailName;
	}

}
