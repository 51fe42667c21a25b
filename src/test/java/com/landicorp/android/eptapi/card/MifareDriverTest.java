/*
 * Drives a MifareDriver against a simulated contactless field holding one S50 card with UID
 * 11223344, covering selection, authentication, block reads and writes, sector keys and
 * value-block arithmetic. Each block access follows an authentication, because after halt a read
 * fails. The synchronous form of a call returns 0 on success. The listener form reports through
 * result() or read() only when Terminal.idle() runs, so the shared log is checked after idling and
 * its order follows the order of the calls.
 */
package com.landicorp.android.eptapi.card;

import static com.landicorp.android.eptapi.utils.BytesUtil.bytes2HexString;
import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;
import static org.junit.Assert.assertEquals;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.LongBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import terminal.ContactlessCards;
import terminal.ContactlessCards.Card;

@RunWith(RobolectricTestRunner.class)
public class MifareDriverTest {
	/**
	 * Six-byte key that the card accepts as key A and as key B until the second test rewrites the
	 * sector trailer.
	 */
	private static final byte[] DEFAULT_KEY = hexString2Bytes("FFFFFFFFFFFF");
	/** the value 100 in value-block form, for block 4 */
	private static final String VALUE_100 = "640000009BFFFFFF6400000004FB04FB";
	private MifareDriver m1;
	/**
	 * Callback outcomes in delivery order, as "name ok", "name fail code" or "read hex" lines.
	 */
	private final List<String> log = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// The card has to be in the field before the driver runs request and anticollision against
		// it.
		Terminal.start().device(ContactlessCards.class).card = new Card(ContactlessCards.S50, hexString2Bytes("11223344"));
		m1 = (MifareDriver) RFCardReader.getInstance().getDriver("S50");
	}

	@Test
	public void selectsAuthenticatesReadsAndWrites() throws Exception {
		IntegerBuffer type = new IntegerBuffer();
		LongBuffer snr = new LongBuffer();
		assertEquals(0, m1.request(MifareInterface.REQUEST_MODE_IDLE, type));
		assertEquals(4, type.getData());
		assertEquals(0, m1.antiCollision(snr));
		// The four UID bytes 11 22 33 44 come back as one serial number, 0x11223344.
		assertEquals(0x11223344L, snr.getData());
		assertEquals(0, m1.select(snr.getData(), type));
		assertEquals(1, type.getData());

		BytesBuffer block = new BytesBuffer();
		// On an S50, sector 1 holds blocks 4 to 7, so this one authentication covers the writes
		// and reads of blocks 4 and 5.
		assertEquals(0, m1.authSector(1, MifareDriver.KEY_A, DEFAULT_KEY));
		assertEquals(0, m1.writeBlock(4, hexString2Bytes("000102030405060708090A0B0C0D0E0F")));
		assertEquals(0, m1.readBlock(4, block));
		assertEquals("000102030405060708090A0B0C0D0E0F", bytes2HexString(block.getData()));

		// None of these three calls reports before Terminal.idle(). Block 64 lies past the S50's
		// last block, 63, so that read fails with 139 while the other two succeed.
		m1.writeBlock(5, hexString2Bytes("F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF"), result("write"));
		m1.readBlock(5, read());
		m1.readBlock(64, read());
		Terminal.idle();
		assertEquals(Arrays.asList("write ok", "read F0F1F2F3F4F5F6F7F8F9FAFBFCFDFEFF", "read fail 139"), log);

		// halt drops the authentication, so a synchronous read of block 4 returns the
		// not-authenticated code instead of data.
		m1.halt();
		assertEquals(MifareDriver.OnResultListener.ERROR_NOTAUTHERR, m1.readBlock(4, block));
	}

	@Test
	public void keyAAndKeyBGuardTheirSector() throws Exception {
		String keyA = "A0A1A2A3A4A5", keyB = "B0B1B2B3B4B5";
		// Block 7 is sector 1's trailer; authenticating with key B through it allows new keys to
		// be written.
		assertEquals(0, m1.authBlock(7, MifareDriver.KEY_B, DEFAULT_KEY));
		// Trailer layout: six-byte key A, four access bytes, then six-byte key B.
		assertEquals(0, m1.writeBlock(7, hexString2Bytes(keyA + "FF078069" + keyB)));
		// Key type 3 is refused at once with ERROR_PARAM, and no callback runs.
		assertEquals(MifareDriver.ERROR_PARAM, m1.authBlock(5, 3, hexString2Bytes(keyA)));
		m1.authBlock(5, MifareDriver.KEY_A, hexString2Bytes(keyA), result("auth A"));
		m1.authSector(1, MifareDriver.KEY_B, hexString2Bytes(keyB), result("auth B"));
		// Block 5 and sector 1 share the rewritten trailer, so the first two succeed, while key
		// A's bytes presented as key B fail with 4.
		m1.authSector(1, MifareDriver.KEY_B, hexString2Bytes(keyA), result("auth B with A"));
		Terminal.idle();
		assertEquals(Arrays.asList("auth A ok", "auth B ok", "auth B with A fail 4"), log);
	}

	@Test
	public void valueBlocksCountThroughTheTransferBuffer() throws Exception {
		assertEquals(0, m1.authSector(1, MifareDriver.KEY_A, DEFAULT_KEY));
		// Value 100 is 64000000 little-endian, then its inverse 9BFFFFFF, 64000000 again, then
		// address 04 and its inverse FB, twice.
		assertEquals(0, m1.writeBlock(4, hexString2Bytes(VALUE_100)));
		// increase changes only the transfer buffer, so block 4 still reads VALUE_100 until
		// transferRAM writes the buffer back.
		assertEquals(0, m1.increase(4, 50));
		assertEquals(VALUE_100, readBlock(4));
		assertEquals(0, m1.transferRAM(4));
		// Only the first 12 bytes are compared: 100 + 50 = 150 = 0x96, then its inverse 69FFFFFF,
		// then 0x96 again.
		assertEquals("9600000069FFFFFF96000000", readBlock(4).substring(0, 24));

		m1.decrease(4, 30, result("decrease"));
		m1.restore(4, result("restore"));
		// backup loads block 4 into the buffer, restoreRAM too; transferRAM then copies it to 6
		m1.backup(4, result("backup"));
		m1.restoreRAM(4, result("restoreRAM"));
		m1.transferRAM(6, result("transferRAM"));
		Terminal.idle();
		assertEquals(Arrays.asList("decrease ok", "restore ok", "backup ok", "restoreRAM ok", "transferRAM ok"), log);
		// 150 - 30 = 120 = 0x78, with inverse 87FFFFFF; block 6 must then match block 4 in all 16
		// bytes.
		assertEquals("7800000087FFFFFF78000000", readBlock(4).substring(0, 24));
		assertEquals(readBlock(4), readBlock(6));
	}

	/**
	 * Fails the test unless the synchronous read returns 0, and gives the block's 16 bytes as hex.
	 */
	private String readBlock(int n) throws Exception {
		BytesBuffer block = new BytesBuffer();
		assertEquals(0, m1.readBlock(n, block));
		return bytes2HexString(block.getData());
	}

	private MifareDriver.OnResultListener result(String name) {
		return new MifareDriver.OnResultListener() {
			@Override
			public void onSuccess() {
				log.add(name + " ok");
			}

			@Override
			public void onFail(int errorCode) {
				log.add(name + " fail " + errorCode);
			}
		};
	}

	private MifareDriver.OnReadListener read() {
		return new MifareDriver.OnReadListener() {
			@Override
			public void onSuccess(byte[] data) {
				log.add("read " + bytes2HexString(data));
			}

			@Override
			public void onFail(int errorCode) {
				log.add("read fail " + errorCode);
			}
		};
	}
}
