/*
 * Accepts AGI connections from Asterisk and hands each one to a worker that runs a processor
 * chosen from the request path. init() starts a thread whose run() submits one SocketAcceptor per
 * configured binding to the shared executor. Each acceptor binds its socket, accepts connections,
 * optionally filters them by source address, and passes a fresh AGIConnection to launch(). The
 * connection then calls back into getAGIProcessor(conn), which maps the path of agi_request to a
 * processor class, falling back to the default class. shutdown() clears the shared loop flag and
 * closes every acceptor's socket so the accept loops end.
 */
package com.evdelix.orderlycalls.asterisk.agi;

import com.evdelix.orderlycalls.base.ObjectPool;
import com.evdelix.orderlycalls.base.Reusable;
import com.evdelix.orderlycalls.base.Service;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 AGIServer is a lightweight Java AGI Server.  The AGIServer processes AGI Requests
 from Asterisk and uses the path of agi_request to map to an AGIProcessor.
 */

public class AGIServer extends Service implements Runnable {

  /**
   * One executor runs the binding dispatcher's acceptors and every accepted AGIConnection, so its
   * capacity limits both listening and call handling.
   */
  ExecutorService es = getExecutorService();

  /**
   * Read by every acceptor loop; it starts true, so isRunning() reports true even before init()
   * has been called.
   */
  boolean loop = true;
  AGISettings settings;
  Thread thread;
  ArrayList bindings;

  /**
   * Filled by each SocketAcceptor when its run() starts, not when it is created, so clean() only
   * reaches acceptors that have already begun running.
   */
  ArrayList acceptors = new ArrayList();
  public AGIServer(AGISettings settings) {

    super(settings);
    this.settings = settings;

  }

  static public AGIServer getInstance(AGISettings settings){
    return getInstance(settings, true);
  }

  static public AGIServer getInstance(AGISettings settings, boolean reuse){
    return (AGIServer) Service.getInstance(AGIServer.class, settings, reuse);
  }

  public boolean isRunning(){
    return loop;
  }

  static public AGIServer getInstance(String name){
    return (AGIServer) Service.getInstanceByName(name);
  }


  /**
   * shutdown() stops the server from listening and closes all listening sockets.
   */
  public void shutdown() {

    // The flag is cleared before the sockets are closed, so the exception that the closed socket
    // raises in accept() is not logged and the loop exits.
    loop = false;
    thread.interrupt();
    clean();

  }

  /**
   * Returns a processor to the shared pool; intended for instances that getAGIProcessor(Class)
   * took from ObjectPool.
   */
  public void freeAGIProcessor(Reusable processor){
    ObjectPool.free(processor);
  }


  public AGIProcessor getAGIProcessor(AGIConnection conn){

    if (conn == null) return null;

    // determine which AGIProcessor to use by looking up
    // the path of agi_request in the processors keyed by name;
    // unmapped paths fall back to the default processor class

    String requestStr = conn.getAGIProperty("agi_request");
    try {
        // Any exception in this block, including one from creating the processor, ends in the
        // warning below and a null result.
        URI uri = new URI(conn.getAGIProperty("agi_request"));

        // The parsed URI is kept on the connection for later use by the processor.
        conn.uri = uri;

        // An opaque request such as "agi:foo" has a null path, so the next line throws and the
        // method returns null.
        String path = uri.getPath();
        if (path.endsWith("/")){
            path = path.substring(0, path.length()-1);
        }
        if (path.startsWith("/")){
            path = path.substring(1);
        }
        HashMap processors = settings.getProcessors();
        AGISettings.ProcessorSettings ps = (AGISettings.ProcessorSettings) processors.get(path);
        // Unmapped paths use the default class, or yield null when none is set.
        if (ps == null) {
           if (settings.getDefaultProcessorClass() != null){
              return getAGIProcessor(settings.getDefaultProcessorClass());
           } else
              return null;
        }
        log.info("Mapping request "
                + path
                + " to "
                + ps.getProcessorClass().getName());
        return getAGIProcessor(ps.getProcessorClass());

    } catch (Exception e) {
        log.log(Level.WARNING, "Malformed URI: " + requestStr, e);
        return null;
    }

  }

  /**
   * Classes implementing Reusable are taken from ObjectPool; all others get a new instance through
   * their no-argument constructor.
   */
  public AGIProcessor getAGIProcessor(Class processorClass){
    if (processorClass != null && Reusable.class.isAssignableFrom(processorClass)) {
        return (AGIProcessor) ObjectPool.getInstance(processorClass);
    }

    AGIProcessor instance = null;
    try {
      // On any instantiation failure the error is logged and null is returned.
      instance = (AGIProcessor) processorClass.newInstance();   // create one of whatever it is.
    } catch (Exception e) {
      log.log(Level.SEVERE, "Error while instantiating processor: ", e);
    }
    return instance;

  }

  /**
   * Must run after the settings are complete, because the binding list is read here once and later
   * changes to it are not seen.
   */
  public void init(){
    loop = true;
    bindings = settings.getBindings();
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Closes the listening socket of every registered acceptor; connections already launched are
   * left running.
   */
  public void clean(){
    log.info("Closing all listening sockets for " + settings.getName());
    synchronized (acceptors) {
      Iterator it = acceptors.iterator();
      while (it.hasNext()){
        SocketAcceptor sa = (SocketAcceptor) it.next();
        sa.clean();
      }
    }
  }

  private void launch(AGIConnection connection, Socket connectionSocket) {

    // The connection is initialised with its socket and this server before it is submitted, so it
    // can call getAGIProcessor on this instance.
    connection.init(connectionSocket, this);

    // launch new connection
    es.execute(connection);

  }

  /**
   * Listens on one binding and runs until loop is cleared or the socket cannot be opened.
   */
  class SocketAcceptor implements Runnable {

      AGISettings.BindSettings bindSettings;
      ServerSocket socket;
      /**
       * A connection is prepared ahead of time; after each launch it is replaced, so every
       * accepted socket gets its own AGIConnection.
       */
      private AGIConnection spareConnection = AGIConnection.getAGIConnection();
      public SocketAcceptor(AGISettings.BindSettings bindSettings){
          this.bindSettings = bindSettings;
      }
      
      public void run(){
          // Priority 8 sits above Thread.NORM_PRIORITY (5) to favour accepting over call handling.
          Thread.currentThread().setPriority(8);
          synchronized (acceptors) {
              acceptors.add(this);
          }
          try {
              socket = new ServerSocket();
              socket.setReuseAddress(true);
              // If binding fails the error is logged and this acceptor ends; the other bindings
              // keep listening.
              socket.bind(bindSettings.getAddress());
          } catch (Exception e){
              log.log(Level.SEVERE, "Error while opening socket " + bindSettings + " " + e.getMessage());
              clean();
              socket = null;
              return;
          }

          if (socket == null){
              return;
          }

          log.info("Available mappings: " + settings.getProcessors());
          log.info("Listening on " + bindSettings);

          Socket connectionSocket;

          // Null or empty means every source address is accepted.
          ArrayList acceptable = bindSettings.getAcceptableHosts();
          boolean doLaunch = true;
          while (loop) {
              try {
                  doLaunch = true;
                  connectionSocket = socket.accept();
                  log.info("CONNECTION RECEIVED " + connectionSocket.getInetAddress());
                  // only listed hosts may connect when an accept list is configured
                  if (acceptable != null && acceptable.size() > 0){
                      doLaunch = false;
                      for (Iterator it = acceptable.iterator(); it.hasNext();){
                          InetAddress ia = (InetAddress) it.next();
                          // InetAddress.equals compares the IP addresses, so names in the list
                          // were already resolved when the settings were parsed.
                          if (ia.equals(connectionSocket.getInetAddress())){
                              doLaunch = true;
                              break;
                          }
                      }
                  }

                  if (doLaunch){
                      launch(spareConnection, connectionSocket);
                      spareConnection = AGIConnection.getAGIConnection();

                  } else {
                      log.warning("Request from " + connectionSocket.getInetAddress() + " denied.");
                      // Refused sockets are closed at once without using the spare connection.
                      connectionSocket.close();
                  }

              } catch (Exception e) {

                  // Errors are only logged while the server is meant to be running; after
                  // shutdown() the failed accept is silent and the loop condition ends the loop.
                  if (e instanceof InterruptedException){
                      if (loop){
                          log.log(Level.WARNING, bindSettings + " Main Server Loop Interrupted.", e);
                      }
                  } else {
                      // something else went bad.
                      if (loop)
                          log.log(Level.SEVERE, bindSettings + " Error while accepting connection.", (Exception)e);
                  }

              }
          }
          // Closing here also covers an exit that shutdown() did not initiate; closing an already
          // closed ServerSocket has no effect.
          clean();
      }

      public void clean(){
          log.info(bindSettings + " Closing Socket " + settings);
          try {
              if (socket != null) socket.close();
          } catch (Exception e){
              log.log(Level.INFO, bindSettings + " Error while closing socket.", e);
          }
      }

  }


  /**
   * Runs on the thread started by init() and only submits the acceptors, so it returns right away
   * while they keep listening.
   */
  public void run(){

     Iterator it = bindings.iterator();
     while (it.hasNext()){
        AGISettings.BindSettings bs = (AGISettings.BindSettings) it.next();
        SocketAcceptor sa = new SocketAcceptor(bs);
        es.execute(sa);
     }

  }

  public static void main(String args[]) throws ClassNotFoundException {
    
    // Root logger set to FINEST and each root handler to FINE, so FINE and coarser messages are
    // printed.
    Logger tlog = Logger.getLogger("");
    tlog.setLevel(Level.FINEST);
    Handler[] handlers = tlog.getHandlers();
    for (int i=0; i<handlers.length; i++){
     Handler handler = handlers[i];
     handler.setLevel(Level.FINE);
    }


    
    System.out.println("OrderlyCalls AGIServer v1.0.1 ");

    int port = 4573;
    String processorName = "com.evdelix.orderlycalls.asterisk.agi.examples.OrderlyQDemo";

    // With no arguments the usage text is shown and the defaults stay; with only a class name the
    // port stays 4573.
    try {
      processorName = args[0];
      port = Integer.parseInt(args[1]);
    } catch (Exception e){
      System.out.println();
      System.out.println("Usage: ");
      System.out.println("java com.evdelix.orderlycalls.agi.AGIServer <com.mypackage.MyProcessor> <port>");
      System.out.println();
    }

    System.out.println("Using " + processorName + " to process calls.");
    

    AGISettings settings = new AGISettings();
    // An unknown class name throws ClassNotFoundException out of main.
    settings.setDefaultProcessorClass(Class.forName(processorName));
    settings.setName("master");

    // The no-argument BindSettings constructor adds itself to settings' bindings, so the address
    // set next is the one the server listens on.
    AGISettings.BindSettings bs = settings.new BindSettings();
    bs.setAddress(new InetSocketAddress(port));
    
    AGIServer.getInstance(settings);
    
    
  }

}
