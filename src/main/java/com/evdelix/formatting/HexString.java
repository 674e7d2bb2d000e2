/*
 * Static wrapper that returns Helper.fromBytes of the given byte buffer.
 */
package com.evdelix.formatting;

public class HexString {

	public static String bufferToHex(byte[] buffer) {
		return Helper.fromBytes(buffer);
	}
}
