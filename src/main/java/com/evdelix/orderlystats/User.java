/*
 * Represents one row of the users table and manages that user's rows in the userqueue table.
 * Loading and saving the row go through the shared UserFactory. Each public database method looks
 * up the DatabaseService named by the factory's dbName. When OrderlyStats.synchDBCalls returns
 * true, it runs the matching private Inner method while holding the OrderlyStats.synch lock;
 * otherwise it runs it unlocked. Each Inner method borrows a connection, runs one prepared
 * statement keyed by getID() and accountID, logs any failure and frees the connection in its
 * finally block.
 */
package com.evdelix.orderlystats;

import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.db.DatabaseService;
import com.evdelix.util.DatabaseObject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class User extends DatabaseObject {
	/**
	 * Shared by every User; the static block creates it when the class loads, so the static
	 * lookups can use it before any instance exists.
	 */
	public static UserFactory sFactory;
	static {
		sFactory= new UserFactory(User.class);
	}
	public static String licenceVersion="1.1.3";
	String password;
	String email;
	int id;
	int accountID;
	String firstName;
	String lastName;
	int admin;
	int agents;
	/**
	 * Static methods such as deleteUserQueuesInner log through slog; instance methods log through
	 * the per-instance log.
	 */
	public static Logger slog= Logger.getLogger("User");
	Logger log= Logger.getLogger("com.evdelix.se.ui.User");
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public int getAccountID() {
		return accountID;
	}
	public void setAccountID(int accountID) {
		setAccountID(accountID, false);
	}
	/**
	 * When updateUserQueues is true, this user's userqueue rows are moved from the old account to
	 * the new one before the field changes; when it is false, only the field is set.
	 */
	public void setAccountID(int accountID, boolean updateUserQueues) {
		final DatabaseService cp= (DatabaseService) OrderlyCalls.getService(sFactory.dbName);
		if(OrderlyStats.synchDBCalls(cp)) {
			synchronized(OrderlyStats.synch) {
				setAccountIDInner(cp, accountID, updateUserQueues);
			}
		} else {
			setAccountIDInner(cp, accountID, updateUserQueues);
		}
	}
	private void setAccountIDInner(final DatabaseService cp, int accountID, boolean updateUserQueues) {
		if(updateUserQueues) {
			int oldAccountID= this.accountID;
			// With no database service, the method returns and the field keeps its old value.
			if(cp==null) return;
			Connection c= null;
			PreparedStatement ps= null;
			ResultSet rs= null;
			try {
				c= cp.getConnection();
				ps= cp.getPreparedStatement(c, "update userqueue set accountid=? where accountid=? and userid=?");
				int p=1;
				ps.setInt(p++, accountID);
				ps.setInt(p++, oldAccountID);
				ps.setInt(p++, getID());
				ps.executeUpdate();
			}
			catch( NullPointerException npe ){
				log.log(Level.SEVERE, "NullPointer in SQL", npe);
			} catch( SQLException se ){
				log.log(Level.WARNING, "SQL Error", se);
				return;
			}
			catch(Exception e) {
				log.log(Level.WARNING, "Exception while getting ID", e);
				// Any unexpected exception also shuts the database service down, not just this
				// call.
				cp.shutdown();
			} finally {
				try {
					if(rs!=null) rs.close();
					if(c!=null) cp.freeConnection(c);
				} catch(Exception e) {
					log.log(Level.WARNING, "Exception while freeing resources", e);
				}
			}
		}
		this.accountID = accountID;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public int getAdmin() {
		return admin;
	}
	public void setAdmin(int admin) {
		this.admin = admin;
	}
	public int getAgents() {
		return agents;
	}
	public void setAgents(int agents) {
		this.agents = agents;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public static User getByEmail(String email) {
		Object [] params= new Object [] {email};
		Collection<User> users= sFactory.getMany("email = ? ", params);
		// An empty or null result becomes null; if several rows match, the first one the
		// collection's iterator yields is returned.
		if(users==null || users.size()==0) return null;
		return users.iterator().next();
	}
	public static Collection<User> getForAccount(int accountID) {
		Object [] params= new Object [] {accountID};
		// Returns null, not an empty collection, when the account has no users; otherwise users
		// come back in ascending id order.
		Collection<User> users= sFactory.getMany("accountID = ? order by id asc ", params);
		if(users==null || users.size()==0) return null;
		return users;
	}
	public Collection<Integer> getQueueIDs () {
		final DatabaseService cp= (DatabaseService) OrderlyCalls.getService(sFactory.dbName);
		if(OrderlyStats.synchDBCalls(cp)) {
			synchronized(OrderlyStats.synch) {
				// Returning inside the synchronized block releases the lock on exit.
				return getQueueIDsInner(cp);
			}
		}
		return getQueueIDsInner(cp);
	}
	private Collection<Integer> getQueueIDsInner(final DatabaseService cp) {
		Collection<Integer> ret= new ArrayList<Integer>();
		// With no service this returns an empty list, while a failed query returns null, so
		// callers can tell the two cases apart.
		if(cp==null) return ret;
		Connection c= null;
		PreparedStatement ps= null;
		ResultSet rs= null;
		try {
			c= cp.getConnection();
			ps= cp.getPreparedStatement(c, "select queueid from userqueue where userid= ? and accountID=?");
			ps.setInt(1, getID());
			ps.setInt(2, accountID);
			rs= ps.executeQuery();
			while(rs.next()) {
				int r= rs.getInt(1);
				ret.add(r);
			}
			rs.close();
		}
		catch( NullPointerException npe ){
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
			ret= null;
		} catch( SQLException se ){
			log.log(Level.WARNING, "SQL Error", se);
			ret= null;
		}
		catch(Exception e) {
			log.log(Level.WARNING, "Exception while getting ID", e);
			cp.shutdown();
			ret= null;
		} finally {
			try {
				if(rs!=null) rs.close();
				if(c!=null) cp.freeConnection(c);
			} catch(Exception e) {
				log.log(Level.WARNING, "Exception while freeing resources", e);
			}
		}
		return ret;
	}
	public void addQueue(int queueID) {
		final DatabaseService cp= (DatabaseService) OrderlyCalls.getService(sFactory.dbName);
		if(OrderlyStats.synchDBCalls(cp)) {
			synchronized(OrderlyStats.synch) {
				addQueueInner(cp, queueID);
			}
		} else {
			addQueueInner(cp, queueID);
		}
	}
	/**
	 * Inserts a single row under the current accountID and does not check first whether the pair
	 * already exists.
	 */
	private void addQueueInner(DatabaseService cp, int queueID) {
		if(cp==null) return;
		Connection c= null;
		PreparedStatement ps= null;
		ResultSet rs= null;
		try {
			c= cp.getConnection();
			ps= cp.getPreparedStatement(c, "insert into userqueue (userid, accountid, queueid) values (?,?,?)");
			ps.setInt(1, getID());
			ps.setInt(2, accountID);
			ps.setInt(3, queueID);
			ps.executeUpdate();
		}
		catch( NullPointerException npe ){
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch( SQLException se ){
			log.log(Level.WARNING, "SQL Error", se);
		}
		catch(Exception e) {
			log.log(Level.WARNING, "Exception while getting ID", e);
			cp.shutdown();
		} finally {
			try {
				if(rs!=null) rs.close();
				if(c!=null) cp.freeConnection(c);
			} catch(Exception e) {
				log.log(Level.WARNING, "Exception while freeing resources", e);
			}
		}
	}
	public void clearQueues() {
		final DatabaseService cp= (DatabaseService) OrderlyCalls.getService(sFactory.dbName);
		if(OrderlyStats.synchDBCalls(cp)) {
			synchronized(OrderlyStats.synch) {
				clearQueuesInner(cp);
			}
		} else {
			clearQueuesInner(cp);
		}
	}
	private void clearQueuesInner(DatabaseService cp) {
		if(cp==null) return;
		Connection c= null;
		PreparedStatement ps= null;
		ResultSet rs= null;
		try {
			c= cp.getConnection();
			// Only rows under the user's current accountID are removed; rows left under other
			// accounts stay.
			ps= cp.getPreparedStatement(c, "delete from userqueue where userid= ? and accountID=?");
			ps.setInt(1, getID());
			ps.setInt(2, accountID);
			ps.executeUpdate();
		}
		catch( NullPointerException npe ){
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch( SQLException se ){
			log.log(Level.WARNING, "SQL Error", se);
		}
		catch(Exception e) {
			log.log(Level.WARNING, "Exception while getting ID", e);
			cp.shutdown();
		} finally {
			try {
				if(rs!=null) rs.close();
				if(c!=null) cp.freeConnection(c);
			} catch(Exception e) {
				log.log(Level.WARNING, "Exception while freeing resources", e);
			}
		}
	}
	/**
	 * Static: removes the queue from every user of the account, not from a single user.
	 */
	public static void deleteUserQueues(int accountID, int queueID) {
		final DatabaseService cp= (DatabaseService) OrderlyCalls.getService(sFactory.dbName);
		if(OrderlyStats.synchDBCalls(cp)) {
			synchronized(OrderlyStats.synch) {
				deleteUserQueuesInner(cp, accountID, queueID);
			}
		} else {
			deleteUserQueuesInner(cp, accountID, queueID);
		}
	}
	private static void deleteUserQueuesInner(DatabaseService cp, int accountID, int queueID) {
		if(cp==null) return;
		Connection c= null;
		PreparedStatement ps= null;
		ResultSet rs= null;
		try {
			c= cp.getConnection();
			ps= cp.getPreparedStatement(c, "delete from userqueue where queueid= ? and accountID=?");
			ps.setInt(1, queueID);
			ps.setInt(2, accountID);
			ps.executeUpdate();
		}
		catch( NullPointerException npe ){
			slog.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch( SQLException se ){
			slog.log(Level.WARNING, "SQL Error", se);
		}
		catch(Exception e) {
			slog.log(Level.WARNING, "Exception while getting ID", e);
			cp.shutdown();
		} finally {
			try {
				if(rs!=null) rs.close();
				if(c!=null) cp.freeConnection(c);
			} catch(Exception e) {
				slog.log(Level.WARNING, "Exception while freeing resources", e);
			}
		}
	}
	public static User getByID(int id) {
		User user= (User) sFactory.get(id);
		return user;
	}
	/**
	 * Non-static inner class, so instances are created from a User; queueID comes from userqueue,
	 * and acdQueueID and name come from the orderlystats_acdqueue row that has the same name.
	 */
	public class UserQueue {
		int acdQueueID;
		int queueID;
		String name;
	}
	public LinkedHashMap<Integer, UserQueue> getUserQueues() {
		final DatabaseService cp= (DatabaseService) OrderlyCalls.getService(sFactory.dbName);
		if(OrderlyStats.synchDBCalls(cp)) {
			synchronized(OrderlyStats.synch) {
				return getUserQueuesInner(cp);
			}
		}
		return getUserQueuesInner(cp);
	}
	private LinkedHashMap<Integer, UserQueue> getUserQueuesInner(final DatabaseService cp) {
		log.info("Getting UserQueues");
		LinkedHashMap<Integer, UserQueue> ret= new LinkedHashMap<Integer, UserQueue>();
		if(cp==null) return ret;
		Connection c= null;
		PreparedStatement ps= null;
		ResultSet rs= null;
		
		try {
			// Nested call to getQueueIDs, which borrows and frees its own connection and may take
			// OrderlyStats.synch again; Java monitors are reentrant, so this does not block. If
			// that call returns null, the iterator call throws a NullPointerException caught
			// below, and the map comes back empty.
			Collection<Integer> queueIDs= getQueueIDs();
			Iterator<Integer> it= queueIDs.iterator();
			c= cp.getConnection();
			// One statement serves every queue: parameters 2 and 3 are bound once to accountID,
			// and only parameter 1 changes per loop pass.
			ps= cp.getPreparedStatement(c, "select aq.id,aq.name from orderlystats_acdqueue as aq, queue as q where q.name= aq.name and q.id= ? and q.accountID=? and aq.accountID = ?");
			ps.setInt(2, accountID);
			ps.setInt(3, accountID);
			while(it.hasNext()) {
				int queueID= it.next();
				ps.setInt(1, queueID);
				rs= ps.executeQuery();
				// Only the first matching row is used; a queue whose name has no acdqueue match is
				// skipped.
				if(rs.next()) {
					UserQueue uq= new UserQueue();
					uq.queueID=queueID;
					uq.acdQueueID= rs.getInt(1);
					uq.name= rs.getString(2);
					log.info("UserQueues: "+uq.queueID+" "+uq.acdQueueID+" "+uq.name);
					// Keyed by acdQueueID in the order getQueueIDs returned; for example, queues 4
					// and 9 that both match acd id 12 leave one entry holding queue 9.
					ret.put(uq.acdQueueID, uq);
				}
				rs.close();
			}
		}
		catch( NullPointerException npe ){
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch( SQLException se ){
			log.log(Level.WARNING, "SQL Error", se);
		}
		catch(Exception e) {
			log.log(Level.WARNING, "Exception while getting ID", e);
			cp.shutdown();
		} finally {
			try {
				if(rs!=null) rs.close();
				if(c!=null) cp.freeConnection(c);
			} catch(Exception e) {
				log.log(Level.WARNING, "Exception while freeing resources", e);
			}
		}
		return ret;
	}
}
