/*
 * Checks the contact CPU card driver and the PSAM card built on it. Each test begins a new session
 * with Terminal.start, takes its ContactCards device, and inserts a card into a slot named by a
 * string. Synchronous calls are judged by their return codes and filled buffers. Asynchronous
 * calls are judged by the strings their listeners append to results, which arrive only when
 * Terminal.idle runs the main looper.
 */
package com.landicorp.android.eptapi.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.card.data.ApduComm;
import com.landicorp.android.eptapi.card.data.ApduResp;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import terminal.ContactCards;

import static com.landicorp.android.eptapi.utils.BytesUtil.bytes2HexString;
import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;

@RunWith(RobolectricTestRunner.class)
public class InsertCpuCardDriverTest {
	/** a T=1 ATR: T0 E8 brings TB1, TC1 and TD1 = 81 */
	private static final String ATR = "3BE800008131804543504355";
	/**
	 * A SELECT by name: class 00, instruction A4, P1 04, P2 00, then Lc 05 and the five-byte
	 * application name the inserted cards are built with.
	 */
	private static final byte[] SELECT = hexString2Bytes("00A4040005A000000333");
	/**
	 * The card's expected answer to SELECT, without its status word: tag 6F wrapping tag 84 with
	 * that same name. Tests append 9000 when they check a full response.
	 */
	private static final String FCI = "6F078405A000000333";
	private ContactCards cards;
	/**
	 * Filled by the listeners in arrival order; JUnit makes a new instance for each test, so the
	 * list starts empty every time.
	 */
	private final List<String> results = new ArrayList<>();

	@Before
	public void start() {
		cards = Terminal.start().device(ContactCards.class);
	}

	private InsertCpuCardDriver.OnExchangeListener exchangeListener() {
		return new InsertCpuCardDriver.OnExchangeListener() {
			@Override
			public void onSuccess(byte[] response) {
				results.add(bytes2HexString(response));
			}

			@Override
			public void onFail(int errorCode) {
				results.add("fail " + errorCode);
			}
		};
	}

	/**
	 * @return the driver of a CPU card put in the user slot and powered up
	 */
	private InsertCpuCardDriver poweredUp() throws Exception {
		cards.insert("USERCARD", new ContactCards.CpuCard(ATR, "A000000333", 32));
		InsertCpuCardDriver driver = new InsertCpuCardDriver();
		assertEquals(0, driver.powerup(new BytesBuffer(), new IntegerBuffer()));
		return driver;
	}

	/**
	 * Sends a hex APDU synchronously and returns the response in hex, status word included; a
	 * non-zero return code fails the test.
	 */
	private String exchange(InsertCpuCardDriver driver, String apdu) throws Exception {
		BytesBuffer response = new BytesBuffer();
		assertEquals(0, driver.exchangeApdu(hexString2Bytes(apdu), response));
		return bytes2HexString(response.getData());
	}

	@Test
	public void powerupWithAListenerGivesProtocolAndAtr() throws Exception {
		InsertCpuCardDriver driver = new InsertCpuCardDriver();
		InsertCpuCardDriver.OnPowerupListener listener = new InsertCpuCardDriver.OnPowerupListener() {
			@Override
			public void onPowerup(int type, byte[] atr) {
				results.add("T=" + type + " " + bytes2HexString(atr));
			}

			@Override
			public void onFail(int errorCode) {
				results.add("fail " + errorCode);
			}
		};
		// No card is in the slot yet, so this first powerup ends in onFail with ERROR_NOCARD once
		// the looper runs.
		driver.powerup(listener);
		Terminal.idle();
		cards.insert("USERCARD", new ContactCards.CpuCard(ATR, "A000000333", 32));
		driver.powerup(listener);
		Terminal.idle();
		assertEquals(List.of("fail " + InsertCpuCardDriver.OnPowerupListener.ERROR_NOCARD, "T=1 " + ATR), results);
	}

	@Test
	public void synchronousPowerupExchangeAndPowerdown() throws Exception {
		cards.insert("USERCARD", new ContactCards.CpuCard(ATR, "A000000333", 32));
		InsertCpuCardDriver driver = new InsertCpuCardDriver();
		assertTrue(driver.exists());
		BytesBuffer atr = new BytesBuffer();
		IntegerBuffer protocol = new IntegerBuffer();
		assertEquals(0, driver.powerup(atr, protocol));
		assertEquals(ATR, bytes2HexString(atr.getData()));
		assertEquals(1, protocol.getData());
		assertEquals(FCI + "9000", exchange(driver, "00A4040005A000000333"));
		assertTrue(driver.powerdown());
		BytesBuffer response = new BytesBuffer();
		// After powerdown, the exchange is refused through its return code, ERROR_NOPOWER, not
		// through a listener.
		assertEquals(InsertCpuCardDriver.OnExchangeListener.ERROR_NOPOWER, driver.exchangeApdu(SELECT, response));
	}

	@Test
	public void exchangeWithAListenerAndAPendingOneFails() throws Exception {
		InsertCpuCardDriver driver = poweredUp();
		driver.exchangeApdu(SELECT, exchangeListener());
		// This second exchange is issued while the first is still pending, so it fails with code
		// 1, and that failure is recorded ahead of the first one's response.
		driver.exchangeApdu(SELECT, exchangeListener());
		Terminal.idle();
		assertEquals(List.of("fail 1", FCI + "9000"), results);
	}

	@Test
	public void extendedExchangeBothWaysAndAgainAfterItsCompletion() throws Exception {
		InsertCpuCardDriver driver = poweredUp();
		BytesBuffer response = new BytesBuffer();
		assertEquals(0, driver.exchangeApduExtend(SELECT, response));
		assertEquals(FCI + "9000", bytes2HexString(response.getData()));
		// Read Binary with Le 02; the card answers two zero bytes and 9000.
		driver.exchangeApduExtend(hexString2Bytes("00B0000002"), exchangeListener());
		// Issued while the read is pending, this one fails with ERROR_FAILED, a different code
		// from the 1 that plain exchangeApdu gives above.
		driver.exchangeApduExtend(SELECT, exchangeListener());
		Terminal.idle();
		// The first exchange has completed, so a new extended exchange is accepted again.
		driver.exchangeApduExtend(hexString2Bytes("00B0000002"), exchangeListener());
		Terminal.idle();
		assertEquals(List.of("fail " + InsertCpuCardDriver.OnExchangeListener.ERROR_FAILED, "00009000", "00009000"), results);
	}

	@Test
	public void haltFreesPendingExchangesAndPowersTheCardDown() throws Exception {
		InsertCpuCardDriver driver = poweredUp();
		driver.exchangeApdu(SELECT, exchangeListener());
		driver.exchangeApduExtend(SELECT, exchangeListener());
		// halt runs before idle, so neither pending listener is called, and the card is left
		// unpowered: both later exchanges fail with ERROR_NOPOWER.
		driver.halt();
		Terminal.idle();
		assertTrue(results.isEmpty());
		driver.exchangeApdu(SELECT, exchangeListener());
		driver.exchangeApduExtend(SELECT, exchangeListener());
		Terminal.idle();
		String noPower = "fail " + InsertCpuCardDriver.OnExchangeListener.ERROR_NOPOWER;
		assertEquals(List.of(noPower, noPower), results);
	}

	@Test
	public void incomingAndOutgoingApduCarryTheStructs() throws Exception {
		cards.insert("USERCARD", new ContactCards.CpuCard(ATR, "A000000333", 32));
		InsertCpuCardDriver driver = new InsertCpuCardDriver();
		BytesBuffer atr = new BytesBuffer();
		driver.powerup(atr, new IntegerBuffer());
		ApduComm select = new ApduComm();
		select.setIns((byte) 0xA4);
		select.setP1((byte) 0x04);
		select.setDataIn(hexString2Bytes("A000000333"));
		ApduResp resp = new ApduResp();
		// The struct form returns the FCI without its status word and reports 0x90 separately in
		// sw1.
		assertEquals(0, driver.incomingApdu(select, atr.getData(), resp));
		assertEquals(FCI, bytes2HexString(resp.getDataOut()));
		assertEquals((byte) 0x90, resp.getSw1());
		ApduComm read = new ApduComm();
		read.setIns((byte) 0xB0);
		read.setP2((byte) 0x1C);
		read.setLe((short) 4);
		BytesBuffer out = new BytesBuffer();
		// Read Binary with P2 1C and Le 4; the four bytes are written to out and are also left in
		// resp's dataOut.
		assertEquals(0, driver.outgoingApdu(read, resp, out));
		assertEquals("00000000", bytes2HexString(out.getData()));
		assertEquals("00000000", bytes2HexString(resp.getDataOut()));
	}

	@Test
	public void psamCardExchangesOnItsSlot() throws Exception {
		cards.insert("SAM1CARD", new ContactCards.CpuCard("3B6800000073C84013009000", "D156000001", 8));
		// getCard keeps one instance per slot number, and slot 1 maps to the device named
		// SAM1CARD.
		PSamCard psam = PSamCard.getCard(1);
		assertSame(psam, PSamCard.getCard(1));
		assertEquals("SAM1CARD", psam.getDeviceName());
		assertEquals(0, psam.powerup(new BytesBuffer(), new IntegerBuffer()));
		BytesBuffer response = new BytesBuffer();
		assertEquals(0, psam.exchangeSAMCmd(hexString2Bytes("00A4040005D156000001"), response));
		assertEquals("6F078405D1560000019000", bytes2HexString(response.getData()));
		// PSamCard goes through the InsertCpuCardDriver exchange helper; selecting the user card's
		// name, which this card lacks, ends with status 6A82.
		assertEquals("6A82", exchange(psam, "00A4040005A000000333"));
	}
}
