/*
 * Holds separate time and date formatters from Helper and joins them with one space. setTimeZone
 * updates both, so the two halves describe the same instant. MEDIUM with MEDIUM gives HH:mm:ss
 * followed by yyyy-MM-dd.
 */
package com.evdelix.formatting;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Formats a date as its time followed by its date, using Helper's patterns.
 */
public class OSDateFormat {

	DateFormat dateInstance;
	DateFormat timeInstance;
	
	public OSDateFormat(int dateType,int timeType) {
		this.dateInstance = Helper.getDateInstance(dateType);
		this.timeInstance = Helper.getTimeInstance(timeType);
	}
	
	
	public void setTimeZone(TimeZone tz) {
		dateInstance.setTimeZone(tz);
		timeInstance.setTimeZone(tz);
	}
	
	
	public String format(Date date) {
		return timeInstance.format(date)+" "+dateInstance.format(date);
	}
	
}
