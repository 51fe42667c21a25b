package com.landicorp.android.eptapi.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {
	/**
	 * Closes the object, ignoring null and any IOException.
	 */
	public static void closeQuietly(Closeable closeable) {
		if (closeable == null) return;
		try {
			// Only IOException is swallowed; a RuntimeException from close still propagates.
			closeable.close();
		} catch (IOException e) {
			// ignored
		}
	}
}
