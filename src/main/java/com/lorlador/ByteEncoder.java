/*
 * Turns bytes into lower case hex, two digits per byte with the high nibble first.
 */
package com.lorlador;

final class ByteEncoder {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	/**
	 * @return the bytes in lower case hex
	 */
	static String encode(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// The & 0x0f masks drop sign extension: byte -1 gives index 15 twice, so "ff".
			sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
		}
		return sb.toString();
	}
}
