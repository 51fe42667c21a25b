/*
 * Drives the Fiscal device against the simulated service: power on, open, write, read, close and
 * power off, reading the power state back after each power change. A second test checks the codes
 * for reading an unopened device and for powering on after logout.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FiscalTest {
	@Test
	public void powerOpenWriteRead() {
		Terminal.start();
		Fiscal fiscal = Fiscal.getInstance();
		IntegerBuffer power = new IntegerBuffer();
		assertEquals(Fiscal.ERROR_NONE, fiscal.powerOn());
		assertEquals(Fiscal.ERROR_NONE, fiscal.getPowerState(power));
		assertEquals(1, power.getData());
		assertEquals(Fiscal.ERROR_NONE, fiscal.openDevice(1000));
		assertEquals(Fiscal.ERROR_NONE, fiscal.writeData(new byte[]{1, 2, 3}));
		BytesBuffer read = new BytesBuffer();
		// Written bytes come back in order: 2 of the 3 written are read now, and the leftover 3 is
		// read later.
		assertEquals(Fiscal.ERROR_NONE, fiscal.readData(2, read));
		assertArrayEquals(new byte[]{1, 2}, read.getData());
		// writeRead sends 4 and asks for up to 8 bytes, but gets only the 2 waiting, 3 and 4.
		assertEquals(Fiscal.ERROR_NONE, fiscal.writeRead(new byte[]{4}, 8, read));
		assertArrayEquals(new byte[]{3, 4}, read.getData());
		assertEquals(Fiscal.ERROR_NONE, fiscal.closeDevice());
		assertEquals(Fiscal.ERROR_NONE, fiscal.powerOff());
		assertEquals(Fiscal.ERROR_NONE, fiscal.getPowerState(power));
		assertEquals(0, power.getData());
	}

	@Test
	public void failuresAnswerTheirCode() {
		Terminal.start();
		Fiscal fiscal = Fiscal.getInstance();
		BytesBuffer read = new BytesBuffer();
		// Reading before openDevice answers ERROR_ERRHANDLE.
		assertEquals(Fiscal.ERROR_ERRHANDLE, fiscal.readData(4, read));
		// After logout, powerOn answers ERROR_FAIL.
		MasterController.getInstance().logout();
		assertEquals(Fiscal.ERROR_FAIL, fiscal.powerOn());
	}
}
