/*
 * Drives PIN entry on a pinpad with simulated keys and checks the listener callbacks for each
 * flow. open builds a formatted IPP through PinpadTest.pinpad, allows PIN lengths 0 and 4, and
 * records every callback in events. keys presses a key string, runs Terminal.idle so queued
 * callbacks arrive, then returns and clears what was recorded. The tests cover online, offline,
 * keypad and DUKPT entry, plus the bypass, cancel, busy and timeout rules.
 */
package com.landicorp.android.eptapi.pinpad;

import static com.landicorp.android.eptapi.pinpad.PinpadTest.K;
import static com.landicorp.android.eptapi.pinpad.PinpadTest.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.pinpad.OfflinePinVerifyResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinEntryTest {
	private static final String PAN = "4012345678909";
	/** E_K(041274EDCBA9876F): ISO 9564 format 0 of PIN 1234 and PAN */
	private static final String BLOCK = "C03D21CDBCB0C58B";
	/**
	 * Filled by the listener installed in open and emptied by keys after each batch.
	 */
	private final List<String> events = new ArrayList<>();
	private Pinpad p;

	private Pinpad open(Pinpad pinpad) {
		p = PinpadTest.pinpad(pinpad);
		// Both entries are accepted lengths rather than a range: three digits is refused on enter
		// in pinEntryRules.
		p.setPinLengthLimit(new byte[] {0, 4});
		p.setOnPinInputListener(new Pinpad.OnPinInputListener() {
			@Override
			public void onInput(int len, int keyCode) {
				events.add("input " + len + " " + keyCode);
			}

			@Override
			public void onConfirm(byte[] pinBlock, boolean isNoPin) {
				events.add("confirm " + (pinBlock == null ? null : new String(pinBlock)) + " " + isNoPin);
			}

			@Override
			public void onCancel() {
				events.add("cancel");
			}

			@Override
			public void onError(int errorCode) {
				events.add("error " + Integer.toHexString(errorCode));
			}
		});
		return p;
	}

	/**
	 * Presses the keys (E enter, C clear, X cancel) and returns the events they gave.
	 */
	private String keys(String keys) {
		for (char c : keys.toCharArray()) {
			// Digits are sent as their own char codes; during PIN entry the listener sees key code
			// 0 for them, while keypad entry reports the real code.
			assertTrue(p.sendKey(c == 'E' ? Pinpad.KEY_ENTER : c == 'C' ? Pinpad.KEY_CLEAR : c == 'X' ? Pinpad.KEY_CANCEL : c));
		}
		// Runs queued callbacks so the listener events exist before they are joined.
		Terminal.idle();
		String all = String.join(", ", events);
		events.clear();
		return all;
	}

	@Test
	public void onlinePinEntry() {
		open(new Pinpad(6, Pinpad.DEVICE_IPP));
		assertTrue(p.loadPlainTextKey(2, Pinpad.KEYTYPE_PIN_KEY, hex(K)));
		p.inputOnlinePin(Pinpad.makePanBlock(PAN), 2);
		// C clears back to length 0 and reports key code 101; the digits after it start again from
		// 1.
		assertEquals("input 1 0, input 2 0, input 0 101, input 1 0, input 2 0, input 3 0, input 4 0", keys("12C1234"));
		assertEquals(4, p.getPinEntryInfo().mPinNumInputed);
		assertTrue(p.isInputing());
		assertEquals("confirm " + BLOCK + " false", keys("E"));
		assertFalse(p.isInputing());
		// Starting from the PAN string must give the same block as the PAN block used above.
		p.startPinEntryNew(2, PAN, (byte) 0);
		// The per-digit input events are stripped so only the confirm is compared.
		assertEquals("confirm " + BLOCK + " false", keys("1234E").replaceAll("input . 0, ", ""));
		assertEquals(BLOCK, hex(p.getPinBlockWithNokey(0, "1234".getBytes(), 2, PAN)));
	}

	@Test
	public void pinEntryRules() {
		open(new Pinpad(6, Pinpad.DEVICE_IPP));
		assertTrue(p.loadPlainTextKey(2, Pinpad.KEYTYPE_PIN_KEY, hex(K)));
		byte[] pan = Pinpad.makePanBlock(PAN);
		// enter takes only the allowed lengths; none at all is a bypass
		p.inputOnlinePin(pan, 2);
		// With three digits, enter gives no confirm and entry continues.
		assertEquals("input 1 0, input 2 0, input 3 0", keys("123E"));
		// Clearing to zero digits and pressing enter is a bypass: no block and isNoPin true.
		assertEquals("input 0 101, confirm null true", keys("CE"));
		p.inputOnlinePin(pan, 2);
		assertEquals("input 1 0, cancel", keys("1X"));
		// Starting a second entry while one is active, then cancelling, together give one error
		// and one cancel event.
		p.inputOnlinePin(pan, 2);
		p.inputOnlinePin(pan, 2);
		assertTrue(p.cancelInput());
		assertEquals("error 26, cancel", keys(""));
		p.setTimeoutBetweenPinKeys(30);
		p.inputOnlinePin(pan, 2);
		keys("1");
		// Advances the main looper past the 30-second limit set above, after the single digit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		assertEquals("error ff01", keys(""));
		// Once the entry has timed out no entry is active, so a key is refused with a bad-status
		// error.
		assertFalse(p.sendKey('1'));
		assertEquals(Pinpad.ERROR_BAD_STATUS, p.getLastError());
	}

	@Test
	public void offlinePinAndVerify() {
		open(new Pinpad(6, Pinpad.DEVICE_IPP));
		List<String> apdus = new ArrayList<>();
		// Replaces the card channel: every APDU is recorded and answered with 9000.
		p.getInnerDevice().icCard = apdu -> {
			apdus.add(hex(apdu));
			return hex("9000");
		};
		p.inputOfflinePin();
		// Offline entry confirms without a block; the digits stay inside for verifyOfflinePin.
		assertEquals("input 1 0, input 2 0, input 3 0, input 4 0, confirm null true", keys("1234E"));
		OfflinePinVerifyResult result = new OfflinePinVerifyResult();
		assertTrue(p.verifyOfflinePin(0, 0, (byte) 0, (byte) 0, null, null, result));
		assertEquals("0020008008241234FFFFFFFFFF", apdus.get(0));
		assertEquals(0x9000, result.mSW1 << 8 | result.mSW2);
		// The second verify has no PIN to send because the first one used it.
		assertFalse(p.verifyOfflinePin(0, 0, (byte) 0, (byte) 0, null, null, result));
		assertEquals(Pinpad.ERROR_NO_PIN_ENTERED, p.getLastError());
	}

	@Test
	public void keypadWithoutEnter() {
		open(new Pinpad(6, Pinpad.DEVICE_IPP)).startKeyPadEntry();
		// Keypad entry reports real key codes: 53 for '5', 13 for enter, which does not confirm,
		// and 101 for clear back to length 0.
		assertEquals("input 1 53, input 1 13, input 0 101", keys("5EC"));
		assertEquals("cancel", keys("X"));
	}

	@Test
	public void dukpt() {
		open(new Pinpad.Builder(7).keySystem(Pinpad.KS_DUKPT).build());
		// the ANSI X9.24-1 example: its initial key, KSN and PIN block
		assertTrue(p.loadMainKey(2, hex("6AC292FAA1315B4D858AB3A3D7D5933A")));
		// Before initDukptIkKsn there is no KSN, and the error says so.
		assertNull(p.getDukptCurKsn(2));
		assertEquals(Pinpad.ERROR_DUKPT_NOT_INITED, p.getLastError());
		assertTrue(p.initDukptIkKsn(2, hex("FFFF9876543210E00000")));
		// A single increase takes the counter from 0 to 1, as the next assertion shows.
		assertTrue(p.increaseDukptKsn(2));
		assertEquals("FFFF9876543210E00001", hex(p.getDukptCurKsn(2)));
		p.startDukptVerifyPin(2, PAN, (byte) 0);
		assertEquals("confirm 1B9C1845EB993A7A false", keys("1234E").replaceAll("input . 0, ", ""));
		// the counter ends at 0x1FF800
		assertTrue(p.initDukptIkKsn(2, hex("FFFF9876543210FFF800")));
		// From the last counter value the KSN cannot advance, and the overflow error is set.
		assertFalse(p.increaseDukptKsn(2));
		assertEquals(Pinpad.ERROR_DUKPT_COUNTER_OVERFLOW, p.getLastError());
	}
}
