package com.landicorp.android.eptapi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.landicorp.android.eptapi.service.ClientManager;
import com.landicorp.android.eptapi.service.MasterController;

import org.robolectric.RuntimeEnvironment;

import terminal.DeviceService;

/**
 * Starts the library as an app does, against the device service stand-in.
 */
public final class Terminal {
	private Terminal() {
	}

	/**
	 * Registers a fresh stand-in, drops what an earlier run left in the process-wide session, logs
	 * in and lets the connection through.
	 */
	public static DeviceService start() {
		Application app = RuntimeEnvironment.getApplication();
		// The session is process-wide; without this, login would find the earlier test's client.
		ClientManager.instance().removeClient(app.getPackageName());
		DeviceService service = new DeviceService();
		shadowOf(app).setComponentNameAndServiceForBindService(MasterController.DEVICE_SERVICE, service);
		MasterController.getInstance().login(app);
		// Connection callbacks are queued on the main looper and only run once it is idled.
		idle();
		return service;
	}

	/**
	 * Runs what is queued on the main looper: connections and events.
	 */
	public static void idle() {
		// Under Robolectric, queued work runs only when the looper is idled explicitly.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
