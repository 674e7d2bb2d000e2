package com.evdelix.orderlyq.main;

import gnu.trove.map.hash.THashMap;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

/**
 * A class for managing loggers in OrderlyQ. The main method to call is
 * getLogger which can be invoked with the accountID and id of the given queue.
 * If id is 0, get the logger for the account.
 */
public class LoggerManager {
	public static String logLoc = ".";
	static Logger slog = Logger.getLogger("LoggerManager");
	/** map of loggers for each queue and account. */
	private static HashMap<String, Logger> loggersByFullName = new HashMap<String, Logger>();

	/** if separateLogs is true, logs go into files in logLoc per account */
	public static boolean separateLogs = false;
	/** logs by file handler for each account to avoid opening multiple files. */
	private static THashMap<Integer, StreamHandler> fileHandlersByAccountID

	= new THashMap<Integer, StreamHandler>();
	/** memory handlers by accountID({@link #getLogger(int)}). */
	public static THashMap<Integer, AutoMemoryHandler> memoryHandlersByAccountID

	= new THashMap<Integer, AutoMemoryHandler>();
	/** shared formatter, null by default. */
	public static AFormatter singleFormatter = null;

	/** default log Level for all loggers by accountID or accountID/loggerName */
	public static Level defaultLevel = Level.INFO;

	public static synchronized void setLevel(Level newLevel) {
		defaultLevel = newLevel;
		Iterator<Logger> it = loggersByFullName.values().iterator();
		while (it.hasNext()) {
			Logger logger = (Logger) it.next();
			logger.setLevel(newLevel);
		}
	}

	public static synchronized Logger getLogger(int accountID, int id,
			String name) {
		String loggerName;
		if (id > 0)
			loggerName = "Q" + id;
		else
			loggerName = "A" + accountID;
		if (name != null)
			loggerName += name;
		Logger logger = loggersByFullName.get(loggerName);
		if (logger != null)
			return logger;
		logger = prepareLogger(accountID, id, name);
		loggersByFullName.put(loggerName, logger);
		return logger;
	}

	private static synchronized Logger prepareLogger(int accountID, int id,
			String name) {
		String loggerName;
		if (id > 0)
			loggerName = "Q" + id;
		else
			loggerName = "A" + accountID;
		if (name != null)
			loggerName += name;
		Logger logger = Logger.getLogger(loggerName);
		logger.setLevel(defaultLevel);

		slog.info("Got logger " + logger + " for " + loggerName);
		synchronized (logger) {
			Handler[] handlers = logger.getHandlers();
			// a logger whose first handler uses an AFormatter is already prepared
			if (handlers.length >= 1 && handlers[0] != null
					&& handlers[0].getFormatter() instanceof AFormatter) {
				slog.info("Already init " + logger + " " + handlers + " "
						+ loggerName);
				return logger;
			}
			if (separateLogs) {
				try {
					// single one for all accounts (no id)
					AFormatter af = new AFormatter(0, 0);
					StreamHandler fh;
					// check for a filehandler by accountID
					synchronized (fileHandlersByAccountID) {
						fh = fileHandlersByAccountID.get(accountID);
						if (fh == null) {
							String filePath = logLoc + "/A" + accountID + ".log";
							slog.info("Creating file handler for " + accountID
									+ " at " + filePath);
							fh = new StreamHandler(
									new FileOutputStream(filePath, true), af);
							fileHandlersByAccountID.put(accountID, fh);
							slog.info("File handler is " + fh + " for "
									+ accountID);
						} else {
							slog.info("Retrieved file handler " + fh + " for "
									+ accountID);
						}
					}
					// there is one memory handler saved per accountID
					AutoMemoryHandler mh = null;
					synchronized (memoryHandlersByAccountID) {
						mh = memoryHandlersByAccountID.get(accountID);
						if (mh == null) {
							mh = new AutoMemoryHandler(fh, 100, Level.WARNING);
							memoryHandlersByAccountID.put(accountID, mh);
						}
					}
					logger.addHandler(mh);
					logger.setUseParentHandlers(false);
					slog.info("Prepared logger " + logger);
					logger.info("Prepared logger " + logger);
				} catch (Exception e) {
					slog.log(Level.WARNING,
							"Exception while preparing logger " + logger, e);
				}
			} else {
				slog.info("Creating formatter");
				AFormatter separateAF = new AFormatter(accountID, 0);
				ConsoleHandler separateCH = new ConsoleHandler();
				separateCH.setFormatter(separateAF);
				logger.addHandler(separateCH);
				logger.setUseParentHandlers(false);
				logger.info("Preparing logger " + logger);
			}
			slog.info("Returning " + logger);
			return logger;
		}
	}

	public static Logger getLogger(int accountID, int id) {
		return getLogger(accountID, id, null);
	}

	public static Logger getLogger(int accountID) {
		return getLogger(accountID, 0, null);
	}

	public static Level getLevel() {
		return defaultLevel;
	}

}
