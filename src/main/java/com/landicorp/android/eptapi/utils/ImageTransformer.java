package com.landicorp.android.eptapi.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns images into monochrome BMPs for the printer.
 */
public class ImageTransformer {
	/**
	 * @param bmpData a BMP file's bytes
	 * @return the 1-bit BMP, or null when it can't be converted
	 */
	public static ByteArrayOutputStream convert1BitBmp(byte[] bmpData) {
		if (bmpData == null) return null;
		BytesBuffer bb = new BytesBuffer();
		// A non-zero status and missing output both count as failure.
		if (BmpUtil.binarizeBmpFile(bmpData, bb) != 0 || bb.getData() == null) return null;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bb.getData(), 0, bb.getData().length);
		return out;
	}

	public static ByteArrayOutputStream convert1BitBmp(InputStream bmpStream) {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		try {
			// Reads until read returns 0 or less.
			for (int n; (n = bmpStream.read(buf)) > 0; ) in.write(buf, 0, n);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// The stream is closed on every path, including errors, so callers must not reuse it.
			IOUtils.closeQuietly(bmpStream);
		}
		return convert1BitBmp(in.toByteArray());
	}
}
