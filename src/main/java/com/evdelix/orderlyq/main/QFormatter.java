/*
 * Formats each log record on one line: an optional Q<id>: prefix, a millisecond timestamp, the
 * level, the logger name and the message, then the stack trace of any attached exception.
 */
package com.evdelix.orderlyq.main;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/** Formats log records on one line each, marked with the queue id if it is not 0. */
public class QFormatter extends Formatter {
	int id = 0;
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public QFormatter(int id) {
		this.id = id;
	}

	/**
	 * Synchronized because the shared SimpleDateFormat keeps internal state while it formats.
	 */
	public synchronized String format(LogRecord record) {
		StringBuffer sb = new StringBuffer();
		// An id of 3 gives Q3: before the timestamp; with id 0 the line starts with the timestamp.
		if (id != 0)
			sb.append("Q" + id + ":");
		sb.append(df.format(new Date(record.getMillis())));
		sb.append(" " + record.getLevel() + " " + record.getLoggerName() + ": ");
		sb.append(formatMessage(record));
		sb.append("\n");
		if (record.getThrown() != null) {
			StringWriter sw = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(sw));
			sb.append(sw.toString());
		}
		return sb.toString();
	}
}
