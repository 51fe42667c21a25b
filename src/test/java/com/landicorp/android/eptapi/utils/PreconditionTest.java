package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.landicorp.android.eptapi.device.FlashLight;

import org.junit.Test;

public class PreconditionTest {
	@Test(expected = IllegalArgumentException.class)
	public void aDeviceRefusesAnEmptyPackageName() {
		FlashLight.getInstance("");
	}

	@Test
	public void failuresCarryTheirMessages() {
		try {
			Precondition.checkRange(9, 0, 8, "len");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("len actual:<9> but range:[0, 8]", e.getMessage());
		}
		try {
			Precondition.checkArraySize(new byte[4], 8, "buf");
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("bufexpected size:<8> but real size:<4>", e.getMessage());
		}
		try {
			Precondition.checkElementIndex(3, 3, "index");
			fail();
		} catch (IndexOutOfBoundsException e) {
			assertEquals("index (3) must be less than size: 3.", e.getMessage());
		}
		try {
			Precondition.checkNotNull(null, null);
			fail();
		} catch (NullPointerException e) {
			assertEquals("", e.getMessage());
		}
	}
}
