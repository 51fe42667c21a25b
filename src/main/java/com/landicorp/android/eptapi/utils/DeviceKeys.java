package com.landicorp.android.eptapi.utils;

/**
 * Keys of the per-package device instance maps: the package name and the device name joined by a
 * separator that neither contains.
 */
public class DeviceKeys {
	private static final String SEPARATOR = "#";

	public static String createKey(String packageName, String deviceName) {
		return packageName + SEPARATOR + deviceName;
	}

	/**
	 * @return true when the key was created for exactly this package
	 */
	public static boolean matchPackageName(String key, String packageName) {
		// The separator in the prefix stops package "a.b" from matching keys made for "a.bc".
		return key.startsWith(packageName + SEPARATOR);
	}
}
