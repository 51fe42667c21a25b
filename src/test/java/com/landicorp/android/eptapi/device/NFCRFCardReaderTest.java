/*
 * Drives NFCRFCardReader for the "USERCARD" reader against the simulated contactless field: open,
 * poll with a listener, read the UID, send an APDU, light an LED and close. Poll results reach the
 * listener only when Terminal.idle runs pending events, so each poll is followed by idle and all
 * outcomes are checked in order through one shared log. The test also expects at most one poll to
 * be pending, a stopped poll to report nothing, and a poll made while logged out not to block a
 * later one.
 */
package com.landicorp.android.eptapi.device;

import static com.landicorp.android.eptapi.utils.BytesUtil.bytes2HexString;
import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.ContactCards;
import terminal.ContactlessCards;
import terminal.ContactlessCards.Card;

@RunWith(RobolectricTestRunner.class)
public class NFCRFCardReaderTest {
	@Test
	public void pollsACardAndTalksToIt() throws Exception {
		ContactlessCards field = Terminal.start().device(ContactlessCards.class);
		NFCRFCardReader nfc = NFCRFCardReader.getInstance("USERCARD");
		List<String> log = new ArrayList<>();
		NFCRFCardReader.OnPollCardListener listener = new NFCRFCardReader.OnPollCardListener() {
			@Override
			public void onCardPass() {
				log.add("pass");
			}

			@Override
			public void onFail(int reason) {
				log.add("fail " + reason);
			}
		};
		assertTrue(nfc.openDevice());
		// Opening is expected to store the value 8 under "NFC open" in the field settings.
		assertEquals(Integer.valueOf(8), field.settings.get("NFC open"));
		// No card is in the field yet, so after idle this poll logs ERROR_CARD_TIMEOUT.
		nfc.startPollCard(listener);
		Terminal.idle();
		Card card = new Card(ContactlessCards.PRO, hexString2Bytes("0A0B0C0D"));
		// The chip answers to AID A000000003, the AID the SELECT sent through transparent below
		// names.
		card.chip = new ContactCards.CpuCard("", "A000000003", 0);
		field.card = card;
		// With a card present this poll ends in "pass", but only at idle, so the refusal of the
		// next call reaches the log first, as "fail 1".
		nfc.startPollCard(listener);
		// one poll at a time: the second is refused while the first is pending
		nfc.startPollCard(listener);
		Terminal.idle();
		// a stopped poll reports nothing
		nfc.startPollCard(listener);
		// Stopping drops the pending poll, so the idle below adds nothing to the log.
		nfc.stopPollCard();
		Terminal.idle();
		assertEquals(Arrays.asList("fail " + NFCRFCardReader.ERROR_CARD_TIMEOUT, "fail 1", "pass"), log);

		BytesBuffer out = new BytesBuffer();
		assertEquals(0, nfc.getCardUid(out));
		assertEquals("0A0B0C0D", bytes2HexString(out.getData()));
		// transparent sends the SELECT and puts the card's answer in out; the answer ends in
		// status word 9000.
		assertEquals(0, nfc.transparent(hexString2Bytes("00A4040005A000000003"), out));
		assertEquals("6F078405A0000000039000", bytes2HexString(out.getData()));
		assertTrue(nfc.setLed(NFCRFCardReader.LEDID.RED, true));
		// LEDID.RED is stored under "NFC led 3", with 1 meaning on.
		assertEquals(Integer.valueOf(1), field.settings.get("NFC led 3"));
		// a poll the service never got leaves nothing behind: the retry polls
		MasterController.getInstance().logout();
		Terminal.idle();
		// Made while logged out, this poll logs "fail 1"; since it never reached the service it
		// leaves no pending poll, so the poll after login is not refused and logs "pass".
		nfc.startPollCard(listener);
		MasterController.getInstance().login(RuntimeEnvironment.getApplication());
		Terminal.idle();
		nfc.startPollCard(listener);
		Terminal.idle();
		assertEquals(Arrays.asList("fail 1", "pass"), log.subList(3, 5));

		field.card = null;
		// Clearing out first lets the check below show that a failed getCardUid leaves the buffer
		// as it was.
		out.setData(null);
		assertEquals(NFCRFCardReader.ERROR_CARD_TIMEOUT, nfc.getCardUid(out));
		assertNull(out.getData());
		nfc.closeDevice();
		// closeDevice removes the "NFC open" entry.
		assertFalse(field.settings.containsKey("NFC open"));
	}
}
