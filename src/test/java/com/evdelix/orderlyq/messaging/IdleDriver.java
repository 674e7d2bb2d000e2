package com.evdelix.orderlyq.messaging;

import com.evdelix.acd.queue.ACDMonitor;
import com.evdelix.orderlyq.main.Account;
import com.evdelix.orderlyq.main.Driver;
import com.evdelix.orderlyq.main.Queue;
import com.evdelix.orderlyq.main.ShellMonitor;

/**
 * Test-only Driver (Account.driverClass in MailTest): an account's connection to its PBX that
 * does nothing, so that Account.onDisconnectManager can shut "the driver" down without an Asterisk.
 */
public class IdleDriver extends Driver {
	public void init(Account account) {}
	public boolean isReady() { return false; }
	public ACDMonitor createDriverACDMonitor(ACDMonitor monitor, String queueName, Queue queue) { return null; }
	public void shutdown() {}
	public void prepareShellMonitor(ShellMonitor m, Queue q) {}
	public void purge() {}
}
