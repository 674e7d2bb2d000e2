package com.evdelix.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs stubs/AsteriskStandIn.java in its own JVM, as the README does, and collects what it prints. */
public class StandIn {
	public final Process process;
	public final List<String> lines = new ArrayList<String>();

	public StandIn(String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(), "stubs/AsteriskStandIn.java"));
		cmd.addAll(Arrays.asList(args));
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
		Thread t = new Thread() {
			public void run() {
				try {
					for (String l; (l = in.readLine()) != null;) {
						synchronized (lines) { lines.add(l); lines.notifyAll(); }
					}
				} catch (Exception e) { }
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/** Starts the AMI server with user manager/secret and waits until it listens. */
	public static StandIn ami(int port, String scenario) throws Exception {
		StandIn s = scenario == null ? new StandIn("ami", "" + port) : new StandIn("ami", "" + port, "manager", "secret", scenario);
		s.await("AMI on port", 30000);
		return s;
	}

	/** Waits for a printed line that contains text; returns it, or null at the timeout. */
	public String await(String text, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		synchronized (lines) {
			while (true) {
				for (String l : lines) if (l.contains(text)) return l;
				long left = end - System.currentTimeMillis();
				if (left <= 0) return null;
				lines.wait(left);
			}
		}
	}

	public static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	public void stop() { process.destroy(); }
}
