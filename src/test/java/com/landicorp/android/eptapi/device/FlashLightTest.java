/*
 * Opens the flash light, sets its brightness and closes it, checking each step against the
 * simulated system devices' lightOn flag and brightness field.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import terminal.SystemDevices;

@RunWith(RobolectricTestRunner.class)
public class FlashLightTest {
	@Test
	public void openSetBrightnessClose() {
		SystemDevices terminal = Terminal.start().device(SystemDevices.class);
		FlashLight light = FlashLight.getInstance();
		assertEquals(FlashLight.ERROR_NONE, light.open());
		assertTrue(terminal.lightOn);
		// The brightness value reaches the device unchanged.
		assertEquals(FlashLight.ERROR_NONE, light.setBrightness(60));
		assertEquals(60, terminal.brightness);
		assertEquals(FlashLight.ERROR_NONE, light.close());
		assertFalse(terminal.lightOn);
	}
}
