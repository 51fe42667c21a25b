/*
 * Runs InnerScanner against a simulated scanner that serves one queued code per start(). Text the
 * scanner decodes reaches onScanSuccess. Bytes it cannot decode reach only listeners that
 * implement UnknownDataSupportable. An empty queue ends in a timeout, and a start the service
 * never receives is reported through onCrash.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.ScannerDevice;

@RunWith(RobolectricTestRunner.class)
public class InnerScannerTest {
	static class Scan implements InnerScanner.OnScanListener {
		final List<Object> results = new ArrayList<Object>();

		@Override
		public void onCrash() {
			results.add("crash");
		}

		@Override
		public void onScanSuccess(String qrData) {
			results.add(qrData);
		}

		@Override
		public void onScanFail(int erroCode) {
			results.add(erroCode);
		}
	}

	/**
	 * Adds UnknownDataSupportable, so undecodable scans are delivered as raw bytes.
	 */
	static class ScanBytes extends Scan implements InnerScanner.UnknownDataSupportable {
		@Override
		public void onScanUnknownData(byte[] data) {
			results.add(Arrays.toString(data));
		}
	}

	@Test
	public void scanCodes() {
		ScannerDevice device = Terminal.start().device(ScannerDevice.class);
		// A GBK-encoded string and a UTF-8-encoded string both come back as the original text.
		device.queue(StringUtil.getGBK("条码123"));
		device.queue("码 Ünï".getBytes(StandardCharsets.UTF_8));
		InnerScanner scanner = InnerScanner.getInstance();
		Scan scan = new Scan();
		scanner.setOnScanListener(scan);
		scanner.start(10);
		Terminal.idle();
		scanner.start(10);
		Terminal.idle();
		assertEquals(Arrays.asList("条码123", "码 Ünï"), scan.results);
	}

	@Test
	public void failsAndUnknownData() {
		ScannerDevice device = Terminal.start().device(ScannerDevice.class);
		byte[] unknown = {(byte) 0xFF, 0x41};
		InnerScanner scanner = InnerScanner.getInstance();
		Scan plain = new Scan();
		scanner.setOnScanListener(plain);
		device.queue(unknown);
		scanner.start(10);
		// The plain listener hears nothing about the undecodable scan.
		Terminal.idle();
		scanner.start(10);
		// With the queue empty the start waits; advancing the main looper by ten seconds brings
		// ERROR_TIMEOUT.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Arrays.<Object>asList(InnerScanner.OnScanListener.ERROR_TIMEOUT), plain.results);

		ScanBytes bytes = new ScanBytes();
		scanner.setOnScanListener(bytes);
		device.queue(unknown);
		scanner.start(10);
		Terminal.idle();
		// stopListen detaches the listener, so the next scan goes unreported, and the listener is
		// set again before the last start.
		scanner.stopListen();
		device.queue(unknown);
		scanner.start(10);
		Terminal.idle();
		assertEquals(Arrays.asList("[-1, 65]"), bytes.results);
		// a start the service never got is reported
		MasterController.getInstance().logout();
		scanner.setOnScanListener(bytes);
		scanner.start(10);
		// onCrash is called at once, without idling.
		assertEquals(Arrays.asList("[-1, 65]", "crash"), bytes.results);
	}
}
