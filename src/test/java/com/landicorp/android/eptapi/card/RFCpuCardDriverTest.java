/*
 * Checks RFCpuCardDriver with a simulated type B card whose chip answers APDUs. The card is
 * activated through RFCardReader, then commands are sent both synchronously and through a
 * listener. Listener exchanges report only on Terminal.idle(), and only one may be pending at a
 * time.
 */
package com.landicorp.android.eptapi.card;

import static com.landicorp.android.eptapi.utils.BytesUtil.bytes2HexString;
import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.utils.BytesBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.ContactCards;
import terminal.ContactlessCards;
import terminal.ContactlessCards.Card;

@RunWith(RobolectricTestRunner.class)
public class RFCpuCardDriverTest {
	/** SELECT by name: 1PAY.SYS.DDF01 */
	private static final String SELECT_PSE = "00A404000E315041592E5359532E4444463031";

	@Test
	public void exchangesApdusWithAnActivatedCard() throws Exception {
		ContactlessCards field = Terminal.start().device(ContactlessCards.class);
		Card card = new Card(ContactlessCards.TYPEB, hexString2Bytes("A1B2C3D4"));
		// A SELECT by this DF name finds the chip.
		card.chip = new ContactCards.CpuCard("", "315041592E5359532E4444463031", 0);
		field.card = card;
		RFCardReader reader = RFCardReader.getInstance();
		RFCpuCardDriver cpu = (RFCpuCardDriver) reader.getDriver("CPU");
		BytesBuffer resp = new BytesBuffer();
		assertTrue(cpu.exists());
		// activate has to run before any APDU exchange.
		assertEquals(0, reader.activate("CPU", new BytesBuffer()));
		assertEquals(0, cpu.exchangeApdu(hexString2Bytes(SELECT_PSE), resp));
		// The reply is an FCI template 6F holding tag 84 with the DF name, followed by status
		// 9000.
		assertEquals("6F10840E315041592E5359532E44444630319000", bytes2HexString(resp.getData()));
		assertEquals(0, cpu.cardTransparent(hexString2Bytes("0084000008"), resp));
		// This chip does not support GET CHALLENGE, so it answers with status 6D00 alone.
		assertEquals("6D00", bytes2HexString(resp.getData()));

		List<String> log = new ArrayList<>();
		RFCpuCardDriver.OnExchangeListener listener = new RFCpuCardDriver.OnExchangeListener() {
			@Override
			public void onSuccess(byte[] response) {
				log.add(bytes2HexString(response));
			}

			@Override
			public void onFail(int reason) {
				log.add("fail " + reason);
			}
		};
		// Selecting the absent AID A000 yields 6A82.
		cpu.exchangeApdu(hexString2Bytes("00A4040002A000"), listener);
		// one exchange at a time: the second is refused while the first is pending
		cpu.exchangeApdu(hexString2Bytes(SELECT_PSE), listener);
		Terminal.idle();
		// After halt the card is no longer active, so the next exchange fails with
		// ERROR_CARDNOACT.
		cpu.halt();
		cpu.exchangeApdu(hexString2Bytes(SELECT_PSE), listener);
		Terminal.idle();
		// "fail 1" comes first because the refusal is reported at once, before idling delivers
		// 6A82.
		assertEquals(Arrays.asList("fail 1", "6A82", "fail " + RFCpuCardDriver.OnExchangeListener.ERROR_CARDNOACT), log);
	}
}
