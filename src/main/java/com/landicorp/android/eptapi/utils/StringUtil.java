package com.landicorp.android.eptapi.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * String encodings used on the wire: GBK for names and text, GB18030 for printed text.
 */
public class StringUtil {
	private static final Charset GBK = Charset.forName("GBK");
	private static final Charset GB18030 = Charset.forName("GB18030");
	/**
	 * The order matters. ASCII-only data decodes under both charsets and is reported as UTF-8.
	 */
	private static final String[] GUESSED_ENCODINGS = { "UTF-8", "GBK" };

	/**
	 * @return the GBK bytes of the string, or null for null
	 */
	public static byte[] getGBK(String value) {
		// String.getBytes(Charset) replaces characters GBK can't map instead of throwing.
		return value == null ? null : value.getBytes(GBK);
	}

	public static byte[] getGB18030(String value) {
		return value == null ? null : value.getBytes(GB18030);
	}

	/**
	 * Decodes GBK bytes up to the first NUL byte; null gives null.
	 */
	public static String fromGBK(byte[] data) {
		if (data == null) return null;
		int len = 0;
		while (len < data.length && data[len] != 0) ++len;
		return new String(data, 0, len, GBK);
	}

	/**
	 * Guesses the encoding of the bytes: the first of UTF-8 and GBK that decodes them without error.
	 *
	 * @return the charset name, or null when none fits
	 */
	public static String guessEncoding(byte[] data) {
		if (data == null) return null;
		for (String name : GUESSED_ENCODINGS) {
			try {
				// A new decoder set to REPORT is needed, because plain String decoding replaces
				// bad input and never fails.
				Charset.forName(name).newDecoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(data));
				// An empty array decodes without error, so it gives "UTF-8".
				return name;
			} catch (CharacterCodingException e) {
				// try the next one
			}
		}
		return null;
	}
}
