/*
 * Maps MemberImpl objects to rows of the orderlystats_agent table through the caching database
 * object factory, reading and writing only name and description. load, prepareForUpdate and
 * selectStr all follow the same column order, name then description, so the three must change
 * together.
 */
package com.evdelix.acd;

import com.evdelix.util.CachingDatabaseObjectFactory;
import com.evdelix.util.DatabaseColumnIndex;
import com.evdelix.util.DatabaseObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Loads and saves ACD agents.  Only name and description may be altered
 *
 * 
 */

public class MemberFactory extends CachingDatabaseObjectFactory {

	public MemberFactory(Class instanceClass) {
		super(instanceClass);
	}

	public DatabaseObject load(DatabaseObject obj, ResultSet rs,
			DatabaseColumnIndex index) throws SQLException {
		// index.p is a shared column cursor: reading moves it on by two and writes it back, so the
		// next loader starts after these columns.
		int position = index.p; // start position

		MemberImpl agent = (MemberImpl) obj;
		agent.setName(rs.getString(position++));
		log.info("Loading agent " + agent.getName());
		agent.setDescription(rs.getString(position++));
		index.p = position;

		return agent;
	}

	public int prepareForUpdate(PreparedStatement ps, DatabaseObject obj,
			int position) throws SQLException {

		MemberImpl agent = (MemberImpl) obj;

		// note that the order of these lines is important

		log.info("Preparing " + agent.getName() + " for database write.");

		// Null fields are bound as typed VARCHAR nulls. The returned position is two past the one
		// passed in, so 1 becomes 3.
		if (agent.getName() == null) {
			ps.setNull(position++, java.sql.Types.VARCHAR);
		} else {
			ps.setString(position++, agent.getName());
		}

		if (agent.getDescription() == null) {
			ps.setNull(position++, java.sql.Types.VARCHAR);
		} else {
			ps.setString(position++, agent.getDescription());
		}

		return position;
	}

	public void init() {
		// These fields must be set before completeInit runs on the last line.
		this.selectStr = "name,description";
		this.tableName = "orderlystats_agent";
		this.dbName = "db";

		super.completeInit();
	}

}
