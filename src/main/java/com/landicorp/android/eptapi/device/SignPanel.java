package com.landicorp.android.eptapi.device;

/**
 * A device this library version offers no calls for; it keeps no per-package instances.
 */
public class SignPanel {
	/**
	 * Called through reflection by ClientInfo.clear() when a package logs out.
	 */
	private static void removeInstance(String packageName) {
	}
}
