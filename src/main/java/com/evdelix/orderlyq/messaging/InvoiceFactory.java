/*
 * Maps invoice table rows to Invoice objects and back for the caching factory base class. init
 * names the seven columns, and load and prepareForUpdate must read and bind them in that same
 * order.
 */
package com.evdelix.orderlyq.messaging;

import com.evdelix.orderlyq.main.Queue;
import com.evdelix.util.CachingDatabaseObjectFactory;
import com.evdelix.util.DatabaseColumnIndex;
import com.evdelix.util.DatabaseObject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class InvoiceFactory extends CachingDatabaseObjectFactory {

	public InvoiceFactory(Class instanceClass) {
		super(instanceClass);
		log.info("Creating InvoiceFactory");
	}

	/**
	 * Reads seven columns starting at index.p, writes the advanced position back so later reads
	 * continue after them, and marks the object as having a stored row.
	 */
	public Invoice load(DatabaseObject obj, ResultSet rs, DatabaseColumnIndex index) throws SQLException {
		log.info("Loading "+obj.getID()+" from db");
		Invoice invoice=(Invoice)obj;
		int p=index.p;
		invoice.setAccountID(rs.getInt(p++));
		invoice.setName(rs.getString(p++));
		invoice.setAmount(rs.getDouble(p++));
		invoice.setIssued(rs.getTimestamp(p++));
		invoice.setDue(rs.getTimestamp(p++));
		invoice.setStatus(rs.getInt(p++));
		invoice.setLastReminder(rs.getTimestamp(p++));
		invoice.setHasRow(true);
		index.p=p;
		return invoice;
	}

	/**
	 * Binds the same seven fields from parameter p and returns the next free parameter index for
	 * the caller.
	 */
	public int prepareForUpdate(PreparedStatement ps, DatabaseObject obj, int p) throws SQLException {
		Invoice invoice=(Invoice)obj;
		ps.setInt(p++, invoice.getAccountID());
		ps.setString(p++, invoice.getName());
		ps.setDouble(p++, invoice.getAmount());
		ps.setTimestamp(p++, invoice.getIssued());
		ps.setTimestamp(p++, invoice.getDue());
		ps.setInt(p++, invoice.getStatus());
		ps.setTimestamp(p++, invoice.getLastReminder());
		return p;
	}

	/**
	 * The select list, table and database are assigned before super.init() is called.
	 */
	public void init() {
		selectStr="accountid, name, amount, issued, due, status, lastreminder";
		tableName="invoice";
		dbName=Queue.DBNAME;
		super.init();
	}

}
