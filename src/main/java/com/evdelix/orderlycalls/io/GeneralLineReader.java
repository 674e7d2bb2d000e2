/*
 * Reads messages from a stream, each ended by the input terminator: "\n" or "\r\n" read lines
 * (either ending is taken, and blank lines come through as ""), null or "" split on NUL, any
 * other string reads up to that string. readLine returns null at the end of the stream.
 */
package com.evdelix.orderlycalls.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

public class GeneralLineReader {

	BufferedReader reader;

	String inputTerminator = "\n";

	boolean lineInput = true;

	public GeneralLineReader(Reader reader) {
		this.reader = new BufferedReader(reader);
	}

	public void setInputTerminator(String inputTerminator) {
		if (("\n".equals(inputTerminator)) || ("\r\n".equals(inputTerminator))) {
			lineInput = true;
			this.inputTerminator = inputTerminator;
		} else {
			lineInput = false;
			if ((inputTerminator == null) || (inputTerminator.length() == 0)) {
				this.inputTerminator = "\000";
			} else {
				this.inputTerminator = inputTerminator;
			}
		}
	}

	public String getInputTerminator() {
		return inputTerminator;
	}

	public String readLine() throws IOException {
		if (lineInput) {
			return reader.readLine();
		}
		StringBuffer sb = new StringBuffer();
		int c;
		while ((c = reader.read()) != -1) {
			sb.append((char) c);
			if (endsWithTerminator(sb)) {
				return sb.substring(0, sb.length() - inputTerminator.length());
			}
		}
		// end of stream: what was read without a terminator is still returned
		if (sb.length() > 0) {
			return sb.toString();
		}
		return null;
	}

	private boolean endsWithTerminator(StringBuffer sb) {
		int n = inputTerminator.length();
		int start = sb.length() - n;
		if (start < 0) {
			return false;
		}
		for (int i = 0; i < n; i++) {
			if (sb.charAt(start + i) != inputTerminator.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	public void close() throws IOException {
		reader.close();
	}
}
