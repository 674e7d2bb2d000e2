/*
 * Maps rows of one database table to DatabaseObject instances. Subclasses supply the column list
 * in selectStr and two hooks: one reads a row from a column index, the other binds values for
 * update or insert. The constructor registers the factory in a static class-keyed registry,
 * derives the update and insert fragments through init, and reads the current highest id into
 * maxID. Reads use "select id, <selectStr>", so column 1 is the id and subclass columns start at
 * 2, while writes bind subclass values first and the id last. maxID is shared state for allocating
 * new ids, and each database method borrows a connection from the named DatabaseService and frees
 * it in finally.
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
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class to manage a collection of DatabaseObjects.
 */
public abstract class DatabaseObjectFactory {
	/**
	 * Factory per instance class; every access in this class synchronizes on the map itself rather
	 * than on a factory.
	 */
	static THashMap<Class,DatabaseObjectFactory> register=new THashMap<Class,DatabaseObjectFactory>();
	/**
	 * When true, inserts append an id column and bind the id; when false, getMaxID returns 0
	 * without querying.
	 */
	public boolean	manageIDs=true;

	
	/**
	 * Starts true, so the init calls guarded by it in get, getInstance and getMany are skipped
	 * unless a subclass sets it to false.
	 */
	protected boolean initComplete=true;
	public static Logger log=
			Logger.getLogger("DatabaseObjectFactory");

	/**
	 * Service name passed to OrderlyCalls.getService to find the DatabaseService.
	 */
	public String dbName="db";
	public String tableName;
	public Class defaultInstanceClass;
	/**
	 * Comma-separated column list without the id column; completeInit derives updateStr and
	 * insertStr from it.
	 */
	public String selectStr;
	public String updateStr;
	public String insertStr;
	/**
	 * Highest id known to this factory; -1 means not yet read. create and realInsert pre-increment
	 * it to hand out new ids.
	 */
	int maxID=-1;
	public DatabaseObjectFactory(Class instanceClass){
		this(instanceClass,true);
	}
	
	/**
	 * init() and getMaxID() run here, before any subclass constructor body, so they see only state
	 * that exists at that point.
	 */
	public DatabaseObjectFactory(Class instanceClass,boolean manageIDs){
		defaultInstanceClass=instanceClass;
		this.manageIDs=manageIDs;
		registerDatabaseObjectFactory(instanceClass,this);
		Helper.stack(log);
		init();
		// getMaxID also raises the maxID field itself; it yields -1 when there is no service or
		// the query failed.
		maxID=getMaxID();
		log.info("Max id is "+maxID);
	}
	public synchronized DatabaseObject getInstance(int id) {
		return getInstance(id,defaultInstanceClass);
	}
	
	
	/**
	 * Builds an empty object through its no-arg constructor without touching the database, and
	 * returns null if instantiation fails. A larger id raises maxID so create never reuses it:
	 * with maxID 10, getInstance(15) sets 15 and the next create gives 16.
	 */
	public synchronized DatabaseObject getInstance(int id,Class instanceClass) {
		if(!initComplete){
			init();
		}
		// The return value is not used; getMaxID writes a found maximum into the field itself.
		if(maxID==-1){
			getMaxID();
		}
		try{
			if(logGetInstance){
				log.info("Instanceclass: "+instanceClass);
			}
			DatabaseObject obj=(DatabaseObject)instanceClass.newInstance();
			if(logGetInstance){
				log.info("Object is "+obj);
			}
			obj.setObjectFactory(this);
			
			obj.setID(id);
			if(logGetInstance){
				log.info("Returning "+obj);
			}
			if(id>maxID){
				if(logGetInstance){
					log.info("Setting max ID to "+id);
				}
				maxID=id;
			}
			return obj;
		}catch(Exception e){
			log.log(Level.SEVERE,"Could not instantiate "+instanceClass,e);
		}
		return null;
	}
	/**
	 * Subclass hook that reads its columns starting at columnIndex; load(obj, rs) starts it at 2
	 * because column 1 holds the id.
	 */
	protected abstract DatabaseObject	load(DatabaseObject obj,ResultSet rs,DatabaseColumnIndex columnIndex) throws SQLException;
	
	/**
	 * Reloads obj in place from the row with its own id.
	 */
	public synchronized DatabaseObject load(DatabaseObject obj) {
		return get(obj.getID(),obj,obj.getClass());
	}

	public synchronized DatabaseObject get(int id) {
		return get(id,defaultInstanceClass);
	}
	public synchronized DatabaseObject get(int id,Class instanceClass) {
		return get(id,null,instanceClass);
	}
	public synchronized DatabaseObject get(ResultSet rs) throws SQLException {
		return get(rs,defaultInstanceClass);
	}
	/**
	 * Expects rs positioned on a row whose column 1 is the id, as produced by the select
	 * statements here.
	 */
	public synchronized DatabaseObject get(ResultSet rs,Class instanceClass) throws SQLException {
		log.info("Getting from "+rs.getInt(1));
		int id=rs.getInt(1);
		DatabaseObject obj=getInstance(id,instanceClass);
		load(obj,rs);
		obj.setHasRow(true);
		return obj;
	}
	
	public synchronized DatabaseObject get(int id,DatabaseObject obj) {
		return get(id,obj,defaultInstanceClass);
	}
	public DatabaseService getDatabaseService(){
		return (DatabaseService)OrderlyCalls.getService(dbName);
	}
	/**
	 * With obj null a fresh instance is built from the row; otherwise obj is filled in place. If
	 * no row matches, obj is returned as passed, possibly null, and hasRow is left untouched.
	 * Errors are logged, not thrown, and only exceptions that are neither runtime nor SQL shut the
	 * service down.
	 */
	public synchronized DatabaseObject get(int id,DatabaseObject obj,Class instanceClass) {
		if(!initComplete){
			init();
		}
		if(maxID==-1){
			getMaxID();
		}
		DatabaseService cp=getDatabaseService();
		if(cp==null){
			log.info("No db for "+dbName);
			return null;
		}
		Connection c=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		String statement;
		try{
			c=cp.getConnection();
			ps=cp.getPreparedStatement(c,statement="select id, "+selectStr+" from "+tableName+" where id=?");
			ps.setInt(1,id);
			rs=ps.executeQuery();
			if(rs.next()){
				if(obj==null){
					obj=get(rs,instanceClass);
				}else{
					load(obj,rs);
				}
				obj.setHasRow(true);
				
			}
			
			rs.close();
			
		}catch(NullPointerException npe){
			log.log(Level.SEVERE,"NullPointer in SQL",npe);
		}catch(SQLException se){
			log.log(Level.WARNING,"SQL Error",se);
		}catch(RuntimeException re){
			log.log(Level.WARNING,"Exception while populateAgent",re);
		}catch (Exception e) {
			log.log(Level.WARNING,"Exception while populateAgent",e);
			cp.shutdown();
		}finally{
			try {
				if(rs!=null){
					rs.close();
				}
				if(c!=null){
					cp.freeConnection(c);
				}
			}catch(Exception e) {
				log.log(Level.WARNING,"Exception while freeing resources",e);
			}
			
		}
		return obj;
	}
	/**
	 * Subclass binds its values in selectStr column order from the given parameter index and
	 * returns the next free index: binding three columns from 1 returns 4.
	 */
	public abstract int prepareForUpdate(PreparedStatement ps,DatabaseObject obj,int parameter) throws SQLException ;

	/**
	 * Updates the row matching obj's id; errors are logged, not thrown, and the affected row count
	 * is not checked.
	 */
	public synchronized void update(DatabaseObject obj) {
		DatabaseService cp=getDatabaseService();
		if(cp==null){
			return;
		}
		Connection c=null;
		PreparedStatement ps=null;
		int id=obj.getID();
		log.info("Updating "+id);
		try{
			c=cp.getConnection();
			ps=cp.getPreparedStatement(c,"update "+tableName+" set "+updateStr+" where id=?");
			// With updateStr "a = ?, b = ?", the subclass fills parameters 1 and 2 and returns 3,
			// where the id of the where clause is bound.
			int p=prepareForUpdate(ps,obj,1);
			ps.setInt(p++,obj.getID());
			log.info("Statement is "+ps);
			ps.executeUpdate();
		}catch(NullPointerException npe){
			log.log(Level.SEVERE,"NullPointer in SQL",npe);
		}catch(SQLException se){
			log.log(Level.WARNING,"SQL Error",se);
		}catch (Exception e) {
			log.log(Level.WARNING,"Exception while populateAgent",e);
			cp.shutdown();
		}finally{
			try {
				if(c!=null){
					cp.freeConnection(c);
				}
			}catch(Exception e) {
				log.log(Level.WARNING,"Exception while freeing resources",e);
			}
		}
	}
	
	/**
	 * Created lazily by insertOffline and shared with the Inserter thread.
	 */
	LinkedBlockingQueue toInsert=null;
	// Drains the insert queue in the background.
	class Inserter implements Runnable {
		/**
		 * Cleared on exit; the finally block also drops the factory's reference so a new Inserter
		 * can be started.
		 */
		boolean running=true;
		public void run() {
			try {
				while(running) {
					DatabaseObject obj=null;
					try {
						// take blocks until an object is queued; if interrupted, obj stays null
						// and the loop ends.
						obj=(DatabaseObject)toInsert.take();
					}catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(obj==null) {
						log.warning("Run out of objects!");
						running=false;
						return;
					}
					// realInsert is synchronized on the factory, so background inserts are
					// serialized with calls from other threads.
					realInsert(obj);
				}
			}finally {
				running=false;
				// Clearing the reference lets the next insertOffline start a fresh Inserter.
				inserter=null;
			}
		}
		
	}
	
	Inserter inserter=null;
	/**
	 * Synonymous with insert.
	 * Allows offline insert of data.
	 * This works on the basis of queued saves.
	 * 
	 * @param obj
	 */
	public synchronized void insertOffline(DatabaseObject obj){
		// hasRow is set before queuing, so the object already reports a row while its insert is
		// still pending.
		obj.setHasRow(true);
		try{
			// Only whether clone succeeds matters here; on failure the object is inserted
			// synchronously instead. The object queued below is obj itself.
			DatabaseObject doCopy=(DatabaseObject)obj.clone();
		}catch(Exception e){
			log.log(Level.WARNING,"Clone Error on "+obj,e);
			insert(obj);
			return;
		}
		if(toInsert==null) {
			toInsert=new LinkedBlockingQueue();
		}
		try {
			toInsert.put(obj);
		}catch(InterruptedException ie) {
			log.log(Level.WARNING,"Exception putting "+obj,ie);
		}
		// At most one Inserter per factory is started by this check, run on the executor supplied
		// by Service.
		if(inserter==null) {
			inserter=new Inserter();
			ExecutorService es=Service.getExecutorService();
			es.execute(inserter);
		}
	}
	
	public synchronized void insert(DatabaseObject obj) {
		realInsert(obj);
		
		
	}
	/**
	 * A negative id is replaced by the next value of maxID: with maxID 41 the object becomes id 42
	 * before the row is written.
	 */
	private synchronized void realInsert(DatabaseObject obj) {
		DatabaseService cp=getDatabaseService();
		if(cp==null){
			return;
		}
		Connection c=null;
		PreparedStatement ps=null;
		int id=obj.getID();
		if(id<0){
			if(maxID==-1){
				maxID=getMaxID();
			}
			id=++maxID;
			obj.setID(id);
		}
		log.info("Inserting "+id);
		try{
			c=cp.getConnection();
			// With selectStr "a,b", insertStr "?,?" and manageIDs true this builds "insert into t
			// (a,b,id) values (?,?,?)".
			String statement="insert into "+tableName+" ("+selectStr;
			if(manageIDs){
				statement+=",id";
			}
			statement+=") values ("+insertStr;
			if(manageIDs){
				statement+=",?";
			}
			statement+=")";
			ps=cp.getPreparedStatement(c,statement);
			if(logInserts){
				log.info("Insert: "+ps);
			}
			int p=prepareForUpdate(ps,obj,1);
			if(manageIDs){
				// The id goes in the parameter after the subclass values, matching the id column
				// appended last.
				ps.setInt(p++,obj.getID());
			}
			ps.executeUpdate();
			if(logInserts){
				log.info("Done.");
			}
			obj.setHasRow(true);
		}catch(NullPointerException npe){
			log.log(Level.SEVERE,"NullPointer in SQL",npe);
		}catch(SQLException se){
			log.log(Level.WARNING,"SQL Error",se);
		}catch (Exception e) {
			log.log(Level.WARNING,"Exception while populateAgent",e);
			cp.shutdown();
		}finally{
			try {
				if(c!=null){
					cp.freeConnection(c);
				}
			}catch(Exception e) {
				log.log(Level.WARNING,"Exception while freeing resources",e);
			}
		}
	}
	/**
	 * Deletes by id using getDeleteStatement, which subclasses can override, and clears hasRow on
	 * success.
	 */
	public synchronized void remove(DatabaseObject obj) {
		DatabaseService cp=getDatabaseService();
		if(cp==null){
			return;
		}
		Connection c=null;
		PreparedStatement ps=null;
		int id=obj.getID();

		try{
			c=cp.getConnection();
			ps=cp.getPreparedStatement(c,getDeleteStatement());
			ps.setInt(1,id);
			ps.executeUpdate();
			obj.setHasRow(false);
		}catch(NullPointerException npe){
			log.log(Level.SEVERE,"NullPointer in SQL",npe);
		}catch(SQLException se){
			log.log(Level.WARNING,"SQL Error",se);
		}catch (Exception e) {
			log.log(Level.WARNING,"Exception while populateAgent",e);
			cp.shutdown();
		}finally{
			try {
				if(c!=null){
					cp.freeConnection(c);
				}
			}catch(Exception e) {
				log.log(Level.WARNING,"Exception while freeing resources",e);
			}
		}
	}
	public synchronized DatabaseObject create(){
		return create(defaultInstanceClass);
	}
	/**
	 * Reserves the next id in memory only; no row exists until insert is called. With maxID 7 this
	 * returns an object with id 8 and leaves maxID at 8.
	 */
	public synchronized DatabaseObject create(Class instanceClass){
		if(maxID==-1){
			maxID=getMaxID();
		}
		return getInstance(++maxID,instanceClass);
	}
	public boolean checkTable(String tableName,String columnName,String columnType) throws SQLException{
		return checkTable(tableName,columnName,columnType,true);
	}
	public boolean checkTable(String tableName,String columnName,String columnType,boolean checkID) throws SQLException{
		return checkTable(tableName,columnName,columnType,checkID,null);
	}
	public boolean checkTable(String tableName,String columnName,String columnType,boolean checkID,String defaultValue) throws SQLException{
		return checkTable(tableName,columnName,columnType,checkID,defaultValue,null);
	}
	/**
	 * Returns true when the column exists or was just added. A failed count query is read as a
	 * missing column and triggers an alter table; any failure in the outer steps ends in an
	 * SQLException. whereClause is appended raw after the count query.
	 */
	public boolean checkTable(String tableName,String columnName,String columnType,boolean checkID,String defaultValue,String whereClause) throws SQLException{
		log.info("Checking table "+tableName+" for "+columnName);
		boolean hasException=false;
		DatabaseService cp=getDatabaseService();
		if(cp==null){
			throw new SQLException("Cannot find database service for "+dbName);
		}
		Connection c=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		String statement;
		try{
			c=cp.getConnection();
			
			// A failing max(id) query reaches the outer catch, so a missing table throws instead
			// of being altered.
			if(checkID){
				ps=cp.getPreparedStatement(c,"select max(id) from "+tableName);
				rs=ps.executeQuery();
				rs.close();
			}
			log.info("Connection OK");
			boolean hasColumn=true;
			// check for a column
			
			log.info("Checking column "+columnName);
			
			try{
				statement="select count("+columnName+") from "+tableName;
				if(whereClause!=null){
					statement+=" "+whereClause;
				}
				ps=cp.getPreparedStatement(c,statement);
				rs=ps.executeQuery();
				rs.close();
			}catch(Exception e){
				log.log(Level.INFO,"Error counting "+columnName,e);
				// Any failure of the count, not only a missing column, leads to the alter below.
				hasColumn=false;
				hasException=true;
			}
			if(hasColumn){
				log.info("Column "+columnName+" found OK.");
				return true;
			}
			ps=cp.getPreparedStatement(c,"alter table "+tableName+" add column "+columnName+" "+columnType);
			log.info("Creating Column "+columnName+" "+columnType);
			ps.executeUpdate();
			
			// defaultValue is inserted as raw SQL text, so a string needs its own quotes: "'x'"
			// yields "update t set col = 'x'".
			if(defaultValue!=null){
				// Pause before filling in the new column.
				try{
					// Fixed three-second pause; an interruption is ignored and the update
					// proceeds.
					Thread.sleep(3000);
				}catch(Exception e){
				
				}
				ps=cp.getPreparedStatement(c,"update "+tableName+" set "+columnName+" = "+defaultValue);
				log.info("Updating Column "+columnName+" to "+defaultValue);
				log.info("Statement is "+ps);
				ps.executeUpdate();				
			}
			
			return true;
		}catch(NullPointerException npe){
			log.log(Level.SEVERE,"NullPointer in SQL",npe);
			hasException=true;
		}catch(SQLException se){
			log.log(Level.WARNING,"SQL Error",se);
			hasException=true;
		}catch (Exception e) {
			log.log(Level.WARNING,"Exception while checking table "+tableName+" for "+columnName,e);
			cp.shutdown();
			hasException=true;
		}finally{
			try {
				if(rs!=null){
					rs.close();
				}
				if(c!=null){
					cp.freeConnection(c);
				}
			}catch(Exception e) {
				log.log(Level.WARNING,"Exception while freeing resources",e);
			}
		}
		if(hasException){
			throw new SQLException("Error in CheckDatabase.");
		}
		return false;
	}
	/**
	 * Returns 0 when ids are not managed or max(id) is SQL NULL (getInt maps it to 0), and -1 when
	 * there is no service or the query fails. The field maxID is only ever raised here, never
	 * lowered.
	 */
	private int getMaxID() {
		if(!manageIDs){
			return 0;
		}
		DatabaseService cp=getDatabaseService();
		if(cp==null){
			return -1;
		}
		Connection c=null;
		PreparedStatement ps=null;
		ResultSet rs=null;
		try{
			c=cp.getConnection();
			ps=cp.getPreparedStatement(c,"select max(id) from "+tableName);
			rs=ps.executeQuery();
			if(rs.next()){
				int maxID=rs.getInt(1);
				if(maxID>this.maxID){
					this.maxID=maxID;
				}
				return maxID;
			}
			return 0;
		}catch(NullPointerException npe){
			log.log(Level.SEVERE,"NullPointer in SQL",npe);
		}catch(SQLException se){
			log.log(Level.WARNING,"SQL Error",se);
		}catch (Exception e) {
			log.log(Level.WARNING,"Exception while populateAgent",e);
			cp.shutdown();
		}finally{
			try {
				if(rs!=null){
					rs.close();
				}
				if(c!=null){
					cp.freeConnection(c);
				}
			}catch(Exception e) {
				log.log(Level.WARNING,"Exception while freeing resources",e);
			}
			
		}
		return -1;
	}
	public void init(){
		completeInit();
	}
	/**
	 * Example: selectStr "a, b" gives updateStr "a = ?, b = ?" and then insertStr "?,?"; a null
	 * selectStr leaves both as they were.
	 */
	public void completeInit(){
		if(selectStr!=null){
			updateStr=extractUpdateStr(selectStr);
		}

		if(updateStr!=null){
			insertStr=extractInsertStr(updateStr);
		}
	}
	/**
	 * Splits on commas and appends " = ?" to each fragment, keeping any spaces that follow a
	 * comma: "x,y" gives "x = ?,y = ?".
	 */
	public static String extractUpdateStr(String s){
		StringBuffer	sb=new StringBuffer();
		int i=s.indexOf(',');
		int j=0;
		while(i!=-1){
			String frag=s.substring(0,i);

			sb.append(frag);
			sb.append(" = ?");
			if(i<s.length()-1){
				s=s.substring(i+1);
				i=s.indexOf(",");
			}else{
				i=-1;
			}
			sb.append(',');
		}
		sb.append(s);
		sb.append(" = ?");
		return sb.toString();
	}
	/**
	 * Emits one "?" per "?" found, comma-separated: "a = ?, b = ?" gives "?,?"; text without "?"
	 * gives an empty string.
	 */
	public static String extractInsertStr(String u){
		StringBuffer	sb=new StringBuffer();
		int i=u.indexOf('?');
		while(i!=-1){
			sb.append("?");
			if(i<u.length()-1){
				i=u.indexOf("?",i+1);
			}else{
				i=-1;
			}
			if(i!=-1){
				sb.append(',');
			}
		}
		return sb.toString();
	}
	public String getSelectStr(){
		return selectStr;
	}
	public void setSelectStr(String selectStr){
		this.selectStr = selectStr;
	}
	public String getUpdateStr(){
		return updateStr;
	}
	public void setUpdateStr(String updateStr){
		this.updateStr = updateStr;
	}
	public String getInsertStr(){
		return insertStr;
	}
	public void setInsertStr(String insertStr){
		this.insertStr = insertStr;
	}
	public String getTableName(){
		return tableName;
	}
	public void setTableName(String tableName){
		this.tableName = tableName;
	}
	/**
	 * Sets the id from column 1, then hands the remaining columns to the subclass starting at
	 * column 2.
	 */
	public synchronized DatabaseObject load(DatabaseObject obj,ResultSet rs) throws SQLException {
		obj.setID(rs.getInt(1));
		DatabaseObject ret=load(obj,rs,new DatabaseColumnIndex(2));
		ret.setHasRow(true);
		return ret;
	}
	
	private Collection getMany(PreparedStatement ps) throws SQLException {
		return getMany(ps,defaultInstanceClass);
	}
	/**
	 * The caller owns ps; only the ResultSet is closed here. Each row gets a fresh instance, which
	 * also raises maxID when its id is larger.
	 */
	private Collection getMany(PreparedStatement ps,Class instanceClass) throws SQLException {
		if(maxID==-1){
			getMaxID();
		}
		LinkedList ret=new LinkedList();
		ResultSet rs=ps.executeQuery();
		try{
			while(rs.next()){
				int id=rs.getInt(1);
				DatabaseObject obj=getInstance(id,instanceClass);
				load(obj,rs);
				ret.add(obj);
			}
			return ret;
		}finally{
			if(rs!=null){
				rs.close();
			}
		}
	}
	
	/**
	 * Static, so these switches apply to every factory at once.
	 */
	public static boolean logInserts=false;
	public static boolean logGetInstance=false;
	
	protected String getDeleteStatement() {
		return "delete from "+tableName+" where id=?";			
	}
	
	
	public synchronized Collection getMany(String whereClause,String orderClause){
		return getMany(whereClause,orderClause,defaultInstanceClass);
	}
	
	public synchronized Collection getMany(String whereClause,String orderClause,Class instanceClass){
		return getMany(whereClause,null,orderClause,instanceClass);
	}
	
	public synchronized Collection getMany(String whereClause){
		return getMany(whereClause,defaultInstanceClass);
	}
	
	public synchronized Collection getMany(String whereClause,Class instanceClass){
		return getMany(whereClause,null,null,instanceClass);
	}
	public synchronized Collection getMany(String whereClause,Object[] params){
		return getMany(whereClause,params,defaultInstanceClass);
	}
	public synchronized Collection getMany(String whereClause,Object[] params,Class instanceClass){
		return getMany(whereClause,params,null,instanceClass);
	}
	
	public synchronized Collection getMany(String whereClause,Object[] params,String orderClause){
		return getMany(whereClause,params,orderClause,defaultInstanceClass);
	}
	/**
	 * whereClause and orderClause are raw SQL without the "where" or "order by" keywords; params
	 * bind to "?" in order from 1. Example: "status=? and account=?" with {1, "x"}. Returns null
	 * on error or with no service, and an empty list when no rows match.
	 */
	public synchronized Collection getMany(String whereClause,Object[] params,String orderClause,Class instanceClass){
		if(!initComplete){
			init();
		}
		log.info("Whereclause: "+whereClause+","+params);
		if(maxID==-1){
			getMaxID();
		}
		// This second getMaxID call queries the database again just to produce the log line.
		log.info("Max id: "+getMaxID());
		DatabaseService cp=getDatabaseService();
		if(cp==null){
			log.warning("No database service for "+dbName+"!");
			return null;
		}
		Connection c=null;
		PreparedStatement ps=null;
		try{
			c=cp.getConnection();				
			String statement="select id, "+selectStr+" from "+tableName;
			if(whereClause!=null){
				statement+=" where "+whereClause;
			}
			if(orderClause!=null) {
				statement+=" order by "+orderClause;
			}
			ps=cp.getPreparedStatement(c,statement);
			if(params!=null){
				int p=1;
				for(int i=0;i<params.length;i++){
					ps.setObject(p++,params[i]);
				}
			}
			log.info("Statement: "+statement);
			// Rows are read inside the try, so the connection is freed only after all objects are
			// loaded.
			return getMany(ps,instanceClass);
		}catch(NullPointerException npe){
			log.log(Level.SEVERE,"NullPointer in SQL",npe);
		}catch(SQLException se){
			log.log(Level.WARNING,"SQL Error",se);
		}catch(RuntimeException re){
			log.log(Level.WARNING,"Exception while populateAgent",re);
		}catch (Exception e) {
			log.log(Level.WARNING,"Exception while populateAgent",e);
			cp.shutdown();
		}finally{
			try {
				if(c!=null){
					cp.freeConnection(c);
				}
			}catch(Exception e) {
				log.log(Level.WARNING,"Exception while freeing resources",e);
			}
			
		}
		return null;
	}
	/**
	 * A later registration for the same class replaces the earlier factory.
	 */
	public static void registerDatabaseObjectFactory(Class instanceClass,DatabaseObjectFactory factory){
		log.info("Registering TEST2 "+factory+" for "+instanceClass);
		Helper.stack(log);
		synchronized (register) {
			register.put(instanceClass,factory);
		}
	}
	public static DatabaseObjectFactory getDatabaseObjectFactory(Class instanceClass){
		synchronized (register) {
			return (DatabaseObjectFactory)register.get(instanceClass);
		}
	}
	/**
	 * Prints the update fragment derived from a sample column list.
	 */
	public static void main(String[] args){
		String	input="status, email, password, firstname, lastname, account, accountcode, agentsuffix, "+
		"agentbar, managerusername, managerpassword, manageripaddress, managerport, hasagents, autocreate, "+
		"timezone, allowbridge, masqagents, connectsleep,"+
		"usebridgecmd, server, hasio,hasupdates,usessl,lastupdate";
		System.out.println(				extractUpdateStr(input));

	}

	/**
	 * Binds null through setNull with the given type; otherwise only VARCHAR (cast to String) and
	 * TIMESTAMP (a Date converted through its millisecond time) are handled, and any other type
	 * throws SQLException.
	 */
	public static void setOrNull(Object thing, int type, PreparedStatement ps, int p) throws SQLException {
		if(thing==null) {
			ps.setNull(p,type);
		}else {
			if(type==Types.VARCHAR) {
				ps.setString(p,(String)thing);
			}else if(type==Types.TIMESTAMP){
				if(thing instanceof Date) {
					ps.setTimestamp(p,new Timestamp(((Date)thing).getTime()));
				}else {
					throw new SQLException("Could not set timetamp "+thing);
				}
			}else {
				throw new SQLException("Could not set sql "+thing+" "+thing.getClass());
			}
		}		
	}

}
