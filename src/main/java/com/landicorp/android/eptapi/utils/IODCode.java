/*
 * Binds native eptand_jni methods that build 1D barcodes from data, each returning an int and
 * writing its output to a BytesBuffer or a file path.
 */
package com.landicorp.android.eptapi.utils;

class IODCode {

	static {
		System.loadLibrary("eptand_jni");
	}

	public native int create1DCode(String data, int type, BytesBuffer bb);

	public native int create1DCodeWithExpectedWHFile(String data, int barcodePrintMode, int width,
			int height, int alignment, String filePath);
	public native int create1DCodeWithExpectedWHBuff(BytesBuffer bb, int barcodePrintMode, int width,
			int height, int alignment, String data);
}
