/*
 * Speaks the Asterisk manager protocol over the socket connection of the login client base class.
 * One reader thread (run) turns the incoming lines into responses and events through receive().
 * Responses go to waiting send() callers in strict first-in, first-out order through the shared
 * pendingActions list. Events go to a dispatcher, created on demand, that queues them and passes
 * them to the registered listeners on an executor thread. A Pinger thread probes the link every 30
 * seconds, and shutdown latches for a rest period and emits a Disconnected event, after which the
 * dispatcher purges the listener set so a later init rebuilds it from settings.
 */
package com.evdelix.orderlycalls.asterisk.manager;

import com.evdelix.orderlycalls.asterisk.manager.action.ManagerAction;
import com.evdelix.orderlycalls.asterisk.manager.action.ManagerResponse;
import com.evdelix.orderlycalls.asterisk.manager.action.UncaughtResponseListener;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlycalls.base.Message;
import com.evdelix.orderlycalls.base.Pair;
import com.evdelix.orderlycalls.base.Purgeable;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.io.ClientSettings;
import com.evdelix.orderlycalls.io.LoginClient;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

/** This object implements the Asterisk Management Protocol.
  <p>
  Actions are sent with {@link #send(ManagerAction)} or the helper methods of this
  class, which wait for the matching response. Events are passed to the registered
  {@link ManagerEventListener}s.
  <p>

TYPICAL USAGE

1) get an instance of settings suitable for your login information:
<pre>
  ManagerSettings settings = new ManagerSettings();
  settings.setUsername("manager");
  settings.setPassword("secretword");
  settings.setHost("example.com");
  settings.setPort(5038);
  ManagerClient client = ManagerClient.getInstance(settings);
</pre>

  2) you can access all the manager methods
<pre>
  client.redirect(<i>channel, extraChannel, exten, context, priority</i>);
  ...etc.
</pre>

  3) listen to the events you are interested in by implementing the {@link ManagerEventListener}
     interface.
<pre>
  public ExampleListener implements ManagerEventListener...  
  {
     ..
     public void handleManagerEvent(ManagerEvent event) throws Exception
     {
        if ("Hangup".equals(event.getType()))
        {
           ..do stuff!!
        }
     }
     ..
  }
</pre>
  
  4) Then add the listener to the client.
 <pre>
     client.addManagerEventListener(new ExampleListener());  
  </pre>
  */
 public class ManagerClient extends LoginClient implements Runnable, Purgeable
{
   /**
    * Milliseconds to hold each event before it enters the dispatch queue; 0 queues at once, any
    * other value routes events through a Timer in putEvent.
    */
   long delay = 0;
   long lastWhen;
   /**
    * Lines skipped by receive because no message was open; counted across calls and reset only
    * when it reaches maxIgnores, at which point the connection is treated as failed.
    */
   int ignoreCount = 0;

   /**
    * Shared by all clients: the number of ignored lines that makes receive throw.
    */
   static int maxIgnores = 10;

   /**
    * Version text cached by getAsteriskVersion after a successful parse; cleared by clean so a new
    * connection asks again.
    */
   String fullAsteriskVersion = null;

   /**
    * Integer slot held for callers through getUserInt and setUserInt; nothing in this class reads
    * it.
    */
   int userInt = -1;

   /**
    * When true the Pinger skips its probe while reads are recent, and accepts a missing pong if
    * something was read meanwhile.
    */
   static boolean lazyPings = true;

   /**
    * Time of the last non-null line read by this client, -1 before any read.
    */
   long lastRead = -1;

   /**
    * A line already read that opens the next message; receive uses it before reading again, so a
    * message that follows another without a blank line keeps its first line.
    */
   String savedLine = null;

   /**
    * When true the dispatcher pauses 100 ms before handing each event to listeners.
    */
   boolean doSleep = false;

   static ManagerClient defaultInstance;


  /** Creates a client for the given settings.
    @param settings the connection and login settings
   */
  
   public ManagerClient(ManagerSettings settings)
  {
     // Logs a stack trace at INFO through stack() so each construction can be traced to its
     // caller.
     super(settings);
         
     log.info("Created " + this + ":" + this.hashCode());
         
     stack();
   }


   public static ManagerClient getInstance(ManagerSettings settings)
   {
      // Reuse defaults to true; whether an existing client is returned is decided by the base
      // getInstance.
      return getInstance(settings, true);
   }

   public static ManagerClient getInstance(ManagerSettings settings, boolean reuse)
   {
          // The base registry is asked for ManagerClient.class, which is what makes the cast hold.
          return (ManagerClient) getInstance(ManagerClient.class, settings, reuse);
   }

   public ManagerEventDispatcher getDispatcher()
   {
      // Null until the first event arrives and again after purge; handleEvent recreates it on
      // demand.
      return dispatcher;
   }

   public static ManagerClient getInstance(String name)
   {
      // The cast throws ClassCastException if the service registered under that name is not a
      // ManagerClient.
      return (ManagerClient) Service.getInstanceByName(name);
   }

   /**
    * Latch set by shutdown; together with lastShutdown it blocks init, sends and new listeners for
    * shutdownRest milliseconds.
    */
   boolean shuttingDownCache = false;

   long lastShutdown = -1;

   /**
    * Length of the shutdown latch in milliseconds, 17 seconds.
    */
   long shutdownRest = 17000;

   public boolean shuttingDown()
   {

      // Fast path: no shutdown recorded since the latch last expired.
      if (!shuttingDownCache)
      {
         return false;
      }
      else
      {
         // The latch clears lazily on the first check after the rest period: after a shutdown at
         // t=0, a call at t=5000 returns true, while a call at t=18000 resets the flag and returns
         // false, so the client can be initialized again.
         if (System.currentTimeMillis() - lastShutdown > shutdownRest)
         {
            shuttingDownCache = false;
            return false;
         }
         else
         {
            return true;
         }
      }
   }

   public void init()
   {
      /** Refuse to initialize while shutting down.
       */
      if (shuttingDown())
      {
         throw new IllegalStateException("Shutting down.");
      }

      log.info("Event Listeners: " + eventListeners);

      // An empty set means first start or a purge after a disconnect; only then are listener
      // classes from the settings instantiated, and a non-empty set is kept as it is without
      // adding the configured classes.
      if (eventListeners == null || eventListeners.size() == 0)
      {
         eventListeners = new CopyOnWriteArraySet<ManagerEventListener>();
         ArrayList listenerSettings = ((ManagerSettings) settings).getManagerEventListenerSettings();

         Iterator it = listenerSettings.iterator();

         while (it.hasNext())
         {
            ManagerSettings.ManagerEventListenerSettings mels = (ManagerSettings.ManagerEventListenerSettings) it.next();
            log.info("Instantiating for "+mels);
            if (mels == null)
            {
               log.info("mels is null!");
               continue;
            }
            // Each listener class needs an accessible no-argument constructor; a failure is logged
            // and skipped so one bad class does not stop the others or the connection.
            Class listenerClass = mels.getListenerClass();

            try
            {
               ManagerEventListener mel = (ManagerEventListener) listenerClass.newInstance();
               addManagerEventListener(mel);
            }
            catch (Exception e)
            {
               log.warning(this+" Could not instantiate listener " + listenerClass.getName() + ": " + e.getMessage());
            }
         }
      }

      // Listeners are already in place when the base init runs.
      super.init();

      // Registers this client under the remote address of its connection; a later client for the
      // same address replaces the entry, and shutdown removes it.
      synchronized (instancesByInetAddress)
      {
         if (connection != null)
         {
            instancesByInetAddress.put(connection.getInetAddress(), this);
         }
      }

   }
   /**
    * Remote address to client map in insertion order; writes lock on the map itself.
    */
   static LinkedHashMap instancesByInetAddress = new LinkedHashMap();

   public static ManagerClient getByInetAddress(InetAddress address)
   {
      synchronized (instancesByInetAddress)
      {
         return (ManagerClient) instancesByInetAddress.get(address);
      }
   }
   /**
    * Replaceable through setLogger; the inner dispatcher, pinger and cleaner log through it too.
    */
   public Logger log = Logger.getLogger("com.evdelix.orderlycalls.manager.ManagerClient");

   public Set getEventListeners()
   {
      return eventListeners;
   }

    /**
     * Refused with an IOException during the shutdown latch. The set is copy-on-write, so a
     * dispatcher iterating it at the same moment keeps its old snapshot and the new listener only
     * gets later events.
     */
    public void addManagerEventListener(ManagerEventListener mel) throws IOException
  {
     if (shuttingDown())
     {
        throw new IOException(this + " Shutting down");
     }
     log.info(this + " Adding manager event listener " + mel + " to client " + this + ":" + this.hashCode());
     stack();

     // Duplicates, judged by equals, are logged and not added again.
     if (!eventListeners.contains(mel))
     {
        eventListeners.add(mel);

        if (dispatcher != null)
        {
           dirtyListeners = true;
        }
     }
     else
     {
        log.info(this+":"+this.hashCode()  +" already contains " + mel);
     }
  }

   public void debug()
   {
      System.err.println("Debugging " + this);
      System.err.println("Event Listeners: " + eventListeners);
      System.err.println("Dispatcher: " + dispatcher);
   }

  /**
   * Takes effect for events dispatched after it; an iteration already in progress keeps its
   * snapshot, and removing an absent listener leaves the set unchanged.
   */
  public void removeManagerEventListener(ManagerEventListener mel) 
  { 
     log.info(this+" Removing Event Listener: "+mel+" from client " + this);
     log.info(this+" Before remove: "+eventListeners); 
     eventListeners.remove(mel); 
     log.info(this+" After remove: "+eventListeners); 

     if (dispatcher != null)
     {
        dirtyListeners = true;
     }
  }

  private void handleEvent(ManagerEvent message) throws Exception
  {
     // Created on demand, so the first event after construction or after purge starts a new
     // dispatcher with an empty queue and its own loop.
     if (dispatcher == null)
     {
        dispatcher = new ManagerEventDispatcher();
     }
     dispatcher.dispatch(message);
  }

   /**
    * Shared by all clients: runs dispatcher loops and asynchronous listener calls.
    */
   public static ExecutorService es = Service.getExecutorService();

  /** This class is the worker - it gets events off the dispatch queue and sends them
   *  to the listener.
   * <p>
   *
   * If it gets a null from the queue, this means the manager connection went away, so
   * it sends a Disconnected event through the pipeline (if not already done) and terminates.
   */

   class ManagerEventDispatcher implements Runnable
   {
      /**
       * Dispatcher: dispatch() is called from the reader thread and only enqueues, while run()
       * executes once on the shared executor as the only consumer. With synchronous true,
       * listeners run one after another on that thread, which keeps event order. With false, each
       * listener call goes to a pooled ListenerCaller on the executor, so order across events and
       * listeners is not kept.
       */
      boolean synchronous = true;

      public boolean isSynchronous()
      {
         return synchronous;
      }

      public void setSynchronous(boolean synchronous)
      {
         this.synchronous = synchronous;
      }

     /**
      * Idle ListenerCaller objects kept for reuse; guarded by its own monitor because callers
      * return themselves from executor threads.
      */
     LinkedList callerPool = new LinkedList();

      /**
       * Unbounded queue between the reader and the dispatcher loop; its size is held in check by
       * the maxEvents test in dispatch.
       */
      BlockingQueue eventQueue = new LinkedBlockingQueue();

      /**
       * Set by the first dispatch so the loop is submitted once, and cleared when the loop ends.
       */
      boolean dispatcherRunning;
      Timer timer;

      public synchronized void dispatch(ManagerEvent event) throws Exception
      {
         // The event is tied to this client before any listener sees it.
         event.setClient(ManagerClient.this);
         // The consumer loop starts with the first event; if the executor rejects the task, the
         // error is logged with the pool sizes and rethrown to handleEvent.
         if (!dispatcherRunning)
         {
            dispatcherRunning = true;

            try
            {
               es.execute(this);
            }
            catch (Exception e)
            {
               log.log(Level.WARNING, "Error while dispatching: ", e);
               ThreadPoolExecutor tpe = (ThreadPoolExecutor) es;

               if (tpe != null)
               {
                  log.warning("TPE: " + tpe + " " + tpe.getActiveCount() + " " + tpe.getCorePoolSize() + " " + tpe.getMaximumPoolSize() + " " + tpe.getPoolSize());
               }

               throw e;
            }
         }
         try
         {
            // Flood guard: with more than maxEvents events waiting (30000 by default), the whole
            // backlog is dropped by swapping in a new queue, and the current event is rejected
            // with an IOException.
            if (eventQueue.size() > maxEvents)
            {
               eventQueue = new LinkedBlockingQueue();
               throw new IOException("FLOOD Queue over size: " + eventQueue);
            }

            putEvent(event);
         }
         catch (Exception e)
         {
            log.log(Level.SEVERE, "Could not queue event " + event, e);
            throw e;
         }
      }

      /**
       * Timer task that puts one delayed event on the queue when its time comes; a failure to
       * enqueue is dropped silently.
       */
      class DelayTask extends TimerTask
      {
         public void run()
         {
            try
            {
               eventQueue.put(event);
            }
            catch (Exception e)
            {
            }
         }

         ManagerEvent event;

         public DelayTask(ManagerEvent e)
         {
            this.event = e;
         }
      }

      /**
       * Latest time handed to the Timer, kept so scheduled times strictly increase.
       */
      long lastScheduled = -1;

      void putEvent(ManagerEvent event) throws InterruptedException
      {

         // Zero delay skips the Timer entirely.
         if (delay == 0)
         {
            eventQueue.put(event);
            return;
         }

         if (timer == null)
         {
            timer = new Timer();
         }

         long when = System.currentTimeMillis() + delay;

         // Keeps order for events that arrive in the same millisecond: with delay 500 and two
         // events at t=1000, the first is scheduled for 1500 and the second for 1501, and the
         // Timer's single background thread runs them in that order.
         if (when <= lastScheduled)
         {
            when = lastScheduled + 1;
         }

         lastScheduled = when;

         timer.schedule(new DelayTask(event), new Date(when));
      }

      /**
       * Iterates a snapshot of the copy-on-write listener set; in synchronous mode a listener
       * exception is logged and the remaining listeners still receive the event.
       */
      protected void dispatchEvent(ManagerEvent event)
      {
         Iterator i = eventListeners.iterator();

         while (i.hasNext())
         {
            ManagerEventListener mel = (ManagerEventListener) i.next();

            if (synchronous)
            {
               try
               {
                  mel.handleManagerEvent(event);
               }
               catch (Exception e)
               {
                  log.log(Level.WARNING, "Error while handling event " + event + " with listener " + mel, e);
               }
            }
            else
            {
               ListenerCaller lc = getCaller(this);
               lc.call(mel, event);
            }
         }
      }

      public void run()
      {
         // Set again here as well, so the loop runs even if it is started without going through
         // dispatch.
         dispatcherRunning = true;
         log.info("Dispatcher thread for " + ManagerClient.this + " starting.");

         boolean gotDisconnected = false;

         while (dispatcherRunning)
         {
            try
            {
               ManagerEvent event = null;

               try
               {
                  // Blocks until an event arrives. LinkedBlockingQueue never returns null, so
                  // event stays null only when take throws; if the loop is still meant to run,
                  // that null ends it below.
                  event = (ManagerEvent) eventQueue.take();
               }
               catch (Exception e)
               {
                  log.log(Level.WARNING, "Error while taking event!", e);

                  if (!dispatcherRunning)
                  {
                     break;
                  }
               }

               if (event != null)
               {
                  try
                  {
                     if (doSleep)
                     {
                        Thread.sleep(100);
                     }
                     dispatchEvent(event);
                  }
                  catch (Exception e)
                  {
                     log.log(Level.WARNING, "Error while dispatching event:", e);
                  }

                  // Disconnected is the last event a dispatcher delivers: after it the loop ends
                  // and the client is purged.
                  if (event != null && "Disconnected".equals(event.getType()))
                  {
                     log.info("Received disconnected - terminating thread.");
                     gotDisconnected = true;
                     dispatcherRunning = false;
                  }
               }
               else
               {
                  log.info("Dispatcher got null event! Terminating.");
                  break;
               }
            }
            catch (Exception ex)
            {
               log.log(Level.WARNING, "Error while dispatching event:", ex);
               continue;

            }
         }


         log.log(Level.WARNING, "Dispatcher event thread terminating: " + ManagerClient.this + " " + eventQueue.isEmpty() + " " + dispatcherRunning);

         dispatcherRunning = false;

         // Listeners always see one Disconnected before the dispatcher ends, even when the loop
         // stopped for another reason; it is built from a one-pair message with managerEventClass.
         if (!gotDisconnected)
         {
            log.log(Level.WARNING, "No Disconnected received - sending.");
            Message dmessage = new Message();
            dmessage.addPair("Event", "Disconnected");
            ManagerEvent devent = null;

            try
            {
               devent = (ManagerEvent) managerEventClass.newInstance();
            }
            catch (Exception iae)
            {
               log.log(Level.SEVERE, "Could not instantiate " + managerEventClass, iae);
            }

            if (devent != null)
            {
               devent.fromMessage(dmessage);
               dispatchEvent(devent);
            }
         }

         if (dispatcher != null)
         {
            dirtyListeners = true;
         }


         // Drops anything still queued and purges the client, which clears its dispatcher
         // reference and its listener set; any later event starts a new dispatcher through
         // handleEvent.
         if (timer != null)
         {
            timer.cancel();
         }
         eventQueue.clear();
         eventQueue = null;
         ManagerClient.this.purge();

      }

      /**
       * Takes an idle caller from the pool or creates one bound to the given dispatcher, so the
       * pool grows to the largest number of listener calls in flight at one time.
       */
      private ListenerCaller getCaller(ManagerEventDispatcher med)
      {
         ListenerCaller lc = null;

         synchronized (callerPool)
         {
            if (callerPool.size() > 0)
            {
               lc = (ListenerCaller) callerPool.removeFirst();
            }
         }

         if (lc == null)
         {
            lc = med.new ListenerCaller();
         }

         return lc;
      }

      private void freeCaller(ListenerCaller lc)
      {
         synchronized (callerPool)
         {
            callerPool.add(lc);
         }
      }

      /**
       * Carries one listener and one event for a single asynchronous call; call sets both fields
       * just before submitting, and the object returns to the pool only after the listener has
       * finished, so it is not handed out again mid-call.
       */
      class ListenerCaller implements Runnable
      {
         ManagerEventListener mel;

         ManagerEvent event;

         public void call(ManagerEventListener mel, ManagerEvent event)
         {
            this.mel = mel;
            this.event = event;
            es.execute(this);
         }

         public void run()
         {
            try
            {
               mel.handleManagerEvent(event);
            }
            catch (Exception e)
            {
               log.log(Level.WARNING, "Error while handling event: ", e);
            }
            // Reached even when the listener threw, because that exception is caught above.
            freeCaller(this);
         }
      }

      public ManagerClient getClient()
      {
         return ManagerClient.this;
      }
   }

  /**
   * Liveness probe started by run. Every 30 s it skips if lastRead falls within actionTimeout;
   * otherwise it sends Ping through send, which blocks for up to actionTimeout. No response and no
   * recent read mark the client disconnected and shut it down. An interrupt from shutdown breaks
   * the sleep, and with running false the exception goes unlogged and the loop exits.
   */
  class Pinger extends Thread
  {
       public void run()
       {
           while (ManagerClient.this.running)
           {
               try
               {
                   Thread.sleep(30000);                   

                   /** If we have read anything within the action timeout,
                     we skip the ping request.
                    */

                   if (lazyPings && System.currentTimeMillis() - lastRead < actionTimeout)
                   {
                      log.info(ManagerClient.this + " skipping ping, last read " + (System.currentTimeMillis() - lastRead));
                      continue;
                   }

                    // Reset before the probe; readLine sets it again when a pong line arrives, and
                    // any response to the Ping sets it below.
                    ponged = false;
                    ManagerResponse response = ping();
                    if (response != null)
                    {
                        ponged = true;
                    }
                    else
                    {
                      /** No response, but a recent read shows the connection is alive.
                       */

                       if (lazyPings && System.currentTimeMillis() - lastRead < actionTimeout)                       
                       {
                          log.warning("No Pong received but last read " + (System.currentTimeMillis() - lastRead));
                          ponged = true;
                       }
                    }

                    if (!ponged)
                    {
                        log.warning(ManagerClient.this + " No Pong received! Shutting down.");
                        setConnected(false);
                        shutdown("No Pong");
                    }
                }
                catch (Exception e)
                {
                   if (running)
                   {
                      log.log(Level.WARNING, "Pinger exited early.", e);
                   }
               }
           }
       }
   }

    /**
     * Created and started by run; interrupted by shutdown.
     */
    Pinger pinger;

    public int getMaxEvents()
    {
        return maxEvents;
    }

    public void setMaxEvents(int maxEvents)
    {
        this.maxEvents = maxEvents;
    }

    /**
     * Queue length above which dispatch drops the backlog.
     */
    int maxEvents = 30000;


  
  /**
   * Written both by the Pinger and by the reader thread in readLine, hence volatile.
   */
  volatile boolean ponged = false;

  
  /**
   * Actions sent and not yet answered, timed out or not, in the order they were written, guarded
   * by its own monitor.
   * The reader pairs each response with the first entry, so matching depends on the server
   * answering in sending order, not on ActionID.
   */
  ArrayList pendingActions = new ArrayList();

  ArrayList pendingEvents = new ArrayList();

  ArrayList pendingResponses = new ArrayList();
  
   
  ManagerEventDispatcher dispatcher;   

  /**
   * Copy-on-write so listeners can be added or removed while the dispatcher iterates; purge swaps
   * in a new empty set.
   */
  CopyOnWriteArraySet<ManagerEventListener> eventListeners = new CopyOnWriteArraySet<ManagerEventListener>();

  private boolean dirtyListeners = false;

   /**
   ActionID added to actions sent without one; null adds none.
    */

   private String defaultActionID = "OrderlyCalls";

   /**
    * Instantiated through its no-argument constructor for every parsed event and for the
    * Disconnected events built here; must be a ManagerEvent.
    */
   private Class managerEventClass = ManagerEvent.class;     

   /**
    * Receives responses that arrive while no action is pending; may be null.
    */
   UncaughtResponseListener uncaught = null;

  /**
   * Previous message, kept only to give context when an unrecognized message is logged.
   */
  Message lastMessage = null;

  /**
   * Reader loop on its own thread, the only reader of the socket input. It starts the Pinger, then
   * parses and routes one message at a time. It ends when receive returns null after an error or
   * when something throws, and always finishes by calling shutdown with the cause.
   */
  public void run()
  {
     log.info(this + " Starting Message Queue");
     running = true;
     pinger = new Pinger();
     pinger.start();
     Thread.currentThread().setPriority(9);

     Message message = null;
     String cause = "Unknown";

     while (running)
     {
        try
        {
           lastMessage = message;
           message = receive();

           if (message == null)
           {
              cause = "Null message.";
              break;
           }

           if (message instanceof ManagerResponse)
           {
              log.info(this + " RESPONSE: " + message);
              ManagerAction action = null;

              // The oldest pending action gets this response; the lock is the same one send holds
              // while enqueuing and writing.
              synchronized (pendingActions)
              {
                 if (pendingActions.size() > 0)
                 {
                    action = (ManagerAction) pendingActions.remove(0);
                 }
              }

              if (action != null)
              {
                 // The response is attached before notifyAll under the action's monitor, so the
                 // waiting sender, which rechecks getResponse, wakes and returns it.
                 action.setResponse((ManagerResponse) message);

                 synchronized (action)
                 {
                    action.notifyAll();
                 }

                 log.info(this + " Response time " + (action.responded - action.sent) + " received " + message + " for action " + action);
              }
              else
              {
                 log.warning(this + " UNCAUGHT RESPONSE " + message.getClass() + " " + message);

                 if (uncaught != null)
                 {
                    uncaught.catchResponse((ManagerResponse) message);
                 }
              }
           }
           else if (message instanceof ManagerEvent)
           {
              ManagerEvent event = (ManagerEvent) message;
              // Listener work never blocks the reader here; handleEvent only enqueues.
              handleEvent(event);
           }
           else
           {
              log.warning(this + " RECEIVED " + message + " Last Message: " + lastMessage);
           }
        }
        catch (Exception e)
        {
           if (running)
           {
              log.log(Level.WARNING, "Exited Early", e);
           }
           // Any exception ends the loop; it is logged only if the client had not already been
           // stopped.
           running = false;
        }
     }

     running = false;
     log.warning(this + " Message Queue Thread Exit");
     shutdown(cause);
  }

  /**
   * Runs clean() on an executor thread so safeClean returns at once; errors are only logged.
   */
  class Cleaner implements Runnable
  {
     public void run()
     {
        try
        {
           clean();
        }
        catch (Exception e)
        {
           log.log(Level.WARNING, "Error while cleaning: " + e);
        }
     }
  }

  /**
   * Marks the client disconnected at once, then cleans up asynchronously on the shared executor.
   */
  public void safeClean()
  {
     log.info(this + " safe cleaning.");
     setConnected(false);
     ExecutorService es = Service.getExecutorService();
     es.execute(new Cleaner());
  }

  /**
   * Cuts the suffix after the last dash: SIP/100-0000001a becomes SIP/100, and a name with no dash
   * comes back unchanged; a null name throws NullPointerException.
   */
  public static String getShortChannelName(String fullName)
  {
     int i = fullName.lastIndexOf("-");

     String name = fullName;

     if (i != -1)
     {
        name = fullName.substring(0,i);
     }
     return name;
  }


  /** Send the action. This is typically not necessary as there are methods for
    all actions in this interface.
    
    <p>
    This is a synchronous method. Be aware - you might be stuck here for a while.
    
    @param action the action to send
   */
   public ManagerResponse send(ManagerAction action, String actionID) throws IOException
  {
     // An explicit ActionID takes precedence; otherwise defaultActionID is added unless it is null
     // too. Responses are still paired by order, so the ActionID does not change which caller
     // receives a response.
     if (actionID != null)
     {
        action.addPair("ActionID", actionID);
     }
     else
     {
        if (defaultActionID != null)
        {
           action.addPair("ActionID", defaultActionID);
        }
     }
     return send(action);
  }
  
  /**
   * Blocking send: enqueue, write, then wait for the reader thread to attach a response; returns
   * null when actionTimeout passes without one. During the shutdown latch only an action whose
   * Action value is Logoff gets through.
   */
  public ManagerResponse send(ManagerAction action) throws IOException
  {
     if (action == null)
     {
        throw new IOException("Cannot send null action!");
     }
    if (shuttingDown() && !"Logoff".equals(action.getValue("Action")))
    {
      throw new IOException(this + " Shutting down.");
    }

    log.info(this + toString() + " Acknowledged request to send " + action);
          
    try
    {
        
      // Adding to pendingActions and writing under one lock keeps list order equal to wire order,
      // which the reader relies on when pairing responses.
      synchronized (pendingActions)
      {
         pendingActions.add(action);
         action.sent = System.currentTimeMillis();
         this.send(action.toString());
      }
    }
    catch (IOException e)
    {
       log.log(Level.WARNING, " Could not send " + action, e);
       connected = false;
       // A failed write is treated as a dead link: the client shuts down and the exception still
       // reaches the caller.
       shutdown("IOException on send "+e.getMessage());
       throw e;
    }

    synchronized (action)
    {
       try
       {
          long t1 = System.currentTimeMillis();
          long slept = 0;
          // Waits in 100 ms slices and counts nominal slice time, so with actionTimeout 5000 it
          // stops after 50 slices even if wakeups came early or late; a notify from the reader
          // ends it sooner because the response is then set.
          while (action.getResponse() == null && slept < actionTimeout)
          {
             action.wait(100);
             slept += 100;
          }

          long t2 = System.currentTimeMillis();

          // Real elapsed time decides the warning, separately from the slice count.
          if (t2  - t1 >= actionTimeout)
          {
             log.log(Level.WARNING, "Waited too long for response for " + action);
          }
       }
       catch (InterruptedException ie)
       {
          if (running)
          {
             log.log(Level.WARNING, "Wait for response interrupted: " + action, ie);
          }
       }
    }

    // A timed-out action stays on the pending list, so a late response is paired with it and not
    // with the next action; the caller receives null.
    if (action.getResponse() == null)
    {
       log.log(Level.WARNING, "No response received for action " + action);
    }

    return action.getResponse();
  }  

  /**
   * Clears loggedIn, then sends Login. Success needs a Message value of exactly Authentication
   * accepted; any other reply returns false, and no reply at all throws IOException.
   */
  public boolean login(ClientSettings settings) throws IOException
  {
    loggedIn = false;

    ManagerResponse loginResponse = login(settings.getUsername(), settings.getPassword());

    if (loginResponse == null)
    {
       throw new IOException("No response to Login");
    }
    else if ((loginResponse.getValue("Message") != null) && (loginResponse.getValue("Message").equals("Authentication accepted")))
    {
       log.info(this + " Login successful");
       loggedIn = true;
       return true;
    }
    else
    {
       log.warning(this + " Login failed"); 
       return false; 
    }
  }
  
  /**
   * Drops the cached version before the base cleanup and the saved look-ahead line after it, so a
   * new connection starts version lookup and parsing afresh.
   */
  public void clean() throws IOException
  {
     fullAsteriskVersion = null;

     super.clean();

     savedLine = null;
  }
  
  /**
   * Uses a placeholder text as the cause carried by the Disconnected event.
   */
  public void shutdown() { shutdown("Not supplied"); }


  /**
   * A second call within shutdownRest ms only logs. Otherwise it starts the latch, stops the
   * loops, removes the address entry, and pushes a Disconnected event carrying the cause through
   * normal dispatch. It then interrupts the Pinger and hands over to the base shutdown.
   */
  public void shutdown(String cause)
  {
     if (shuttingDown())
     {
        log.warning(this+" shutdown already in progress.");
        stack();
        return;
     }

     // The latch is set first, so calls made during shutdown, including the reader's own shutdown
     // when its loop exits, return early.
     lastShutdown = System.currentTimeMillis();
     shuttingDownCache = true;
     log.info(this+" Shutting down: "+cause);
     stack();

     // The reader and Pinger loops stop at their next check of this flag.
     this.running = false;
     

     try
     {
        if (instancesByInetAddress != null && connection != null)
        {
           synchronized (instancesByInetAddress)
           {
              instancesByInetAddress.remove(connection.getInetAddress());
           }
        }
     }
     catch (Exception e)
     {
        log.log(Level.WARNING, "Error while shutting down", e);
     }

          
     this.loggedIn = false;

     // Actions still pending get no response on this connection.
     synchronized (pendingActions)
     {
        pendingActions.clear();
     }

     int lsize = 0;

     if (eventListeners != null)
     {
        lsize = eventListeners.size();
     }

     boolean hasDispatcher = false;

     // The event is only built when something could receive it: an existing dispatcher or at least
     // one listener. Its Cause pair carries the reason, and its delivery makes the dispatcher
     // finish and purge the client.
     if (dispatcher != null || lsize > 0)
     {
        try
        {
           Message dmessage = new Message();
           dmessage.addPair("Event", "Disconnected");
           ManagerEvent devent = null;
           
           try
           {
              devent = (ManagerEvent) managerEventClass.newInstance();
           }
           catch (Exception iae)
           {
              log.log(Level.SEVERE, "Could not instantiate " + managerEventClass, iae);
           }
           
           if (devent != null)
           {         
              devent.fromMessage(dmessage);
              devent.addPair("Cause", ""+cause);
              log.warning(this+" disconnected "+devent);
              handleEvent(devent);
              
           }
           
           hasDispatcher = true;
        }
        catch (Exception ex)
        {
           log.log(Level.WARNING, "Could not dispatch disconnect event: ", ex);
        }
     }

     try
     {
        if (pinger != null)
        {
           // Wakes the Pinger from its 30 s sleep so it sees that running is false.
           pinger.interrupt();
        }
     }
     catch (Exception e)
     {
        log.log(Level.WARNING, "Error while shutting down", e);
     }

     super.shutdown(cause);
  }
  
  // Manager API Actions and methods

  public ManagerResponse absoluteTimeout(String channel, int timeout) throws IOException
  {
    // Each helper without an actionID passes null, so send applies defaultActionID; numbers become
    // strings by concatenation, for example timeout 30 goes out as Timeout: 30.
    return absoluteTimeout(channel, timeout, null);
  }
  public ManagerResponse absoluteTimeout(String channel, int timeout, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("AbsoluteTimeout");
    action.addPair("Channel", channel);
    action.addPair("Timeout", "" + timeout);
    ManagerResponse response = send(action, actionID);
    return response;
  }
    
  public ManagerResponse changeMonitor(String channel, String file) throws IOException
  {
    return changeMonitor(channel, file, null);
  }
    
  public ManagerResponse changeMonitor(String channel, String file, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("ChangeMonitor");
    action.addPair("Channel", channel);
    action.addPair("File", file);
    ManagerResponse response = send(action, actionID);
    return response;
  }
  
  public ManagerResponse command(String command) throws IOException
  {
    return command(command, null);
  }
  
  /**
   * The reply is normally a Follows text response, which receive stores as keyless lines.
   */
  public ManagerResponse command(String command, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("Command");
    action.addPair("Command", command);
    ManagerResponse response = send(action, actionID);
    return response;
  }
 
  public ManagerResponse events(String eventMask) throws IOException
  {
    return events(eventMask, null);
  }

   public ManagerResponse events(String eventMask, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("Events");
    action.addPair("EventMask", eventMask);
    ManagerResponse response = send(action, actionID);
    return response;
  }   
 
  public ManagerResponse extensionState(String exten, String context) throws IOException
  {
    return extensionState(exten, context, null);
  }
    
  public ManagerResponse extensionState(String exten, String context, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("ExtensionState");
    action.addPair("Exten", exten);
    action.addPair("Context", context);
    ManagerResponse response = send(action, actionID);
    return response;
  } 

  public String getVar(String channel, String variable) throws IOException
  {
    return getVar(channel, variable, null);
  }
  
  /**
   * Channel is left out when null. The result is the Value field, with a missing response, a
   * missing field and the literal string (null) all mapped to null.
   */
  public String getVar(String channel, String variable, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("Getvar");
    
    if (channel != null)
    {
       action.addPair("Channel", channel);
    }
    action.addPair("Variable", variable);
    ManagerResponse response = send(action, actionID);
    if (response != null)
    {
       String contents = (String) response.get("Value"); 
       if (contents != null && !contents.equals("(null)"))
       {
          return contents;
       }
       else
       {
          return null;
       }
    }
    else       
    {
       return null;
    } 
  }
 
  public ManagerResponse hangUp(String channel) throws IOException
  {
    return hangUp(channel, null);
  }
 
  public ManagerResponse hangUp(String channel, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("Hangup");
    action.addPair("Channel", channel);
    ManagerResponse response = send(action, actionID);
    return response;
  }
    
  public ManagerResponse iaxPeers() throws IOException
  {
    return iaxPeers(null);
  }
    
  public ManagerResponse iaxPeers(String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("IAXPeers");
    ManagerResponse response = send(action, actionID);
    return response;
  }
  
  public ManagerResponse listCommands() throws IOException
  {
    return listCommands(null);
  }
    
  public ManagerResponse listCommands(String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("ListCommands");
    ManagerResponse response = send(action, actionID);
    return response;
  }  
    
  public ManagerResponse login(String username, String password) throws IOException
  {
    return login(username, password, null);
  }
  
  /**
   * Sends the action name in lower case and the password as Secret; login(ClientSettings) relies
   * on this to check the Message value.
   */
  public ManagerResponse login(String username, String password, String actionID) throws IOException
  {
    ManagerAction login = new ManagerAction("login");
    login.addPair("Username", username);
    login.addPair("Secret", password);
    ManagerResponse response = send(login, actionID);
   
    return response;
  }
    
  public ManagerResponse logOff()
  {
    return logOff(null);
  }
    
  /**
   * Never throws: an IOException is logged and reported as null. Its action passes the shutdown
   * check in send, so it can still go out during the latch.
   */
  public ManagerResponse logOff(String actionID)
  {
    ManagerAction action = new ManagerAction("Logoff");
    try
    {
       ManagerResponse response = send(action, actionID);
       return response;
    }
    catch (IOException ioe)
    {
       log.log(Level.SEVERE, "Exception while logging off", ioe);
       return null;
    }
  } 
  
  /**
   * Alias of logOff with the default ActionID.
   */
  public ManagerResponse logout()
  {
    return logOff();
  } 
  
  public ManagerResponse mailboxCount(String mailbox) throws IOException
  {
    return mailboxCount(mailbox, null);
  }
    
  public ManagerResponse mailboxCount(String mailbox, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("MailboxCount");
    action.addPair("Mailbox", mailbox);
    ManagerResponse response = send(action, actionID);
    return response;
  }   

  public ManagerResponse mailboxStatus(String mailbox) throws IOException
  {
    return mailboxStatus(mailbox, null);
  }
    
  public ManagerResponse mailboxStatus(String mailbox, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("MailboxStatus");
    action.addPair("Mailbox", mailbox);
    ManagerResponse response = send(action, actionID);
    return response;
  }  
  
  public ManagerResponse monitor(String channel, String file, String format, boolean mix) throws IOException
  {
    return monitor(channel, file, format, mix, null);
  } 
    
  /**
   * File and Format are sent only when non-null; Mix is sent as 1 when true and left out
   * otherwise.
   */
  public ManagerResponse monitor(String channel, String file, String format, boolean mix, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("Monitor");
    action.addPair("Channel", channel);
    if (file != null)
      action.addPair("File", file);
    if (format != null)
      action.addPair("Format", format);
    if (mix)
      action.addPair("Mix", "1");
    ManagerResponse response = send(action, actionID);
    return response;
  }

  public ManagerResponse mixMonitorMute(String channel, String state) throws IOException
  {
    return mixMonitorMute(channel, state, null);
  } 

  /**
   * The direction defaults to both.
   */
  public ManagerResponse mixMonitorMute(String channel, String state, String actionID) throws IOException
  {
    return mixMonitorMute(channel, "both", state, actionID);
  }


  public ManagerResponse mixMonitorMute(String channel, String direction, String state, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("MixMonitorMute");
    action.addPair("Channel", channel);
    if (direction != null)
      action.addPair("Direction", direction);
    if (state != null)
      action.addPair("State", state);
    ManagerResponse response = send(action, actionID);
    return response;
  }


  /**
   * File and Options are sent only when non-null.
   */
  public ManagerResponse mixMonitor(String channel, String file, String options, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("MixMonitor");
    action.addPair("Channel", channel);
    if (file != null)
      action.addPair("File", file);
    if (options != null)
      action.addPair("Options", options);
    ManagerResponse response = send(action, actionID);
    return response;
  } 

  public ManagerResponse stopMixMonitor(String channel, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("StopMixMonitor");
    action.addPair("Channel", channel);
    ManagerResponse response = send(action, actionID);
    return response;
  }

  public ManagerResponse originate(String channel, String exten, String context, String priority, String application, String data, long 
timeout
, String callerID, String variable, String account, boolean async)
    throws IOException
  {
    return originate(channel, exten, context, priority, application, data, timeout, callerID, variable, account, null, async);
  }
  
  /**
   * Every field but Channel is optional: null strings are left out, a timeout of 0 or less sends
   * no Timeout, and async adds Async: 1.
   */
  public ManagerResponse originate(String channel, String exten, String context, String priority, String application, String data, long timeout, String callerID, String variable, String account, String actionID, boolean async)
    throws IOException
  {
    ManagerAction action = new ManagerAction("Originate");
    action.addPair("Channel", channel);
    if (context != null)
      action.addPair("Context", context);
    if (exten != null)
      action.addPair("Exten", exten);
    if (priority != null)
      action.addPair("Priority", priority);
    if (application != null)
      action.addPair("Application", application);
    if (data != null)
      action.addPair("Data", data);
    if (timeout > 0)
      action.addPair("Timeout", "" + timeout);
    if (callerID != null)
      action.addPair("CallerID", callerID);
    if (variable != null)
      action.addPair("Variable", variable);
    if (account != null)
      action.addPair("Account", account);
    if (async)
      action.addPair("Async", "1");
    ManagerResponse response = send(action, actionID);
    return response;
  }
 
  public ManagerResponse parkedCalls() throws IOException
  {
    return parkedCalls(null);
  }
   
  public ManagerResponse parkedCalls(String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("ParkedCalls");
    ManagerResponse response = send(action, actionID);
    return response;
  }

  public ManagerResponse ping() throws IOException
  {
    return ping(null);
  }

  /**
   * Used by the Pinger; the response is logged and is null once actionTimeout passes without one.
   */
  public ManagerResponse ping(String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("Ping");
    ManagerResponse response = send(action, actionID);
    log.info("Ping response: " + response);
    return response;
  }

  public ManagerResponse queueAdd(String queue, String interfaceID, int penalty, boolean isPaused) throws IOException  
  {
    return queueAdd(queue, interfaceID, penalty, isPaused, null);
  }

  public ManagerResponse queueAdd(String queue, String interfaceID, int penalty, boolean isPaused, String memberName) throws IOException  
  {
    return queueAdd(queue, interfaceID, penalty, isPaused, memberName, null);
  }

  public ManagerResponse queueAdd(String queue, String interfaceID, int penalty, boolean isPaused, String memberName, String stateInterface) throws IOException  
  {
    return queueAdd(queue, interfaceID, penalty, isPaused, memberName, stateInterface, null);
  }

  /**
   * Penalty goes out only when above 0, so 0 and negative values send none; Paused is sent only
   * when true, and the name fields only when non-null.
   */
  public ManagerResponse queueAdd(String queue, String interfaceID, int penalty, boolean isPaused, String memberName, String stateInterface, String actionID) throws IOException  
  {
    ManagerAction action = new ManagerAction("QueueAdd");
    action.addPair("Queue", queue);
    action.addPair("Interface", interfaceID); 
    
    if (penalty > 0)
    {
      action.addPair("Penalty", "" + penalty);
    }
    
    if (isPaused)
      action.addPair("Paused", "1");
    if (memberName != null)
      action.addPair("MemberName", memberName);
    if (stateInterface != null)
      action.addPair("StateInterface", stateInterface);
      
    ManagerResponse response = send(action, actionID);
    return response;
  }  
    
  public ManagerResponse queuePause(boolean isPaused, String interfaceID) throws IOException
  {
    return queuePause(isPaused, interfaceID, null);
  } 

  public ManagerResponse queuePause(boolean isPaused, String interfaceID, String queue) throws IOException
  {
    return queuePause(isPaused, interfaceID, queue, null);
  } 

  /**
   * Passes a null queue, so no Queue field is sent, together with a reason.
   */
  public ManagerResponse queuePauseReason(boolean isPaused, String interfaceID, String reason) throws IOException
  {
    return queuePause(isPaused, interfaceID, null, reason);
  } 

  public ManagerResponse queuePause(boolean isPaused, String interfaceID, String queue, String reason) throws IOException
  {
    return queuePause(isPaused, interfaceID, queue, reason, null);
  } 

  /**
   * Paused is always sent, as 1 or 0; Queue only when given.
   */
  public ManagerResponse queuePause(boolean isPaused, String interfaceID, String queue, String reason, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("QueuePause");
    
    if (queue != null)
    {
      action.addPair("Queue", queue);
    }
    action.addPair("Interface", interfaceID);
    
    if (isPaused)
      action.addPair("Paused", "1");  
    else
      action.addPair("Paused", "0");  
    
      /**
        Send the reason to manager versions above 1.0 only.
      */

    if (getManagerVersion() > 1.0)
    {
       // With the default managerVersion of 1.0 a reason is dropped; a banner that parses above
       // 1.0 enables it.
       if (reason != null)
       {
          action.addPair("Reason", reason);
       }
    }
    
    ManagerResponse response = send(action, actionID);
    return response;
  }  

 
  public ManagerResponse queueRemove(String queue, String interfaceID) throws IOException
  {
    return queueRemove(queue, interfaceID, null);
  } 

  public ManagerResponse queueRemove(String queue, String interfaceID, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("QueueRemove");
    action.addPair("Queue", queue);
    action.addPair("Interface", interfaceID);    
    ManagerResponse response = send(action, actionID);
    return response;
  }
    
  public ManagerResponse queues() throws IOException
  {
    return queues(null);
  }
 
  public ManagerResponse queues(String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("Queues");
    ManagerResponse response = send(action, actionID);
    return response;
  }  
 
  public ManagerResponse queueStatus() throws IOException
  {
    return queueStatus(null);
  }
    
  public ManagerResponse queueStatus(String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("QueueStatus");
    ManagerResponse response = send(action, actionID);
    return response;
  }      

  public ManagerResponse agentLogoff(String agentID, boolean soft) throws IOException
  {
    return agentLogoff(agentID, soft, null);
  } 
 
  /**
   * Soft is always sent, as 1 or 0.
   */
  public ManagerResponse agentLogoff(String agentID, boolean soft, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("AgentLogoff");
    action.addPair("Agent", agentID);
    
    if (soft)
      action.addPair("Soft", "1");  
    else
      action.addPair("Soft", "0");  
    
    ManagerResponse response = send(action, actionID);
    return response;
  }   

  public ManagerResponse agentCallbackLogin(String agentID, String exten, String context, int wrapUpTime, boolean ackCall) throws IOException
  {
    return agentCallbackLogin(agentID, exten, context, wrapUpTime, ackCall, null);
  }

  /**
   * WrapupTime goes out for 0 and up, so -1 leaves it out; AckCall is always sent, as 1 or 0.
   */
  public ManagerResponse agentCallbackLogin(String agentID, String exten, String context, int wrapUpTime, boolean ackCall, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("AgentCallbackLogin");
    action.addPair("Agent", agentID);
    action.addPair("Exten", exten);  
    
    if (context != null)
    {
      action.addPair("Context", context);
    }
    
    if (wrapUpTime >= 0)
    {
      action.addPair("WrapupTime", "" + wrapUpTime);
    }
    
    if (ackCall)
    {
      action.addPair("AckCall", "1");
    }
    
    else
    {
      action.addPair("AckCall", "0");
    }
    
    ManagerResponse response = send(action, actionID);
    return response;    
  }

  public ManagerResponse agents() throws IOException
  {
    return agents(null);
  } 

  public ManagerResponse agents(String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("Agents");
    ManagerResponse response = send(action, actionID);
    return response;
  } 
   
  public ManagerResponse redirect(String channel, String extraChannel, String exten, String context, String priority) throws IOException
  {
    return redirect(channel, extraChannel, exten, context, priority, null);
  }  
    
  /**
   * Only Channel is always sent; the other fields go out when non-null.
   */
  public ManagerResponse redirect(String channel, String extraChannel, String exten, String context, String priority, String actionID) throws IOException  
  {
    ManagerAction action = new ManagerAction("Redirect");
    action.addPair("Channel", channel);
    if (extraChannel != null)
      action.addPair("ExtraChannel", extraChannel);
    if (exten != null)
      action.addPair("Exten", exten);
    if (context != null)
      action.addPair("Context", context);
    if (priority != null)
      action.addPair("Priority", "" + priority);
    ManagerResponse response = send(action, actionID);
    return response;
  } 
    
  public ManagerResponse setCDRUserField(String userField, String channel, String append) throws IOException
  {
    return setCDRUserField(userField, channel, append, null);
  } 
    
  /**
   * Append is passed through as given when non-null.
   */
  public ManagerResponse setCDRUserField(String userField, String channel, String append, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("SetCDRUserField");
    action.addPair("UserField", userField);
    action.addPair("Channel", channel);
    if (append != null)
      action.addPair("Append", append);
    ManagerResponse response = send(action, actionID);
    return response;
  }   
  
  public ManagerResponse setVar(String channel, String variable, String value) throws IOException
  {
    return setVar(channel, variable, value, null);
  }
  
  /**
   * Channel is left out when null; Variable and Value are always sent.
   */
  public ManagerResponse setVar(String channel, String variable, String value, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("Setvar");
    
    if (channel != null)
    {
       action.addPair("Channel", channel);
    }

    action.addPair("Variable", variable);
    action.addPair("Value", value);
    ManagerResponse response = send(action, actionID);
    return response;
  } 
    
  public ManagerResponse status(String channel, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("Status");
    action.addPair("Channel", channel);
    ManagerResponse response = send(action, actionID);
    return response;
  }

  public ManagerResponse status(String channel) throws IOException
  {
     return status(channel, null);
  }
  
  public ManagerResponse stopMonitor(String channel) throws IOException
  {
    return stopMonitor(channel, null);
  }
 
  public ManagerResponse stopMonitor(String channel, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("StopMonitor");
    action.addPair("Channel", channel);
    ManagerResponse response = send(action, actionID);
    return response;
  }
    
  public ManagerResponse playDTMF(String channel, String digit) throws IOException
  {
    return playDTMF(channel, digit, null);
  }
  
  public ManagerResponse playDTMF(String channel, String digit, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("PlayDTMF");
    action.addPair("Channel", channel);
    action.addPair("Digit", digit);
    ManagerResponse response = send(action, actionID);
    return response;
  }
    
  public ManagerResponse zapDialOffHook(String zapChannel, String number) throws IOException
  {
    return zapDialOffHook(zapChannel, number, null);
  }
    
  public ManagerResponse zapDialOffHook(String zapChannel, String number, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("ZapDialOffHook");
    action.addPair("ZapChannel", zapChannel);
    action.addPair("Number", number);
    ManagerResponse response = send(action, actionID);
    return response;
  }
  
  public ManagerResponse zapDNDOff(String zapChannel) throws IOException
  {
    return zapDNDOff(zapChannel, null);
  }
   
  public ManagerResponse zapDNDOff(String zapChannel, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("ZapDNDoff");
    action.addPair("ZapChannel", zapChannel);
    ManagerResponse response = send(action, actionID);
    return response;
  }
    
  public ManagerResponse zapDNDOn(String zapChannel) throws IOException
  {
    return zapDNDOn(zapChannel, null);
  }
    
  public ManagerResponse zapDNDOn(String zapChannel, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("ZapDNDon");
    action.addPair("ZapChannel", zapChannel);
    ManagerResponse response = send(action, actionID);
    return response;
  }    

  public ManagerResponse zapHangUp(String zapChannel) throws IOException
  {
    return zapHangUp(zapChannel, null);
  }
    
  public ManagerResponse zapHangUp(String zapChannel, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("ZapHangup");
    action.addPair("ZapChannel", zapChannel);
    ManagerResponse response = send(action, actionID);
    return response;
  }

  public ManagerResponse zapShowChannels() throws IOException
  {
    return zapShowChannels(null);
  }
 
   public ManagerResponse zapShowChannels(String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("ZapShowChannels");
    ManagerResponse response = send(action, actionID);
    return response;
  }
    
  public ManagerResponse zapTransfer(String zapChannel) throws IOException
  {
    return zapTransfer(zapChannel, null);
  }
    
  public ManagerResponse zapTransfer(String zapChannel, String actionID) throws IOException
  {
    ManagerAction action = new ManagerAction("ZapTransfer");
    action.addPair("ZapChannel", zapChannel);
    ManagerResponse response = send(action, actionID);
    return response;
  } 

  /**
   * Command-line entry that reads arguments from the end: the last is the password, then username,
   * listener class, port and host. For example, pbx 5038 my.L u p gives host pbx, port 5038,
   * listener my.L, username u and password p. With fewer than two arguments the lookup throws, the
   * usage is printed and defaults stay. A listener class that cannot be loaded is ignored.
   */
  public static void main(String[] args)
  {
    System.out.println("OrderlyCalls ManagerClient v1.0.1 ");
    int port = 5038;
    String host = "127.0.0.1";
    String username = "";
    String password = "";
    String listenerName = "com.evdelix.orderlycalls.manager.ExampleManagerListener";  

    System.out.println(args.length);
  
    int l = args.length;   

    try
    { 
      password = args[l-1];
      username = args[l-2];
      if (l > 2) 
        listenerName = args[l-3];
      if (l > 3) 
        port = Integer.parseInt(args[l-4]);
      if (l > 4) 
        host = args[l-5];
    }
    catch (Exception e)
    {
       System.out.println();
       System.out.println("Usage: ");
       System.out.println("java com.evdelix.orderlycalls.manager.ManagerClient <hostname> <port> <com.mypackage.MyListener> [username] [password]");
       System.out.println();
    }
    ManagerSettings settings = new ManagerSettings();
    settings.setUsername(username);
    settings.setPassword(password);
    settings.setHost(host);
    settings.setPort(port);
    
    ManagerClient mc = getInstance(settings);

    try
    {
       mc.addManagerEventListener((ManagerEventListener) Class.forName(listenerName).newInstance());
    }
    catch (Exception e)
    {
    }
  }

 /**
  * Protocol version taken from the connection banner, 1.0 until one is parsed; it picks the
  * variable separator, the version command and whether pause reasons are sent.
  */
 double managerVersion = 1.0;

  /**
    @return the separator for variable lists: ',' for manager versions above 1.0, '|' otherwise
  */
  
  public char getVariableSeparator()
  {
    // Only a parsed version above 1.0 switches to comma; for example a banner parsed as 1.1 gives
    // ',' while the default 1.0 gives '|'.
    if (managerVersion > 1.0)
    {
      return ',';
    }
    else
    {
      return '|';
    }
  }

  public int getUserInt()
  {
     return userInt;
  }

  public void setUserInt(int userInt)
  {
     this.userInt = userInt;
  }


  public String getAsteriskVersion() throws IOException
  {
    if (fullAsteriskVersion != null) { return fullAsteriskVersion; }
    String ret = "UNKNOWN";
    ManagerResponse response = null;
    
    if ( getManagerVersion() > 1.0) 
    {
      response = command("core show version");
    }
    else
    {
      response = command("show version");
    }
    // Only a Follows text response is used; anything else gives UNKNOWN.
    if (response == null || !"Follows".equals(response.getValue("Response"))) { log.info("No response for show version"); return ret; }
    String text = response.getFreeform().toString();
    try 
    {
      int i = text.indexOf(" ");
      if (i == -1) { return ret; }
      int j = text.indexOf(" ",i+1);
      if (j == -1) { return ret; }
      ret = text.substring(i+1,j);
      String test = ret.substring(0,1);
      Integer.parseInt(test);
      fullAsteriskVersion = ret;
      return ret;
    }
    catch (Exception e) 
    {
      return "UNKNOWN";
    }      
  }  
  
  public int getAsteriskMajorVersion() throws IOException
  {
    String full = getAsteriskVersion();
    
    try 
    {
      int i = full.indexOf(".");
      
      return Integer.parseInt(full.substring(0, i));
    }
    catch (Exception e) 
    {
      return -1;
    }  
  }
  
  public int getAsteriskMinorVersion() throws IOException
  {
    String full = getAsteriskVersion();
    
    try 
    {
      int i = full.indexOf(".");
      int j = full.indexOf(".", i+1);
      
      if ( j == -1)
      {
        return Integer.parseInt(full.substring(i+1));
      }
      else
      {
        return Integer.parseInt(full.substring(i+1, j));
      }      
    }
    catch (Exception e) 
    {
      return -1;
    } 
  }    
  
  public int getAsteriskSubVersion() throws IOException
  {
    String full = getAsteriskVersion();
    
    try 
    {
      int i = full.indexOf(".");
      i = full.indexOf(".", i+1);  
      if (i == -1)
      {
        return -1;
      }
      
      int j = full.indexOf(".", i+1);
      
      if ( j == -1)
      {
        return Integer.parseInt(full.substring(i+1));
      }
      else
      {
        return Integer.parseInt(full.substring(i+1, j));
      }      
    }
    catch (Exception e) 
    {
      return -1;
    } 
  } 

  /** Sets the manager protocol version, as parsed from the manager banner.

      @param managerVersion the manager version
   */

  public void setManagerVersion(double managerVersion)
  {
    // Called by receive when the banner is parsed.
    log.info("Settting Manager Version to " + managerVersion);
    this.managerVersion = managerVersion;
  }
  
  /** @return the manager protocol version in use
  */
  
  public double getManagerVersion()
  {
    return managerVersion;
  }
  
  private String readLine() throws IOException
  {  
    // Every non-null line refreshes lastRead used by the Pinger, and a pong line sets
    // ponged right away, so the link counts as alive even before the Ping response has been
    // routed.
    String line = in.readLine();

    if (line != null)
    {
       lastRead = System.currentTimeMillis();
    }
    
    if ("Response: Pong".equals(line) || "Ping: Pong".equals(line))
    {
      ponged = true;
    }
    
    return line;
  }
  
  /**
   * True only for lines that open a message, with Event: or Response: at position 0, case and
   * colon exactly as shown; null gives false.
   */
  public static boolean checkFirstLine(String input)
  {
     if (input == null)
     {
        return false;
     }
     if (input.indexOf("Event:") == 0)
     {
        return true;
     }
     if (input.indexOf("Response:") == 0)
     {
        return true;
     }
     return false;
  }

  /**
   * Reads lines until one message is complete and returns it. Handles key/value blocks ended by a
   * blank line, Follows text responses ended by a --END line, and messages that follow each other
   * without a blank line, through savedLine. The banner line sets the protocol version and is not
   * a message. Any error marks the client disconnected and logged out and returns null, which ends
   * run.
   */
  private Message receive()
  {
    Message message = null;

    boolean complete = false;

    String input = "Empty";

    boolean isTextResponse = false;

    // Safety cap: a message longer than 10000 lines is returned as complete.
    int numLines = 0, maxLines = 10000;
    
    boolean checkColon = false;
    
    try 
    {
      if (connection.isClosed() || !connection.isConnected())
      {
        throw new IOException("Socket Closed!");
      }        
      
      while (!complete)
      {
        // A look-ahead line saved by the previous call is used before reading.
        if (savedLine != null)
        {
           input = savedLine;
           savedLine = null;
        }
        else
        {
           input = readLine();
        }
        
        if (connection.isClosed() || !connection.isConnected())
        {
          throw new IOException("Socket Closed!");
        }

        if (input == null)
        {
           log.info(this+" Null input. Shutting down.");
           throw new IOException("Connection lost.");
        }
        
        if (input.startsWith("Asterisk Call Manager"))
        {
          // Asterisk Call Manager/1.0
          log.info(this+" Asterisk opened with: " + input);

          double version = 1.0;
          try
          {
            if (input.indexOf("/") != -1)
            {
                // Asterisk Call Manager/1.0 or
                // Asterisk Call Manager/1.1.010116.1
                String verString = input.substring(input.indexOf("/") + 1);
                // When there are at least two dots, only the part up to the second dot is kept so
                // the value parses as a double: 1.0 stays 1.0, while 2.10.3 becomes 2.10, that is
                // 2.1. A parse failure leaves the version at 1.0.
                int i = verString.indexOf(".");
                int j = verString.indexOf(".", i + 1);
                if (i != -1 && j != -1 && j > i)
                {
                    verString = verString.substring(0, j);
                    log.info("Version truncated to " + verString);
                }
                version = Double.parseDouble(verString);                  
                
            }
          }
          catch (Exception e)
          {
             log.log(Level.WARNING, "Exception parsing " + input, e);
          }

          setManagerVersion(version);
          
          continue;
        }
        
        boolean dontAddPair = false;

        /*
          The manager interface doesn't always put a blank line between
          new message starts.
        */

       if ((message != null && !isTextResponse) || !checkFirstLine(input))
        {
          // Reached when a message is open outside text mode, or when the line does not start a
          // message. In text mode only a --END line completes the response, and that line is also
          // stored under the keyless marker.
          if (isTextResponse)
          {
             if (input.startsWith("--END") && message != null)
             {
                log.info(this + " Completing text response");
                message.addPair(new Pair("OrderlyCallsNoKey", input));
                message.setComplete(true);
                return message;
             }
          }
          else
          {
             // A blank line ends a key/value message; blank lines between messages are skipped.
             if ("".equals(input))
             {
                if (message != null)
                {
                   message.setComplete(true);
                   complete = true;
                   return message;
                }
                else
                {
                   log.info(this+" Ignoring newline");
                   continue;
                }
             }

             // A response followed at once by an Event: or Response: line: the new line is saved
             // for the next call and the response is returned complete.
             if (message != null && message instanceof ManagerResponse && checkFirstLine(input))
             {
                log.info("Merged response/event received: " + input + " " + message);
                message.setComplete(true);
                complete = true;
                savedLine = input;
                return message;
             }
          }
        }
       else if (isTextResponse)
        {
            // In text mode a line that starts a new message means no --END came; the text response
            // is returned and the line saved.
            if (message != null)
            {
               log.warning(this+" New message start before old message end: " + message);
               message.setComplete(true);
               savedLine = input;
               return message;
            }
        }
       else if (message == null)
        {            
            // The first line decides the type: Event builds a managerEventClass instance typed by
            // the value, and Response builds a ManagerResponse from the value; neither first line
            // is stored as a pair.
            message = new Message();

            Pair pair = new Pair(input);
            if ("Event".equals(pair.getKey()))
            {
                ManagerEvent me = null;
                
                try
                {
                   me = (ManagerEvent)managerEventClass.newInstance();
                }
                catch (Exception iae)
                {
                   log.log(Level.SEVERE, "Could not instantiate " + managerEventClass, iae);
                   throw new IOException(iae.getMessage());
                }
                
                me.fromType(pair.getValue());
                message = me;
                dontAddPair = true;
            }
            else if ("Response".equals(pair.getKey()))
            {
              dontAddPair = true;
              message = new ManagerResponse(pair.getValue());  
            }
            else
            {
              log.warning("Unknown message type: " + pair);
              message = new Message();
            }
            
            // Follows switches to text mode, in which the key test below applies until the first
            // line that does not look like a pair.
            if (input.equals("Response: Follows"))
            {
              log.info(this + " Text response following.");
              isTextResponse = true;
              checkColon = true;
            }
        }
        
       if (message != null)
        {
          if (!dontAddPair)
          {
             Pair p;
          
             if (!isTextResponse)
             {
                p = new Pair(input);
             }
             else
             {
                // Example of the key test: Privilege: Command has its colon at 9 and first space
                // at 10, so it becomes a pair; a line with no space, or with a space before its
                // first colon, becomes keyless and turns checking off for the rest of the
                // response.
                int colonPos;

                if (checkColon && (colonPos = input.indexOf(":")) != -1 && input.indexOf(" ") > colonPos)
                {
                    // This could be a normal line that just has random colons.
                    p = new Pair(input);
                }
                else
                {
                   checkColon = false;
                   // Once a line is free text, the rest of the response is taken as free text.
                   p = new Pair("OrderlyCallsNoKey", input);
                }
                
              }
              
              message.addPair(p);
          }

          // Counts every line of an open message, the first line included.
          numLines++;
               
          if (numLines > maxLines)
          {
             log.warning(this+" Very long message: " + message);
             message.setComplete(true);
             return message;
          }
        }
        else
        {
           log.warning(this+" Ignoring input: " + input);
           ignoreCount++;
           // The ignore count carries over between messages, so ten stray lines in total end the
           // connection.
           if (ignoreCount >= maxIgnores)
           {
              ignoreCount = 0;
              throw new IOException("Too many ignores.");
           }
        }
      } // While events
    }
    catch (Exception e)
    {             
      // All failures end here, including a closed socket and a null read; the saved line is
      // dropped so old input is not replayed on the next connection.
      log.log(Level.WARNING, "Error while Receiving",e);      
      connected = false;
      loggedIn = false;
      savedLine = null;
      return null;
    }    
    return message;
  }
  
   /**
    * Called by the dispatcher when its loop ends. Drops the dispatcher and installs an empty
    * listener set, so the next init reloads listeners from settings and the next event starts a
    * new dispatcher; a stack trace is logged when listeners are being discarded.
    */
   public void purge()
   {
      log.warning(this+" Purging "+this);
      if (eventListeners != null && eventListeners.size() > 0)
      {
         stack();
      }
      dispatcher = null;
      savedLine = null;
      eventListeners = new CopyOnWriteArraySet<ManagerEventListener>();
      dirtyListeners = true;
   }

   /**
    * Logs the current call stack at INFO by throwing and catching a Throwable; used to trace
    * construction, listener additions and shutdowns.
    */
   public void stack()
   {
          try
          {
             throw new Throwable();
          }
          catch (Throwable e)
          {
             log.log(Level.INFO, "Stack Trace: ", e);
          }
   }


   private boolean badSSL;

   public boolean isBadSSL()
   {
      return badSSL;
   }

   public void setLogger(Logger log)
   {
      this.log = log;
   }

   public Logger getLogger()
   {
      return log;
   }

   public String getDefaultActionID()
   {
      return defaultActionID;
   }

   /**
    * Null turns off the automatic ActionID for helpers called without one.
    */
   public void setDefaultActionID(String defaultActionID)
   {
      this.defaultActionID = defaultActionID;
   }

   public UncaughtResponseListener getUncaughtResponseListener()
   {
      return uncaught;
   }

   public void setUncaughtResponseListener(UncaughtResponseListener uncaught)
   {
      this.uncaught = uncaught;
   }

   public Class getManagerEventClass()
   {
      return this.managerEventClass;
   }

   /**
    * The class needs a no-argument constructor and must be a ManagerEvent; if it cannot be
    * instantiated while an event is parsed, receive fails and the connection ends.
    */
   public void setManagerEventClass(Class managerEventClass)
   {
      this.managerEventClass = managerEventClass;
   }
  
}
