/*
 * Loads and saves ActiveMember rows by extending the stats member factory with six more columns:
 * username, password, login channel, wrap-up time, ack-call flag and device. init appends these
 * columns to the select string and checks the device column. load reads them, starting at index.p
 * after the parent's columns, and prepareForUpdate binds them in the same order. All three must
 * keep that column order in step.
 */
package com.evdelix.orderlyq.realtime;

import com.evdelix.acd.factory.Device;
import com.evdelix.formatting.Helper;
import com.evdelix.orderlyq.main.Queue;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMember;
import com.evdelix.orderlystats.acd.OrderlyStatsACDMemberFactory;
import com.evdelix.util.DatabaseColumnIndex;
import com.evdelix.util.DatabaseObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class ActiveMemberFactory extends OrderlyStatsACDMemberFactory {
	
	public ActiveMemberFactory(Class aDatabaseObjectType) {
		super(aDatabaseObjectType);
		// Registers this factory under the OrderlyStatsACDMember class as well as the type passed
		// in.
		registerDatabaseObjectFactory(OrderlyStatsACDMember.class,this);
		Helper.stack(log);
	}

	@Override
	public synchronized ActiveMember load(DatabaseObject key, ResultSet rs, DatabaseColumnIndex index) throws SQLException {
		ActiveMember agent = (ActiveMember) super.load(key,rs,index);
		agent.setLoading(agent.isFlagLoading());
		agent.setHasRow(false);
		int p = index.p;
		agent.setUsername(rs.getString(p++));
		agent.setPassword(rs.getString(p++));
		agent.setLoginChannel(Device.make(rs.getString(p++)));
		agent.setLoginWrapUpTime(rs.getInt(p++));
		// Any positive value means true; 0, or a SQL NULL (which getInt reads as 0), means false.
		int ackCallInt =rs.getInt(p++);
		if (ackCallInt > 0 )
			agent.setLoginAckCall(true);
		else
			agent.setLoginAckCall(false);
		String deviceID = rs.getString(p++);
		log.info(agent.getName()+" Device is "+deviceID);
		agent.setDevice(Device.make(deviceID),true);
		
		log.info("Got "+agent.getName()+" from database.");
		
		
		// Moves the shared index past these six columns so whatever reads next starts in the right
		// place.
		index.p = p;
		
		agent.setHasRow(true);
		agent.setLoading(false);
		
		return agent;
	}
	
	@Override
	public synchronized int prepareForUpdate(PreparedStatement ps,DatabaseObject obj,int p) 
		throws SQLException {
		p = super.prepareForUpdate(ps,obj,p);
		ActiveMember agent = (ActiveMember) obj;
		log.info("Preparing "+agent.getName()+" for database write.");
		Helper.stack(log);
		
		if (agent.getUsername() == null)
			ps.setNull(p++,Types.VARCHAR);
		else
			ps.setString(p++,agent.getUsername());
		if (agent.getPassword() == null)
			ps.setNull(p++,Types.VARCHAR);
		else
			ps.setString(p++,agent.getPassword());
		if (agent.getLoginChannel() == null)
			ps.setNull(p++,Types.VARCHAR);
		else
			ps.setString(p++,agent.getLoginChannel().getFullDeviceID());
		// A wrap-up time of 0 is stored as NULL, and load reads NULL back as 0; in the same way, a
		// false ack flag is written as NULL.
		if (agent.getLoginWrapUpTime() == 0)
			ps.setNull(p++,Types.INTEGER);
		else
			ps.setInt(p++,agent.getLoginWrapUpTime());
		if (agent.isLoginAckCall())
			ps.setInt(p++,1);
		else
			ps.setNull(p++,Types.INTEGER);
		
		if (agent.getDevice() != null)
			ps.setString(p++, agent.getDevice().getFullDeviceID());
		else
			ps.setNull(p++, Types.VARCHAR);
		
		return p;
	}
	

	@Override
	public void init() {
		super.init();
		this.dbName = Queue.DBNAME;
		// This column order must match both load and prepareForUpdate.
		selectStr +=",username,password,loginchannel, loginwrapuptime, loginackcall,device";
		
		initComplete = false;
		try {
			// If checking the device column throws, initComplete stays false, but completeInit
			// still runs.
			checkTable(tableName,"device","varchar(1024)");
			initComplete = true;
		} catch (Exception e) {
			log.info("Exception checking table: " + e);
		}
		super.completeInit();
	}
}
