package com.evdelix.se.ui;

public class Assignment {
	public int licenceID;
	public int maxSeats;
	public int maxAgents;
	
	public boolean isValid = true;
	public boolean firstOffence = true;
	/**
	 * A positive value marks a server licence, anything else a tennant.
	 */
	public int type;
	public int accountID;

	@Override
	public String toString() {
		String ret = "LicenceID:"+licenceID;
		if(maxSeats >0)ret += ","+maxSeats+" seats";
		if(maxAgents >0)ret += ","+maxAgents+" agents";
		if(type > 0) ret = ret+"(Server)";
		else ret = ret+"(Tennant)";
		return ret;
	}
}
