package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.oned.Code128Reader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OdCodeTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void barcodeCentredInExpectedSize() throws Exception {
		File file = new File(dir.getRoot(), "code.bmp");
		assertTrue(new OdCode("Ab-12").covertToBmpFile(file.getPath(), 2, 300, 40));
		BufferedImage img = BmpUtilTest.read(Files.readAllBytes(file.toPath()));
		assertEquals(300, img.getWidth());
		assertEquals(40, img.getHeight());
		assertEquals("Ab-12", decode(img));
		int left = 0, right = 0;
		while (img.getRGB(left, 20) == -1) left++;
		while (img.getRGB(299 - right, 20) == -1) right++;
		// 5 data symbols with start and check: 7 * 11 + 13 = 90 modules of 2 dots
		assertEquals(300 - 180, left + right);
		assertEquals(left, right);
	}

	private static String decode(BufferedImage img) throws Exception {
		int w = img.getWidth(), h = img.getHeight();
		int[] px = img.getRGB(0, 0, w, h, null, 0, w);
		return new Code128Reader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
	}
}
