/*
 * Exercises Pinpad key management and cryptography against fixed test vectors and JCE results. The
 * helpers hex convert between byte arrays and hex strings, and pinpad opens a device, formats its
 * key area and loads K as main key 1. The tests cover device control, key areas, key loading and
 * KCVs, DES and track encryption, MACs, HMAC, RSA signing and the TUSN. PinEntryTest reuses K, hex
 * and pinpad.
 */
package com.landicorp.android.eptapi.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.pinpad.BooleanWraper;
import com.landicorp.pinpad.DesMode;
import com.landicorp.pinpad.IntWraper;
import com.landicorp.pinpad.KapId;
import com.landicorp.pinpad.KapInfo;
import com.landicorp.pinpad.KeyCfg;
import com.landicorp.pinpad.KeyInfo;
import com.landicorp.pinpad.PinpadDevice;
import com.landicorp.pinpad.PinpadInfo;
import com.landicorp.pinpad.TusnInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class PinpadTest {
	/** a 3DES test key; its KCV is 08D7B4FB */
	static final String K = "0123456789ABCDEFFEDCBA9876543210";
	/**
	 * 24 bytes, three whole 8-byte blocks, so DES needs no padding.
	 */
	static final byte[] TEXT = "Now is the time for all ".getBytes();

	static byte[] hex(String s) {
		return BytesUtil.hexString2Bytes(s);
	}

	static String hex(byte[] b) {
		// A null result stays null, so failed calls can be compared as strings.
		return b == null ? null : BytesUtil.bytes2HexString(b);
	}

	/**
	 * An open IPP on an emptied key area, with K as main key 1.
	 */
	static Pinpad pinpad(Pinpad p) {
		assertTrue(p.open());
		// Formatting first empties keys left in the area by earlier use of the same number.
		assertTrue(p.format());
		assertTrue(p.loadMainKey(1, hex(K)));
		return p;
	}

	@Test
	public void openResetBeepDisplayInfoRandomClose() {
		Pinpad p = new Pinpad(1, Pinpad.DEVICE_IPP);
		assertTrue(p.open());
		PinpadDevice device = p.getInnerDevice();
		assertTrue(p.reset());
		assertTrue(device.config.mEnableKeyTone);
		int beeped = device.beeped;
		assertTrue(p.beep(200));
		// The device counter adds up beep durations, so it grows by exactly the 200 requested.
		assertEquals(beeped + 200, device.beeped);
		assertTrue(p.display(1, "PIN:"));
		assertEquals("PIN:", device.display.get(1));
		assertTrue(p.setPinpadSerialNum("SN0001".getBytes()));
		PinpadInfo info = new PinpadInfo();
		assertTrue(p.getPinpadInfo(info));
		assertEquals("IPP SN0001", info.mName + " " + new String(info.mSerialNum));
		assertEquals(8, p.getRandom().length);
		// A request above the maximum is capped at MAX_LEN_OF_GENERATE_RANDOM_NUM.
		assertEquals(Pinpad.MAX_LEN_OF_GENERATE_RANDOM_NUM, p.getRandom(5000).length);
		PinpadInfo[] all = Pinpad.getAllPinpadsInfo();
		assertEquals("IPP COM_EPP", all[0].mName + " " + all[1].mName);
		assertTrue(p.close());
		assertFalse(p.isOpen());
		// After close the key handle is gone, so calls fail with ERROR_INVALID_KEY_HANDLE.
		assertFalse(p.beep(1));
		assertEquals(Pinpad.ERROR_INVALID_KEY_HANDLE, p.getLastError());
		Pinpad unknown = new Pinpad(1, "USB_PP");
		// A device name other than the listed ones cannot be opened.
		assertFalse(unknown.open());
		assertEquals(Pinpad.ERROR_OPEN_DEVICE, unknown.getLastError());
	}

	@Test
	public void keyAreasAndKeyIds() {
		Pinpad p = new Pinpad(2, Pinpad.DEVICE_IPP);
		assertTrue(p.open());
		KapId kap = new KapId(0, 2);
		KapInfo info = new KapInfo();
		// Before format the key area does not exist.
		assertFalse(p.getKapInfo(kap, info));
		assertEquals(Pinpad.ERROR_NO_SUCH_KAP, p.getLastError());
		assertTrue(p.format());
		IntWraper mode = new IntWraper();
		assertTrue(p.getKapMode(mode));
		// A freshly formatted area is not in work mode; it is after keys are loaded.
		assertFalse(p.isWorkMode(mode));
		assertTrue(p.loadMainKey(1, hex(K)));
		assertTrue(p.loadPlainTextKey(5, Pinpad.KEYTYPE_PIN_KEY, hex(K)));
		assertTrue(p.getKapMode(mode));
		assertTrue(p.isWorkMode(mode));
		assertTrue(p.getKapInfo(kap, info));
		// Two keys: main key 1 and PIN key 5.
		assertEquals(2, info.mKeysNum);
		assertTrue(Arrays.asList(p.getExistentKapIds(50)).contains(kap));
		assertTrue(Arrays.asList(p.getAccessableKapIds(50)).contains(kap));
		// Only key 5 is listed for this key system, not main key 1.
		assertArrayEquals(new int[] {5}, p.getExistentKeyIdsInKeySystem((byte) 20, 10));
		BooleanWraper exists = new BooleanWraper();
		KeyInfo key = new KeyInfo();
		assertTrue(p.checkKeyInfo(5, exists, key));
		assertTrue(exists.getBooleanValue());
		assertEquals('E', key.mKeyCfg.mModeOfUse);
		assertTrue(p.deleteKey(5));
		assertTrue(p.checkKeyInfo(5, exists, key));
		assertFalse(exists.getBooleanValue());
		// Deleting an already deleted key fails with ERROR_NO_SUCH_KEY.
		assertFalse(p.deleteKey(5));
		assertEquals(Pinpad.ERROR_NO_SUCH_KEY, p.getLastError());
		assertTrue(p.format());
		assertTrue(p.getKapInfo(kap, info));
		// A second format leaves the area present but empty.
		assertEquals(0, info.mKeysNum);
	}

	@Test
	public void loadKeysAndKcv() {
		Pinpad p = pinpad(new Pinpad(3, Pinpad.DEVICE_IPP));
		assertEquals("08D7B4FB", hex(p.calcKCV(1)));
		// A shorter KCV is the prefix of the 4-byte one.
		assertEquals("08D7B4", hex(p.calcKCV(1, 3)));
		byte[] work = hex("FEDCBA98765432100123456789ABCDEF");
		assertTrue(p.loadPlainTextKey(9, Pinpad.KEYTYPE_MAC_KEY, work));
		byte[] kcv = p.calcKCV(9);
		// enc is work encrypted under main key 1; the loaders below decrypt it again, so their
		// keys match work's KCV.
		byte[] enc = p.encryptData(1, work);
		assertTrue(p.loadEncryptMainKey(1, 2, enc, kcv));
		assertArrayEquals(kcv, p.calcKCV(2));
		// A null KCV skips the check, while a wrong one is refused.
		assertTrue(p.loadEncryptMainKey(1, 2, enc, null));
		assertFalse(p.loadEncryptMainKey(1, 2, enc, new byte[4]));
		assertTrue(p.loadWorkKey(1, Pinpad.KEYTYPE_PIN_KEY, 3, enc));
		assertArrayEquals(kcv, p.calcKCV(3));
		KeyCfg cfg = new KeyCfg();
		cfg.mKeyAlgorithm = Pinpad.KA_TDEA;
		assertTrue(p.loadEncKey(1, 4, Pinpad.ENC_KEY_FMT_NORMAL, cfg, enc));
		assertArrayEquals(kcv, p.calcKCV(4));
		// Only the normal format is supported here; TR-31 is refused.
		assertFalse(p.loadEncKey(1, 4, Pinpad.ENC_KEY_FMT_TR31, cfg, enc));
		assertEquals(Pinpad.ERROR_UNSUPPORTED_FUNC, p.getLastError());
		assertTrue(p.authEncKeyKCV(1, 4, (byte) 0, enc, kcv));
		// derived: the data encrypted under the main key, so enc again
		assertTrue(p.generateKey(1, Pinpad.KEYTYPE_MAC_KEY, 6, work));
		assertTrue(p.loadPlainTextKey(10, Pinpad.KEYTYPE_MAC_KEY, enc));
		assertArrayEquals(p.calcKCV(10), p.calcKCV(6));
		BytesBuffer random = new BytesBuffer();
		// A random key is made as key 7, and random receives it encrypted under main key 1, so
		// loading it as key 8 gives the same KCV.
		assertTrue(p.generateKey((char) 0, 1, 7, cfg, null, random));
		assertTrue(p.loadEncKey(1, 8, Pinpad.ENC_KEY_FMT_NORMAL, cfg, random.getData()));
		assertArrayEquals(p.calcKCV(7), p.calcKCV(8));
		assertNull(p.calcKCV(99));
		assertEquals(Pinpad.ERROR_NO_SUCH_KEY, p.getLastError());
	}

	@Test
	public void encryptDecryptDesAndTrack() {
		Pinpad p = pinpad(new Pinpad(4, Pinpad.DEVICE_IPP));
		p.setKeyAlgorithm(Pinpad.KA_DEA);
		// KA_DEA set above makes this an 8-byte single-DES key.
		assertTrue(p.loadPlainTextKey(1, Pinpad.KEYTYPE_TD_KEY_2, hex("0123456789ABCDEF")));
		String ecb = "3FA40E8A984D48156A271787AB8883F9893D51EC4B563B53";
		assertEquals(ecb, hex(p.encryptData(1, TEXT)));
		assertArrayEquals(TEXT, p.decryptData(1, hex(ecb)));
		// CBC with the given IV; the 24 output bytes differ from the ECB result.
		assertEquals("E5C7CDDE872BF27C43E934008C389C0F683788499A7C05F6",
				hex(p.calculateDes(1, new DesMode((byte) 0, (byte) 1), hex("1234567890ABCDEF"), TEXT)));
		// 12 track bytes are padded to 16, and ECB makes the first block equal the first ECB block
		// above.
		byte[] track = p.encryptMagTrack(Pinpad.MTEM_ECBMODE, 1, Arrays.copyOf(TEXT, 12));
		assertEquals("3FA40E8A984D4815", hex(track).substring(0, 16));
		assertEquals(16, track.length);
		// 5 bytes is not a whole block and is refused as an invalid argument.
		assertNull(p.encryptData(1, new byte[5]));
		assertEquals(Pinpad.ERROR_INVALID_ARGUMENT, p.getLastError());
	}

	@Test
	public void macsHmacAndSignature() throws Exception {
		Pinpad p = pinpad(new Pinpad(5, Pinpad.DEVICE_IPP));
		assertTrue(p.loadPlainTextKey(2, Pinpad.KEYTYPE_MAC_KEY, hex(K)));
		// ANSI X9.19 (ISO 9797-1 algorithm 3)
		assertEquals("A1C72E74EA3FA9B6", hex(p.calcMAC(Pinpad.MM_ALG_ISO9797 << 8, 2, TEXT)));
		byte[] cbc = p.calculateDes(2, new DesMode((byte) 0, (byte) 1), null, TEXT);
		// A CBC MAC is the last 8 bytes (hex from 32) of the CBC ciphertext with a null IV.
		assertEquals(hex(cbc).substring(32), hex(p.calcMAC(0, Pinpad.MM_ALG_TDES_CBC, false, 2, TEXT)));
		// An AES MAC with a TDES key is an argument conflict.
		assertNull(p.calcMAC(Pinpad.MM_ALG_AES << 8, 2, TEXT));
		assertEquals(Pinpad.ERROR_ARGUMENT_CONFLICT, p.getLastError());
		p.setKeyAlgorithm(Pinpad.KA_DEA);
		assertTrue(p.loadPlainTextKey(3, Pinpad.KEYTYPE_MAC_KEY, hex("0123456789ABCDEF")));
		// Padding mode 2 is rebuilt by hand: 80 then zeros adds a whole block to the 24 bytes, and
		// the MAC is the last of the four blocks.
		byte[] padded = p.calculateDes(3, new DesMode((byte) 0, (byte) 1), hex("1111111111111111"),
				hex(hex(TEXT) + "8000000000000000"));
		assertEquals(hex(padded).substring(48), hex(p.calcMAC(Pinpad.MAC_PADDING_MODE_2, 0, false, 3,
				hex("1111111111111111"), TEXT)));

		// a transport key in the global area, diversified as generateKey derives under main key 1
		KapId gsk = KapId.GSK_ID;
		Pinpad tk = new Pinpad(gsk.mRegionId, gsk.mKapNum, Pinpad.DEVICE_IPP);
		assertTrue(tk.open());
		assertTrue(tk.loadPlainTextKey(1, Pinpad.KEYTYPE_MAC_KEY, hex(K)));
		byte[] variant = hex("00112233445566778899AABBCCDDEEFF");
		p.setKeyAlgorithm(Pinpad.KA_TDEA);
		assertTrue(p.generateKey(1, Pinpad.KEYTYPE_MAC_KEY, 7, variant));
		// A MAC from the transport key with the variant equals one from key 7, generated from main
		// key 1 with the same variant.
		assertEquals(hex(p.calcMAC(Pinpad.MM_ALG_TDES_CBC << 8, 7, TEXT)),
				hex(p.calculateTKMAC(Pinpad.MM_ALG_TDES_CBC << 8, null, 1, TEXT, variant)));
		// The transport-key result is longer; its first 4 bytes match key 7's KCV.
		assertEquals(hex(p.calcKCV(7)), hex(p.calculateTKKCV(0, 1, variant, null)).substring(0, 8));

		Mac jce = Mac.getInstance("HmacSHA256");
		// JCE computes the reference HMAC-SHA256 with K.
		jce.init(new SecretKeySpec(hex(K), "HMAC"));
		String expected = hex(jce.doFinal(TEXT));
		assertTrue(p.hmacInit((char) 2, (char) 0, p.makeKeyHandle(2)));
		assertTrue(p.hmacUpdate(Arrays.copyOf(TEXT, 10)));
		// Splitting the update at byte 10 must not change the result.
		assertTrue(p.hmacUpdate(Arrays.copyOfRange(TEXT, 10, TEXT.length)));
		assertEquals(expected, hex(p.hmacFinal()));
		assertEquals(expected, hex(p.hmacOneshot((char) 2, (char) 0, p.makeKeyHandle(2), TEXT)));

		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		KeyPair pair = generator.generateKeyPair();
		p.setKeyAlgorithm(Pinpad.KA_RSA);
		// getEncoded gives the PKCS#8 form of the RSA private key, loaded as sign key 8.
		assertTrue(p.loadPlainTextKey(8, Pinpad.KEYTYPE_SIGN_KEY, pair.getPrivate().getEncoded()));
		Signature verify = Signature.getInstance("SHA256withRSA");
		verify.initVerify(pair.getPublic());
		verify.update(TEXT);
		// signData must produce a SHA256withRSA signature that JCE verifies with the public key.
		assertTrue(verify.verify(p.signData(0, 8, TEXT)));
	}

	@Test
	public void tusn() {
		KapId gsk = KapId.GSK_ID;
		Pinpad p = new Pinpad(gsk.mRegionId, gsk.mKapNum, Pinpad.DEVICE_IPP);
		assertTrue(p.open());
		p.setKeyAlgorithm(Pinpad.KA_SM4);
		assertTrue(p.loadPlainTextKey(0, Pinpad.KEYTYPE_MAC_KEY, hex(K)));
		// The TUSN is read from this system property.
		System.setProperty("terminal.serialNo", "S3ABC31.05XYZ01");
		TusnInfo tusn = p.getTUSN(0, hex(K));
		assertEquals("S3ABC31.05XYZ01", tusn.mTusn);
		// one SM4 block: the GB/T 32907 example
		assertEquals("681EDF34D206965E86B3E94F536E4246", hex(tusn.mMac));
		// calculateTusnMAC with the same key gives the MAC returned inside the TUSN.
		assertEquals(hex(tusn.mMac), hex(p.calculateTusnMAC(hex(K), null)));
	}
}
