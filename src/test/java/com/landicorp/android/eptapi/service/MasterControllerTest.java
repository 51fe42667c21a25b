/*
 * Checks that MasterController logs the app in to the device service at start, and how calls
 * behave after logout. Terminal.start returns the service, whose received list records request
 * codes. After logout a direct request throws RequestException, while a device class such as
 * FlashLight returns an error code.
 */
package com.landicorp.android.eptapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.exception.RequestException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import terminal.DeviceService;

@RunWith(RobolectricTestRunner.class)
public class MasterControllerTest {
	@Test
	public void loginConnectsAndLogsTheAppIn() throws Exception {
		DeviceService service = Terminal.start();
		MasterController mc = MasterController.getInstance();
		assertTrue(ClientManager.instance().isLogin(mc.getDefaultAppName()));
		// The first request the service receives is the login.
		assertEquals(MasterController.REQUEST_LOGIN, (int) service.received.get(0));
	}

	@Test
	public void requestAfterLogoutThrowsAndDeviceCallsAnswerError() {
		Terminal.start();
		MasterController.getInstance().logout();
		// a second logout has no binding to release (unbinding again throws)
		shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceShouldThrowIllegalArgument(true);
		MasterController.getInstance().logout();
		try {
			// With no connection left, request throws instead of returning.
			MasterController.getInstance().request(RequestCode.USE_DEFAULT_IME);
			fail("a request without a connection must throw");
		} catch (RequestException expected) {
		}
		// Device calls do not throw after logout; FlashLight.open answers ERROR_ERROR.
		assertEquals(FlashLight.ERROR_ERROR, FlashLight.getInstance().open());
	}
}
