package com.landicorp.android.eptapi.utils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * A QR code that the printer prints as an image.
 */
public class QrCode {
	private final String content;

	/**
	 * @param content the text the code holds
	 */
	public QrCode(String content) {
		this.content = content;
	}

	/**
	 * Writes the code as a square 1-bit BMP (palette white, black) of the given side.
	 *
	 * @return false when the code can't be made or written
	 */
	public boolean convertToImage(String path, int height) {
		BitMatrix matrix;
		try {
			// The matrix can differ from the requested side, so its real size is read back below.
			matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, height, height,
					Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
		} catch (WriterException | IllegalArgumentException e) {
			e.printStackTrace();
			return false;
		}
		int w = matrix.getWidth();
		int h = matrix.getHeight();
		// Each BMP row is padded to a multiple of 4 bytes. Width 33 needs 5 bytes and is stored as
		// 8.
		int lineSize = (w + 31) / 32 * 4;
		// A 14-byte file header, a 40-byte info header and two 4-byte palette entries: pixels
		// start at byte 62.
		int offset = 14 + 40 + 8;
		// The new array is zero-filled, which leaves unset header fields, palette entry 1 and all
		// unset pixels at 0.
		byte[] bmp = new byte[offset + lineSize * h];
		bmp[0] = 'B';
		bmp[1] = 'M';
		putInt(bmp, 2, bmp.length);
		putInt(bmp, 10, offset);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, w);
		putInt(bmp, 22, h);
		bmp[26] = 1; // planes
		bmp[28] = 1; // bits per pixel
		putInt(bmp, 34, lineSize * h);
		putInt(bmp, 46, 2); // colours used
		putInt(bmp, 54, 0x00FFFFFF); // entry 0: white
		// entry 1 stays black; rows are stored bottom-up, the leftmost pixel in the high bit
		for (int y = 0; y < h; ++y) {
			// Rows are written bottom-up because the header gives a positive height.
			int row = offset + (h - 1 - y) * lineSize;
			for (int x = 0; x < w; ++x) {
				// x / 8 picks the byte and 0x80 >> (x % 8) picks the bit. For x = 9, that is 0x40
				// in the row's second byte.
				if (matrix.get(x, y)) bmp[row + x / 8] |= 0x80 >> (x % 8);
			}
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			out.write(bmp);
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

	private static void putInt(byte[] data, int offset, int value) {
		// Little-endian, as BMP requires: 62 is written as 3E 00 00 00.
		for (int i = 0; i < 4; ++i) data[offset + i] = (byte) (value >> (8 * i));
	}
}
