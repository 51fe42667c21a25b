/*
 * Binds static native bitmap helpers in eptand_jni, which is loaded once when the class
 * initializes; each helper returns an int and writes its output into a BytesBuffer.
 */
package com.landicorp.android.eptapi.utils;

public final class BmpUtil {

    static {
        System.loadLibrary("eptand_jni");
    }

    private BmpUtil(){}

    public static native int concatBmp(byte[] left, byte[] right, int direction, BytesBuffer bb);

    public static native int binarizeBmpFile(byte[] data, BytesBuffer bb);

    public static native int convertPixel2RGB(int[] pixel, int width, int height, BytesBuffer bb);


}
