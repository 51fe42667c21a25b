/*
 * Checks the session life cycle for the default app: listener delivery, logout, login again,
 * client removal and service disconnection. Before each test the service starts and one listener
 * is installed for the package; the listener records "event n", "detached" and "crash" in calls.
 * Events sent through the service are delivered only after Terminal.idle. The assertions compare
 * the exact order of the recorded callbacks.
 */
package com.landicorp.android.eptapi.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ServiceConnection;
import android.os.Parcel;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.RemoteListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import terminal.DeviceService;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
	private DeviceService service;
	private String pkg;
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Answers only event 0x7001 and records the int each event carries.
	 */
	private final RemoteListener listener = new RemoteListener() {
		@Override
		public int getEventId() {
			return 0x7001;
		}

		@Override
		protected void onListened(Parcel data) {
			calls.add("event " + data.readInt());
		}

		@Override
		public void onDetached() {
			calls.add("detached");
		}

		@Override
		public void onCrash() {
			calls.add("crash");
		}
	};

	@Before
	public void login() {
		service = Terminal.start();
		pkg = MasterController.getInstance().getDefaultAppName();
		MasterController.getInstance().installListener(pkg, listener);
	}

	@Test
	public void logoutClearsThePackageAndLoginAgainWorks() {
		FlashLight light = FlashLight.getInstance();
		// saveListener returns the handle the listener can be found by.
		int handle = ServiceVariable.saveListener(pkg, listener);
		MasterController.getInstance().logout();
		assertEquals("[detached]", calls.toString());
		assertFalse(ClientManager.instance().isLogin(pkg));
		assertNull(ServiceVariable.getListener(pkg, handle));
		// After logout FlashLight.getInstance returns a new object rather than the old one.
		assertNotSame(light, FlashLight.getInstance());

		MasterController.getInstance().login(RuntimeEnvironment.getApplication());
		// Lets the connection and login callbacks run before isLogin is checked.
		Terminal.idle();
		assertTrue(ClientManager.instance().isLogin(pkg));
		assertEquals(FlashLight.ERROR_NONE, FlashLight.getInstance().open());
		MasterController.getInstance().installListener(pkg, listener);
		// Handle 0 reaches the listener installed again; calls still holds the earlier detach.
		service.sendEvent(pkg, 0x7001, 0, p -> p.writeInt(3));
		Terminal.idle();
		assertEquals("[detached, event 3]", calls.toString());
	}

	@Test
	public void eventsReachOnlyTheListenerTheHandleNames() {
		// Uninstalling records a detach, so calls is cleared before the event checks.
		MasterController.getInstance().uninstallListener(pkg, listener);
		calls.clear();
		MasterController.getInstance().installListener(pkg, listener);
		// A handle one past the saved one and an event with another id are both dropped; only the
		// handle-0 event for 0x7001 arrives.
		service.sendEvent(pkg, 0x7001, ServiceVariable.saveListener(pkg, listener) + 1, p -> p.writeInt(1));
		service.sendEvent(pkg, 0x7002, 0, p -> p.writeInt(2));
		service.sendEvent(pkg, 0x7001, 0, p -> p.writeInt(3));
		Terminal.idle();
		assertEquals("[event 3]", calls.toString());
		// Uninstalling without a package name also detaches the listener.
		MasterController.getInstance().uninstallListener(listener);
		assertEquals("[event 3, detached]", calls.toString());
	}

	@Test
	public void removeClientDetachesAndForgetsIt() {
		ClientManager.instance().removeClient(pkg);
		assertEquals("[detached]", calls.toString());
		assertNull(ClientManager.instance().getClient(pkg));
	}

	@Test
	public void serviceDisconnectionGivesOnCrashAndLogsOut() {
		Application app = RuntimeEnvironment.getApplication();
		ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
		// Simulates the service going away without logout.
		connection.onServiceDisconnected(MasterController.DEVICE_SERVICE);
		Terminal.idle();
		// Disconnection detaches the listener first and then reports a crash.
		assertEquals("[detached, crash]", calls.toString());
		assertFalse(ClientManager.instance().isLogin(pkg));
		// A null package looks up the same client as the default package.
		assertSame(ClientManager.instance().getClient(pkg), ClientManager.instance().getClient(null));
		try {
			MasterController.getInstance().request(pkg, 5377);
			fail("the service is gone");
		} catch (RequestException expected) {
		}
	}
}
