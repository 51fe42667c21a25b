/*
 * Packs an XML request into packets and unpacks it back, starting the terminal before each test,
 * and checks that a malformed packet fails.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.landicorp.android.eptapi.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PacketUtilTest {
	@Test
	public void packThenUnpackGivesTheXmlBack() throws Exception {
		Terminal.start();
		String xml = "<req><amount>100</amount><name>中文</name></req>";
		List<byte[]> packet = new ArrayList<byte[]>();
		assertEquals(0, PacketUtil.pack(xml, packet));
		assertEquals(1, packet.size());
		StringBuilder result = new StringBuilder("old:");
		// unpack appends to the builder instead of replacing it, so the "old:" prefix stays in
		// front of the XML.
		assertEquals(0, PacketUtil.unpack(packet.get(0), "<resp/>", null, result));
		assertEquals("old:" + xml, result.toString());
	}

	@Test
	public void unpackOfABrokenPacketFailsAndLeavesTheResult() throws Exception {
		Terminal.start();
		StringBuilder result = new StringBuilder();
		// A three-byte packet that pack did not produce gives a nonzero code and leaves the
		// builder empty.
		assertNotEquals(0, PacketUtil.unpack(new byte[]{0, 9, 1}, "<resp/>", null, result));
		assertEquals("", result.toString());
	}
}
