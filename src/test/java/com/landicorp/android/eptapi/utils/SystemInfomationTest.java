/*
 * Drives SystemInfomation through JVM system properties, Robolectric property overrides and a
 * started terminal, checking version and device-info parsing, module bits, develop state and
 * device mode, the clock, and the TUSN with its MAC. System properties set here are not reset.
 */
package com.landicorp.android.eptapi.utils;

import static com.landicorp.android.eptapi.utils.SystemInfomation.EM_CID_ICCARD;
import static com.landicorp.android.eptapi.utils.SystemInfomation.EM_CID_MODEM;
import static com.landicorp.android.eptapi.utils.SystemInfomation.EM_CID_PINPAD;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.pinpad.Pinpad;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.pinpad.KapId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

import java.util.Date;

import terminal.SystemDevices;

@RunWith(RobolectricTestRunner.class)
public class SystemInfomationTest {
	/**
	 * Joins the six DeviceInfo strings with "|" so that one assertion checks all of them; an empty
	 * field shows as nothing between bars.
	 */
	private static String fields(SystemInfomation.DeviceInfo info) {
		return String.join("|", info.getTerminalType(), info.getVersion(), info.getSerialNo(), info.getHardWareSn(),
				info.getSpecialPSamId(), info.getSpecialSerialNo());
	}

	@Test
	public void versionDeviceInfoAndModules() {
		System.setProperty("terminal.systemVersion", "7.1.2-V1");
		System.setProperty("terminal.serialNo", "S3ABC31.05XYZ01");
		System.setProperty("terminal.specialPsamId", "PSAM01");
		System.setProperty("terminal.specialSn", "SP01");
		System.setProperty("terminal.config", Integer.toString(EM_CID_PINPAD | EM_CID_ICCARD));
		assertEquals("7.1.2-V1", SystemInfomation.getSystemVersion());
		// The serial splits into terminal type ABC, version 1.0 and serial XYZ01, while the
		// hardware SN keeps the whole string.
		assertEquals("ABC|1.0|XYZ01|S3ABC31.05XYZ01|PSAM01|SP01", fields(SystemInfomation.getDeviceInfo()));
		// Every requested bit must be set in terminal.config: PINPAD and ICCARD both are, but
		// MODEM is not.
		assertTrue(SystemInfomation.isModuleExist(EM_CID_PINPAD | EM_CID_ICCARD));
		assertFalse(SystemInfomation.isModuleExist(EM_CID_PINPAD | EM_CID_MODEM));
		// a serial not in the layout is kept whole, its fields left empty; no config means no module
		System.setProperty("terminal.serialNo", "X3ABC");
		assertEquals("|||X3ABC|PSAM01|SP01", fields(SystemInfomation.getDeviceInfo()));
		System.clearProperty("terminal.config");
		// Without terminal.config, even a mask of 0 gives false.
		assertFalse(SystemInfomation.isModuleExist(0));
	}

	@Test
	public void developStateAndDeviceMode() {
		// With no ro.epay.mode override the state is unknown; "2" maps to maintain, and "4" maps
		// to unknown in both getters.
		assertEquals(SystemInfomation.DEVELOP_STATE_UNKNOWN, SystemInfomation.getDevelopState());
		ShadowSystemProperties.override("ro.epay.mode", "2");
		assertEquals(SystemInfomation.DEVELOP_STATE_MAINTAIN, SystemInfomation.getDevelopState());
		assertEquals(SystemInfomation.DeviceMode.STATE_MAINTAIN, SystemInfomation.getDeviceMode());
		ShadowSystemProperties.override("ro.epay.mode", "4");
		assertEquals(SystemInfomation.DEVELOP_STATE_UNKNOWN, SystemInfomation.getDevelopState());
		assertEquals(SystemInfomation.DeviceMode.STATE_UNKNOWN, SystemInfomation.getDeviceMode());
	}

	@Test
	public void setCurrentDateTimeAndTusn() {
		SystemDevices devices = Terminal.start().device(SystemDevices.class);
		assertTrue(SystemInfomation.setCurrentDateTime(new Date(System.currentTimeMillis() + 3_600_000)));
		// clockOffset is in milliseconds; it is compared in seconds to 3600, with 60 s of slack
		// for elapsed time.
		assertEquals(3600, devices.clockOffset / 1000.0, 60);
		MasterController.getInstance().logout();
		assertFalse(SystemInfomation.setCurrentDateTime(new Date()));

		Pinpad gsk = new Pinpad(KapId.GSK_ID.mRegionId, KapId.GSK_ID.mKapNum, Pinpad.DEVICE_IPP);
		assertTrue(gsk.open());
		gsk.setKeyAlgorithm(Pinpad.KA_SM4);
		// Loads a 16-byte SM4 MAC key at index 0 of the GSK key area on the IPP pinpad.
		assertTrue(gsk.loadPlainTextKey(0, Pinpad.KEYTYPE_MAC_KEY, new byte[16]));
		System.setProperty("terminal.serialNo", "S3ABC31.05XYZ01");
		byte[] data = "TUSN challenge".getBytes();
		assertEquals("S3ABC31.05XYZ01", SystemInfomation.getTUSN(0, data).mTusn);
		// The arrays are compared as hex strings because assertEquals on arrays compares
		// references; SystemInfomation's MAC must match the pinpad's MAC for the same index and
		// data.
		assertEquals(BytesUtil.bytes2HexString(gsk.getTUSN(0, data).mMac),
				BytesUtil.bytes2HexString(SystemInfomation.getTUSN(0, data).mMac));
	}
}
