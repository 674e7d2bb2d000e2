/*
 * Shows lock contention through the JVM's ThreadMXBean: two worker threads take turns holding one
 * shared monitor while the caller dumps every thread's lock and stack state. run starts the
 * workers through test, then calls info every 250 ms, 50 times, about 12.5 seconds in all.
 */
package com.evdelix.thread;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Timer;
import java.util.logging.Logger;

/**
 * Starts two threads contending for a shared lock and periodically logs
 * the lock and stack information of all threads.
 */
public class GreedyThreadFinder {
	private final Timer threadCheck = new Timer("Thread Monitor", true);
	
	private static final ThreadMXBean mbean;
	public static Logger log;
	public static String synch;
	
	static {
		// These are static so the static info method can use them without an instance.
		mbean = ManagementFactory.getThreadMXBean();
		
		// Every Tester locks this one shared object, which is what makes the second worker block.
		synch = "Synch";
		log=Logger.getLogger("GreedyThreadFinder");
	}
	
	/**
	 * i is only a label in log lines; test sets the second worker's to 2.
	 */
	public class Tester implements Runnable{
		int i = 1;
		public void run() {
			log.info(i+" starting");
			try{Thread.sleep(1000);}catch(Exception e){}
				log.info(i+" entering synch");
				synchronized(synch){
					log.info(i+" in synch");
					try{Thread.sleep(5000);}catch(Exception e){}
					log.info(i+" leaving synch");
				}
			log.info(i+" ending");
		}
	}
	
	
	public void test(){
		Tester tester1 = new Tester();
		Tester tester2 = new Tester();
		tester2.i=2;
		
		Thread t1 = new Thread(tester1);
		t1.setName("TestThread1");
		Thread t2 = new Thread(tester2);
		t2.setName("TestThread2");
		// With the 500 ms stagger and each worker's 1 s sleep, TestThread1 holds the lock from
		// about 1.0 s to 6.0 s. TestThread2 arrives at about 1.5 s and stays blocked until 6.0 s,
		// then holds the lock until about 11.0 s.
		t1.start();
		try{Thread.sleep(500);}catch(Exception e){}
		t2.start();
	}
	
	
	public void run(){
		test();
		for(int i=0; i<50; i++){
			try{
					Thread.sleep(250);
					GreedyThreadFinder.info();
			}catch(Exception e){/* squelch */}
		}
	}
	
	
	public static void info(){
		// Both flags request locked monitors and synchronizers. For a thread waiting on nothing,
		// lock name and owner name are null and print as "null", and the owner id is -1.
		ThreadInfo[] infos = mbean.dumpAllThreads(true, true);
		
		for(int i=0; i<infos.length; i++){
			ThreadInfo info = infos[i];
			log.severe("---------------------\nThread is: "+info+" "+info.getLockName()+" "+info.getLockOwnerName()+" "+info.getLockOwnerId()); //lock name ie. synch
			
			StringBuffer ret = new StringBuffer();
			
			for(StackTraceElement ste:info.getStackTrace()){
				ret.append("\n\t");
				ret.append(ste);
			}
			log.severe("Stack trace: "+ret); //stack trace
		}
	}
	
	public static void main(String args[]){
		GreedyThreadFinder g = new GreedyThreadFinder();
		// run blocks the main thread for the whole polling loop.
		g.run();
		
	}
	
}
