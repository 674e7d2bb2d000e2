package com.evdelix.orderlyq.main;

import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.MemoryHandler;

/**
 * A MemoryHandler that also pushes to its target, and flushes it, by itself
 * each time its buffer is full, so that no record is lost.  Records at or above
 * the push level are pushed and flushed at once.
 */
public class AutoMemoryHandler extends MemoryHandler {
	int size;
	int count = 0;

	public AutoMemoryHandler(Handler target, int size, Level pushLevel) {
		super(target, size, pushLevel);
		this.size = size;
	}

	public synchronized void publish(LogRecord record) {
		if (!isLoggable(record)) return;
		super.publish(record);
		count++;
		if (record.getLevel().intValue() >= getPushLevel().intValue()) {
			count = 0;
			flush();
		}
		else if (count >= size) {
			push();
			flush();
			count = 0;
		}
	}
}
