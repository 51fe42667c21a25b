/*
 * Fills the static tables and device mode of CustomConfigs directly, then checks that each
 * CustomConfigsUtil call reads or writes them, and that a call the system lacks throws. The tables
 * are static, so what one test puts in stays for later tests in the same JVM.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import smartpos.os.CustomConfigs;

public class CustomConfigsUtilTest {
	private final CustomConfigsUtil util = new CustomConfigsUtil();

	@Test
	public void eachCallReachesTheFirmwareConfig() {
		CustomConfigs.SYSCFG.put("CodeScan", "model=2D");
		CustomConfigs.READONLY.put("vendor", "demo");
		CustomConfigs.TA.put("ta/sn", new byte[]{1, 2});
		CustomConfigs.deviceMode = CustomConfigsUtil.DEVICE_MODE_REPAIR;

		assertEquals("model=2D", util.getSyscfgBase("CodeScan"));
		assertTrue(util.checkSyscfgModule("CodeScan"));
		assertFalse(util.checkSyscfgModule("Printer"));
		assertEquals("demo", util.getKeyvalue("vendor"));
		util.setKeyvalue("merchant", "shop");
		assertEquals("shop", util.loadKeyvalue("merchant"));
		// Setting a null value removes the key, so loading it afterwards gives null.
		util.setKeyvalue("merchant", null);
		assertNull(util.loadKeyvalue("merchant"));
		util.writeFile("logo", new byte[]{7});
		assertArrayEquals(new byte[]{7}, util.loadFile("logo"));
		// The area "ta" and name "sn" reach the entry that was stored under "ta/sn".
		assertArrayEquals(new byte[]{1, 2}, util.getTAData("ta", "sn"));
		assertEquals(CustomConfigsUtil.DEVICE_MODE_REPAIR, util.getDeviceModeFromTA());
	}

	@Test
	public void aMethodTheFirmwareLacksIsNotSupported() {
		try {
			util.getAttackStateFromTA();
			fail();
		} catch (RuntimeException e) {
			assertEquals("The system does not support this function", e.getMessage());
		}
	}
}
