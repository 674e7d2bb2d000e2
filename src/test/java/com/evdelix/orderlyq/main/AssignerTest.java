/*
 * A queue file is written for assigner 1 under a temporary data path, and the Assigner is loaded
 * from it. The rate in the file is then edited, and update runs twice. After each run, the status
 * must be OPEN and the rewritten file must still hold the queue's name and the edited rate.
 */
package com.evdelix.orderlyq.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The Assigner on its file alone: the queue's name and a rate edited in the file stay over its rewrites. */
public class AssignerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String line(String rate) {
		// turnOn and turnOff are "null", which leaves the queue with no turn times; the test
		// expects OPEN from this.
		return "<queue id=\"1\" name=\"demo\" serving=\"3\" request=\"10\" turnOn=\"null\" turnOff=\"null\" rate=\"" + rate
				+ "\" target=\"http://localhost/queue\" secret=\"s3cret\" />";
	}

	@Test
	public void keepsNameAndEditedRate() throws Exception {
		File file = tmp.newFile("1.txt");
		Files.write(file.toPath(), line("60.0").getBytes());
		// The property must be set before getAssigner, which reads the file named after the id
		// from this path.
		System.setProperty("assigner.dataPath", tmp.getRoot() + "/");
		Assigner assigner = Assigner.getAssigner(1);
		try {
			// The edit comes after loading, so the rate must be read again from the file and not
			// written back from memory.
			Files.write(file.toPath(), line("6.0").getBytes());
			for (int i = 0; i < 2; i++) {
				assigner.update();
				assertEquals("open with no turn times", Assigner.OPEN, assigner.getStatus());
				String text = new String(Files.readAllBytes(file.toPath()));
				assertTrue(text, text.contains("name=\"demo\"") && text.contains("rate=\"6.0\""));
			}
		} finally {
			// Stopping the assigner in finally also runs when an assertion fails.
			assigner.setRunning(false);
		}
	}
}
