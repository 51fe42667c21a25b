package com.landicorp.android.eptapi.utils;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A list of BER-TLV data objects, in the order they were added.
 */
public class TLVList {
	private final List<TLV> items = new ArrayList<TLV>();

	public TLVList add(TLV tlv) {
		items.add(tlv);
		return this;
	}

	/**
	 * @return the items one after another, each as its tag bytes, its BER length (one byte below
	 * 128, else 0x81 or 0x82 and the length's bytes) and its value
	 */
	public byte[] toBinary() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (TLV tlv : items) {
			byte[] tag = BytesUtil.hexString2Bytes(tlv.getTag());
			// A null value counts as empty: tag, then length 00.
			byte[] value = tlv.getBytesValue() == null ? new byte[0] : tlv.getBytesValue();
			out.write(tag, 0, tag.length);
			// 300 bytes gives 82 01 2C; 200 gives 81 C8; 127 gives 7F.
			if (value.length > 0xFF) {
				out.write(0x82);
				out.write(value.length >> 8);
			} else if (value.length > 0x7F) {
				out.write(0x81);
			}
			// write(int) keeps only the low byte, so this emits the length's last byte in all
			// three forms.
			out.write(value.length);
			out.write(value, 0, value.length);
		}
		return out.toByteArray();
	}
}
