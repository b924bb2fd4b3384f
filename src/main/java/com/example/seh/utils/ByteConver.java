/*
 * Packs an int into four bytes of a caller's array and reads it back in two byte orders.
 * intToBytes and bytesToInt are little-endian, while intToBytes2 and bytesToInt2 are big-endian,
 * so each writer must be paired with its own reader.
 */
package com.example.seh.utils;

public class ByteConver {

	/**
	 * Low byte first: 0x01020304 at position 0 gives 04 03 02 01. nPosition+3 must lie inside the
	 * array.
	 */
	public static byte[] intToBytes(byte[] bytes, int nPosition, int n) {
		bytes[ nPosition + 3] = (byte) ((n >> 24) & 0xff);
		bytes[ nPosition + 2] = (byte) ((n >> 16) & 0xff);
		bytes[ nPosition + 1] = (byte) ((n >> 8) & 0xff);
		bytes[ nPosition + 0] = (byte) ((n) & 0xff);
		return bytes;
	}
	
	public static byte[] intToBytes2(byte[] bytes, int nPosition, int n) {
		bytes[ nPosition + 0] = (byte) ((n >> 24) & 0xff);
		bytes[ nPosition + 1] = (byte) ((n >> 16) & 0xff);
		bytes[ nPosition + 2] = (byte) ((n >> 8) & 0xff);
		bytes[ nPosition + 3] = (byte) ((n) & 0xff);
		return bytes;
	}

	public static int bytesToInt(byte[] src, int offset) {
		int value = ((src[offset] & 0xff) | ((src[offset + 1] & 0xff) << 8)
				| ((src[offset + 2] & 0xff) << 16) | ((src[offset + 3] & 0xff) << 24));
		return value;
	}

	/**
	 * Big-endian read: bytes 01 02 03 04 give 0x01020304, the inverse of intToBytes2.
	 */
	public static int bytesToInt2(byte[] src, int offset) {
		int value = ((src[offset] & 0xff) << 24
				| (src[offset + 1] & 0xff) << 16
						| (src[offset + 2] & 0xff) << 8 | (src[offset + 3] & 0xff));
		return value;
	}
}
