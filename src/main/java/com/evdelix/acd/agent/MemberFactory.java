/*
 * Maps MemberImpl objects to rows of orderlystats_agent through CachingDatabaseObjectFactory. init
 * names the columns and the table before calling completeInit. load reads name and then
 * description, and prepareForUpdate binds the same two columns in that order.
 */
package com.evdelix.acd.agent;

import com.evdelix.util.CachingDatabaseObjectFactory;
import com.evdelix.util.DatabaseColumnIndex;
import com.evdelix.util.DatabaseObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MemberFactory extends CachingDatabaseObjectFactory {
	public MemberFactory(Class instanceClass) {
		super(instanceClass);
	}

	public DatabaseObject load(DatabaseObject obj, ResultSet rs,
			DatabaseColumnIndex index) throws SQLException {
		MemberImpl agent = null;
		// index.p is a shared column cursor; writing the advanced value back lets later loaders
		// continue after these two columns.
		int p = index.p;
		agent = (MemberImpl) obj;
		boolean skip = agent.isFlagLoading();
		agent.setLoading(skip);
		agent.setName(rs.getString(p++));
		this.log.info("Loading agent " + agent.getName());
		agent.setDescription(rs.getString(p++));
		agent.setLoading(false);

		index.p = p;
		return agent;
	}

	public int prepareForUpdate(PreparedStatement ps, DatabaseObject obj, int p)
			throws SQLException {
		MemberImpl agent = (MemberImpl) obj;

		this.log.info("Preparing " + agent.getName() + " for database write.");

		if (agent.getName() == null) {
			// 12 is java.sql.Types.VARCHAR, so a null string becomes SQL NULL; the next free
			// parameter index is returned.
			ps.setNull(p++, 12);
		} else {
			ps.setString(p++, agent.getName());
		}
		if (agent.getDescription() == null) {
			ps.setNull(p++, 12);
		} else {
			ps.setString(p++, agent.getDescription());
		}

		return p;
	}

	public void init() {
		this.selectStr = "name,description";
		this.tableName = "orderlystats_agent";
		this.dbName = "db";

		super.completeInit();
	}
}
