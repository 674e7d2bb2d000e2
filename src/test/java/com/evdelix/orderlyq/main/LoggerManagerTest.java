package com.evdelix.orderlyq.main;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Logger;

import org.junit.Test;

/** With separate logs, an account's logger and its queues' loggers write to the account's file. */
public class LoggerManagerTest {

	@Test
	public void accountAndQueueLoggersWriteTheAccountFile() throws Exception {
		Path dir = Files.createTempDirectory("logs");
		String oldLoc = LoggerManager.logLoc;
		LoggerManager.separateLogs = true;
		LoggerManager.logLoc = dir.toString();
		try {
			Logger account = LoggerManager.getLogger(930);
			Logger queue = LoggerManager.getLogger(930, 931);
			account.info("account line");
			queue.warning("queue line"); // a warning pushes the buffered lines to the file
			String text = new String(Files.readAllBytes(dir.resolve("A930.log")), "UTF-8");
			assertTrue(text, text.contains("INFO A930: account line"));
			assertTrue(text, text.contains("WARNING Q931: queue line"));
		} finally {
			LoggerManager.separateLogs = false;
			LoggerManager.logLoc = oldLoc;
		}
	}
}
