/*
 * These are unit tests of line handling with no server. Pair splits an AMI header line into key
 * and value. GeneralLineReader splits a stream by its input terminator, or at NUL characters when
 * the terminator is empty. KeyRing.consume merges two rings, and a KeyedHashMap entry stored under
 * the consumed ring moves to the kept one.
 */
package com.evdelix.orderlycalls;

import static org.junit.Assert.*;

import com.evdelix.orderlycalls.base.Pair;
import com.evdelix.orderlycalls.io.GeneralLineReader;
import com.evdelix.util.KeyRing;
import com.evdelix.util.KeyedHashMap;

import java.io.StringReader;
import java.util.logging.Logger;

import org.junit.Test;

/** How AMI lines split into pairs, how the line reader splits a stream, and how key rings merge. */
public class LineRulesTest {
	@Test public void pairSplitsAtFirstColonAndKeepsLinesWithoutOne() {
		// The split is at the first colon only, so the colons of the time stay in the value, and
		// the space after the colon is dropped.
		Pair p = new Pair("Timestamp: 12:30:05");
		assertEquals("Timestamp", p.getKey());
		assertEquals("12:30:05", p.getValue());
		assertEquals("Timestamp: 12:30:05", p.toString());
		// A line without a colon keeps the whole text as its value; the Asterisk banner line is
		// such a line.
		p = new Pair("Asterisk 1.6.2.24 built by stand-in");
		assertEquals("Asterisk 1.6.2.24 built by stand-in", p.getValue());
	}

	@Test public void readerSplitsOnNulWhenTerminatorEmptyAndOnLinesOtherwise() throws Exception {
		GeneralLineReader r = new GeneralLineReader(new StringReader("a\nb\000c\000"));
		// With an empty terminator, NUL ends each line and a newline stays inside it: "a\nb" comes
		// back whole.
		r.setInputTerminator("");
		assertEquals("a\nb", r.readLine());
		assertEquals("c", r.readLine());
		assertNull(r.readLine());
		r = new GeneralLineReader(new StringReader("x\r\n\r\ny"));
		r.setInputTerminator("\r\n");
		assertEquals("x", r.readLine());
		// Two CRLFs in a row give an empty line, which AMI uses to end a block.
		assertEquals("", r.readLine());
		assertEquals("y", r.readLine());
		assertNull(r.readLine());
	}

	@Test public void consumedRingMovesItsKeyedHashMapEntryToTheKeptKey() {
		KeyedHashMap map = new KeyedHashMap("calls");
		KeyRing kept = new KeyRing(Logger.getLogger("test")), consumed = new KeyRing(Logger.getLogger("test"));
		map.put(kept, "first");
		map.put(consumed, "second");
		// After consume, the map holds one entry, under kept, with the value that was stored under
		// consumed.
		kept.consume(consumed);
		assertEquals(1, map.size());
		assertEquals("second", map.get(kept));
	}
}
