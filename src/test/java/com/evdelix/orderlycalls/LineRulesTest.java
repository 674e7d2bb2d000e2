package com.evdelix.orderlycalls;

import static org.junit.Assert.*;

import com.evdelix.orderlycalls.base.Pair;
import com.evdelix.orderlycalls.io.GeneralLineReader;

import java.io.StringReader;

import org.junit.Test;

/** How AMI lines split into pairs and how the line reader splits a stream. */
public class LineRulesTest {
	@Test public void pairSplitsAtFirstColonAndKeepsLinesWithoutOne() {
		Pair p = new Pair("Timestamp: 12:30:05");
		assertEquals("Timestamp", p.getKey());
		assertEquals("12:30:05", p.getValue());
		assertEquals("Timestamp: 12:30:05", p.toString());
		p = new Pair("Asterisk 1.6.2.24 built by stand-in");
		assertEquals("Asterisk 1.6.2.24 built by stand-in", p.getValue());
	}

	@Test public void readerSplitsOnNulWhenTerminatorEmptyAndOnLinesOtherwise() throws Exception {
		GeneralLineReader r = new GeneralLineReader(new StringReader("a\nb\000c\000"));
		r.setInputTerminator("");
		assertEquals("a\nb", r.readLine());
		assertEquals("c", r.readLine());
		assertNull(r.readLine());
		r = new GeneralLineReader(new StringReader("x\r\n\r\ny"));
		r.setInputTerminator("\r\n");
		assertEquals("x", r.readLine());
		assertEquals("", r.readLine());
		assertEquals("y", r.readLine());
		assertNull(r.readLine());
	}
}
