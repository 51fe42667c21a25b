package com.landicorp.android.eptapi.emv.data;

import com.landicorp.android.eptapi.utils.CStruct;

/**
 * A CA public key for the GM (SM2) algorithm, named by its RID and index.
 */
public class GMPublicKeyInfo extends CStruct {
	private byte[] rid = new byte[5];
	private byte index;
	/** Hash algorithm indicator (SM3: 0x07) */
	private byte hashAlgorithm;
	/** Public key algorithm indicator (SM2: 0x04) */
	private byte pkAlgorithm;
	/** Elliptic curve parameter index */
	private byte paramIndex;
	/** Expiry date, YYYYMMDD in BCD */
	private byte[] expDate = new byte[4];
	/**
	 * Holds the key's length; a full X then Y point is 64 bytes.
	 */
	private byte pubKeyLen;
	/** The public key point, X then Y */
	private byte[] pubKey = new byte[64];

	@Override
	protected String[] getDeclaredMemberNames() {
		return new String[] {
				"rid", "index", "hashAlgorithm", "pkAlgorithm", "paramIndex",
				"expDate", "pubKeyLen", "pubKey"
		};
	}

	public void setRid(byte[] rid) {
		setBytes(this.rid, rid);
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
	public void setParamIndex(int paramIndex) {
		this.paramIndex = (byte) paramIndex;
	}
	public void setExpDate(byte[] expDate) {
		setBytes(this.expDate, expDate);
	}
	public void setPubKey(byte[] pubKey) {
		setBytes(this.pubKey, null);
		setBytes(this.pubKey, pubKey);
		// pubKey must not be null; a key longer than 64 bytes is cut to 64 and pubKeyLen says 64.
		this.pubKeyLen = (byte) Math.min(pubKey.length, this.pubKey.length);
	}
}
