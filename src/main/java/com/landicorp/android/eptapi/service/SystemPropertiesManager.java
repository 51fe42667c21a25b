package com.landicorp.android.eptapi.service;

import android.os.SystemProperties;

/**
 * Reads Android system properties through android.os.SystemProperties.
 */
public class SystemPropertiesManager {
	/**
	 * @return the system property, or def when it is unset
	 */
	public static String getProperty(String key, String def) {
		return SystemProperties.get(key, def);
	}
}
