/*
 * Connects one account to an Asterisk manager interface and attaches queue monitors to that
 * connection. init sets up the manager client through getAndCheckManagerClient, builds the ACD
 * controller and starts a Scheduler that calls periodic. getAndCheckManagerClient shares one
 * client per host address through the OrderlyCalls service registry, and reconnects or
 * reconfigures it when it is down or the account's settings differ. createDriverACDMonitor needs
 * that connected client and controller: it builds a monitor for each queue, registers it with the
 * factory and the controller, and seeds it from the cached agent listing and a queue status
 * command. periodic purges the account when the client fails, and shutdown and purge drop the
 * controller.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.acd.caller.PrivilegedCaller;
import com.evdelix.acd.channel.Channel;
import com.evdelix.acd.factory.ACDFactory;
import com.evdelix.acd.factory.ACDManagerEvent;
import com.evdelix.acd.factory.CallerFactory;
import com.evdelix.acd.factory.ChannelFactory;
import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.acd.queue.AgentACDMonitor;
import com.evdelix.acd.queue.AsteriskAgentACDMonitor;
import com.evdelix.cdr.CDRMonitor;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.asterisk.agi.AGIConnection;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.ManagerSettings;
import com.evdelix.orderlycalls.asterisk.manager.action.ManagerResponse;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlyq.phone.io.ACDController;
import com.evdelix.orderlyq.phone.io.InboundMonitor;
import com.evdelix.orderlyq.phone.io.OutboundMonitor;
import com.evdelix.orderlyq.realtime.ActiveFactory;
import com.evdelix.orderlyq.realtime.ActiveMonitor;
import com.evdelix.phonedeployment.ExecLauncher;
import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The fields below are shared between init, monitor creation and the scheduler thread, and are
 * mostly changed under a lock on the account or on synch.
 */
@SuppressWarnings("unused")
public class AsteriskDriver extends Driver implements Schedulable {
  
  /**
   * Maps each host address to one canonical String used as a lock. Each call to getHostAddress
   * yields a new String object, so the first stored instance is reused to make every driver for
   * the same host lock the same object.
   */
  public static HashMap<String,String> clientSynchs = new HashMap<String,String>();
  boolean dirty = false;
  
  /**
   * Cached agent listing, fetched once and passed to every monitor's init. It stays null when the
   * manager version is above 2 or when no request has succeeded yet.
   */
  ManagerResponse agentResponse = null;
  
  ACDController controller;
  
  /**
   * Read only when init builds the Scheduler, so changing it afterwards has no effect on a running
   * driver.
   */
  public long periodicInterval = 20000;

  private Scheduler scheduler;

  /**
   * Set true by init and false by cancelScheduler; periodic cancels the scheduler whenever it
   * finds this false.
   */
  private boolean scheduled = false;

  /**
   * Must be assigned before the first controller is built, because getAndCheckACDController calls
   * it without a null check.
   */
  public static ControllerCreator controllerCreator;

  /**
   * Picks the command by manager version: above 2 sends nothing, above 1 sends "agent show", and 1
   * or lower sends "show agents". For example, version 2 sends "agent show" and version 3 leaves
   * agentResponse null. Once a response is cached, later calls only log it.
   */
  private void setUpAgentResponses(ManagerClient client) throws IOException {
    if (client == null) {
      log.info("Cannot set up agent responses with null client!");
      return;
    }
    if (! client.isConnected()) {
      log.info("Client is not connected!");
      return;
    }
    if (client.getManagerVersion() > 2) {
      log.info("Agents not supported.");
      return;
    }
    if (agentResponse == null) {
      if (client.getManagerVersion() > 1) {
        agentResponse = client.command("agent show", null);
      } else {
        agentResponse = client.command("show agents", null);
      }
    } else {
      log.info("Got earlier response: "+agentResponse.getFreeform().toString());
    }
  }
  
  /**
   * Set only after getAndCheckManagerClient passes all its checks, and cleared by purge.
   */
  ManagerClient client = null;
  
  /**
   * Copies the manager client's name onto the active factory; does nothing when either of them is
   * null.
   */
  private void initFactory() throws IOException {
    ActiveFactory factory = (ActiveFactory) getUnsafeActiveFactory();
    if (factory != null && getManagerClient() != null) {
      factory.setClientName(getManagerClient().getName());
    }
  }

  public ACDController getACDController() throws IOException {
    return controller;
  }

  /**
   * Returns null when the account is invalid or the client is null. Otherwise it creates the
   * controller on first use, and on every call it makes sure the controller listens on the given
   * client.
   */
  private ACDController getAndCheckACDController(
      ManagerClient client) throws IOException {
    synchronized (getSynch()) {
      if (! account.isValid()) {
        return null;
      }
      if (client == null) {
        log.info("Client is null");
        return null;
      }
      // Applied on every call, even when a controller already exists.
      client.setManagerEventClass(ACDManagerEvent.class);
      if (controller == null) {
        log.info("SAM Creating new contoller for " + account.getID() + " " + client );
        // A new controller gets the driver's channel factory and a logger for this account before
        // it is registered with the client.
        controller = controllerCreator.createController(account, client);
        log.info("Registering factory with controller");
        controller.setChannelFactory((ChannelFactory) getUnsafeFactory());
        log.info("Manager is " + controller + " logger is " + getLogger());
        controller.setLogger(
            LoggerManager.getLogger(account.getID()));
      }
      if (controller != null) {
        // Runs every time, so a controller kept across a reconnect is still registered with the
        // client it is given.
        controller.checkIsRegisteredManagerEventListener(client);
      } else {
        /* Should never happen! */
        return controller;
      }
    }
    return controller;
  }

  /**
   * getChannelByID and getCallerIDResult cast the factory to ChannelFactory, which depends on this
   * override.
   */
  @Override
  protected CallerFactory createFactory() {
    ChannelFactory factory = new ChannelFactory(super.createFactory());
    return factory;
  }
  
  public ManagerClient getManagerClient() {
    return client;
  }
  
  /**
   * Fetches the agent listing only when the re-initialised client actually connected.
   */
  private void initManagerClient(ManagerClient client) throws IOException {
    client.init();
    if (client.isConnected()) {
      setUpAgentResponses(client);
    }    
  }

/**
 * Returns null only when account is null. Otherwise it either returns a client that is connected
 * and running, with the controller and IO in place, or it throws an IOException that names the
 * failure.
 */
@SuppressWarnings("static-access")
  public ManagerClient getAndCheckManagerClient() throws IOException {
    if (account == null) {
      return null;
    }
    log.info("Getting managerClient in ExecLauncher read for " + account);
    boolean useSSL=false;
    ManagerClient mc = null;
    synchronized (account) {
      InetAddress host = account.getManagerHost();
      // Any nonzero value enables SSL.
      if (account.useSSL() == 0) {
        useSSL = false;
      } else {
        useSSL = true;
      }

      /*
       * Always look up service in OrderlyCalls to be sure that we 
       * pick up changes in settings
       */
      String clientSynch = null;
      // Short lock on the shared map, held only long enough to fetch or store the canonical lock
      // for this host.
      synchronized (clientSynchs) {
        clientSynch = (String) clientSynchs.get(host.getHostAddress().toString());
        if (clientSynch == null) {
          clientSynch = host.getHostAddress().toString();
          clientSynchs.put(host.getHostAddress().toString(), clientSynch);
        }
      }
      // Locking the canonical string means only one driver at a time looks up, creates or repairs
      // the client for a given host.
      synchronized (clientSynch) {
        mc = (ManagerClient) OrderlyCalls.getService("OrderlyQClient:" +
          host.getHostAddress());
        // The CDRMonitor listener is added only when the client is created, so a reused client
        // does not collect duplicates.
        if (mc == null) {
          log.info("Creating managerClient for " + host);
          int port = account.getManagerPort();
          String username = account.getManagerUsername();
          String password = account.getManagerPassword();
          log.info("Creating new MC "+host);
          ManagerSettings ms = new ManagerSettings();
          ms.setName("OrderlyQClient:" + host.getHostAddress());
          ms.setPort(port);
          ms.setHost(host.getHostAddress());
          ms.setUsername(username);
          ms.setPassword(password);
          ms.setTimeout(3000L);
          ms.setUseSSL(useSSL);
          mc = (ManagerClient) OrderlyCalls.createService(
                ManagerClient.class, ms);
          mc.addManagerEventListener(new CDRMonitor(Helper.dbName, account.getID()));
          // Forces the getAndCheckACDController call below to build a controller for the new
          // client instead of keeping one tied to an older client.
          controller = null;
          if (mc.isConnected()) {
            setUpAgentResponses(mc);
          }
        } else if (! mc.isConnected()) {
          log.info("Manager Client not connected");
          ManagerSettings ms = (ManagerSettings) mc.getSettings();
          int port = account.getManagerPort();
          String username = account.getManagerUsername();
          String password = account.getManagerPassword();

          try { 
            mc.shutdown("Not connected.");
            ms.setPort(port);
            ms.setUsername(username);
            ms.setPassword(password);
            ms.setUseSSL(useSSL);
            mc.setActionTimeout(3000L);
            initManagerClient(mc);
          } catch (Exception e) {
            log.info(e.getMessage());
          }
        } else {
          // A connected client is restarted only when the port differs, or when a non-null account
          // username or password differs. For example, account port 5039 against stored 5038
          // triggers a restart, while a null account username is never treated as a change.
          ManagerSettings ms = (ManagerSettings) mc.getSettings();
          int port = account.getManagerPort();
          String username = account.getManagerUsername();
          String password = account.getManagerPassword();
          if (ms == null) {
            log.warning("Null settings for " + mc);
          } else if (
               (username != null && ! username.equals(ms.getUsername()))
            || (password != null && ! password.equals(ms.getPassword()))
            || (ms.getPort() != port)
          ) {
            log.info("Manager settings have changed.");
            mc.shutdown("Dirty");
            ms.setPort(port);
            ms.setUsername(username);
            ms.setPassword(password);
            ms.setTimeout(3000L);
            initManagerClient(mc);            
          }
        }
      }
      // Checked from the most specific cause to the most general, so SSL failure is reported
      // before socket failure, and socket failure before login failure.
      if (! mc.isConnected()) {
        if (mc.isBadSSL()) {
          throw new IOException("SSL Handshake Failed.");
        } else if (! mc.wasSocketOpened()) {
          throw new IOException("Could not open socket.");
        } else {
          throw new IOException("Login failed.");
        }
      }
      if (! mc.isRunning()) {
        throw new IOException("Connection is not running.");
      }

      // Retries the agent listing when an earlier attempt, made while the client was disconnected,
      // left it unset.
      if (agentResponse == null && mc.isConnected()) {
        setUpAgentResponses(mc);
      }

      // A null result here means the account is invalid or the client was null, and it is reported
      // as an IOException.
      getAndCheckACDController(mc);
      if (controller == null) {
        throw new IOException("Null controller!");
      }
      controller.checkIsRegisteredManagerEventListener(mc);
      checkIO(mc, controller);
      log.info("Setting driver client on " + this + " to " + mc);
      this.client = mc;
      initFactory();
    }
    return mc;
  }
  
  /**
   * With no name, the listener goes straight onto the manager client.
   */
  public void registerManagerEventListener(ManagerEventListener mel) throws IOException {
    registerManagerEventListener(null, mel);
  }
  
  /**
   * A named listener is stored in the controller under that name; an unnamed one is added to the
   * client. Throws NullPointerException when the client is missing or disconnected or mel is null,
   * and IOException when there is no controller.
   */
  public void registerManagerEventListener(String name, ManagerEventListener mel) throws IOException {
    ManagerClient mc = getManagerClient();
    if (mc == null || mel == null || (! mc.isConnected())) {
      throw new NullPointerException("Tried to add listener "+mel+" to null client");
    } else {
      Helper.stack(log);
      log.info("mc is " + mc);
      if (getACDController() == null) {
        throw new IOException("Could not get controller for " + account);
      }
      log.info("Name is " + name + " Manager is " + getACDController());
      if (name != null && getACDController() != null) {
        log.info("Adding "+mel+" to acdManager:"+name);
        getACDController().put(name, mel);
      } else {
        log.info("Adding "+mel+" to client:"+mc);
        mc.addManagerEventListener(mel);        
      }
      log.info("Leaving registerManagerEventListener("+mc+","+name+","+mel+")");
    }
  }
  
  /**
   * Exceptions from getAndCheckManagerClient propagate to the caller. The early return below
   * leaves the scheduler unstarted, so periodic never runs for a driver that did not connect.
   */
  public void init(Account account) throws Exception {
    if (account == null) {
      log.warning("Cannot set up driver on null account!");
      return;
    }
    synchronized (account) {
      super.init(account);
  
      ManagerClient mc = getAndCheckManagerClient();
      log.info("Setting 2 driver client on " + this + " to " + mc);
      client = mc;
  
  
      if (client == null || (! client.isRunning()) || (! client.isConnected())) {
        log.warning("Manager client is not running/connected.");
        return;
      }
      initFactory();
      
      // A client shared between accounts keeps its own logger.
      if (account != null && ! account.hasSharedClient()) {
        client.setLogger(account.getLogger());
      }

      controller  = getAndCheckACDController(client);
      controller.checkIsRegisteredManagerEventListener(client);
      checkIO(client, controller);

      scheduled = true;
      // Created only after the client and controller are in place; this driver is passed in as the
      // Schedulable.
      scheduler = new Scheduler(log, this, periodicInterval);
      
  ExecLauncher.getInstance().read(account);      
    }
  }

  private boolean isIO(String name) {
    if ("INBOUND".equals(name) || "OUTBOUND".equals(name)) {
      return true;
    } else {
      return false;
    }
  }
  
  /**
   * The default ignores queue; a subclass can override this to supply a different monitor for
   * ordinary queues.
   */
  protected AsteriskAgentACDMonitor createAsteriskAgentACDMonitor(ACDMonitor acdMonitor, String asteriskQueueName, Queue queue) {
    return new AsteriskAgentACDMonitor(asteriskQueueName, (AgentACDMonitor) acdMonitor);
  }

  /**
   * Assumes the client and controller are already set up; otherwise registerManagerEventListener
   * throws. Every step runs under the account lock, so monitors for one account are built one at a
   * time.
   */
  @Override
  public AsteriskAgentACDMonitor createDriverACDMonitor(
      ACDMonitor acdMonitor, 
      String asteriskQueueName, 
      Queue queue 
      ) throws IOException {		
    AsteriskAgentACDMonitor driverACDMonitor;
    synchronized (account) {
      // INBOUND and OUTBOUND get IO monitors. Any other name is treated as an Asterisk queue name,
      // and its monitor also reports masqueraded agents to the account.
      if ("INBOUND".equals(asteriskQueueName)) {
        driverACDMonitor = new InboundMonitor(asteriskQueueName, (AgentACDMonitor) acdMonitor);
      } else if ("OUTBOUND".equals(asteriskQueueName)) {
        driverACDMonitor = new OutboundMonitor(asteriskQueueName, (AgentACDMonitor) acdMonitor, account.getOutboundCallerIDNameStyle());
      } else {
        driverACDMonitor = createAsteriskAgentACDMonitor(acdMonitor, asteriskQueueName, queue);    
        log.info("Setting masqAgentsDetectionListener on "+driverACDMonitor+" to "+account);
        driverACDMonitor.masqAgentsDetectionListener = account;      
      }
            
      if (driverACDMonitor != null) {
        Logger monLog = log;
        log.info(driverACDMonitor.getClass() + " setting log to " + monLog);
        driverACDMonitor.setLogger(monLog);
      }
      // The instanceof check stops a monitor that is already wrapped from being wrapped again.
      // This path reads queue.getID(), so queue must be non-null when the account has an agent
      // bar.
      if (account.hasAgentBar() > 0) {
        //add in a monitor to collect real-time agent information,
        //even if we aren't the monitor
        if (! (driverACDMonitor.getMonitor() instanceof ActiveMonitor)) {
          log.info("Creating ActiveMonitor for "+driverACDMonitor);
          driverACDMonitor.setMonitor(new ActiveMonitor(asteriskQueueName, driverACDMonitor.getMonitor(), queue.getID()));
          driverACDMonitor.setLogger(log); //move it to Driver's log
        }
      }

      // Checked only after the monitor is built, so a missing factory throws before the monitor is
      // registered anywhere.
      ACDFactory factory = (ACDFactory) getUnsafeFactory();
      if (factory == null) {
        log.severe("Null factory! Returning.");
        throw new IOException("Null factory!");
      }
      log.info("Log is " + log + " " + log.getName());
      log.info("Setting factory for " + driverACDMonitor + " to " + factory);
      driverACDMonitor.setFactory(factory);			
      log.info("Registering monitor " + driverACDMonitor + " with " + factory);
      factory.registerMonitor(driverACDMonitor);
      log.info("Registering monitor " + driverACDMonitor + " with " + factory);

      // The monitor's name is non-null, so it is stored in the controller rather than added to the
      // client.
      registerManagerEventListener(driverACDMonitor.getName(), driverACDMonitor);
      ManagerClient client = getManagerClient();
      if (client == null || (! client.isRunning()) || (! client.isConnected())) {
        throw new IOException("Client is not running/connected");
      }
      // Managers below version 2 must have the agent listing. Newer ones may lack it, as with
      // version 3, where the agent init step is simply skipped.
      if (agentResponse == null && client.getManagerVersion() < 2.0) {
        throw new IOException("No response received for show agents.");
      }
      if (agentResponse != null) {
        driverACDMonitor.init( agentResponse.getFreeform().toString() );
      } else {
        /* agents not supported */
      }
      // INBOUND and OUTBOUND are not Asterisk queues, so they are never sent a queue status
      // command and need no response.
      boolean doQueueStatus = true;
      if ("INBOUND".equals(asteriskQueueName) || "OUTBOUND".equals(asteriskQueueName)) {
        doQueueStatus = false;
      }
      ManagerResponse response = null;
      if (doQueueStatus) {
        // Versions above 1 use "queue show NAME"; version 1 and lower use "show queue NAME".
        if (client.getManagerVersion() > 1) {
          response = client.command("queue show " + asteriskQueueName, null);
        } else {
          response = client.command("show queue " + asteriskQueueName, null);					
        }
      }
      log.info("Response is " + response);
      if (doQueueStatus && response == null) {
        throw new IOException("NULL RESPONSE to show queues request for " + asteriskQueueName);
      } else if (response != null) {
        driverACDMonitor.initInterfaces( response.getFreeform().toString() );
      }
      log.info("Monitor heirarchy is " + driverACDMonitor.showMonitors());
    }
    return driverACDMonitor;
  }
  
  /**
   * Creates the controller's IO at most once, when the account enables IO and the controller has
   * none yet. Exceptions are logged rather than thrown, so callers carry on without IO.
   */
  public void checkIO(ManagerClient client, ACDController controller) {
    try {
      if (account == null || client == null || controller == null) {
        return;
      }
      synchronized (account) {
        if (account.hasIO() > 0 && ! controller.hasIO()) {
          controller.makeIO(account.getID(), account.getOutboundCallerIDNameStyle());
        }
      }
    } catch (Exception e) {
      log.log(Level.WARNING, "Exception while checking IO: ", e);
    }
  }

  /**
   * Scheduler callback. An invalid account cancels the schedule, an account being purged is
   * skipped, a healthy client ends the run, and a failed client causes account.purge.
   */
  public void periodic() {
    synchronized (synch) {
      if (account != null && ! account.isValid()) {
        cancelScheduler();
        return;
      }
      if (account.isPurging()) {
        return;
      }
      Thread.yield();
    	try {
        if (! scheduled) {
          cancelScheduler();
        }
    		if (checkClient()) {
    			return;
    		} else {
    			account.purge();
    		}
      } catch (Exception e) {
    		log.log(Level.SEVERE, "Trouble while running oneSecond", e);
    	}
    }
  }
  
  /**
   * Returns true only for a client that is both connected and running. Any other non-null client
   * is shut down before false is returned.
   */
  public boolean checkClient() {
    log.info("Checking manager client.");
    ManagerClient mc = getManagerClient();
    if (mc == null) {
      log.warning("Null manager client - returning false");
      return false;
    }
    ArrayList<ManagerEventListener> listeners = new ArrayList<ManagerEventListener>();
    if (mc == null) {
      return false;
    } else {
      if (! mc.isConnected()) {
        mc.shutdown("Failed Test Not connected");
        return false;
      } else if (! mc.isRunning()) {
        mc.shutdown("Failed Test Not running");
        return false;
      }
    }
    return true;
  }

  private void cancelScheduler() {
    if (scheduler != null) {
      scheduler.cancel();
    }
    scheduled = false;
  }

  /**
   * The driver is ready only when a connected client and a controller both exist.
   */
  public boolean isReady() {
    log.info("Client is " + client + " controller is " + controller);
    if (client == null || (! client.isConnected()))  {
      return false;
    }
    if (controller == null) {
      return false;
    }
    return true;
  }

  /**
   * The controller is removed as a listener before the client is shut down, and is then cleared.
   * The client reference itself is kept.
   */
  @Override
  public void shutdown() {
    log.warning("Shutting down driver for  " + account);
    synchronized (account) {
      ManagerClient client = getManagerClient();
      if (client != null) {
        client.removeManagerEventListener(controller);
        client.shutdown("Account");
      }
      controller = null;
    }
  }

  /**
   * Registers the shell monitor in the controller under its own name, as an IO monitor for the
   * queue. Does nothing but log when the queue, the monitor or the controller is null.
   */
  @Override
  public void prepareShellMonitor(ShellMonitor sm, Queue queue) {
    log.info("Preparing shell monitor " + sm);
    if (queue == null) {
      log.info("Queue is null!");
      return;
    }
    if (sm == null) {
      log.info("Shell monitor is null!");
      return;
    }
    if (controller == null) {
      log.warning("Could not create shell queue: null controller");
    } else {
      controller.prepareIOMonitor(sm, account.getID(), queue, queue.getName(), false);
      controller.put(sm.getName(), sm);
    }
  }

  /**
   * Caller ID number, name and channel that getCallerIDResult resolves for one AGI request.
   */
  public class CallerIDResult {
    public String callerID;
    public String callerIDName;
    public Channel channel;
  }
  /**
   * The unsafe flag picks the factory's unsafe lookup. Both lookups use the current manager client
   * and run under synch.
   */
  public Channel getChannelByID(String channelID, boolean unsafe) {
    synchronized (synch) {
      if (unsafe) {
        return ((ChannelFactory)unsafeFactory).getChannelByIDUnsafe(getManagerClient(), channelID);
      } else {
        return ((ChannelFactory)unsafeFactory).getChannelByID(getManagerClient(), channelID);
      }
    }
  }
  /**
   * Returns null when agi, the factory or the client is missing. Returns the raw AGI values with a
   * null channel when the channel lookup fails.
   */
  public CallerIDResult getCallerIDResult(AGIConnection agi) {
    CallerIDResult res=null;
    synchronized (synch) {
      if (agi == null) {
        log.info("Null AGI!");
        return null;
      }
      if (unsafeFactory == null) {
        log.info("Null Factory!");
        return null;
      }
      ManagerClient mc = getManagerClient();
      if (mc == null) {
        log.info("Null ManagerClient!");
        return null;
      }
      res = new CallerIDResult();
      // These AGI values are the defaults, which the privileged and frozen caller checks below may
      // replace.
      String fromAGICallerID = agi.getAGIProperty("agi_callerid");
      String fromAGICallerIDName = agi.getAGIProperty("agi_calleridname");
      String channelID = agi.getAGIProperty("agi_channel");
      Channel channel = ((ChannelFactory)unsafeFactory).getChannelByIDUnsafe(mc, channelID);
      res.callerID = fromAGICallerID;
      res.callerIDName = fromAGICallerIDName;
      res.channel = channel;
      log.info("From AGI "+fromAGICallerIDName+" "+fromAGICallerID+" "+channel);
      if (res.channel == null ) {
        return res;
      }
      /* find whether there is a previous sibling channel which is privileged */
      if (
            channel.getACDCaller() != null
        &&  ((PrivilegedCaller)channel.getACDCaller()).getChannel() != null
        &&  ((PrivilegedCaller)channel.getACDCaller()).getChannel() != channel) {
        log.info("Overriding "+channel+" with "+((PrivilegedCaller) channel.getACDCaller()).getChannel());
        channel = ((PrivilegedCaller) channel.getACDCaller()).getChannel();
      }
      // A frozen caller ID overrides the AGI number and name with the caller's stored ones. The
      // equals calls assume the AGI values are non-null.
      if (channel.getACDCaller() != null && channel.getACDCaller().isCallerIDFrozen()) {
        if (! fromAGICallerID.equals(channel.getACDCaller().getCallerID())) {
          log.info("Overriding Num "+res.callerID+" with "+channel.getACDCaller().getCallerID());
        }
        fromAGICallerID = channel.getACDCaller().getCallerID();
        if (! fromAGICallerIDName.equals(channel.getACDCaller().getCallerIDName())) {
          log.info("Overriding Name" + fromAGICallerIDName 
            + " with "+channel.getACDCaller().getCallerIDName());
        }
        fromAGICallerIDName = channel.getACDCaller().getCallerIDName();
      }
      res.channel = channel;
      res.callerID = fromAGICallerID;
      res.callerIDName = fromAGICallerIDName;
      return res;
    }
  }
  
  /**
   * Purges and drops the controller, then clears the client reference without shutting the client
   * down. An exception from the controller's purge is logged and still lets the client reference
   * be cleared.
   */
  public void purge() {
    log.info("Purging "+ this);
  	try {
  		if (controller != null) {
        log.info(this + " purging controller");
  			getACDController().purge();
  			controller = null;
  		}
  	} catch (Exception e) {
  		log.log(Level.WARNING, "Exception purging caller for " + this, e);
  	}
  	if (this.client != null) {
  	  client = null;
  	}
  	log.info("Done purge "+ this);
  }
  
  /**
   * Appends the account ID and account, or ":null" when the driver has no account.
   */
  public String toString() {
    String ret = super.toString();
    if (account == null) {
      return ret+":null";
    }
    return ret+":"+account.getID()+"("+account.getAccount()+")";
  }
  
}
