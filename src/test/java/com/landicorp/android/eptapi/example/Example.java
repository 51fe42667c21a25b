package com.landicorp.android.eptapi.example;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.device.FlashLight;
import com.landicorp.android.eptapi.service.ClientManager;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.CustomConfigsUtil;
import com.landicorp.android.eptapi.utils.IMEUtil;
import com.landicorp.android.eptapi.utils.PacketUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import terminal.DeviceService;
import terminal.SystemDevices;

/**
 * What an app does with the library, run against the device service stand-in; it prints what
 * came back. Start it with {@code mvn -q test -Dtest=Example}.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	private DeviceService service;

	@Test
	public void run() throws Exception {
		service = Terminal.start();
		System.out.println("login: app " + MasterController.getInstance().getDefaultAppName() + " connected");
		system();
		session();
	}

	private void system() throws Exception {
		SystemDevices devices = service.device(SystemDevices.class);
		FlashLight light = FlashLight.getInstance();
		System.out.println("flash light: open " + light.open() + " (on: " + devices.lightOn + "), brightness "
				+ light.setBrightness(80) + " (" + devices.brightness + "), close " + light.close()
				+ " (on: " + devices.lightOn + ")");
		List<byte[]> packet = new ArrayList<byte[]>();
		int packed = PacketUtil.pack("<req><amount>100</amount></req>", packet);
		StringBuilder xml = new StringBuilder();
		int unpacked = PacketUtil.unpack(packet.get(0), "<resp/>", null, xml);
		System.out.println("packet: pack " + packed + " (" + packet.get(0).length + " bytes), unpack " + unpacked + ": " + xml);
		IMEUtil.useGoogleIME();
		System.out.print("IME: google " + devices.googleIME);
		IMEUtil.useDefaultIME();
		System.out.println(", then default (google " + devices.googleIME + ")");
	}

	private void session() throws Exception {
		CustomConfigsUtil configs = new CustomConfigsUtil();
		configs.setKeyvalue("merchant", "Demo shop");
		System.out.println("custom config: merchant = " + configs.loadKeyvalue("merchant"));
		MasterController mc = MasterController.getInstance();
		mc.logout();
		System.out.println("logout: logged in " + ClientManager.instance().isLogin(mc.getDefaultAppName())
				+ ", flash light open " + FlashLight.getInstance().open());
		mc.login(RuntimeEnvironment.getApplication());
		Terminal.idle();
		System.out.println("login again: logged in " + ClientManager.instance().isLogin(mc.getDefaultAppName())
				+ ", flash light open " + FlashLight.getInstance().open());
	}
}
