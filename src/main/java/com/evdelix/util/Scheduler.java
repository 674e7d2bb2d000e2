/*
 * Runs a Schedulable's periodic method on one shared, lazily created Timer. Each Scheduler is the
 * TimerTask, scheduled as soon as it is constructed, either repeatedly with fixed delay, once, or
 * at a fixed rate from a date. If scheduling fails, the shared timer is dropped and recreated
 * once.
 */
package com.evdelix.util;

import com.evdelix.formatting.Helper;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Scheduler extends TimerTask {
	Schedulable task;
	private static Timer timer;
	long interval = 1000l;	
	public static Logger slog = Logger.getLogger( "com.evdelix.acd.Scheduler" );
	public Logger log = slog;

	public Scheduler( Logger log, Schedulable task, long interval ){
		this( task, interval, false, log );
	}

	public Scheduler( Logger log, Schedulable task ){
		this( log, task, 1000l );
	}
	/**
	 * With interval 5000 and runOnce false, the task first runs after 5 s, then 5 s after each
	 * previous run; with runOnce true it runs once after 5 s.
	 */
	public Scheduler( Schedulable task, long interval, boolean runOnce, Logger log ){
		this.task = task;
		this.interval = interval;
		if ( log != null )
			this.log = log;
		
		this.log.info( "Scheduling " + task + ": " + interval + " " + runOnce);
		Helper.stack( this.log );
		
		try{
			if ( !runOnce )
				getTimer().schedule( this, interval, interval );
			else
				getTimer().schedule( this, interval );
		} catch( Exception e ) {
			this.log.log( Level.SEVERE, "Timer error!", e );
			// A cancelled Timer rejects new tasks, so clearing the field makes getTimer build a
			// fresh one.
			timer = null;
			if ( !runOnce )
				getTimer().schedule( this, interval, interval );
			else
				getTimer().schedule( this, interval );
		}
	}
	
	public Scheduler( Logger log, Schedulable task, Date firstRun, long interval ){		
		this.task = task;
		this.interval = interval;
		this.log = log;
		
		log.info( "Scheduling At Fixed Rate" + task + ": " + firstRun + " " + interval);
		
		try{
		// At a fixed rate, late runs are made up in quick succession.
		getTimer().scheduleAtFixedRate( this, firstRun, interval );
		} catch( Exception e ) {
			log.log( Level.SEVERE, "Timer error!", e );
			timer = null;
			getTimer().scheduleAtFixedRate( this, firstRun, interval );
		}
	}
	
	public void run() {
		try {
			log.info( "Running " + task );
			// Catching here keeps one failing task from ending the Timer thread every Scheduler
			// shares.
			task.periodic();
		} catch( Exception e ){
			if ( task == null )
				log.log( Level.SEVERE, "Uncaught exception in scheduled task null ", e );
			else
				log.log( Level.SEVERE, "Uncaught exception in scheduled task " + task.getClass().getName(), e );
		}
	}

	public static synchronized Timer getTimer(){
		if ( timer == null )
			timer = new Timer();
		return timer;
	}
	
	public static void main( String argv[] ) {
	    String string = null;
            // this will throw an Exception object
            try { string.replaceAll("", ""); } catch ( Exception e ) { System.out.println( "Caught." ); }
	}
}
