package com.landicorp.android.eptapi.utils;

public class BytesUtil {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * @return the bytes as upper-case hex, two digits a byte
	 */
	public static String bytes2HexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// The mask after the shift drops sign bits: byte 0xA5 gives "A5", not a negative
			// index.
			sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * Parses hex digits (either case), two a byte.
	 */
	public static byte[] hexString2Bytes(String hex) {
		// An odd-length string drops its last digit: "A1B" gives the single byte 0xA1.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; ++i) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/**
	 * Reads the bytes as an unsigned number, most significant byte first.
	 */
	public static int bytesToInt(byte[] data) {
		int value = 0;
		for (byte b : data) {
			// The mask keeps each byte unsigned: {0x01, 0xFF} gives 511. Beyond four bytes, only
			// the last four remain.
			value = (value << 8) | (b & 0xFF);
		}
		return value;
	}

	public static byte[] subBytes(byte[] data, int offset, int len) {
		byte[] sub = new byte[len];
		System.arraycopy(data, offset, sub, 0, len);
		return sub;
	}
}
