package com.landicorp.android.eptapi.utils;

/**
 * A 1-D barcode (Code 128) that is drawn on the terminal as a BMP image.
 */
public class OdCode {
	/**
	 * Passed to IODCode, so the bars are centred in the expected size.
	 */
	private static final int ALIGN_CENTER = 1;
	private final String content;

	/**
	 * @param content the text the barcode holds
	 */
	public OdCode(String content) {
		this.content = content;
	}

	/**
	 * Draws the barcode into a BMP file, centred in the expected size.
	 *
	 * @param codeWidth      the width of the narrowest bar, in dots
	 * @param expectedWidth  the image width
	 * @param expectedHeight the image height
	 * @return true on success
	 */
	public boolean covertToBmpFile(String path, int codeWidth, int expectedWidth, int expectedHeight) {
		// A status of 0 means success; any other value gives false.
		return new IODCode().create1DCodeWithExpectedWHFile(content, codeWidth, expectedWidth,
				expectedHeight, ALIGN_CENTER, path) == 0;
	}
}
