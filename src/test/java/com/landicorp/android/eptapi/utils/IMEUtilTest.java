/*
 * Switches the input method through IMEUtil's static calls and checks the googleIME flag on the
 * terminal's SystemDevices record: useGoogleIME sets it and useDefaultIME clears it.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import terminal.SystemDevices;

@RunWith(RobolectricTestRunner.class)
public class IMEUtilTest {
	@Test
	public void chooseGoogleThenDefaultIME() throws Exception {
		SystemDevices terminal = Terminal.start().device(SystemDevices.class);
		IMEUtil.useGoogleIME();
		assertTrue(terminal.googleIME);
		IMEUtil.useDefaultIME();
		assertFalse(terminal.googleIME);
	}
}
