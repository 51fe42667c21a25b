/*
 * Exercises InsertCardReader on simulated contact card slots. It covers searching for an inserted
 * card, refusing a second pending search, cancelling a search, the ioctl commands that override a
 * 4428 memory card's ATR, and looking up card drivers by name. Searches report on Terminal.idle()
 * through listeners that log into the shared results list. Each search registers a task id with
 * the system devices under the app's name.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.PSamCard;
import com.landicorp.android.eptapi.card.Sim4428Driver;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.RequestCode;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import terminal.ContactCards;
import terminal.DeviceService;
import terminal.SystemDevices;

@RunWith(RobolectricTestRunner.class)
public class InsertCardReaderTest {
	private DeviceService service;
	private ContactCards cards;
	/**
	 * Listener output in arrival order, as "slot inserted" or "fail code".
	 */
	private final List<String> results = new ArrayList<>();

	@Before
	public void start() {
		service = Terminal.start();
		cards = service.device(ContactCards.class);
	}

	private InsertCardReader.OnSearchListener listener() {
		return new InsertCardReader.OnSearchListener() {
			@Override
			public void onCardInsert() {
				// getDeviceName gives the slot name, USERCARD here.
				results.add(getDeviceName() + " inserted");
			}

			@Override
			public void onFail(int errcode) {
				results.add("fail " + errcode);
			}
		};
	}

	@Test
	public void searchFindsTheCardAndAnEmptySlotTimesOut() throws Exception {
		cards.insert("USERCARD", new ContactCards.CpuCard("3B6800000073C84013009000", "A000000333", 16));
		InsertCardReader reader = InsertCardReader.getInstance();
		reader.searchCard(listener());
		Terminal.idle();
		assertEquals(List.of("USERCARD inserted"), results);
		assertTrue(reader.isCardExists());
		// A search without an activity registers task id -1.
		assertEquals(-1, (int) service.device(SystemDevices.class).taskIds.get(MasterController.getInstance().getDefaultAppName()));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InsertCardReader sam = InsertCardReader.getOtherInstance("SAM1CARD");
		// A search with an activity registers that activity's task id instead, even though the
		// empty slot times out.
		sam.searchCard(activity, listener());
		Terminal.idle();
		assertEquals("fail " + InsertCardReader.ERROR_TIMEOUT, results.get(1));
		assertFalse(sam.isCardExists());
		assertEquals(activity.getTaskId(), (int) service.device(SystemDevices.class).taskIds.get(MasterController.getInstance().getDefaultAppName()));
	}

	@Test
	public void aSecondSearchWhilePendingFailsAndStopSearchCancels() throws Exception {
		cards.insert("USERCARD", new ContactCards.CpuCard("3B6800000073C84013009000", "A000000333", 16));
		InsertCardReader reader = InsertCardReader.getInstance();
		InsertCardReader.OnSearchListener first = listener();
		reader.searchCard(first);
		reader.searchCard(listener());
		// The second search fails at once with ERROR_FAILED while the first is pending.
		assertEquals(List.of("fail " + InsertCardReader.ERROR_FAILED), results);
		// The pending listener cannot be handed to a reader for another slot.
		assertThrows(IllegalArgumentException.class, () -> InsertCardReader.getOtherInstance("SAM1CARD").searchCard(first));
		reader.stopSearch();
		Terminal.idle();
		assertEquals(1, results.size());
		// stopSearch sends INSERTCARD_STOP_SEARCH, and the cancelled listener gets no callback.
		assertTrue(service.received.contains(RequestCode.INSERTCARD_STOP_SEARCH));

		// After the stop, the same listener can search again.
		reader.searchCard(first);
		Terminal.idle();
		assertEquals("USERCARD inserted", results.get(1));
	}

	@Test
	public void ioctlSetsTheAtrAMemoryCardAnswers() throws Exception {
		InsertCardReader reader = InsertCardReader.getInstance();
		BytesBuffer out = new BytesBuffer();
		cards.insert("USERCARD", new ContactCards.Sim4428("A2131091", 1024, "FFFF", 8));
		byte[] atr = BytesUtil.hexString2Bytes("92231091");
		// Setting an ATR echoes it into out, and powerUp then returns it instead of the card's own
		// ATR.
		assertEquals(0, reader.ioctl(InsertCardReader.IOCTL_CMD_SYNC_4428SETATRDATA, atr, out));
		assertArrayEquals(atr, out.getData());
		Sim4428Driver driver = (Sim4428Driver) reader.getDriver("INSERT_SIM4428");
		BytesBuffer powerUpAtr = new BytesBuffer();
		assertEquals(0, driver.powerUp(Sim4428Driver.VOL_5, powerUpAtr));
		assertArrayEquals(atr, powerUpAtr.getData());
		// Disabling leaves out empty; the default command restores the card's own ATR, A2131091,
		// on the next powerUp.
		assertEquals(0, reader.ioctl(InsertCardReader.IOCTL_CMD_SYNC_4428ATR_DISABLE, null, out));
		assertEquals(0, out.getData().length);
		assertEquals(0, reader.ioctl(InsertCardReader.IOCTL_CMD_SYNC_4428ATR_DEFAULT, null, null));
		assertEquals(0, driver.powerUp(Sim4428Driver.VOL_5, powerUpAtr));
		assertEquals("A2131091", BytesUtil.bytes2HexString(powerUpAtr.getData()));
	}

	@Test
	public void getDriverGivesEachInsertDriverByName() {
		InsertCardReader reader = InsertCardReader.getInstance();
		// Each insert driver reports its own name and the USERCARD slot.
		for (String name : new String[]{"INSERT_CPU", "INSERT_SIM4428", "INSERT_AT1604", "INSERT_AT1608", "INSERT_AT24CXX"}) {
			assertEquals(name, reader.getDriver(name).getDriverName());
			assertEquals("USERCARD", reader.getDriver(name).getDeviceName());
		}
		// A contactless name such as S50 gives null.
		assertNull(reader.getDriver("S50"));
		// A SAM slot's CPU driver is the same object that PSamCard holds for that slot.
		assertSame(PSamCard.getCard("SAM2CARD"), InsertCardReader.getOtherInstance("SAM2CARD").getDriver("INSERT_CPU"));
	}
}
