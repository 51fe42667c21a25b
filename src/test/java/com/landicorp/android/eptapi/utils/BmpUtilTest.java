/*
 * Builds a 3×2 colour bitmap from ARGB pixels, joins it with a 2×3 one-bit bitmap side by side and
 * then stacked, and binarizes the stacked result, reading each stage back through ImageIO. One
 * BytesBuffer carries every result: each BmpUtil call refills it, so each bb.getData() reads the
 * latest output.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BmpUtilTest {
	private static final int RED = 0xFFFF0000, YELLOW = 0xFFFFFF00, BLUE = 0xFF0000FF;
	private static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000;

	@Test
	public void pixelsConcatAndBinarize() throws IOException {
		BytesBuffer bb = new BytesBuffer();
		// Pixels are row-major with width 3: row 0 is red, yellow, blue and row 1 is red, blue,
		// blue, so (1,0) is yellow and (0,1) is red.
		assertEquals(0, BmpUtil.convertPixel2RGB(new int[] {RED, YELLOW, BLUE, RED, BLUE, BLUE}, 3, 2, bb));
		byte[] left = bb.getData();
		BufferedImage img = read(left);
		assertEquals(YELLOW, img.getRGB(1, 0));
		assertEquals(RED, img.getRGB(0, 1));

		BufferedImage mono = new BufferedImage(2, 3, BufferedImage.TYPE_BYTE_BINARY);
		for (int i = 0; i < 6; i++) mono.setRGB(i % 2, i / 2, i == 5 ? BLACK : WHITE);
		ByteArrayOutputStream right = new ByteArrayOutputStream();
		ImageIO.write(mono, "bmp", right);
		// Mode 0 places the images side by side: width 3+2=5, height max(2,3)=3, and the shorter
		// left image leaves (0,2) white.
		assertEquals(0, BmpUtil.concatBmp(left, right.toByteArray(), 0, bb));
		img = read(bb.getData());
		assertEquals(5, img.getWidth());
		assertEquals(3, img.getHeight());
		assertEquals(BLUE, img.getRGB(2, 1));
		assertEquals(WHITE, img.getRGB(3, 0));
		assertEquals(BLACK, img.getRGB(4, 2));
		assertEquals(WHITE, img.getRGB(0, 2));
		// Mode 1 stacks them: width max(3,2)=3, height 2+3=5, so the right image's black pixel at
		// (1,2) lands at (1,4).
		assertEquals(0, BmpUtil.concatBmp(left, right.toByteArray(), 1, bb));
		img = read(bb.getData());
		assertEquals(3, img.getWidth());
		assertEquals(5, img.getHeight());
		assertEquals(BLACK, img.getRGB(1, 4));
		assertEquals(WHITE, img.getRGB(2, 4));

		assertEquals(0, BmpUtil.binarizeBmpFile(bb.getData(), bb));
		assertEquals(1, bb.getData()[28]); // bits a pixel
		img = read(bb.getData());
		assertEquals(BLACK, img.getRGB(0, 0)); // red is dark
		assertEquals(WHITE, img.getRGB(1, 0)); // yellow is light
		assertEquals(BLACK, img.getRGB(1, 4));
		assertEquals(WHITE, img.getRGB(2, 4));
	}

	static BufferedImage read(byte[] bmp) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(bmp));
	}
}
