/*
 * Exercises RFCardReader against the simulated contactless field and device service: direct
 * control calls, asynchronous ioctl and searches, search-and-activate, activation by driver name,
 * and how an activation answer yields the card serial. setUp restarts the terminal before each
 * test and takes the field and the reader from it. Asynchronous results reach their listeners only
 * when Terminal.idle runs, and every listener appends to the one log, so the expected order shows
 * which requests were refused at once and which completed later. A request made while another of
 * its kind is pending is refused at once with code 1 in these expectations.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Parcel;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.MifareDriver;
import com.landicorp.android.eptapi.card.RFDriver;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.ContactlessCards;
import terminal.ContactlessCards.Card;
import terminal.DeviceService;
import terminal.SystemDevices;

import static com.landicorp.android.eptapi.utils.BytesUtil.bytes2HexString;
import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;

@RunWith(RobolectricTestRunner.class)
public class RFCardReaderTest {
	/** ATQA, the UID 11223344, its check byte and the SAK */
	static final String S50_ACTIVATION = "0400112233444408";
	/**
	 * Kept so tests can reach other simulated devices and inject events for a package.
	 */
	private DeviceService service;
	private ContactlessCards field;
	private RFCardReader reader;
	/**
	 * Collects the callbacks of every listener in a test in the order they arrive.
	 */
	private final List<String> log = new ArrayList<>();

	@Before
	public void setUp() {
		service = Terminal.start();
		field = service.device(ContactlessCards.class);
		reader = RFCardReader.getInstance();
	}

	@Test
	public void controlsTheReader() throws Exception {
		assertEquals(0, reader.openDevice(RFCardReader.OPEN_MODE_TYPEB));
		// The open mode is stored as given under "RF open".
		assertEquals(Integer.valueOf(RFCardReader.OPEN_MODE_TYPEB), field.settings.get("RF open"));
		IntegerBuffer type = new IntegerBuffer();
		// Without a card the poll times out.
		assertEquals(RFCardReader.ERROR_CARDTIMEOUT, reader.pollCard(RFCardReader.POLL_CARD_MODE_DEFAULT, type));
		field.card = new Card(ContactlessCards.PRO, hexString2Bytes("11223344"));
		assertTrue(reader.exists());
		// Once a card is placed, exists reports it and the poll succeeds, giving CARD_TYPE_PRO for
		// a PRO card.
		assertEquals(0, reader.pollCard(RFCardReader.POLL_CARD_MODE_DEFAULT, type));
		assertEquals(RFCardReader.CARD_TYPE_PRO, type.getData());

		assertTrue(reader.turnOnLed(RFCardReader.LED_GREEN));
		// LED_GREEN is stored under "RF led 2", 1 for on and 0 for off.
		assertEquals(Integer.valueOf(1), field.settings.get("RF led 2"));
		assertTrue(reader.turnOffLed(RFCardReader.LED_GREEN));
		assertEquals(Integer.valueOf(0), field.settings.get("RF led 2"));
		assertTrue(reader.setParameter(RFCardReader.PARAM_SETFSC, 3));
		// PARAM_SETFSC is stored under "RF param 15" with the given value.
		assertEquals(Integer.valueOf(3), field.settings.get("RF param 15"));
		assertEquals(0, reader.setTime(500));
		assertEquals(Integer.valueOf(500), field.settings.get("RF time"));
		assertEquals(0, reader.setPowerSave(RFCardReader.POWER_SAVE_CONFIG, 30));
		// The IntegerBuffer used by the poll is reused; getPowerSave overwrites it with the 30
		// just set.
		assertEquals(0, reader.getPowerSave(RFCardReader.POWER_SAVE_CONFIG, type));
		assertEquals(30, type.getData());

		BytesBuffer out = new BytesBuffer();
		assertEquals(0, reader.ioctl(RFCardReader.IOCTRL_CMD_POLLDETECT, null, out));
		// POLLDETECT answers with a byte 02 followed by the card's UID 11223344.
		assertEquals("0211223344", bytes2HexString(out.getData()));
		// 0x7F is not a command the reader knows, so the call answers ERROR_COMMAND.
		assertEquals(RFCardReader.ERROR_COMMAND, reader.rfcardIOControl(0x7F, null, out));
		// This ioctl is asynchronous; its result reaches the listener only at idle, so until then
		// the reader counts it as pending.
		reader.ioctl(RFCardReader.IOCTRL_CMD_POLLDETECT, null, ioctlListener());
		// one ioctl at a time: the second is refused while the first is pending
		reader.ioctl(RFCardReader.IOCTRL_CMD_APDUFORMAT, null, ioctlListener());
		Terminal.idle();
		// With the first ioctl delivered the reader is free again, and APDUFORMAT for this card
		// ends in error 136.
		reader.ioctl(RFCardReader.IOCTRL_CMD_APDUFORMAT, null, ioctlListener());
		Terminal.idle();
		// The refused APDUFORMAT is logged at once, before the POLLDETECT result that idle
		// delivers.
		assertEquals(Arrays.asList("ioctl 3 error 1", "ioctl 1 0211223344", "ioctl 3 error 136"), log);

		assertEquals(0, reader.closeDevice());
		// Closing removes the "RF open" entry.
		assertNull(field.settings.get("RF open"));
	}

	@Test
	public void searchesWithAndWithoutAnActivity() throws Exception {
		// The task id recorded for an activity search is keyed by this package name.
		String pkg = MasterController.getInstance().getDefaultAppName();
		field.card = new Card(ContactlessCards.S70, hexString2Bytes("11223344"));
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		// Searching with an activity records that activity's task id for the package in
		// SystemDevices.
		reader.searchCard(activity, searchListener());
		assertEquals(Integer.valueOf(activity.getTaskId()), service.device(SystemDevices.class).taskIds.get(pkg));
		// a card found by another reader is not this search's
		service.sendEvent(pkg, RFCardReader.OnSearchListener.ID, 0, p -> {
			// The event payload: a result code, a card type of 1 and the name of the reader that
			// found the card.
			p.writeInt(RFCardReader.ERROR_NONE);
			p.writeInt(1);
			p.writeString(RFCardReader.DEVICE_EXTERNAL);
		});
		// The injected event is dropped, and idle delivers this search's own result, logged as
		// "pass 1".
		Terminal.idle();
		reader.searchCard(new RFCardReader.OnSearchListenerEx() {
			@Override
			public void onCardPass(int cardType) {
				log.add("ex pass " + cardType);
			}

			@Override
			public void onFail(int errCode) {
				log.add("ex fail " + errCode);
			}
		});
		// A search without an activity records the task id as -1.
		assertEquals(Integer.valueOf(-1), service.device(SystemDevices.class).taskIds.get(pkg));
		Terminal.idle();
		field.card = null;
		// No card is present, so after idle this search fails with 167; the refused search below
		// is logged before it, as "fail 1".
		reader.searchCard(RFCardReader.POLL_CARD_MODE_DEFAULT, searchListener());
		// a second search is refused while the first is pending
		reader.searchCard(searchListener());
		Terminal.idle();
		assertEquals(Arrays.asList("pass 1", "ex pass 1", "fail 1", "fail 167"), log);

		// a stopped search reports nothing, and the reader is free again
		reader.searchCard(searchListener());
		reader.stopSearch();
		Terminal.idle();
		// Still four entries: the stopped search logged nothing.
		assertEquals(4, log.size());
		// With the search stopped the reader deactivates and answers 0.
		assertEquals(0, reader.deactivate());
	}

	@Test
	public void searchAndActivateGivesTheDriverAndLaterFailuresStaySearchFailures() throws Exception {
		RFCardReader.OnSearchAndActivateListener listener = new RFCardReader.OnSearchAndActivateListener() {
			@Override
			public void onSuccess(RFDriver driver, byte[] data) {
				log.add(driver.getDriverName() + " " + bytes2HexString(data));
				// Only the first success starts the nested calls; later successes just log.
				if (log.size() > 1) return;
				try { // a search started here is pending, so this restart is refused
					// This plain search is accepted and later logs "pass 0"; the
					// searchCardAndActivate after it is refused at once as "search fail 1", so
					// that entry comes before "pass 0".
					reader.searchCard(searchListener());
					reader.searchCardAndActivate(this);
				} catch (RequestException e) {
					// onSuccess cannot declare RequestException, so it is rethrown unchecked and
					// would fail the test.
					throw new IllegalStateException(e);
				}
			}

			@Override
			public void onSearchFail(int errCode) {
				log.add("search fail " + errCode);
			}

			@Override
			public void onActivateFail(int errCode) {
				log.add("activate fail " + errCode);
			}

			@Override
			public void onActivateUnsupport() {
				log.add("unsupported");
			}
		};
		field.card = new Card(ContactlessCards.S50, hexString2Bytes("11223344"));
		reader.searchCardAndActivate(listener);
		Terminal.idle();
		field.card = null;
		// With no card the search step fails with 167, and that failure goes to onSearchFail, not
		// onActivateFail.
		reader.searchCardAndActivate(listener);
		Terminal.idle();
		field.card = new Card(ContactlessCards.FELICA, hexString2Bytes("0102030405060708"));
		// A FeliCa card is found but has no activation driver here, so the listener gets
		// onActivateUnsupport.
		reader.searchCardAndActivate(listener);
		Terminal.idle();
		assertEquals(Arrays.asList("RF_M1 " + S50_ACTIVATION, "search fail 1", "pass 0", "search fail 167", "unsupported"), log);
	}

	@Test
	public void activatesAFoundCardByDriverName() throws Exception {
		field.card = new Card(ContactlessCards.S50, hexString2Bytes("11223344"));
		BytesBuffer out = new BytesBuffer();
		// activate by name puts the activation answer for the S50 card into out.
		assertEquals(0, reader.activate("S50", out));
		assertEquals(S50_ACTIVATION, bytes2HexString(out.getData()));
		// getDriver gives a MifareDriver for "S50" and null for "ULTRALIGHT".
		assertTrue(reader.getDriver("S50") instanceof MifareDriver);
		assertNull(reader.getDriver("ULTRALIGHT"));

		RFCardReader.OnActiveListener listener = new RFCardReader.OnActiveListener() {
			@Override
			public void onCardActivate(RFDriver driver) {
				// The serial taken from the activation answer is already available inside the
				// callback, 11223344 for this card.
				log.add(driver.getDriverName() + " " + bytes2HexString(getLastCardSerialNo()));
			}

			@Override
			public void onActivateError(int errCode) {
				log.add("error " + errCode);
			}

			@Override
			public void onUnsupport(String driverId) {
				log.add("unsupported " + driverId);
			}
		};
		reader.activate("S50", listener);
		Terminal.idle();
		// Activating as "CPU" against an S50 card fails with 163.
		reader.activate("CPU", listener);
		Terminal.idle();
		// A driver name with no support goes to onUnsupport, which receives the name.
		reader.activate("FELICA", listener);
		Terminal.idle();
		// halt cancels a pending activation
		reader.activate("S50", listener);
		reader.halt();
		Terminal.idle();
		// No fourth entry: the activation cancelled by halt reports nothing.
		assertEquals(Arrays.asList("RF_M1 11223344", "error 163", "unsupported FELICA"), log);
	}

	@Test
	public void theSerialIsReadOnlyWhenTheAnswerHoldsEveryUidThatItAnnounces() {
		RFCardReader.OnActiveListener listener = new RFCardReader.OnActiveListener() {
			@Override
			public void onCardActivate(RFDriver driver) {
			}

			@Override
			public void onActivateError(int errCode) {
			}

			@Override
			public void onUnsupport(String driverId) {
			}
		};
		// ATQA 0x44 announces two UIDs, at offsets 2 and 8
		listener.onListened(activation("4400" + "11223344" + "0800" + "AABBCCDD"));
		// The serial joins both UIDs in order.
		assertEquals("11223344AABBCCDD", bytes2HexString(listener.getLastCardSerialNo()));
		// This answer stops after the first UID, so it lacks the second UID it announces; the
		// serial from the previous call is not kept and getLastCardSerialNo returns null.
		listener.onListened(activation("4400" + "11223344" + "0800"));
		assertNull(listener.getLastCardSerialNo());
	}

	/**
	 * Builds the parcel a listener receives, a result code then the answer bytes; rewinding to 0
	 * lets onListened read from the start.
	 */
	private static Parcel activation(String answer) {
		Parcel p = Parcel.obtain();
		p.writeInt(RFCardReader.ERROR_NONE);
		p.writeByteArray(hexString2Bytes(answer));
		p.setDataPosition(0);
		return p;
	}

	/**
	 * Logs "pass <type>" or "fail <code>" for each search outcome.
	 */
	private RFCardReader.OnSearchListener searchListener() {
		return new RFCardReader.OnSearchListener() {
			@Override
			public void onCardPass(int cardType) {
				log.add("pass " + cardType);
			}

			@Override
			public void onFail(int errCode) {
				log.add("fail " + errCode);
			}
		};
	}

	/**
	 * Logs each ioctl outcome with its command number, then the data as hex or the error code.
	 */
	private RFCardReader.OnIOCtlListener ioctlListener() {
		return new RFCardReader.OnIOCtlListener() {
			@Override
			public void onSuccess(int command, byte[] data) {
				log.add("ioctl " + command + " " + bytes2HexString(data));
			}

			@Override
			public void onError(int command, int errCode) {
				log.add("ioctl " + command + " error " + errCode);
			}
		};
	}
}
