/*
 * Runs licence maintenance once a day. schedule sets the first run to 00:05 of the next day in the
 * given time zone and hands this object, that time and a one-day interval to a Scheduler;
 * periodic, the Schedulable hook, calls daily. daily checks registration, tries an automatic
 * renewal on a background thread during the grace period, and otherwise applies the unregistered
 * limits through notRegistered, which calls ExecLauncher.stopAll if the system is not within them.
 */
package com.evdelix.se.deployment;

import com.evdelix.phonedeployment.ExecLauncher;
import com.evdelix.se.ui.LicenceManager;
import com.evdelix.util.Schedulable;
import com.evdelix.util.Scheduler;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Daily implements Schedulable {

    Scheduler scheduler;
    static Logger log = Logger.getLogger("com.evdelix.se.deployment.Daily");
    
    boolean testing = false;
        
    /**
     * Caps ExecLauncher at 2 agents, 0 seats and 1 account, then rechecks; stopAll runs only if
     * checkAgents leaves ready false.
     */
    public void notRegistered() {
        log.info("Not registered.");
        
        ExecLauncher.maxAgents = 2;
        ExecLauncher.maxSeats = 0;
        ExecLauncher.maxAccounts = 1;
        ExecLauncher.checkAgents();
        if (ExecLauncher.ready) {
            log.info("Licence has expired but system is within limits.");
        } else {
            ExecLauncher.stopAll();
        }
        return;
    }

    public void daily() {

        log.info("Running daily maintenance.");

        boolean registered = false;

        try {
            
            registered = LicenceManager.isRegistered();
            
            // During grace with a licence email, notRegistered is not called here even if
            // unregistered; the background thread decides after its renewal attempt, and an
            // exception there ends the thread without calling notRegistered.
            if (LicenceManager.isInGrace() && LicenceManager.getLicenceEmail() != null) {
                LicenceManager.needsRenew = true;
                log.info("Attempting auto-renew.");
                Thread t = new Thread(new Runnable() {

                    public void run() {
                        
                        try {
                            LicenceManager.registerNow(LicenceManager.getLicenceEmail());
                            
                            if (!LicenceManager.isRegistered()) {
                                notRegistered();
                            }
                            
                        } catch (Exception nre) {
                        }

                    }

                });
                t.start();
            } else if (!registered) {
                notRegistered();
            }
            
            // This value was read before any renewal attempt finished.
            log.info("Registered: " + registered);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        // The testing flag forces the unregistered path on every run.
        if (testing)
            notRegistered();
        
    }

    public void schedule(TimeZone tz) {
        Date nextRun;

        // 86,400,000 ms, which fits in int arithmetic.
        long interval = 1000 * 60 * 60 * 24;
        Calendar calendar = Calendar.getInstance(tz);
        
        if (!testing) {
            // For example, called at 14:30 the calendar becomes 00:05:00 today, and adding the
            // interval gives 00:05 tomorrow; in testing the first run is 30 seconds away instead.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 5);
            calendar.set(Calendar.SECOND, 0);
            nextRun = new Date(calendar.getTime().getTime() + interval);            
        } else
            nextRun = new Date(System.currentTimeMillis() + 30000);
        log.info("Time is " + nextRun);

        scheduler = new Scheduler(log,this,nextRun,interval);

    }

    /**
     * Perform periodic action.
     * This implementation runs the daily maintenance.
     * @see com.evdelix.util.Schedulable#periodic()
     */
    public void periodic() {
        // Exceptions are logged here so a failing run does not propagate to the caller.
        try {
            daily();
        } catch (Exception e) {
            log.log(Level.SEVERE, "Error running daily: ", e);
        }
    }
    
    public static void main(String[] args) {
        Daily d = new Daily();
        TimeZone tz = TimeZone.getTimeZone("Europe/London");
        d.schedule(tz);
    }
    
}
