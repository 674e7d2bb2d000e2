/*
 * Maps User fields to and from the users table in one fixed column order: email, password,
 * accountid, firstname, lastname, admin, agents. load reads that order and prepareForUpdate binds
 * it, so the two methods must stay in step with selectStr.
 */
package com.evdelix.orderlystats;

import com.evdelix.util.DatabaseColumnIndex;
import com.evdelix.util.DatabaseObject;
import com.evdelix.util.DatabaseObjectFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;

public class UserFactory extends DatabaseObjectFactory {
	public UserFactory(Class instanceClass) {
		super(instanceClass);
	}
	@Override
	public User load(DatabaseObject obj, ResultSet rs, DatabaseColumnIndex index) throws SQLException {
		log.info("Loading "+obj.getID()+" from db");
		User user= (User) obj;
		int p= index.p;
		user.setEmail(rs.getString(p++));
		user.setPassword(rs.getString(p++));
		// The single-argument setter passes updateUserQueues=false, so loading never rewrites
		// userqueue rows.
		user.setAccountID(rs.getInt(p++));
		user.setFirstName(rs.getString(p++));
		user.setLastName(rs.getString(p++));
		user.setAdmin(rs.getInt(p++));
		user.setAgents(rs.getInt(p++));
		user.setHasRow(true);
		// Written back so the caller continues after these seven columns; for example, p=2 becomes
		// 9.
		index.p=p;
		return user;
	}
	public int prepareForUpdate(PreparedStatement ps, DatabaseObject obj, int p) throws SQLException {
		User user= (User) obj;
		log.info("User email is "+user.getEmail());
		ps.setString(p++, user.getEmail());
		ps.setString(p++, user.getPassword());
		ps.setInt(p++, user.getAccountID());
		ps.setString(p++, user.getFirstName());
		ps.setString(p++, user.getLastName());
		ps.setInt(p++, user.getAdmin());
		ps.setInt(p++, user.getAgents());
		// Returns the next free parameter index, which is p plus 7.
		return p;
	}
	public void doTables() throws Exception {
		checkTable(tableName, "loggedoutpos", "int", false);
	}
	@Override
	public void init() {
		selectStr="email, password,accountid,firstname,lastname,admin,agents";
		tableName="users";
		dbName="db";
		try {
			doTables();
			// initComplete is set only when the table checks succeed, but super.init runs either
			// way.
			initComplete=true;
		} catch(Exception e) {
			log.log(Level.SEVERE, "Error running table checks", e);
		}
		super.init();
	}
}
