package com.landicorp.pinpad;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the pinpad device library's PinpadDevice: two simulated pinpads, the built-in
 * "IPP" and the external "COM_EPP". Each keeps, for as long as the process runs, its key areas
 * with their keys (by index, with their KeyCfg), its serial number and settings; openDevice
 * hands out the same pinpad each time.
 * <p>
 * Return codes are those Pinpad names (ERROR_*). The crypto is real: DES/3DES/AES through the
 * JDK, SM4 through Bouncy Castle, by the key's algorithm letter; DUKPT keys are derived as ANSI
 * X9.24-1 does. PIN entry runs on keys that {@link #injectPinEntryFuncKey} brings ('0'-'9', 13
 * enter, 101 clear, 27 cancel); its events, and its timeouts, come on the main looper. Vendor and
 * bank schemes that nothing here describes answer ERROR_UNSUPPORTED_FUNC.
 */
public class PinpadDevice {
	private static final int OK = 0, INVALID_ARGUMENT = 0x21, COMM_ERR = 0x24, UNSUPPORTED = 0x25, BUSY = 0x26,
			NO_SUCH_KEY = 0x27, NO_PIN_ENTERED = 0x2B, DUKPT_OVERFLOW = 0x2C, BAD_STATUS = 0x2E, NO_SUCH_KAP = 0x32,
			KAP_ALREADY_EXIST = 0x33, ARGUMENT_CONFLICT = 0x34, DUKPT_NOT_INITED = 0x49, KCV_ERROR = 0x55, DATA_NOT_FOUND = 0xFF;
	private static final Map<String, PinpadDevice> PINPADS = new LinkedHashMap<>();
	private static final BouncyCastleProvider BC = new BouncyCastleProvider();
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String[] HASHES = {"SHA1", "SHA224", "SHA256", "SHA384", "SHA512"};

	static {
		PINPADS.put("IPP", new PinpadDevice("IPP"));
		PINPADS.put("COM_EPP", new PinpadDevice("COM_EPP"));
	}

	private static final class Key {
		KeyCfg cfg;
		byte[] value;
		int keySystem;
		/** DUKPT: the current key serial number */
		byte[] ksn;
	}

	private static final class Kap {
		int mode;
		final TreeMap<Integer, Key> keys = new TreeMap<>();
	}

	/** A return code thrown out of a call's body. */
	private static final class Failure extends RuntimeException {
		final int code;

		Failure(int code) {
			this.code = code;
		}
	}

	private interface Body {
		int run() throws GeneralSecurityException;
	}

	private final String name;
	private final Map<KapId, Kap> kaps = new LinkedHashMap<>();
	private byte[] serialNum;
	/** what the pinpad shows, by line */
	public final Map<Integer, String> display = new HashMap<>();
	/** the milliseconds it has beeped */
	public int beeped;
	public PinpadCfg config = new PinpadCfg();
	/** the IC card that verifyOfflinePin sends VERIFY to: a run puts its card here */
	public Function<byte[], byte[]> icCard;

	private Key macKey;
	private MacMode macMode;
	private byte[] macIcv;
	private byte[] macData;
	private Mac hmac;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private PinEntryCfg entry;
	private PinEntryEventListener entryListener;
	private final StringBuilder pin = new StringBuilder();
	private String offlinePin;
	private final Runnable keyTimeout = () -> endEntry(3, 0);
	private final Runnable entryTimeout = () -> endEntry(3, 0);

	private PinpadDevice(String name) {
		this.name = name;
	}

	public static PinpadDevice openDevice(String name) {
		return PINPADS.get(name);
	}

	public static PinpadDevice openDevice(String clientName, String name) {
		return openDevice(name);
	}

	public static int getAllPinpadsInfo(IntWraper size, PinpadInfo[] infos) {
		int n = 0;
		for (PinpadDevice pinpad : PINPADS.values()) {
			if (n == infos.length) break;
			infos[n] = new PinpadInfo();
			pinpad.getPinpadInfo(infos[n++]);
		}
		size.mValue = n;
		return OK;
	}

	/**
	 * Ends what the session left running: a PIN entry (without an event) and a MAC.
	 */
	public void closeDevice() {
		stopEntry();
		macKey = null;
		hmac = null;
	}

	public int resetPinpad(PinpadCfg cfg) {
		closeDevice();
		config = cfg;
		return OK;
	}

	public int setPinpadCfg(PinpadCfg cfg) {
		config = cfg;
		return OK;
	}

	public int pinpadBeep(int ms) {
		beeped += ms;
		return OK;
	}

	public int dispPinpad(int line, String text) {
		display.put(line, text);
		return OK;
	}

	public int getPinpadInfo(PinpadInfo info) {
		info.mName = name;
		info.mSerialNum = serialNum;
		return OK;
	}

	public int setPinpadSerialNum(byte[] sn) {
		serialNum = sn.clone();
		return OK;
	}

	public int getRandom(int len, byte[] out) {
		if (len > out.length) return INVALID_ARGUMENT;
		byte[] random = new byte[len];
		RANDOM.nextBytes(random);
		System.arraycopy(random, 0, out, 0, len);
		return OK;
	}

	// ---- key areas

	public int createKap(KapId kapId, String owner, byte[] cfg) {
		if (kaps.containsKey(kapId)) return KAP_ALREADY_EXIST;
		kaps.put(kapId, new Kap());
		return OK;
	}

	public int getKapInfo(KapId kapId, KapInfo info) {
		return run(() -> {
			Kap kap = kap(kapId);
			info.mKeysNum = kap.keys.size();
			return OK;
		});
	}

	public int formatKap(KapId kapId, byte[] cfg) {
		return run(() -> {
			kap(kapId).keys.clear();
			kap(kapId).mode = 0;
			return OK;
		});
	}

	public int switchKapToWorkMode(KapId kapId) {
		return run(() -> {
			kap(kapId).mode = 1;
			return OK;
		});
	}

	public int getKapMode(KapId kapId, IntWraper mode) {
		return run(() -> {
			mode.mValue = kap(kapId).mode;
			return OK;
		});
	}

	public int checkKapAccess(int requestType, int pid, int uid, KapId kapId) {
		return kaps.containsKey(kapId) ? OK : NO_SUCH_KAP;
	}

	public int getAccessableKapIds(int expected, KapId[] ids, IntWraper actual) {
		return getExistentKapIds(expected, ids, actual);
	}

	public int getExistentKapIds(int expected, KapId[] ids, IntWraper actual) {
		int n = 0;
		for (KapId id : kaps.keySet()) {
			if (n == Math.min(expected, ids.length)) break;
			ids[n++] = id;
		}
		actual.mValue = n;
		return OK;
	}

	public int getExistentKeyIdsInKeySystem(KapId kapId, int keySystem, byte keyUsage, int expected, int[] ids,
			IntWraper actual) {
		return run(() -> {
			int n = 0;
			for (Map.Entry<Integer, Key> e : kap(kapId).keys.entrySet()) {
				Key key = e.getValue();
				if (n == Math.min(expected, ids.length)) break;
				if (key.keySystem == keySystem && key.cfg.mKeyUsage == keyUsage) ids[n++] = e.getKey();
			}
			actual.mValue = n;
			return OK;
		});
	}

	// ---- keys

	public int loadPlainTextKey(KeyHandle handle, KeyCfg cfg, byte[] value) {
		return run(() -> store(handle, cfg, value));
	}

	/**
	 * Format 0 only: the key encrypted in ECB under the key-encryption key.
	 */
	public int loadEncKey(KeyHandle encKey, KeyHandle dst, int format, KeyCfg cfg, byte[] data) {
		if (format != 0) return UNSUPPORTED;
		return run(() -> store(dst, cfg, crypt(key(encKey), false, false, null, data)));
	}

	/**
	 * Decrypts the key under the source key and checks it against the KCV and the key it should be.
	 */
	public int authEncKeyKcv(KeyHandle src, KeyHandle dst, byte cmdMode, byte[] encKey, byte[] kcv) {
		return run(() -> {
			Key target = key(dst);
			byte[] plain = crypt(key(src), false, false, null, encKey);
			byte[] check = kcv(target.cfg.mKeyAlgorithm, plain, kcv.length);
			return Arrays.equals(plain, target.value) && Arrays.equals(check, kcv) ? OK : KCV_ERROR;
		});
	}

	/**
	 * Operation 0 makes a random key and returns it encrypted under the source key; operation 1
	 * derives the key: the data encrypted in ECB under the source key.
	 */
	public int generateKey(char operation, KeyHandle src, byte[] data, KeyCfg cfg, KeyHandle dst, IntWraper size,
			byte[] out) {
		return run(() -> {
			Key source = key(src);
			byte[] value;
			if (operation == 0) {
				value = new byte[cfg.mKeyAlgorithm == 'D' ? 8 : 16];
				RANDOM.nextBytes(value);
				byte[] enc = crypt(source, true, false, null, value);
				System.arraycopy(enc, 0, out, 0, enc.length);
				size.mValue = enc.length;
			} else if (operation == 1) {
				value = crypt(source, true, false, null, data);
			} else {
				return UNSUPPORTED;
			}
			return store(dst, cfg, value);
		});
	}

	public int checkKey(KeyHandle handle, BooleanWraper exists, KeyInfo info) {
		return run(() -> {
			Key key = kap(handle.mKapId).keys.get(handle.mKeyId);
			exists.mValue = key != null;
			if (key != null && info != null) info.mKeyCfg = key.cfg;
			return OK;
		});
	}

	public int deleteKey(KeyHandle handle) {
		return run(() -> {
			key(handle);
			kap(handle.mKapId).keys.remove(handle.mKeyId);
			return OK;
		});
	}

	public int getKcv(KeyHandle handle, byte[] out) {
		return run(() -> {
			Key key = key(handle);
			System.arraycopy(kcv(key.cfg.mKeyAlgorithm, key.value, out.length), 0, out, 0, out.length);
			return OK;
		});
	}

	public int getKcvNew(int mode, KeyHandle handle, int len, byte[] out) {
		return run(() -> {
			Key key = key(handle);
			System.arraycopy(kcv(key.cfg.mKeyAlgorithm, key.value, len), 0, out, 0, len);
			return OK;
		});
	}

	// ---- data

	public int calculateDes(KeyHandle handle, DesMode mode, byte[] iv, byte[] data, IntWraper outLen, byte[] out) {
		return run(() -> output(crypt(key(handle), mode.mOperation == 0, mode.mMode == 1, iv, data), outLen, out));
	}

	/**
	 * The track data, zeros to a whole block, encrypted in ECB (mode 0) or CBC (mode 1).
	 */
	public int encryptMagTrackData(KeyHandle handle, char mode, boolean useRouteKey, byte[] data, IntWraper outLen,
			byte[] out) {
		return run(() -> {
			Key key = key(handle);
			byte[] padded = Arrays.copyOf(data, roundUp(data.length, blockSize(key.cfg.mKeyAlgorithm)));
			return output(crypt(key, true, mode == 1, null, padded), outLen, out);
		});
	}

	/**
	 * @param keyType 0 the key, 1 the DUKPT key's MAC variant, 0xFF the TUSN key
	 */
	public int macInit(MacMode mode, byte[] icv, char keyType, KeyHandle handle) {
		return run(() -> {
			Key key = key(handle);
			macKey = keyType == 1 ? dukpt(key, 6) : key;
			macMode = mode;
			macIcv = icv;
			macData = new byte[0];
			return OK;
		});
	}

	/**
	 * keyType 3: the transport key diversified by the variant (the variant encrypted in ECB under it).
	 */
	public int macInit(MacMode mode, byte[] icv, char keyType, KeyHandle handle, int diversify, byte[] variant) {
		int ret = macInit(mode, icv, (char) 0, handle);
		if (ret == OK && variant != null) ret = run(() -> {
			macKey = diversified(macKey, variant);
			return OK;
		});
		return ret;
	}

	public int macLoadData(byte[] data) {
		if (macKey == null) return BAD_STATUS;
		byte[] all = Arrays.copyOf(macData, macData.length + data.length);
		System.arraycopy(data, 0, all, macData.length, data.length);
		macData = all;
		return OK;
	}

	public int macGenerate(byte[] out) {
		if (macKey == null) return BAD_STATUS;
		Key key = macKey;
		macKey = null;
		return run(() -> {
			byte[] mac = mac(key, macMode, macIcv, macData);
			System.arraycopy(mac, 0, out, 0, Math.min(mac.length, out.length));
			return OK;
		});
	}

	public int calculateTKKCV(int mode, KeyHandle handle, byte[] variant, byte[] keyIndex, byte[] out) {
		return run(() -> {
			Key tk = diversified(key(handle), variant);
			byte[] block = new byte[blockSize(tk.cfg.mKeyAlgorithm)];
			if (keyIndex != null) System.arraycopy(keyIndex, 0, block, 0, Math.min(keyIndex.length, block.length));
			byte[] kcv = crypt(tk, true, false, null, block);
			System.arraycopy(kcv, 0, out, 0, Math.min(kcv.length, out.length));
			return OK;
		});
	}

	/**
	 * @param algOfHash 0 SHA-1, 1 SHA-224, 2 SHA-256, 3 SHA-384, 4 SHA-512
	 */
	public int hmacInit(char algOfHash, char modeOfMac, KeyHandle handle) {
		return run(() -> {
			if (algOfHash >= HASHES.length) return INVALID_ARGUMENT;
			Mac mac = Mac.getInstance("Hmac" + HASHES[algOfHash]);
			mac.init(new SecretKeySpec(key(handle).value, "HMAC"));
			hmac = mac;
			return OK;
		});
	}

	public int hmacUpdate(byte[] data) {
		if (hmac == null) return BAD_STATUS;
		hmac.update(data);
		return OK;
	}

	public int hmacFinal(ByteArrayWraper out) {
		if (hmac == null) return BAD_STATUS;
		out.mByteArray = hmac.doFinal();
		hmac = null;
		return OK;
	}

	public int hmacOneshot(char algOfHash, char modeOfMac, KeyHandle handle, byte[] data, ByteArrayWraper out) {
		int ret = hmacInit(algOfHash, modeOfMac, handle);
		if (ret == OK) ret = hmacUpdate(data);
		return ret == OK ? hmacFinal(out) : ret;
	}

	/**
	 * SHA-256 with RSA, by an 'R' key loaded as its PKCS#8 encoding.
	 */
	public int signData(int dataType, KeyHandle handle, byte[] data, IntWraper outLen, byte[] out) {
		return run(() -> {
			Signature signature = Signature.getInstance("SHA256withRSA");
			signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key(handle).value)));
			signature.update(data);
			return output(signature.sign(), outLen, out);
		});
	}

	/**
	 * The TUSN is the terminal's serial number (the system property terminal.serialNo, where the
	 * firmware's native library stand-in finds it too); the MAC is over the caller's data.
	 */
	public int manageTUSN(int cmdMode, MacMode mode, char keyType, KeyHandle handle, byte[] data, TusnInfo info) {
		String serial = System.getProperty("terminal.serialNo");
		if (serial == null) return DATA_NOT_FOUND;
		return run(() -> {
			info.mMac = mac(key(handle), mode, null, data);
			info.mTusn = serial;
			return OK;
		});
	}

	// ---- DUKPT

	public int loadDukptInitialKeyFromKap(KapId kapId, int keyId, byte[] ksn) {
		return run(() -> {
			Key key = key(new KeyHandle(kapId, 1, keyId));
			if (ksn == null || ksn.length != 10 || key.value.length != 16) return INVALID_ARGUMENT;
			key.ksn = ksn.clone();
			return OK;
		});
	}

	/**
	 * The counter (the KSN's low 21 bits) goes to the next value with at most ten bits set.
	 */
	public int increaseDukptKsn(KeyHandle handle) {
		return run(() -> {
			byte[] ksn = dukptKey(handle).ksn;
			int counter = counter(ksn);
			do {
				counter++;
			} while (Integer.bitCount(counter) > 10);
			if (counter > 0x1FFFFF) return DUKPT_OVERFLOW;
			ksn[7] = (byte) (ksn[7] & 0xE0 | counter >> 16);
			ksn[8] = (byte) (counter >> 8);
			ksn[9] = (byte) counter;
			return OK;
		});
	}

	public int getDukptCurKsn(KeyHandle handle, ByteArrayWraper out) {
		return run(() -> {
			out.mByteArray = dukptKey(handle).ksn.clone();
			return OK;
		});
	}

	// ---- PIN entry

	public int startPinEntry(PinEntryEventListener listener, PinEntryCfg cfg) {
		if (entry != null) return BUSY;
		int mode = cfg.mPinEntryWorkMode;
		if (mode == 0 || mode == 1 || mode == 2 || mode == 7) {
			int ret = run(() -> { // a trial block checks the key, the format and the card number
				pinBlock(cfg, "0000");
				return OK;
			});
			if (ret != OK) return ret;
		} else if (mode != 3 && mode != 5) {
			return INVALID_ARGUMENT;
		}
		entry = cfg;
		entryListener = listener;
		pin.setLength(0);
		handler.postDelayed(keyTimeout, cfg.mTimeoutBetweenPinKeys * 1000L);
		handler.postDelayed(entryTimeout, cfg.mPinEntryTimeout * 1000L);
		return OK;
	}

	/**
	 * The PIN block formats that take the whole card number (0x04, 0xD1) are not simulated.
	 */
	public int startPinEntry(PinEntryEventListener listener, PinEntryCfg cfg, String cardNo) {
		return UNSUPPORTED;
	}

	public int startOfflinePinEntry(int pinMode, PinEntryEventListener listener, PinEntryCfg cfg) {
		cfg.mPinEntryWorkMode = 3;
		return startPinEntry(listener, cfg);
	}

	public int injectPinEntryFuncKey(int keyCode) {
		if (entry == null) return BAD_STATUS;
		boolean keypad = entry.mPinEntryWorkMode == 5;
		if (keyCode == 27) {
			endEntry(4, keyCode);
			return OK;
		}
		if (keyCode == 13 && !keypad) {
			if (!allowed(pin.length())) return OK;
			if (entry.mPinEntryWorkMode == 3) {
				offlinePin = pin.toString();
				endEntry(5, keyCode);
				return OK;
			}
			PinEntryCfg cfg = entry;
			return run(() -> {
				byte[] block = pin.length() == 0 ? null : pinBlock(cfg, pin.toString());
				endEntry(block == null ? 5 : 1, keyCode, block == null ? null : nibbleChars(block));
				return OK;
			});
		}
		if (keyCode == 101) {
			pin.setLength(0);
		} else if (keyCode >= '0' && keyCode <= '9') {
			if (pin.length() == maxLength()) return OK;
			pin.append((char) keyCode);
		} else if (keyCode != 13) {
			return INVALID_ARGUMENT;
		}
		handler.removeCallbacks(keyTimeout);
		handler.postDelayed(keyTimeout, entry.mTimeoutBetweenPinKeys * 1000L);
		post(0, pin.length(), null, keypad || keyCode > '9' || keyCode < '0' ? keyCode : 0);
		return OK;
	}

	public int cancelPinEntry(char reason) {
		if (entry == null) return BAD_STATUS;
		endEntry(8, 0);
		return OK;
	}

	public int getPinEntryInfo(PinEntryInfo info) {
		info.mPinNumInputed = pin.length();
		return OK;
	}

	public int setPinEntryExtraConfig(Bundle config) {
		return OK;
	}

	/**
	 * The PIN block of a PIN the caller gives (ASCII digits), in binary.
	 */
	public int getPinBlockWithNokey(int mode, byte[] pinData, PinEntryCfg cfg, IntWraper outLen, byte[] out) {
		return run(() -> output(pinBlock(cfg, new String(pinData)), outLen, out));
	}

	/**
	 * Sends the offline PIN to the card in an EMV VERIFY command: plain text (P2 0x80), or
	 * enciphered under the card's public key (P2 0x88), and hands back the card's status word.
	 */
	public int verifyOfflinePin(int verifyType, PinVerifyCfg cfg, OfflinePinVerifyResult result) {
		if (offlinePin == null) return NO_PIN_ENTERED;
		if (icCard == null) return COMM_ERR;
		byte[] block = HexFormat.of().parseHex(("2" + Integer.toHexString(offlinePin.length()) + offlinePin
				+ "FFFFFFFFFFFFFF").substring(0, 16));
		offlinePin = null;
		byte[] body = block;
		if (cfg.mPinKey != null) {
			if (cfg.mRandom == null || cfg.mRandom.length != 8) return INVALID_ARGUMENT;
			BigInteger n = new BigInteger(1, cfg.mPinKey.mModulus);
			byte[] m = new byte[cfg.mPinKey.mModulus.length];
			RANDOM.nextBytes(m);
			m[0] = 0x7F;
			System.arraycopy(block, 0, m, 1, 8);
			System.arraycopy(cfg.mRandom, 0, m, 9, 8);
			byte[] c = new BigInteger(1, m).modPow(new BigInteger(1, cfg.mPinKey.mExponent), n).toByteArray();
			body = new byte[m.length];
			System.arraycopy(c, Math.max(0, c.length - m.length), body, Math.max(0, m.length - c.length),
					Math.min(c.length, m.length));
		}
		byte[] apdu = new byte[5 + body.length];
		apdu[1] = 0x20;
		apdu[3] = (byte) (cfg.mPinKey == null ? 0x80 : 0x88);
		apdu[4] = (byte) body.length;
		System.arraycopy(body, 0, apdu, 5, body.length);
		byte[] response = icCard.apply(apdu);
		if (response == null || response.length < 2) return COMM_ERR;
		result.mSW1 = response[response.length - 2] & 0xFF;
		result.mSW2 = response[response.length - 1] & 0xFF;
		return OK;
	}

	// ---- vendor and bank schemes: nothing here says what the device computes

	public int getDataForAUKAuth(int type, int len, ByteArrayWraper out) {
		return UNSUPPORTED;
	}

	public int aukAuthenData(int mode, KeyHandle key, AUKAuthData data, AUKAuthDataIn in, ByteArrayWraper out) {
		return UNSUPPORTED;
	}

	public int aukCalcData(int mode, KeyHandle key, DesMode desMode, byte[] iv, byte[] variant, byte[] data,
			ByteArrayWraper out) {
		return UNSUPPORTED;
	}

	public int loadRemoteEncKey(int mode, KeyHandle encKey, KeyHandle dst, KeyCfg cfg, RemoteKeyData data) {
		return UNSUPPORTED;
	}

	public int loadTkEncKey(int mode, KeyHandle tk, KeyHandle dst, KeyCfg cfg, byte[] variant, byte[] data) {
		return UNSUPPORTED;
	}

	public int initRemoteKeyLoadProc(int mode, KMS_ReqInfo info) {
		return UNSUPPORTED;
	}

	public int authKMSCrt(int mode, KMS_AuthInfo info, KMS_AuthOut out) {
		return UNSUPPORTED;
	}

	public int checkCIDandSignData(int mode, byte[] cid, byte[] data, KMS_SigOut out) {
		return UNSUPPORTED;
	}

	public int loadRKISv2RemoteKey(int mode, KeyHandle key, byte[] data) {
		return UNSUPPORTED;
	}

	public int getBocomRKLData(int keyList, ByteArrayWraper out) {
		return UNSUPPORTED;
	}

	public int checkandSaveBocomPk(int mode, byte[] pubKey, byte[] sign) {
		return UNSUPPORTED;
	}

	public int injectBocomRemoteKey(int mode, KeyHandle key, int format, KeyCfg cfg, byte[] data, byte[] sign) {
		return UNSUPPORTED;
	}

	public int generatePineLabsRsa(int uid, ByteArrayWraper keyCert, ByteArrayWraper subCa, ByteArrayWraper ca) {
		return UNSUPPORTED;
	}

	public int loadPineLabsRootPK(byte[] rootKey) {
		return UNSUPPORTED;
	}

	public int updatePineLabsPKCertifacate(byte[] cert) {
		return UNSUPPORTED;
	}

	public int loadPineLabsSignedKey(KeyHandle key, KeyCfg cfg, byte[] signature, byte[] data) {
		return UNSUPPORTED;
	}

	public int injectJiaLRemoteKey(int mode, KeyHandle key, int format, KeyCfg cfg, byte[] data) {
		return UNSUPPORTED;
	}

	public int signJiaLData(int dataType, byte[] data, IntWraper outLen, byte[] out) {
		return UNSUPPORTED;
	}

	public int loadEncKeyC6(int mode, KeyHandle src, KeyHandle dst, KeyCfg cfg, byte[] data, ByteArrayWraper out) {
		return UNSUPPORTED;
	}

	public int loadAndRandomSoftKeyBoard(int randomMode, int[] coordinates, ByteArrayWraper keyValues) {
		return UNSUPPORTED;
	}

	// ---- helpers

	private static int run(Body body) {
		try {
			return body.run();
		} catch (Failure f) {
			return f.code;
		} catch (GeneralSecurityException | IllegalArgumentException | IndexOutOfBoundsException e) {
			return INVALID_ARGUMENT;
		}
	}

	private Kap kap(KapId kapId) {
		Kap kap = kaps.get(kapId);
		if (kap == null) throw new Failure(NO_SUCH_KAP);
		return kap;
	}

	private Key key(KeyHandle handle) {
		Key key = kap(handle.mKapId).keys.get(handle.mKeyId);
		if (key == null) throw new Failure(NO_SUCH_KEY);
		return key;
	}

	private int store(KeyHandle handle, KeyCfg cfg, byte[] value) {
		char alg = cfg.mKeyAlgorithm;
		int n = value.length;
		boolean fits = alg == 'D' ? n == 8 : alg == 'T' ? n == 16 || n == 24 : alg == 'A' ? n == 16 || n == 24 || n == 32
				: alg == 'M' ? n == 16 : alg == 'R' && n > 0;
		if (!fits) return INVALID_ARGUMENT;
		Key key = new Key();
		key.cfg = cfg;
		key.value = value.clone();
		key.keySystem = handle.mKeySystem;
		kap(handle.mKapId).keys.put(handle.mKeyId, key);
		return OK;
	}

	private static int output(byte[] result, IntWraper outLen, byte[] out) {
		System.arraycopy(result, 0, out, 0, result.length);
		outLen.mValue = result.length;
		return OK;
	}

	private static int blockSize(char alg) {
		return alg == 'A' || alg == 'M' ? 16 : 8;
	}

	private static int roundUp(int n, int block) {
		return Math.max(block, (n + block - 1) / block * block);
	}

	private static byte[] crypt(Key key, boolean encrypt, boolean cbc, byte[] iv, byte[] data)
			throws GeneralSecurityException {
		return crypt(key.cfg.mKeyAlgorithm, key.value, encrypt, cbc, iv, data);
	}

	/**
	 * DES, 3DES, AES or SM4 by the algorithm letter, without padding.
	 */
	private static byte[] crypt(char alg, byte[] key, boolean encrypt, boolean cbc, byte[] iv, byte[] data)
			throws GeneralSecurityException {
		String name = alg == 'D' ? "DES" : alg == 'T' ? "DESede" : alg == 'A' ? "AES" : alg == 'M' ? "SM4" : null;
		if (name == null) throw new Failure(ARGUMENT_CONFLICT);
		String transformation = name + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding");
		Cipher cipher = alg == 'M' ? Cipher.getInstance(transformation, BC) : Cipher.getInstance(transformation);
		if (alg == 'T' && key.length == 16) key = concat(key, Arrays.copyOf(key, 8));
		SecretKeySpec spec = new SecretKeySpec(key, name);
		int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
		if (cbc) {
			cipher.init(mode, spec, new IvParameterSpec(iv != null ? iv : new byte[blockSize(alg)]));
		} else {
			cipher.init(mode, spec);
		}
		return cipher.doFinal(data);
	}

	/**
	 * The first bytes of a block of zeros encrypted under the key.
	 */
	private static byte[] kcv(char alg, byte[] key, int len) throws GeneralSecurityException {
		byte[] block = crypt(alg, key, true, false, null, new byte[blockSize(alg)]);
		if (len > block.length) throw new Failure(INVALID_ARGUMENT);
		return Arrays.copyOf(block, len);
	}

	/**
	 * A CBC-MAC under the key's cipher, padded as the mode says; with a 3DES key and algorithm 0,
	 * the ISO 9797-1 algorithm 3 (retail) MAC.
	 */
	private static byte[] mac(Key key, MacMode mode, byte[] icv, byte[] data) throws GeneralSecurityException {
		char alg = key.cfg.mKeyAlgorithm;
		int expected = mode.mAlgorithm == 1 ? 'A' : mode.mAlgorithm == 3 ? 'M' : alg == 'D' ? 'D' : 'T';
		if (!mode.mUseRouteKey && (alg != expected || mode.mAlgorithm > 3)) throw new Failure(ARGUMENT_CONFLICT);
		int bs = blockSize(alg);
		byte[] padded;
		if (mode.mPadMode == 0x10) {
			padded = Arrays.copyOf(data, (data.length / bs + 1) * bs);
			padded[data.length] = (byte) 0x80;
		} else if (mode.mPadMode == 0) {
			padded = Arrays.copyOf(data, roundUp(data.length, bs));
		} else {
			throw new Failure(INVALID_ARGUMENT);
		}
		boolean retail = !mode.mUseRouteKey && mode.mAlgorithm == 0 && alg == 'T';
		byte[] cbcKey = retail ? Arrays.copyOf(key.value, 8) : key.value;
		byte[] last = Arrays.copyOfRange(crypt(retail ? 'D' : alg, cbcKey, true, true, icv, padded), padded.length - bs,
				padded.length);
		if (!retail) return last;
		last = crypt('D', Arrays.copyOfRange(key.value, 8, 16), false, false, null, last);
		return crypt('D', cbcKey, true, false, null, last);
	}

	/**
	 * The key diversified by the variant: the variant encrypted in ECB under it.
	 */
	private static Key diversified(Key key, byte[] variant) throws GeneralSecurityException {
		if (variant == null) return key;
		Key derived = new Key();
		derived.cfg = key.cfg;
		derived.value = crypt(key, true, false, null, variant);
		return derived;
	}

	private Key dukptKey(KeyHandle handle) {
		Key key = key(handle);
		if (key.ksn == null) throw new Failure(DUKPT_NOT_INITED);
		return key;
	}

	private static int counter(byte[] ksn) {
		return (ksn[7] & 0x1F) << 16 | (ksn[8] & 0xFF) << 8 | ksn[9] & 0xFF;
	}

	/**
	 * ANSI X9.24-1: the current transaction key, from the initial key and the KSN's counter, with
	 * 0xFF XORed into byte {@code variant} of each half (7 for PIN, 6 for MAC).
	 */
	private Key dukpt(Key initial, int variant) throws GeneralSecurityException {
		if (initial.ksn == null) throw new Failure(DUKPT_NOT_INITED);
		byte[] key = initial.value.clone();
		byte[] reg = Arrays.copyOfRange(initial.ksn, 2, 10);
		int counter = counter(initial.ksn);
		reg[5] &= 0xE0;
		reg[6] = 0;
		reg[7] = 0;
		for (int bit = 1 << 20; bit > 0; bit >>= 1) {
			if ((counter & bit) == 0) continue;
			reg[5] |= bit >> 16;
			reg[6] |= bit >> 8;
			reg[7] |= bit;
			byte[] right = oneWay(key, reg);
			for (int i = 0; i < 16; i++) key[i] ^= i % 8 < 4 ? 0xC0 : 0;
			key = concat(oneWay(key, reg), right);
		}
		key[variant] ^= 0xFF;
		key[variant + 8] ^= 0xFF;
		Key derived = new Key();
		derived.cfg = initial.cfg;
		derived.value = key;
		return derived;
	}

	/**
	 * X9.24's non-reversible step: the register XOR the key's right half, DES-encrypted under its
	 * left half, XOR the right half.
	 */
	private static byte[] oneWay(byte[] key, byte[] reg) throws GeneralSecurityException {
		byte[] out = new byte[8];
		for (int i = 0; i < 8; i++) out[i] = (byte) (reg[i] ^ key[8 + i]);
		out = crypt('D', Arrays.copyOf(key, 8), true, false, null, out);
		for (int i = 0; i < 8; i++) out[i] ^= key[8 + i];
		return out;
	}

	private Key pinKey(PinEntryCfg cfg) throws GeneralSecurityException {
		Key key = key(cfg.mPinKey);
		int mode = cfg.mPinEntryWorkMode;
		return mode == 1 || mode == 7 ? dukpt(key, 7) : key;
	}

	/**
	 * ISO 9564-1 format 0: 0, the PIN's length, the PIN and F padding, XOR 0000 and the card
	 * number's twelve digits before the check digit, encrypted under the PIN key.
	 */
	private byte[] pinBlock(PinEntryCfg cfg, String pinDigits) throws GeneralSecurityException {
		if (cfg.mPinBlockFormat != 0) throw new Failure(UNSUPPORTED);
		if (!pinDigits.matches("[0-9]{4,12}") || cfg.mCardNo == null || cfg.mCardNo.length != 8) {
			throw new Failure(INVALID_ARGUMENT);
		}
		byte[] block = HexFormat.of().parseHex(("0" + Integer.toHexString(pinDigits.length()) + pinDigits
				+ "FFFFFFFFFFFFFF").substring(0, 16));
		byte[] pan = HexFormat.of().parseHex("0000" + HexFormat.of().formatHex(cfg.mCardNo).substring(3, 15));
		for (int i = 0; i < 8; i++) block[i] ^= pan[i];
		Key key = pinKey(cfg);
		if ("DT".indexOf(key.cfg.mKeyAlgorithm) < 0) throw new Failure(UNSUPPORTED);
		return crypt(key, true, false, null, block);
	}

	private static byte[] nibbleChars(byte[] block) {
		byte[] chars = new byte[block.length * 2];
		for (int i = 0; i < chars.length; i++) chars[i] = (byte) ('0' + (block[i / 2] >> (i % 2 == 0 ? 4 : 0) & 0xF));
		return chars;
	}

	private boolean allowed(int len) {
		for (byte b : entry.mPinLenLimit) {
			if (b == len) return true;
		}
		return false;
	}

	private int maxLength() {
		int max = 0;
		for (byte b : entry.mPinLenLimit) max = Math.max(max, b);
		return max;
	}

	private void post(int state, int count, byte[] block, int keyCode) {
		PinEntryEventListener listener = entryListener;
		PinEntryEvent event = new PinEntryEvent();
		event.mState = state;
		event.mPinNumInputed = count;
		event.mPinBlock = block;
		event.mKeyCode = keyCode;
		handler.post(() -> listener.onPinEntryEvent(event));
	}

	private void endEntry(int state, int keyCode) {
		endEntry(state, keyCode, null);
	}

	private void endEntry(int state, int keyCode, byte[] block) {
		post(state, pin.length(), block, keyCode);
		stopEntry();
	}

	private void stopEntry() {
		handler.removeCallbacks(keyTimeout);
		handler.removeCallbacks(entryTimeout);
		entry = null;
		pin.setLength(0);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
