/*
 * Carries one RSA CA public key as CStruct fields, named by its RID and index. The modulus and
 * exponent sit in fixed buffers whose lengths the setters compute. The getters trim each buffer
 * back to that length, so callers see only the bytes that were set.
 */
package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.android.eptapi.utils.BytesUtil;
import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A CA public key (RSA), named by its RID and index.
 */
public class PublicKeyInfo extends CStruct {
	private byte[] rid = new byte[5];
	private byte index;
	private byte hashAlgorithm;
	private byte pkAlgorithm;
	private int modLen;
	private byte[] modulus = new byte[EMVL2.MAX_MODULUS_LEN];
	private byte expLen;
	private byte[] exponent = new byte[3];
	/** Expiry date, YYYYMMDD in BCD */
	private byte[] expDate = new byte[4];
	/** Check sum (SHA-1) over RID, index, modulus and exponent */
	private byte[] hash = new byte[20];

	/**
	 * Names the ten fields, in order, that CStruct handles; a new field needs an entry here too.
	 */
	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {
				"rid", "index", "hashAlgorithm", "pkAlgorithm",
				"modLen", "modulus",
				"expLen", "exponent",
				"expDate", "hash"
		};
	}

	public byte[] getRid() {
		// Returns a clone, so changing the result leaves the stored RID as it was.
		return rid.clone();
	}
	public void setRid(byte[] rid) {
		setBytes(this.rid, rid);
	}
	public int getIndex() {
		return index & 0xff;
	}
	public void setIndex(int index) {
		this.index = (byte) index;
	}
	public void setHashAlgorithm(int hashAlgorithm) {
		this.hashAlgorithm = (byte) hashAlgorithm;
	}
	public void setPkAlgorithm(int pkAlgorithm) {
		this.pkAlgorithm = (byte) pkAlgorithm;
	}
	public int getModLen() {
		return modLen;
	}
	public byte[] getModulus() {
		// modLen is an int, unlike the byte lengths here, so a modulus longer than 255 bytes keeps
		// its true length instead of wrapping.
		return BytesUtil.subBytes(modulus, 0, Math.min(modLen, modulus.length));
	}
	public void setModulus(byte[] modulus) {
		setBytes(this.modulus, null);
		setBytes(this.modulus, modulus);
		this.modLen = Math.min(modulus.length, this.modulus.length);
	}
	public byte getExpLen() {
		return expLen;
	}
	public byte[] getExponent() {
		return BytesUtil.subBytes(exponent, 0, Math.min(expLen & 0xff, exponent.length));
	}
	public void setExponent(byte[] exponent) {
		setBytes(this.exponent, null);
		setBytes(this.exponent, exponent);
		// expLen is capped at 3: an exponent of 01 00 01 gives 3, and getExponent returns those 3
		// bytes.
		this.expLen = (byte) Math.min(exponent.length, this.exponent.length);
	}
	public void setExpDate(byte[] expDate) {
		setBytes(this.expDate, expDate);
	}
	public void setHash(byte[] hash) {
		setBytes(this.hash, hash);
	}
}
