/*
 * Maps rows of one table to DatabaseObject instances, using a DatabaseService looked up by dbName.
 * Subclasses supply the column list in selectStr and two hooks: one reads a row into an object,
 * the other binds an object's fields to a statement. completeInit derives the update and insert
 * placeholder strings from selectStr. Each factory registers itself in a static map keyed by its
 * instance class, and hands out new ids from a cached maxID. Every read, update, insert and delete
 * borrows one connection, runs one statement and frees the connection, logging failures instead of
 * throwing; insertOffline queues inserts for a background Inserter instead.
 */
package com.evdelix.util;

import com.evdelix.formatting.Helper;
import com.evdelix.orderlycalls.OrderlyCalls;
import com.evdelix.orderlycalls.base.Service;
import com.evdelix.orderlycalls.db.DatabaseService;

import gnu.trove.map.hash.THashMap;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class DatabaseObjectFactory {

	/**
	 * One factory per instance class; a later registration for the same class replaces the earlier
	 * one. Reads and writes lock on the map itself.
	 */
	static THashMap<Class, DatabaseObjectFactory> register = new THashMap<Class, DatabaseObjectFactory>();

	/**
	 * Defaults to true, so get, getInstance and getMany re-run init only when a subclass sets this
	 * to false.
	 */
	protected boolean initComplete = true;

	public static Logger log = Logger.getLogger("DatabaseObjectFactory");
	
	public String selectStr;
	public String updateStr;
	public String insertStr;
	
	public String tableName;
	
	public String dbName = "db";
	
	public Class defaultInstanceClass;
	
	/**
	 * Cached highest id; -1 means not yet read or the last lookup failed. getInstance raises it to
	 * any larger id it is given, and create increments it.
	 */
	int maxID = -1;
	
	public static boolean logInserts = true;
	
	/**
	 * Created lazily by the first insertOffline call and never replaced afterwards.
	 */
	LinkedBlockingQueue toInsert = null;

	Inserter inserter = null;

	/**
	 * Drains toInsert on an executor thread, writing each object with realInsert outside the
	 * factory lock. take blocks while the queue is empty, so the thread waits rather than exits;
	 * only an interrupt ends the loop.
	 */
	class Inserter implements Runnable {

		boolean running = true;

		public void run() {
			try {
				while (running) {
					DatabaseObject obj = null;
					try {
						// LinkedBlockingQueue never holds null, so obj stays null only when take
						// is interrupted.
						obj = (DatabaseObject) toInsert.take();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if (obj == null) {
						log.warning("Run out of objects!");
						running = false;
						return;
					}
					realInsert(obj);
				}
				
			} finally {
				// Clearing inserter lets the next insertOffline start a fresh Inserter.
				running = false;
				inserter = null;
			}
		}

	}

	
	/**
	 * Registration happens first, then init derives the statement strings, then the table's max id
	 * is read. All of this runs before any subclass constructor body, so dbName and tableName must
	 * already hold usable values by then.
	 */
	public DatabaseObjectFactory(Class instanceClass) {
		defaultInstanceClass = instanceClass;
		registerDatabaseObjectFactory(instanceClass, this);
		Helper.stack(log);
		init();
		maxID = getMaxID();
		log.info("Max id is " + maxID);
	}
	
	public synchronized DatabaseObject getInstance(int id) {
		return getInstance(id, defaultInstanceClass);
	}
	
	/**
	 * Builds an empty object with the class's no-arg constructor and attaches this factory and the
	 * id; nothing is read from the database. Returns null if instantiation fails.
	 */
	public synchronized DatabaseObject getInstance(int id, Class instanceClass) {
		if (!initComplete) {
			init();
		}
		// The return value is dropped on purpose: getMaxID itself raises the field when the table
		// max is larger, for example from -1 to 7.
		if (maxID == -1) {
			getMaxID();
		}
		DatabaseObject obj;
		try {
			log.info("Instanceclass: " + instanceClass);
			obj = (DatabaseObject) instanceClass.newInstance();
			log.info("Object is " + obj);
			obj.setObjectFactory(this);
			obj.setID(id);
			log.info("Returning " + obj);
			// Raising maxID to any id seen keeps create from handing out an id already in use,
			// e.g. seeing id 12 while maxID is 7 makes the next create return 13.
			if (id > maxID) {
				log.info("Setting max ID to " + id);
				maxID = id;
			}
			return obj;
		} catch (Exception e) {
			log.log(Level.SEVERE, "Could not instantiate " + instanceClass, e);
		}
		return null;
		
	}
	
	/**
	 * Reads the selectStr columns from rs into obj, starting at the position held by dci and
	 * advancing through the row.
	 */
	protected abstract DatabaseObject load(DatabaseObject obj, ResultSet rs, DatabaseColumnIndex dci) throws SQLException;
	
	public synchronized DatabaseObject load(DatabaseObject obj) {
		return get(obj.getID(), obj, obj.getClass());
	}
	
	public synchronized DatabaseObject get(int id) {
		return get(id, defaultInstanceClass);
	}

	public synchronized DatabaseObject get(int id, Class instanceClass) {
		return get(id, null, instanceClass);
	}

	public synchronized DatabaseObject get(ResultSet rs) throws SQLException {
		return get(rs, defaultInstanceClass);
	}
	
	/**
	 * Expects rs positioned on a row whose column 1 is the id, followed by the selectStr columns
	 * in order.
	 */
	public synchronized DatabaseObject get(ResultSet rs, Class instanceClass) throws SQLException {
		log.info("Getting from " + rs.getInt(1));
		int id = rs.getInt(1);
		DatabaseObject obj = getInstance(id, instanceClass);
		load(obj, rs);
		obj.setHasRow(true);
		return obj;
	}
	
	public synchronized DatabaseObject get(int id, DatabaseObject obj) {
		return get(id, obj, defaultInstanceClass);
	}
	
	/**
	 * Selects one row by id. If obj is null, a new instance is built through get(rs, ...);
	 * otherwise the given object is filled in. When no row matches, or an error is logged, obj
	 * comes back unchanged (possibly null), with hasRow left as it was.
	 */
	public synchronized DatabaseObject get(int id, DatabaseObject obj, Class instanceClass) {
		if (!initComplete) {
			init();
		}
		if (maxID == -1) {
			getMaxID();
		}
		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
		if (cp == null) {
			log.info("No db for " + dbName);
			return null;
		}
		
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = cp.getConnection();

			ps = cp.getPreparedStatement(c, "select id, " + selectStr
					+ " from " + tableName + " where id=?");
			ps.setInt(1, id);
			rs = ps.executeQuery();
			if (rs.next()) {
				if (obj == null) {
					obj = get(rs, instanceClass);
				} else {
					load(obj, rs);
				}
				obj.setHasRow(true);
			}
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (SQLException se) {
			log
					.log(java.util.logging.Level.WARNING, "SQL Error",
							se);
		} catch (RuntimeException re) {
			log.log(java.util.logging.Level.WARNING,
					"Exception while populateAgent", re);
		} catch (Exception e) {
			// Any other checked exception also shuts down the whole database service, not just
			// this connection.
			log.log(java.util.logging.Level.WARNING,
					"Exception while populateAgent", e);
			cp.shutdown();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (c != null)
					cp.freeConnection(c);
			} catch (Exception e) {
				log.log(java.util.logging.Level.WARNING,
						"Exception while freeing resources", e);
			}

		}
		return obj;
	}
	
	/**
	 * Binds obj's fields starting at parameter p and returns the next free index. With three
	 * columns and p = 1, it binds 1 to 3 and returns 4, where update and realInsert then bind the
	 * id.
	 */
	public abstract int prepareForUpdate(PreparedStatement ps, DatabaseObject obj, int p) throws SQLException;

	/**
	 * Issues "update T set a = ?,b = ? where id=?". It does nothing when the service is missing,
	 * and does not check how many rows changed.
	 */
	public synchronized void update(DatabaseObject obj) {
		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
		if (cp == null) {
			return;
		}
		
		Connection c = null;
		PreparedStatement ps = null;
		
		int id = obj.getID();
		
		log.info("Updating " + id);
		
		try {
			c = cp.getConnection();

			ps = cp.getPreparedStatement(c, "update " + tableName + " set " + updateStr + " where id=?");
			int p = prepareForUpdate(ps, obj, 1);
			
			ps.setInt(p++, obj.getID());

			log.info("Statement is " + ps);
			
			ps.executeUpdate();

		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (SQLException se) {
			log
					.log(java.util.logging.Level.WARNING, "SQL Error",
							se);
		} catch (Exception e) {
			log.log(java.util.logging.Level.WARNING,
					"Exception while populateAgent", e);
			cp.shutdown();
		} finally {
			try {
				if (c != null)
					cp.freeConnection(c);
			} catch (Exception e) {
				log.log(java.util.logging.Level.WARNING,
						"Exception while freeing resources", e);
			}

		}

	}

	/**
	 * Marks the object as having a row before the row exists. If clone fails, the insert is done
	 * synchronously instead. On success, the original object rather than the copy is queued, so
	 * changes made before the Inserter reaches it are what get written.
	 */
	public synchronized void insertOffline(DatabaseObject obj) {
		DatabaseObject cloned = null;
		obj.setHasRow(true);
		try {
			cloned = (DatabaseObject) obj.clone();
		} catch (Exception e) {
			log.log(java.util.logging.Level.WARNING, "Clone Error on " + obj, e);
			insert(obj);
			return;
		}
		if (toInsert == null) {
			toInsert = new LinkedBlockingQueue();
		}
		try {
			toInsert.put(obj);
		} catch (InterruptedException ie) {
			log.log(java.util.logging.Level.WARNING, "Exception putting " + obj,
					ie);
		}
		// A new Inserter starts only when none is running; the Inserter nulls this field when it
		// ends.
		if (inserter == null) {
			inserter = new Inserter();
			ExecutorService es = Service.getExecutorService();
			es.execute(inserter);
		}
	}
	
	public synchronized void insert(DatabaseObject obj) {
		realInsert(obj);
	}

	
	/**
	 * Not synchronized itself: insert calls it under the factory lock, while the Inserter calls it
	 * directly. For selectStr "a,b", insertStr is "?,?", giving "insert into T (a,b,id) values
	 * (?,?,? )".
	 */
	private void realInsert(DatabaseObject obj) {
		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
		if (cp == null) {
			return;
		}
		
		Connection c = null;
		PreparedStatement ps = null;
		
		int id = obj.getID();
		
		log.info("Inserting " + id);
		
		try {
			c = cp.getConnection();

			ps = cp.getPreparedStatement(c, "insert into " + tableName + " ("
					+ selectStr + ",id) values (" + insertStr + ",? )");
			int p = prepareForUpdate(ps, obj, 1);

			ps.setInt(p++, obj.getID());

			if (logInserts) {
				log.info("Insert: " + ps);
			}
			
			ps.executeUpdate();
			if (logInserts) {
				log.info("Done.");
			}
			// hasRow is set only after executeUpdate returns; a logged failure leaves it
			// unchanged.
			obj.setHasRow(true);
			
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (SQLException se) {
			log
					.log(java.util.logging.Level.WARNING, "SQL Error",
							se);
		} catch (Exception e) {
			log.log(java.util.logging.Level.WARNING,
					"Exception while populateAgent", e);
			cp.shutdown();
		} finally {
			try {
				if (c != null)
					cp.freeConnection(c);
			} catch (Exception e) {
				log.log(java.util.logging.Level.WARNING,
						"Exception while freeing resources", e);
			}

		}
		
	}
	
	/**
	 * The delete text comes from the overridable getDeleteStatement, with the id bound as
	 * parameter 1.
	 */
	public synchronized void remove(DatabaseObject obj) {
		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
		if (cp == null) {
			return;
		}
		
		Connection c = null;
		PreparedStatement ps = null;
		
		int id = obj.getID();
		
		try {
			c = cp.getConnection();

			ps = cp.getPreparedStatement(c, getDeleteStatement());
			ps.setInt(1, id);
			ps.executeUpdate();
			obj.setHasRow(false);

		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (SQLException se) {
			log
					.log(java.util.logging.Level.WARNING, "SQL Error",
							se);
		} catch (Exception e) {
			log.log(java.util.logging.Level.WARNING,
					"Exception while populateAgent", e);
			cp.shutdown();
		} finally {
			try {
				if (c != null)
					cp.freeConnection(c);
			} catch (Exception e) {
				log.log(java.util.logging.Level.WARNING,
						"Exception while freeing resources", e);
			}

		}
	}
	
	public synchronized DatabaseObject create() {
		return create(defaultInstanceClass);
	}
	
	/**
	 * Reserves the next id in memory only; no row is written until the caller inserts the object.
	 * If the table max is 7, this returns an object with id 8. If getMaxID returned -1, maxID
	 * rises from -1 to 0, so the first id handed out is 0.
	 */
	public synchronized DatabaseObject create(Class instanceClass) {
		if (maxID == -1) {
			maxID = getMaxID();
		}
		maxID++;
		return getInstance(maxID, instanceClass);	
	}
	
	public boolean checkTable(String tableName, String columnName, String columnType) throws SQLException {
		return checkTable(tableName, columnName, columnType, true);
	}
	
	public boolean checkTable(String tableName, String columnName, String columnType, boolean checkID) throws SQLException {
		return checkTable(tableName, columnName, columnType, checkID, null);
	}
	
	public boolean checkTable(String tableName, String columnName, String columnType, boolean checkID, String defaultValue) throws SQLException {
		return checkTable(tableName, columnName, columnType, checkID, defaultValue, null);
	}
	
	/**
	 * Probes for the column with "select count(column)". Any failure of that probe counts as a
	 * missing column, and the column is then added with alter table. whereClause is appended right
	 * after the table name, so it must include its own "where". defaultValue goes into the SQL
	 * verbatim, so it must be a literal, quoted if needed.
	 */
	public boolean checkTable(String tableName, String columnName, String columnType, boolean checkID, String defaultValue, String whereClause) throws SQLException {
		log.info("Checking table " + tableName + " for " + columnName);
		boolean hasException = false;
		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
		if (cp==null) {
			// Unlike the other methods, a missing service here throws instead of returning
			// quietly.
			throw new SQLException ("Cannot find database service for " + dbName);
		}
		Connection c = null;
		
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = cp.getConnection();
			// Querying max(id) first makes a missing table or id column fail here, which reaches
			// the outer catches and ends in the final throw.
			if (checkID) {
				ps = cp.getPreparedStatement(c, "select max(id) from "
						+ tableName);
				rs = ps.executeQuery();
				rs.close();
			}
			log.info("Connection OK");
			boolean hasColumn = true;

			log.info("Checking column " + columnName);

			try {
				String statement = "select count(" + columnName + ") from "
						+ tableName;
				if (whereClause != null) {
					statement += " " + whereClause;
				}

				ps = cp.getPreparedStatement(c, statement);
				rs = ps.executeQuery();
				rs.close();
			} catch (Exception e) {
				log.log(Level.INFO, "Error counting " + columnName, e);
				hasColumn = false;
				hasException = true;
			}

			if (hasColumn) {
				log.info("Column " + columnName + " found OK.");
			} else {
				ps = cp.getPreparedStatement(c, "alter table " + tableName
						+ " add column " + columnName + " " + columnType);
				log.info("Creating Column " + columnName + " " + columnType);
				ps.executeUpdate();
				if (defaultValue != null) {
					try {
						// Pauses three seconds between adding the column and filling it; an
						// interrupt just cuts the pause short.
						Thread.sleep(3000);
					} catch (Exception e) {
					}
					ps = cp.getPreparedStatement(c, "update " + tableName
							+ " set " + columnName + " = " + defaultValue);
					log.info("Updating Column " + columnName + " to " + defaultValue);
					log.info("Statement is " + ps);
					ps.executeUpdate();
				}
			}
			// Returns true whether the column already existed or was just added; the hasException
			// set by the inner catch is never checked on this path.
			return true;
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
			hasException = true;
		} catch (SQLException se) {
			log
					.log(java.util.logging.Level.WARNING, "SQL Error",
							se);
			hasException = true;
		} catch (Exception e) {
			log.log(java.util.logging.Level.WARNING, "Exception while checking table " + tableName + " for " + columnName,
					e);
			cp.shutdown();
			hasException = true;
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (c != null)
					cp.freeConnection(c);
			} catch (Exception e) {
				log.log(java.util.logging.Level.WARNING,
						"Exception while freeing resources", e);
			}

		}
		// Every outer catch sets hasException, so reaching this point always throws, and the
		// return false below is never reached.
		if (hasException) {
			throw new SQLException ("Error in CheckDatabase.");
		}		
		return false;
	}
	
	/**
	 * Returns the table's max(id), 0 when the query yields no row, and -1 when the service is
	 * missing or an error is logged. On an empty table, max(id) is SQL NULL and getInt reads it as
	 * 0. The field is only ever raised here, never lowered.
	 */
	private int getMaxID() {
		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
		if (cp == null) {
			return -1;
		}
		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = cp.getConnection();

			ps = cp.getPreparedStatement(c, "select max(id) from " + tableName);
			rs = ps.executeQuery();
			if (rs.next()) {
				int maxID = rs.getInt(1);
				if (maxID > this.maxID) {
					this.maxID = maxID;
				}
				return maxID;
			}
			return 0;
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (SQLException se) {
			log
					.log(java.util.logging.Level.WARNING, "SQL Error",
							se);
		} catch (Exception e) {
			log.log(java.util.logging.Level.WARNING,
					"Exception while populateAgent", e);
			cp.shutdown();
		} finally {
			try {
				if (rs != null)
					rs.close();
				if (c != null)
					cp.freeConnection(c);
			} catch (Exception e) {
				log.log(java.util.logging.Level.WARNING,
						"Exception while freeing resources", e);
			}

		}
		return -1;
	}
	
	public void init() {
		completeInit();
	}

	/**
	 * insertStr is derived from updateStr, not from selectStr, so an updateStr set by hand still
	 * yields insertStr when selectStr is null.
	 */
	public void completeInit() {
		if (selectStr != null) {
			updateStr = extractUpdateStr(selectStr);
		}
		if (updateStr != null) {
			insertStr = extractInsertStr(updateStr);
		}
	}
		
	
	/**
	 * Splits on commas and keeps each fragment verbatim, spaces included, adding " = ?" after
	 * each. For "a, b": fragment "a" gives "a = ?,", the rest " b" gives " b = ?", and the result
	 * is "a = ?, b = ?".
	 */
	public static String extractUpdateStr(String fields) {
		StringBuffer sb = new StringBuffer();
		int i = fields.indexOf(',');
		int j = 0;
		while (i != -1) {
			String frag = fields.substring(0, i);
			sb.append(frag);
			sb.append(" = ?");
			if (i < fields.length() - 1) {
				fields = fields.substring(i + 1);
				i = fields.indexOf(",");
			} else {
				i = -1;
			}
			sb.append(',');
		}
		sb.append(fields);
		sb.append(" = ?");
		return sb.toString();
	}

	/**
	 * Emits one "?" per question mark in the input, joined by commas, so "a = ?, b = ?" gives
	 * "?,?". Input with no question mark gives an empty string.
	 */
	public static String extractInsertStr(String updateString) {
		StringBuffer sb = new StringBuffer();
		int i = updateString.indexOf('?');
		while (i != -1) {
			sb.append("?");
			if (i < updateString.length() - 1) {
				i = updateString.indexOf("?", i + 1);
			} else {
				i = -1;
			}
			if (i != -1) {
				sb.append(',');
			}
		}
		return sb.toString();
	}

	/**
	 * @return Returns the selectStr.
	 */
	public String getSelectStr() {
		return selectStr;
	}

	/**
	 * @param selectStr
	 *            The selectStr to set.
	 */
	public void setSelectStr(String selectStr) {
		// Setting this does not re-derive updateStr or insertStr; completeInit has to be called
		// again for that.
		this.selectStr = selectStr;
	}

	/**
	 * @return Returns the updateStr.
	 */
	public String getUpdateStr() {
		return updateStr;
	}

	/**
	 * @param updateStr
	 *            The updateStr to set.
	 */
	public void setUpdateStr(String updateStr) {
		this.updateStr = updateStr;
	}

	/**
	 * @return Returns the insertStr.
	 */
	public String getInsertStr() {
		return insertStr;
	}

	/**
	 * @param insertStr
	 *            The insertStr to set.
	 */
	public void setInsertStr(String insertStr) {
		this.insertStr = insertStr;
	}

	/**
	 * @return Returns the tableName.
	 */
	public String getTableName() {
		return tableName;
	}

	/**
	 * @param tableName
	 *            The tableName to set.
	 */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}	
	
	
	/**
	 * Column 1 is read as the id, and the hook starts at column 2, matching the "select id, ..."
	 * statements built by get and getMany.
	 */
	public synchronized DatabaseObject load(DatabaseObject obj, ResultSet rs) throws SQLException {
		obj.setID(rs.getInt(1));
		return load(obj, rs, new DatabaseColumnIndex(2));
	}
		
	private Collection getMany(PreparedStatement ps) throws SQLException {
		return getMany(ps, defaultInstanceClass);
	}
	
	/**
	 * Builds one instance per row. Unlike get(rs, ...), it leaves hasRow unset. SQL errors
	 * propagate to the public getMany, which logs them and returns null.
	 */
	private Collection getMany(PreparedStatement ps, Class instanceClass) throws SQLException {
		if (maxID == -1) {
			getMaxID();
		}
		LinkedList ret = new LinkedList();
		ResultSet rs = ps.executeQuery();
		try {
			while (rs.next()) {
				int id = rs.getInt(1);
				DatabaseObject obj = getInstance(id, instanceClass);
				load(obj, rs);			
				ret.add(obj);
			}
			return ret;
		} finally {
			if (rs != null) {
				rs.close();
			}			
		}
		
	}
	
	public synchronized Collection getMany(String whereClause, String orderClause) {
		return getMany(whereClause, orderClause, defaultInstanceClass);
	}
	
	public synchronized Collection getMany(String whereClause, String orderClause, Class instanceClass) {
		return getMany(whereClause, null, orderClause, instanceClass);
	}
	
	public synchronized Collection getMany(String whereClause) {
		return getMany(whereClause, defaultInstanceClass);		
	}
	
	public synchronized Collection getMany(String whereClause, Class instanceClass) {
		return getMany(whereClause, null, null, instanceClass);		
	}
	
	public synchronized Collection getMany(String whereClause, Object[] params) {
		return getMany(whereClause, params, defaultInstanceClass);
	}
	
	public synchronized Collection getMany(String whereClause, Object[] params, Class instanceClass) {
		return getMany(whereClause, params, null, instanceClass);
	}
	
	public synchronized Collection getMany(String whereClause, Object[] params, String orderClause) {
		return getMany(whereClause, params, orderClause, defaultInstanceClass);
	}
	
	/**
	 * Builds "select id, <selectStr> from T where W order by O". Here whereClause omits the
	 * "where" keyword, unlike in checkTable. params are bound with setObject from index 1, in the
	 * order the question marks appear in whereClause. Returns null on a missing service or a
	 * logged error, and an empty list when no row matches.
	 */
	public synchronized Collection getMany(String whereClause, Object[] params, String orderClause, Class instanceClass) {
		if (!initComplete) {
			init();
		}
		log.info("Whereclause: " + whereClause);
		if (maxID == -1) {
			getMaxID();
		}
		// This log line calls getMaxID again, so each call runs one more max(id) query.
		log.info("Max id: " + getMaxID());
	
		DatabaseService cp = (DatabaseService)OrderlyCalls.getService(dbName);
		if (cp == null) {
			return null;
		}
		
		Connection c = null;
		PreparedStatement ps = null;
		
		try {
			c = cp.getConnection();
			String statement = "select id, " + selectStr + " from " + tableName;
			if (whereClause != null) {
				statement += (" where " + whereClause);
			}
			if (orderClause != null) {
				statement += (" order by " + orderClause);
			}
			log.info("Statement: " + statement);
			ps = cp.getPreparedStatement(c, statement);
			if (params != null) {
				int p = 1;
				for (int i = 0; i < params.length; i++) {
					ps.setObject(p++, params[i]);
				}
			}
			Collection many = getMany(ps, instanceClass);
			return many;
		} catch (NullPointerException npe) {
			log.log(Level.SEVERE, "NullPointer in SQL", npe);
		} catch (SQLException se) {
			log
					.log(java.util.logging.Level.WARNING, "SQL Error",
							se);
		} catch (RuntimeException re) {
			log.log(java.util.logging.Level.WARNING,
					"Exception while populateAgent", re);
		} catch (Exception e) {
			log.log(java.util.logging.Level.WARNING,
					"Exception while populateAgent", e);
			cp.shutdown();
		} finally {
			try {
				if (c != null)
					cp.freeConnection(c);
			} catch (Exception e) {
				log.log(java.util.logging.Level.WARNING,
						"Exception while freeing resources", e);
			}

		}
		return null;
		
	}
	
	/**
	 * A later call for the same class silently replaces the factory stored earlier.
	 */
	public static void registerDatabaseObjectFactory(Class instanceClass, DatabaseObjectFactory factory) {
		log.info("Registering " + factory + " for " + instanceClass);
		Helper.stack(log);
		synchronized (register) {
			register.put(instanceClass, factory);		
		}
	}

	public static DatabaseObjectFactory getDatabaseObjectFactory(Class instanceClass) {
		synchronized (register) {
			return register.get(instanceClass);
		}
	}

	
	/**
	 * Prints the update string derived from a sample column list, to check extractUpdateStr by
	 * hand.
	 */
	public static void main(String[] args) {
		String input = "status, email, password, firstname, lastname, account, accountcode, agentsuffix, agentbar, managerusername, " +
				"managerpassword, manageripaddress, managerport, hasagents, autocreate, timezone, allowbridge, masqagents, connectsleep," +
				"usebridgecmd, server, hasio,hasupdates,usessl,lastupdate";
		System.out.println(extractUpdateStr(input));
	}
	
	/**
	 * remove binds the id as parameter 1, so an override must keep that as its first placeholder.
	 */
	protected String getDeleteStatement() {
		return "delete from " + tableName + " where id=?";
	}
	
}
