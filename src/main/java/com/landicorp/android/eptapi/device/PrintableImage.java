/*
 * Reads an uncompressed 1-bit BMP from a stream and repacks it into bytes that each hold 8
 * vertically stacked pixels of one column. loadImage checks the headers, copies the rows top-down
 * into a buffer whose height is rounded up to a multiple of 8, and makes set bits and zero padding
 * consistent whatever the palette order. It then calls transformImageData to build the column
 * bytes. Both create methods load immediately and close the stream; on any rejected or failed
 * read, getImageData returns null.
 */
package com.landicorp.android.eptapi.device;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.utils.IOUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class PrintableImage {
	static final Logger logger = Logger.getLogger(PrintableImage.class);

	/**
	 * Read once by loadImage and closed in its finally block, so an instance cannot reload.
	 */
	private InputStream imageInputStream;
	/**
	 * Stays null whenever loadImage returns early or catches an IOException, although width and
	 * height may already be set.
	 */
	private byte[] imageData;
	private int h;
	private int w;
	private int bitCount;

	private PrintableImage(InputStream imageInputStream) {
		this.imageInputStream = imageInputStream;
	}

	public static PrintableImage create(String imagePath)
			throws FileNotFoundException {
		PrintableImage result = new PrintableImage(new BufferedInputStream(
				new FileInputStream(imagePath)));
		result.loadImage();
		return result;
	}

	public static PrintableImage create(InputStream imageStream) {
		PrintableImage result = new PrintableImage(
				imageStream instanceof BufferedInputStream ? imageStream
						: new BufferedInputStream(imageStream));
		result.loadImage();
		return result;
	}

	public byte[] getImageData() {
		return this.imageData;
	}

	public int getHeight() {
		return this.h;
	}

	public int getWidth() {
		return this.w;
	}

	private void loadImage() {
		if (imageInputStream == null) {
			logger.error("imageInputStream is null");
			return;
		}
		try {
			// The 14-byte BMP file header; only its first two bytes, the "BM" signature, are
			// checked.
			int len = 14;
			byte[] info = new byte[len];
			imageInputStream.read(info, 0, len);
			if (!"BM".equals(new String(info, 0, 2, "GBK"))) {
				logger.error("load image not bitmap");
				return;
			}
			// The 40-byte info header is little-endian: width at 4, height at 8, bit count at 14,
			// compression at 16.
			int infoLen = 40;
			byte[] detail = new byte[infoLen];
			imageInputStream.read(detail, 0, infoLen);
			this.w = getInt(detail, 4);
			this.h = getInt(detail, 8);
			// Rounds the height up to a whole band of 8 rows: a height of 20 gives 24.
			int outPutHeight = (getHeight() + 7) / 8 * 8;
			int compression = getInt(detail, 16);
			if (compression != 0) {
				logger.error("load image (compress != 0)");
				return;
			}
			this.bitCount = getShort(detail, 14);
			if (bitCount > 1) {
				logger.error("load image (bitCount > 1)");
				return;
			}
			if (bitCount < 1 || getWidth() <= 0 || getHeight() <= 0) {
				logger.error("load image (invalid bitmap size)");
				return;
			}
			// Computed in long so that sizes which would overflow int are rejected before any
			// array is allocated.
			long paddedHeight = ((long) getHeight() + 7) / 8 * 8;
			long paddedLineSize = ((long) getWidth() * bitCount + 31) / 32 * 4;
			if (paddedLineSize * paddedHeight > Integer.MAX_VALUE
					|| paddedHeight * getWidth() > Integer.MAX_VALUE) {
				logger.error("load image (bitmap too large)");
				return;
			}
			// Rows are padded to 4 bytes: a width of 100 gives (100 + 31) / 32 * 4 = 16 bytes.
			int lineSize = (getWidth() * bitCount + 31) / 32 * 4;
			int pos = lineSize * getHeight();
			int size = lineSize * outPutHeight;
			byte[] bitmapData = new byte[size];
			// Reads the 8-byte two-entry palette into the start of the buffer; it is overwritten
			// by the fill and the row copies that follow.
			imageInputStream.read(bitmapData, 0, 8);
			boolean colorRev = bitmapData[0] != -1;
			// Filling with the complement of the first palette byte leaves the padding rows zero
			// after the optional inversion. For example, first byte 0x00 gives fill 0xFF, which
			// reverseImageColor turns back into 0x00.
			Arrays.fill(bitmapData, (byte) ~bitmapData[0]);
			int start = 0;
			byte[] temp = new byte[lineSize];
			// bitmap rows are stored bottom-up, copy them in top-down order
			for (int i = 0; i < getHeight(); i++) {
				imageInputStream.read(temp, 0, lineSize);
				// File row i lands i + 1 rows above pos. With a height of 3, row 0 goes to offset
				// 2 * lineSize and row 2 to 0, while the padding rows after pos keep the fill.
				start = pos - (i + 1) * lineSize;
				System.arraycopy(temp, 0, bitmapData, start, lineSize);
			}
			if (colorRev)
				reverseImageColor(bitmapData);
			// With a width of 100 and a height of 20 this requests 100 * 24 = 2400 bytes.
			imageData = new byte[calcImageDataSize(w * h, w)];
			transformImageData(imageData, bitmapData, h, w);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(imageInputStream);
		}
	}

	/**
	 * Dividing the pixel count (w*h) by the pitch (w) gives the height.
	 */
	private int calcImageDataSize(int pixelCount, int bitmapPitch) {
		// A pitch that does not divide the pixel count only logs a warning; the integer division
		// below still runs.
		if (pixelCount % bitmapPitch != 0)
			logger.warn("the bitmap is error!!");

		int bitmapHeight = pixelCount / bitmapPitch;
		// Rounds the height up to a multiple of 8. Pixel count 2000 with pitch 100 gives height 20
		// and remainder 4, so 24 * 100 = 2400 is returned.
		int height_remain = bitmapHeight % 8;
		if (height_remain == 0) {
			return pixelCount;
		} else {
			int tmpheight = bitmapHeight + (8 - height_remain);

			return tmpheight * bitmapPitch;

		}

	}

	private void reverseImageColor(byte[] data) {
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) ~data[i];
		}

	}

	private int transformImageData(byte[] dst, byte[] src, int h, int w) {
		logger.debug("imageData len = " + dst.length);
		logger.debug("bmpData len = "+src.length);
		logger.debug("height["+h+"] width["+w+"]");
		int figureElementHeight = 0;
		int offset = 0;
		int i = 0;
		int j = 0;
		int k = 0;
		int m = 0;
		int verticality = 0; /* bitmap height (垂直方向上点数) */
		int pitch = 0; /* 垂直方向上的图元行数 */
		int real_len = 0; /* 实际宽度（4个字节对齐） */

		verticality = h;
		/* 垂直方向扫描时一次点阵元素高度，一次为８ */
		figureElementHeight = 8;
		pitch = (verticality + 7) / figureElementHeight;
		// Same row stride as lineSize in loadImage, which holds because only a bit count of 1
		// reaches this method.
		real_len = (w + 31) / 32 * 4;

		offset = 0;
		// For a height of 20 this is 4, and 0xff >> 4 = 0x0f keeps the 4 real rows of the last
		// band.
		int rec = figureElementHeight - verticality
				% figureElementHeight;
		/* 转换 */
		for (k = 0; k < pitch; k++) {
			for (j = 0; j < w; j++) {
				// Row i of band k sets bit m, so the band's top row is the least significant bit
				// of each output byte.
				for (i = 0, m = 0; i < figureElementHeight; i++, m++) { /* 8 bits */
					/* 抽取第j bit */
					byte by = src[k * figureElementHeight * real_len
							+ i * real_len + j / 8];
					// Pixel j sits in byte j / 8 at bit 7 - j % 8, most significant first: pixel 9
					// is mask 0x40 in byte 1.
					if ((by & (0x80 >> (j % 8))) != 0) {

						dst[offset] |= 0x01 << m;
					}

				}

				offset++;
			}

		}

		/* 填补未满足一个图元的bit位 */
		for (i = 0; i < w; i++) {
			// Only runs when the height is not a multiple of 8; it clears the bits that came from
			// padding rows in the last band.
			if ((verticality % figureElementHeight) != 0)
				dst[(verticality / figureElementHeight) * w + i] &= 0xff >> rec;
		}

		// Always returns 0, and loadImage ignores the result.
		return 0;

	}

	/**
	 * Little-endian: bytes 0x64, 0, 0, 0 at begin yield 100.
	 */
	private int getInt(byte[] four, int begin) {
		return (0xff & four[begin + 3]) << 24 | (0xff & four[begin + 2]) << 16
				| (0xff & four[begin + 1]) << 8 | (0xff & four[begin]);
	}

	/**
	 * Little-endian 16-bit read: bytes 0x01, 0x00 yield 1.
	 */
	private int getShort(byte[] four, int begin) {
		return (0xff & four[begin + 1]) << 8 | (0xff & four[begin]);
	}
}
