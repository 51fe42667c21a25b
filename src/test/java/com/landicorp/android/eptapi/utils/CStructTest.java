/*
 * Round-trips a sample struct through CStruct's binary form and checks the string helpers on its
 * fixed-size byte array; member order comes from getDeclaredMemberNames.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CStructTest {
	static class Sample extends CStruct {
		private byte flag;
		private int amount;
		private short count;
		private byte[] name = new byte[8];

		@Override
		protected String[] getDeclaredMemberNames() {
			return new String[]{"flag", "amount", "count", "name"};
		}
	}

	@Test
	public void fieldsToBytesAndBackLittleEndianAndAligned() {
		Sample s = new Sample();
		s.flag = 1;
		s.amount = 0x12345678;
		s.count = 0x0102;
		s.setBytes(s.name, new byte[]{'A', 'B'});
		byte[] bin = s.toBinary();
		// Little-endian and aligned: flag at 0, then three pad bytes so that amount starts at 4,
		// count at 8 and name at 10 to 17, and two pad bytes bring the size to 20, a multiple of
		// the int's 4.
		assertArrayEquals(new byte[]{1, 0, 0, 0, 0x78, 0x56, 0x34, 0x12, 2, 1, 'A', 'B', 0, 0, 0, 0, 0, 0, 0, 0}, bin);

		Sample back = new Sample();
		assertTrue(back.fromBinary(bin));
		assertEquals(0x12345678, back.amount);
		assertEquals(0x0102, back.count);
		assertEquals("AB", back.getString(back.name));
		// A nine-byte buffer is shorter than the struct's 20 bytes, so fromBinary refuses it.
		assertFalse(new Sample().fromBinary(new byte[9]));
	}

	@Test
	public void setStringCopiesTheWholeEncodingAndZeroesTheRest() {
		Sample s = new Sample();
		s.setBytes(s.name, new byte[]{9, 9, 9, 9, 9, 9, 9, 9});
		// The two characters encode to four bytes, and the bytes after them, which held 9s, come
		// back as zero.
		s.setString(s.name, "中文");
		assertEquals(4, s.strlen(s.name));
		assertEquals("中文", s.getString(s.name));
		assertEquals(0, s.name[7]);
		s.setBytes(s.name, null);
		assertEquals(0, s.strlen(s.name));
	}
}
