/*
 * Polls one account on its own thread: each pass takes the account's lock, waits out any purge,
 * asks the shared ExecLauncher to read the account, and then sleeps outside the lock. The sleep
 * grows while reads return false and resets on a true result. When the loop ends, the reader
 * removes the account's entry from ExecLauncher.launchersByAccountID.
 */
package com.evdelix.phonedeployment;

import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.messaging.Updater;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ExecAccountReader implements Runnable {

    public static Logger log = Logger.getLogger("ExecAccountReader");
    Account account;
    long lastStart;
    volatile boolean running = true;
    boolean doLoop = true;
    long defaultSleep = 10000;
    double sleepFact = 1.2;
    /**
     * Backoff ceiling in ms; the constructor lowers it to 60000 for accounts where hasOrderlyQ()
     * is positive.
     */
    long maxSleep = 600000;

    public ExecAccountReader(Account account) {
        this.account = account;
        if (account.hasOrderlyQ() > 0) {
            maxSleep = 60000;
        }
    }

    public void run() {
        if(Account.doUpdates && account.isActive() && account.hasUpdates()>0){
            Updater.scheduleUpdate(account);
        }

        long sleepTime=defaultSleep;
        while (running) {
            lastStart = System.currentTimeMillis();
            try {
                log.info(new StringBuilder().append(account.getID()).append(" waking up.").toString());

                synchronized (account) {
                    // A missing manager address or an invalid account leaves the loop for good,
                    // which also drops this reader from the launcher registry.
                    if(account.getManagerIPAddress() == null){
                        break;
                    }
                    if (account.isValid() == false) {
                        break;
                    }
                    int i = 0;
                    // Waits up to ten 6-second rounds while still holding the account lock, then
                    // clears the purge flag and reads anyway.
                    while (account.isPurging() && i < 10) {
                        log.info(new StringBuilder().append("Account ").append(account.getID()).append(" is purging ").append(i).append(" - sleeping for 6s").toString());
                        Thread.sleep(6000);
                        i++;
                    }
                    if (i >= 10) {
                        log.severe("Account "+account.getID()+" has been purging for over 60 seconds! Proceding anyway.");
                        account.clearPurging();
                    }
                    boolean ret = ExecLauncher.getInstance().read(account);
                    account.setRead();
                    if (ret == true){
                        sleepTime=defaultSleep;
                    }else{
                        // back off gradually while nothing is read
                        sleepTime = (long)(sleepTime*sleepFact);
                        // With the defaults, consecutive false reads sleep 12000, 14400, 17280 ms
                        // and so on until clamped here.
                        if (sleepTime > maxSleep) sleepTime = maxSleep;
                    }
                    log.info(new StringBuilder().append(account.getID()).append(" sleeping for ").append(sleepTime).append("ms").toString());
                }
                // Sleeping after the synchronized block lets other threads use the account between
                // reads; stop() takes effect only at the next loop check, after this sleep.
                Thread.sleep(sleepTime);
            } catch (Throwable t) {
                log.log(Level.WARNING, new StringBuilder().append("Error while launching account ").append(account).toString(), t);
                // Any error, including an interrupt during a sleep, ends the loop rather than
                // retrying.
                running = false;
            }
        }
        log.info(new StringBuilder().append("Leaving run loop for ").append(account).append(" doLoop:").append(doLoop).toString());

        synchronized (ExecLauncher.launchersByAccountID) {
            ExecLauncher.launchersByAccountID.remove(account.getID());
        }
    }

    public boolean isDoLoop() {
        return doLoop;
    }

    public void setDoLoop(boolean doLoop) {
        this.doLoop = doLoop;
    }

    public void stop() {
        running = false;
    }
}
