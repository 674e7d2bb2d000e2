/*
 * Keeps a queue statistics monitor attached to a manager client for one account. The constructor
 * registers this object as an event listener and starts run on the shared executor. Each pass of
 * run waits ten seconds, recreates the monitor if it is missing or no longer registered, requests
 * queue status, then waits a minute. The loop ends when the client is null or disconnected, this
 * object leaves the client's listeners, the thread is interrupted or attaching fails. A Reload
 * event, or a VarSet of the CONSOLE variable, starts the loop again if the running flag shows it
 * has stopped.
 */
package com.evdelix.phonedeployment;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.asterisk.manager.ManagerClient;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEvent;
import com.evdelix.orderlycalls.asterisk.manager.event.ManagerEventListener;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.DynamicStatsACDMonitor;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ReloadLauncher implements ManagerEventListener, Runnable {
    
	ManagerClient client;
	Account account;
	DynamicStatsACDMonitor monitor;
        
	public Logger log = Logger.getLogger("com.evdelix.phonedeployment.ReloadLauncher");
        
        /**
         * True while a loop is started or running; handleManagerEvent checks it before launching
         * another loop, and it is cleared whenever the loop exits.
         */
        volatile boolean running = false;
        
    public ReloadLauncher(ManagerClient client, Account firstAccount, Logger log) throws IOException {
        this.client = client;
        this.account = firstAccount;
        this.log = log;
        log.info("Attaching new ReloadLauncher to " + client);
        // Set before the executor is given the task, so an event arriving before run starts does
        // not launch a second loop.
        running = true;
        client.addManagerEventListener(this);
        ExecutorService es = Service.getExecutorService();
        es.execute(this);
}
    
    void attach() throws IOException {
        // A new monitor is built on the first pass, and again whenever the client no longer lists
        // the current one among its listeners.
        if (monitor == null || !client.getEventListeners().contains(monitor)) {
            log.info("Attaching new queue launcher for account " + account.getID() + " and autocreate enabled to " + client);
            monitor = new DynamicStatsACDMonitor(account.getID(), account.getTimeZone(), Helper.dbName);
            log.info("Dynamic monitor is " + monitor);
            monitor.setLogger(log);
            client.addManagerEventListener(monitor);
        }
        // Requested on every pass, even when the monitor already existed, so queue status is asked
        // for once per cycle.
        client.queueStatus(null);
        return;
    }    

    public void run() {
        running = true;
        while (running) {
            if (client == null || !client.isConnected())
                break;
            boolean contains = false;
            Set eventListeners = client.getEventListeners();
            // Once this object is removed from the client's listeners the loop stops, and
            // handleManagerEvent is no longer called to restart it.
            if (eventListeners.contains(this))
                contains = true;
            else {
                running = false;
                break;
            }
            try {
                Thread.sleep(10000);
            } catch (InterruptedException ie) {
                log.info("Interrupted.");
                Thread.currentThread().interrupt();
                running = false;
                break;
            }
            if (account == null)
                break;
            try {
                attach();
            } catch (IOException ioe) {
                log.log(Level.WARNING, "Could not attach " + this, ioe);
                // Clearing the flag makes continue end the loop at the while test.
                running = false;
                continue;
            }
            try {
                log.info("Reload Launcher sleeping for 1 minute");

                Thread.sleep(60000);
            } catch (InterruptedException ie) {
                log.info("Interrupted");
                Thread.currentThread().interrupt();
                running = false;
                break;
            }
        }
        log.info("End of ReloadLauncher thread");
        synchronized (this) {
            running = false;
        }
    }
    
    public static void main(String[] args) {
    }

    public synchronized void handleManagerEvent(ManagerEvent e) {
        if ("Reload".equals(e.getType()) || ("VarSet".equals(e.getType()) && "CONSOLE".equals(e.getValue("Variable")))) {
            if (running)
                return;
            running = true;
            ExecutorService es = Service.getExecutorService();
            es.execute(this);
        }
    }

}
