/*
 * Loads, caches and creates Queue rows from the "queue" table, keeping one name-keyed map of
 * queues per account ID. Each row read through load goes to onLoad, which adds the queue to its
 * account's map and to the static reservedNames set. retrieveQueues fills an account's map from
 * the database the first time it is asked for, and clearQueues makes the next request reload it.
 * Every change to the maps happens while synchronized on the factory, and init sets the column
 * list, table and database name before any query.
 */
package com.evdelix.orderlyq.main;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.orderlycalls.db.DatabaseSettings;
import com.evdelix.util.CachingDatabaseObjectFactory;
import com.evdelix.util.DatabaseColumnIndex;
import com.evdelix.util.DatabaseObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.TreeMap;
import java.util.TreeSet;

public class QueueFactory extends CachingDatabaseObjectFactory {
    
	/**
	 * Maps account ID to that account's queues keyed by name, in insertion order. A null value, as
	 * set by clearQueues, makes retrieveQueues reload the account from the database.
	 */
	public TreeMap<Integer,LinkedHashMap<String,Queue>> queuesByAccountIDAndName = new TreeMap<Integer,LinkedHashMap<String,Queue>>();
	/**
	 * Static, so it gathers the names of queues cached by every factory and every account; nothing
	 * here removes a name.
	 */
	public static TreeSet<String> reservedNames = new TreeSet<String>();
	
	public QueueFactory(Class instanceClass) {
        super(instanceClass);
    }

	@Override
    public Queue load(DatabaseObject obj, ResultSet rs, DatabaseColumnIndex index) throws SQLException {
        Queue queue = (Queue) obj;
        // The loading flag keeps its flagged value while the row is read and onLoad runs, and is
        // cleared only after both finish.
        queue.setLoading(queue.isFlagLoading());
        queue.get(rs);
        onLoad(queue);
        queue.setLoading(false);
        return queue;
    }
	
	public void onLoad(Queue queue) {
        cacheQueue(queue);
        queue.setHasRow(true);
        
        // Strategy 16 queues start from the highest request number already given out
        if (queue.getPhoneRateStrategy() == 16) {
            // Example: if the highest request number already given out is 42, both request and
            // serving are set to 42.
            int maxRequest = queue.getMaxGivenRequest();
            queue.setRequest(maxRequest);
            queue.setServing(maxRequest);
        }
	}
	
	private void cacheQueue(Queue queue) {
		log.info("Caching " + queue.getID() + " " + queue.getName() + " at " + queue.getAccountID());
		
		// Monitors are reentrant, so this block does not deadlock when cacheQueue is reached from
		// inside the synchronized block of retrieveQueues.
		synchronized(this) {
	    	reservedNames.add(queue.getName());
	    	LinkedHashMap<String,Queue> queues = queuesByAccountIDAndName.get(queue.getAccountID());
	    	if (queues == null) {
	    		queues = new LinkedHashMap<String, Queue>();
	    		queuesByAccountIDAndName.put(queue.getAccountID(),queues);
	    	}
	    	// A second queue with the same name in one account replaces the earlier entry in the
	    	// map.
	    	queues.put(queue.getName(), queue);
		}
	}
	
	public int prepareForUpdate(PreparedStatement ps, DatabaseObject obj, int parameterIndex) throws SQLException {
		Queue queue = (Queue) obj;
		return queue.prepare(ps);
	}
	
	public LinkedHashMap<String,Queue> retrieveQueues(int accountID) {
		synchronized(this) {
			LinkedHashMap<String, Queue> queues = queuesByAccountIDAndName.get(accountID);	
			if (queues != null) {
				return queues;
			}
			else  {
				// The empty map is registered before getMany runs, so any Queue that passes
				// through load and onLoad during that call is added to this same map, and the
				// caller gets it filled in id order. The lock is held for the whole load, so other
				// callers wait instead of seeing a partly filled map.
				queues = new LinkedHashMap<String, Queue>();
				queuesByAccountIDAndName.put(accountID,queues);
	
				getMany( " accountid = " + accountID , "id asc");
				
				return queues;
			}
		}
	}
	
	public void clearQueues(int accountID) {
		synchronized(this) {
			// Stores null instead of removing the key; in both cases the next retrieveQueues call
			// finds no map and reloads the account.
			queuesByAccountIDAndName.put(accountID, null);
		}
	}
	
	public Queue retrieveQueue(int accountID, String queueName) {
		LinkedHashMap<String, Queue> queues = retrieveQueues(accountID);
		if (queues == null) {
			return null;
		}
		synchronized(this) {
			return queues.get(queueName);
		}
	}

	@Override
	public void init() {
	    selectStr = "name, serving, request, turnon, turnoff, rate, modserving, "
	    	+ "modrequest, modrate, target, secret, emailname,"
	    	+ "emailfrom, emailsubject, emailmessage, smsmessage, "
	    	+ "phoneratestrategy, phoneactivate,"
	    	+ "phoneactivatesize, phoneactivatewait, phonehangup, "
	    	+ "phonehangupsize, phonehangupwait, phonemusic, phoneextraprompt, "
	    	+ "phoneextraoffer, phoneextrasize, phoneextrawait, "
	    	+ "phonejumpprompt,"
	    	+ "phonejumpoffer, phonejumpsize, phonejumpwait, "
	    	+ "phonemobilepattern,"
	    	+ "phonetextavailable,phonetextprompt,phonetextoffer, "
	    	+ "phonetextsize, phonetextwait, phonetextsend, "
	    	+ "phonetextdelay, phonepersistnocall,"
	    	+ "phonepersistaftercall, phonerounding, ipaddress, phoneAgents,"
	    	+ " phoneSoundpath,"
	    	+ "phoneModel, phoneTargetProbes, phoneUnknownStrategy, "
	    	+ "phoneComfortTime, phoneInitialWait, queueType,"
	    	+ "phoneLongComfortDelay,"
	    	+ "phoneOverdueDelay, " 
	    	+ "waitCap, "
	    	+ "atleast, " 
	    	+ "hasDialler, " 
	    	+ "comfortrotation, " 
	    	+ "accountid";
	    tableName = "queue";
	    dbName = Helper.dbName;

	    // Runs after the column list, table and database name are assigned, so the superclass sees
	    // their final values.
	    super.completeInit();
	}
    
    public void getAllQueues() {
		// Loads queues only for accounts whose status is 'C' or 'Pending', ordered by id.
		getMany(" accountid in (select id from account where status in ('C','Pending'))"," id asc");
    }
	
	/**
	 * Manual check. It connects using the db.url, db.username and db.password system properties,
	 * falling back to a local PostgreSQL database. It sets Queue.sFactory before any lookup, loads
	 * all queues, then reloads and stores queue 5001 and creates a queue named TEST for account 2.
	 */
	public static void main(String args[]) {
		DatabaseSettings ds = new DatabaseSettings();
		ds.setName(Helper.dbName);
		ds.setUrl(System.getProperty("db.url", "jdbc:postgresql://localhost/orderlyq"));
		ds.setDriver("org.postgresql.Driver");
		ds.setUsername(System.getProperty("db.username", "postgres"));
		ds.setPassword(System.getProperty("db.password", ""));
		DatabaseService db = (DatabaseService)OrderlyCalls.createService(DatabaseService.class,ds);
		QueueFactory factory = new QueueFactory(Queue.class);
		Queue.sFactory = factory;
		factory.getAllQueues();		
		try {
			Queue queue = Queue.getByID(5001);
			System.out.println(queue);
			queue.load();
			queue.store();
			factory.create("TEST",2);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Queue create(String queueName, int accountID) {
		Queue q = (Queue)create();
		q.setDefaults();
		q.setName(queueName);
		q.setAccountID(accountID);
		// The account's map must be loaded first. If cacheQueue created the map instead, a later
		// retrieveQueues would find a non-null map and never read the account's stored queues.
		retrieveQueues(accountID);
		cacheQueue(q);
		log.info("Creating new queue: " + queueName + " " + q.getID() + " " + accountID);
		q.store();
		return q;
	}
}
