/*
 * Checks that FlashLight.getInstance throws IllegalArgumentException for an empty package name.
 */
package com.landicorp.android.eptapi.utils;

import com.landicorp.android.eptapi.device.FlashLight;

import org.junit.Test;

public class PreconditionTest {
	@Test(expected = IllegalArgumentException.class)
	public void aDeviceRefusesAnEmptyPackageName() {
		FlashLight.getInstance("");
	}
}
