/*
 * Tests IDCardReader against a simulated ID card reader. searchCard reports through an
 * OnSearchListener when Terminal.idle() runs. readCardInfo then returns the card's fields with sex
 * and nation codes turned into text, the photo converted when possible, and the fingerprint when
 * one is present. Without a card the search times out and reads fail. Only one search may run at a
 * time, and a listener already searching cannot be handed to another reader.
 */
package com.landicorp.android.eptapi.device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.landicorp.android.eptapi.Terminal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import terminal.IdCardReaderDevice;

@RunWith(RobolectricTestRunner.class)
public class IDCardReaderTest {
	/** a 3x2 photo: width, height, then a grey byte a pixel */
	private static final byte[] PHOTO = {3, 2, 0, 50, 100, (byte) 150, (byte) 200, (byte) 250};

	/**
	 * Collects card data or error codes in arrival order.
	 */
	static class Search extends IDCardReader.OnSearchListener {
		final List<Object> results = new ArrayList<Object>();

		@Override
		public void onCardPass(byte[] cardData) {
			results.add(cardData);
		}

		@Override
		public void onFail(int errorCode) {
			results.add(errorCode);
		}
	}

	@Test
	public void searchAndReadCard() throws Exception {
		IdCardReaderDevice device = Terminal.start().device(IdCardReaderDevice.class);
		// Sex code 1 and nation code 01 are expected back as 男 and 汉; the other fields come back
		// as given.
		device.card = new IdCardReaderDevice.Card(PHOTO, "张三", "1", "01", "19900102", "北京市东城区长安街1号",
				"110101199001021234", "北京市公安局东城分局", "20200305", "20400305");
		device.card.fingerprint = new byte[]{1, 2, 3};
		IDCardReader reader = IDCardReader.getInstance();
		Search search = new Search();
		reader.searchCard(search);
		Terminal.idle();
		assertEquals(1, search.results.size());
		// Exactly one card pass, with raw data longer than 256 bytes.
		assertTrue(((byte[]) search.results.get(0)).length > 256);

		IDCardReader.IDCardInfo info = reader.readCardInfo();
		assertTrue(info.isValid());
		assertEquals("张三|男|汉|19900102|北京市东城区长安街1号|110101199001021234|北京市公安局东城分局|20200305|20400305",
				info.getName() + "|" + info.getSex() + "|" + info.getNation() + "|" + info.getBirthday() + "|"
						+ info.getAddress() + "|" + info.getIdCode() + "|" + info.getDepartment() + "|"
						+ info.getSignDate() + "|" + info.getExpiredDate());
		assertArrayEquals(new byte[]{1, 2, 3}, info.getFingerPrint());
		// getPicture gives bytes that BitmapFactory can decode, so the raw grey photo has been
		// converted.
		Bitmap photo = BitmapFactory.decodeByteArray(info.getPicture(), 0, info.getPicture().length);
		assertEquals(3, photo.getWidth());
		assertEquals(2, photo.getHeight());
		// Pixel (1,0) is the second grey byte, 50 = 0x32, read back as opaque grey 0xFF323232.
		assertEquals(0xFF323232, photo.getPixel(1, 0));
	}

	@Test
	public void cardWithoutFingerprintOrConvertiblePhoto() throws Exception {
		IdCardReaderDevice device = Terminal.start().device(IdCardReaderDevice.class);
		// Too short for a 9x9 photo, so getPicture returns these bytes as stored.
		byte[] photo = {9, 9, 9};
		device.card = new IdCardReaderDevice.Card(photo, "李四", "9", "99", "19800101", "上海市", "310101198001010011",
				"上海市公安局", "20100101", "长期");
		IDCardReader.IDCardInfo info = IDCardReader.getInstance().readCardInfo();
		assertEquals(IDCardReader.ERROR_NONE, info.getErrorCode());
		// Sex code 9 reads as 其他, nation code 99 comes back unchanged, and the expiry is trimmed
		// because it may be padded.
		assertEquals("其他|99|长期", info.getSex() + "|" + info.getNation() + "|" + info.getExpiredDate().trim());
		assertArrayEquals(photo, info.getPicture());
		assertFalse(info.hasFingerPrint());
	}

	@Test
	public void noCard() throws Exception {
		Terminal.start();
		IDCardReader reader = IDCardReader.getInstance();
		Search search = new Search();
		reader.searchCard(search);
		Terminal.idle();
		// With no card the search ends in ERROR_TIMEOUT, and readCardInfo gives an invalid result
		// with ERROR_FAIL and no picture.
		assertEquals(IDCardReader.OnSearchListener.ERROR_TIMEOUT, search.results.get(0));
		IDCardReader.IDCardInfo info = reader.readCardInfo();
		assertFalse(info.isValid());
		assertEquals(IDCardReader.ERROR_FAIL, info.getErrorCode());
		assertNull(info.getPicture());
		assertEquals(IDCardReader.ERROR_FAIL, reader.checkStatus());
	}

	@Test
	public void oneSearchAtATime() throws Exception {
		IdCardReaderDevice device = Terminal.start().device(IdCardReaderDevice.class);
		device.card = new IdCardReaderDevice.Card(PHOTO, "王五", "2", "03", "20000101", "", "", "", "", "");
		IDCardReader reader = IDCardReader.getInstance();
		Search first = new Search();
		Search second = new Search();
		reader.searchCard(first);
		reader.searchCard(second);
		// The second search is refused at once with ERROR_FAIL while the first is pending.
		assertEquals(IDCardReader.ERROR_FAIL, second.results.get(0));
		try {
			// A reader for another app name rejects the listener that is already searching.
			IDCardReader.getInstance("com.other.app").searchCard(first);
			throw new AssertionError("a started listener was taken by another reader");
		} catch (IllegalArgumentException expected) {
		}
		reader.stopSearch();
		Terminal.idle();
		// stopSearch cancels without calling the listener, which can then search again and
		// receives the card.
		assertTrue(first.results.isEmpty());
		reader.searchCard(first);
		Terminal.idle();
		assertEquals(1, first.results.size());
	}
}
