/*
 * Checks the Sim4428, At1604, At1608 and At24Cxx drivers against cards inserted into the user
 * slot. Each test starts a new session and inserts a card built with its answer bytes, size and
 * keys. It then powers the card up and walks through verification, writes, reads and the type's
 * own commands. Every return code is checked, and so are the values left in the shared count and
 * read buffers. Partial writes and reads take an offset and length into the given array, and the
 * expected hex strings trace those ranges byte by byte.
 */
package com.landicorp.android.eptapi.card;

import static com.landicorp.android.eptapi.utils.BytesUtil.bytes2HexString;
import static com.landicorp.android.eptapi.utils.BytesUtil.hexString2Bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.landicorp.android.eptapi.Terminal;
import com.landicorp.android.eptapi.utils.BooleanBuffer;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import terminal.ContactCards;

@RunWith(RobolectricTestRunner.class)
public class MemoryCardsTest {
	/**
	 * Five bytes, 01 to 05, so the bytes a partial write takes are easy to spot when they are read
	 * back.
	 */
	private static final byte[] DATA = hexString2Bytes("0102030405");
	private ContactCards cards;
	/**
	 * Both buffers are reused by many calls in a test; each call overwrites what the call before
	 * it left.
	 */
	private final IntegerBuffer count = new IntegerBuffer();
	private final BytesBuffer read = new BytesBuffer();

	@Before
	public void start() {
		cards = Terminal.start().device(ContactCards.class);
	}

	@Test
	public void sim4428VerifiesWritesProtectsAndLocks() throws Exception {
		cards.insert("USERCARD", new ContactCards.Sim4428("A2131091", 256, "FFFFFF", 3));
		Sim4428Driver card = new Sim4428Driver();
		assertEquals(0, card.powerUp(Sim4428Driver.VOL_5, read));
		assertEquals("A2131091", bytes2HexString(read.getData()));
		// A wrong key is refused with ERROR_CHGDISABLE, and the remaining tries drop from the
		// card's 3 to 2; the right key restores them to 3.
		assertEquals(Sim4428Driver.ERROR_CHGDISABLE, card.verify(hexString2Bytes("000000"), count));
		assertEquals(2, count.getData());
		assertEquals(0, card.verify(hexString2Bytes("FFFFFF"), count));
		assertEquals(3, count.getData());
		assertEquals(0, card.write(Sim4428Driver.MODE_ENABLE, 0x20, DATA));
		// Writes DATA[1..2], which is 02 03, to 0x30 and 0x31 in the protected mode that
		// readStatus later reports as not changeable.
		assertEquals(0, card.write(Sim4428Driver.MODE_DISENABLE, 0x30, DATA, 1, 2));
		byte[] bytes = new byte[8];
		// Reads four bytes from 0x2F into bytes[1..4]: 0x2F is unwritten 00, then come 02 03, then
		// 0x32 is unwritten 00; the array's other bytes stay 00.
		assertEquals(0, card.read(0x2F, bytes, 1, 4));
		assertEquals("0000020300000000", bytes2HexString(bytes));
		assertEquals(0, card.read(0x20, 5, read));
		assertEquals("0102030405", bytes2HexString(read.getData()));
		BooleanBuffer changeable = new BooleanBuffer();
		assertEquals(0, card.readStatus(0x30, changeable));
		assertFalse(changeable.getData());
		// Passes because 0x31 holds 03 from the protected write.
		assertEquals(0, card.checkData(0x31, (byte) 0x03));
		assertEquals(0, card.changeKey(hexString2Bytes("123456")));
		assertEquals(0, card.readErrorCount(count));
		assertEquals(0, card.lockCard());
		assertEquals(0, card.powerDown());
	}

	@Test
	public void at1604VerifiesWithItsCardTypeAndWrites() throws Exception {
		cards.insert("USERCARD", new ContactCards.At1604("3B021604", At1604Driver.CARDTYPE_AVERAGE1604_CARD, 512, "A1A2A3A4A5A6"));
		At1604Driver card = new At1604Driver(At1604Driver.CARDTYPE_AVERAGE1604_CARD);
		assertEquals(0, card.powerUp(At1604Driver.VOL_5, read));
		assertEquals("3B021604", bytes2HexString(read.getData()));
		// This card allows 8 tries: a wrong key costs one, leaving 7, and the right key sets the
		// count back to 8.
		assertEquals(At1604Driver.ERROR_FAILED, card.verify(At1604Driver.KEYTYPE_1604_SC, hexString2Bytes("000000000000"), count));
		assertEquals(7, count.getData());
		assertEquals(0, card.verify(At1604Driver.KEYTYPE_1604_SC, hexString2Bytes("A1A2A3A4A5A6"), count));
		assertEquals(8, count.getData());
		assertEquals(0, card.write(0x100, DATA));
		// Writes DATA[3..4], which is 04 05, into 0x1FE and 0x1FF, the last two bytes of the
		// 512-byte card; the next read puts them into bytes[2..3].
		assertEquals(0, card.write(0x1FE, DATA, 3, 2));
		byte[] bytes = new byte[4];
		assertEquals(0, card.read(0x1FE, bytes, 2, 2));
		assertEquals("00000405", bytes2HexString(bytes));
		assertEquals(0, card.read(0x101, 2, read));
		assertEquals("0203", bytes2HexString(read.getData()));
		assertEquals(0, card.changeKey(At1604Driver.KEYTYPE_1604_SC, hexString2Bytes("B1B2B3B4B5B6")));
		assertEquals(0, card.readErrorCount(At1604Driver.KEYTYPE_1604_SC, count));
		assertEquals(8, count.getData());
		assertEquals(0, card.blow(At1604Driver.BLOW_TEST));
		// A type other than the inserted card's is refused, and readErrorCount is refused with
		// ERROR_ERRTYPE as well until the matching type is set again.
		assertEquals(At1604Driver.ERROR_ERRTYPE, card.setCardType(At1604Driver.CARDTYPE_102_CARD));
		assertEquals(At1604Driver.ERROR_ERRTYPE, card.readErrorCount(At1604Driver.KEYTYPE_1604_SC, count));
		assertEquals(0, card.setCardType(At1604Driver.CARDTYPE_AVERAGE1604_CARD));
		assertEquals(0, card.powerDown());
	}

	@Test
	public void at1608ZonesFusesAndTwoStepAuthentication() throws Exception {
		cards.insert("USERCARD", new ContactCards.At1608("3B021608", "111111", "222222", "333333"));
		At1608Driver card = new At1608Driver();
		assertEquals(0, card.powerUp(At1608Driver.VOL_5, read));
		// DATA is not the write password, so this fails with ERROR_OTHER and leaves 7 tries.
		assertEquals(At1608Driver.ERROR_OTHER, card.verify(At1608Driver.FLAG_WRITEPWD, DATA, count));
		assertEquals(7, count.getData());
		assertEquals(0, card.verify(At1608Driver.FLAG_WRITEPWD, hexString2Bytes("111111"), count));
		assertEquals(0, card.verify(At1608Driver.FLAG_READPWD, hexString2Bytes("222222"), count));
		assertEquals(0, card.write(0x10, DATA, 0, 2));
		assertEquals(0, card.setUserZone(3));
		assertEquals(0, card.write(0x10, DATA));
		assertEquals(0, card.read(0x10, 3, read));
		assertEquals("010203", bytes2HexString(read.getData()));
		// Zones keep separate data: zone 0 got only 01 02 at 0x10 from the partial write, so its
		// third byte reads 00, while zone 3 holds 010203.
		assertEquals(0, card.setUserZone(0));
		byte[] bytes = new byte[3];
		assertEquals(0, card.read(0x10, bytes, 0, 3));
		assertEquals("010200", bytes2HexString(bytes));

		assertEquals(0, card.verify(At1608Driver.FLAG_SCVERFIY, hexString2Bytes("333333"), count));
		assertEquals(0, card.changeAccessStatus(0x5F));
		assertEquals(0, card.readAccessStatus(count));
		assertEquals(0x5F, count.getData());
		assertEquals(0, card.writeFuse());
		assertEquals(0, card.readFuse(count));
		assertEquals(0x06, count.getData());
		assertEquals(0, card.changeKey(At1608Driver.FLAG_READPWD, hexString2Bytes("444444")));
		assertEquals(0, card.readErrorCount(At1608Driver.FLAG_READPWD, count));
		assertEquals(0, card.ioTest());

		// XORs nc with scode repeated along its length; with DATA as scode, nc byte 0x55 at index
		// 5 meets scode[0] = 01 and gives 54.
		At1608Driver.GcCalculator calculator = (scode, nc) -> {
			byte[] gc = nc.clone();
			for (int i = 0; i < gc.length; ++i) gc[i] ^= scode[i % scode.length];
			return gc;
		};
		byte[] nc = hexString2Bytes("0011223344556677");
		assertEquals(0xDC, card.authentication(DATA, calculator, count));
		// Stores authentication count 4 with nc and its matching gc; readAuthInfo then returns
		// both the count and nc.
		assertEquals(0, card.writeAuthInfo(4, nc, calculator.onCalculate(DATA, nc)));
		IntegerBuffer aac = new IntegerBuffer();
		assertEquals(0, card.readAuthInfo(aac, read));
		assertEquals(4, aac.getData());
		assertEquals("0011223344556677", bytes2HexString(read.getData()));
		// A wrong scode yields a gc that does not match, so the count drops from 4 to 3. A
		// calculator that answers null is refused with ERROR_ERRPARAM, and the right scode then
		// brings the count back to 4.
		assertEquals(At1608Driver.ERROR_AUTHERR, card.authentication(hexString2Bytes("FF"), calculator, count));
		assertEquals(3, count.getData());
		assertEquals(At1608Driver.ERROR_ERRPARAM, card.authentication(DATA, (scode, n) -> null, count));
		assertEquals(0, card.authentication(DATA, calculator, count));
		assertEquals(4, count.getData());
	}

	@Test
	public void at24CxxReachesWhatItsModelHoldsAndKeepsANewType() throws Exception {
		cards.insert("USERCARD", new ContactCards.At24Cxx(256));
		At24CxxDriver card = new At24CxxDriver(At24CxxDriver.CARDTYPE_CARDTYPE_AT24C01);
		assertEquals(0, card.powerUp());
		assertEquals(0, card.write(0x70, DATA));
		assertEquals(0, card.write(0x7E, DATA, 3, 2));
		// With the AT24C01 type, writes ending at 0x7F are accepted, but 0xC8 is refused with
		// ERROR_ERRPARAM even though the inserted card holds 256 bytes.
		assertEquals(At24CxxDriver.ERROR_ERRPARAM, card.write(0xC8, DATA));
		byte[] bytes = new byte[4];
		// Reads 0x7E and 0x7F, which hold 04 05, into bytes[1..2].
		assertEquals(0, card.read(0x7E, bytes, 1, 2));
		assertEquals("00040500", bytes2HexString(bytes));
		// The new type is kept across powerDown and powerUp, and with it 0xC8 can be written and
		// read back.
		assertEquals(0, card.setCardType(At24CxxDriver.CARDTYPE_CARDTYPE_AT24C02));
		assertEquals(0, card.powerDown());
		assertEquals(0, card.powerUp());
		assertEquals(0, card.write(0xC8, DATA));
		assertEquals(0, card.read(0xC8, 5, read));
		assertEquals("0102030405", bytes2HexString(read.getData()));
	}
}
