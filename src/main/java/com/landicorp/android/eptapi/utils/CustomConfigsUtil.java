package com.landicorp.android.eptapi.utils;

import java.lang.reflect.Method;

/**
 * System configuration parameter management, Provides defined file reading interface<br>
 * Delegates by reflection to {@code smartpos.os.CustomConfigs}
 */
public class CustomConfigsUtil {

	/**
	 * Name and value length limits for configuration entries; CC_MAX_KEY_LEN and CC_MAX_VALUE_LEN
	 * are the 127 and 65534 byte limits documented on setKeyvalue.
	 */
	public static final int SYSCFG_MAX_NAME_LEN = 20;
	public static final int SYSCFG_MAX_VALUE_LEN = 35;
	public static final int CC_MAX_KEY_LEN = 127;
	public static final int CC_MAX_VALUE_LEN = 0xFFFE;

	/**
	 * Possible results of getDeviceModeFromTA, in the order its documentation lists them.
	 */
	public static final int DEVICE_MODE_MANU = 0;
	public static final int DEVICE_MODE_NORMAL = 1;
	public static final int DEVICE_MODE_REPAIR = 2;
	public static final int DEVICE_MODE_MOCKUP = 3;

	/**
	 * Gets the value of key in system configuration in categories, e.g:
	 * read all device configurations of the CodeScan module.
	 * 
	 * @param name
	 *            : module name
	 * @return the value of key
	 */
	public String getSyscfgBase(String name) {
		// Every method here resolves CustomConfigs again on each call and invokes a static method,
		// hence the null receiver. Only a missing method yields the "not supported" message. A
		// missing class, or an exception thrown by the target, arrives wrapped in a plain
		// RuntimeException.
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			Class<?> reflectClass = cl.loadClass("smartpos.os.CustomConfigs");
			Class<?>[] PARAM_TYPES = new Class<?>[] { String.class };
			Method method = reflectClass.getMethod("getSyscfgBase", PARAM_TYPES);
			method.setAccessible(true);
			return (String) method.invoke(null, name);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("The system does not support this function");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * System configuration check
	 * 
	 * @param name
	 *            : module name
	 * @return true if the key value is existed in the category; false - the key
	 *         value is NOT existed in the category
	 */
	public boolean checkSyscfgModule(String name) {
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			Class<?> reflectClass = cl.loadClass("smartpos.os.CustomConfigs");
			Class<?>[] PARAM_TYPES = new Class<?>[] { String.class };
			Method method = reflectClass.getMethod("checkSyscfgModule", PARAM_TYPES);
			method.setAccessible(true);
			// A null result would throw NullPointerException on unboxing, which the generic catch
			// rethrows as RuntimeException.
			return (Boolean) method.invoke(null, name);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("The system does not support this function");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets the value of the key in the read-only system configuration file
	 * 
	 * @param key
	 *            : text key
	 * @return the value of this key
	 */
	public String getKeyvalue(String key) {
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			Class<?> reflectClass = cl.loadClass("smartpos.os.CustomConfigs");
			Class<?>[] PARAM_TYPES = new Class<?>[] { String.class };
			Method method = reflectClass.getMethod("getKeyvalue", PARAM_TYPES);
			method.setAccessible(true);
			return (String) method.invoke(null, key);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("The system does not support this function");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the value of key from system configuration file.(custom)
	 * 
	 * @param key
	 *            : text key
	 * @return the value of the key
	 */
	public String loadKeyvalue(String key) {
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			Class<?> reflectClass = cl.loadClass("smartpos.os.CustomConfigs");
			Class<?>[] PARAM_TYPES = new Class<?>[] { String.class };
			Method method = reflectClass.getMethod("loadKeyvalue", PARAM_TYPES);
			method.setAccessible(true);
			return (String) method.invoke(null, key);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("The system does not support this function");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Modifies the value of the key in the system configuration file.(custom)
	 * 
	 * @param key
	 *            : text key Maximum Length: 127 Byte
	 * @param newValue
	 *            : new value ，When NULL deletes this key;Maximum length: 65534
	 *            Byte
	 */
	public void setKeyvalue(String key, String newValue) {
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			Class<?> reflectClass = cl.loadClass("smartpos.os.CustomConfigs");
			Class<?>[] PARAM_TYPES = new Class<?>[] { String.class, String.class };
			Method method = reflectClass.getMethod("setKeyvalue", PARAM_TYPES);
			method.setAccessible(true);
			// newValue is passed through unchanged, so null reaches the target, which the
			// documentation says deletes the key.
			method.invoke(null, key, newValue);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("The system does not support this function");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads file data from custom file
	 * 
	 * @param key
	 *            : file name Maximum Length: 127 Byte
	 * @return byte [] requested file data
	 */
	public byte[] loadFile(String key) {
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			Class<?> reflectClass = cl.loadClass("smartpos.os.CustomConfigs");
			Class<?>[] PARAM_TYPES = new Class<?>[] { String.class };
			Method method = reflectClass.getMethod("loadFile", PARAM_TYPES);
			method.setAccessible(true);
			return (byte[]) method.invoke(null, key);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("The system does not support this function");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Writes the data into the customized file.
	 * 
	 * @param key
	 *            : file name ,Maximum length: 127 Byte
	 * @param data
	 *            : file data
	 */
	public void writeFile(String key, byte[] data) {
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			Class<?> reflectClass = cl.loadClass("smartpos.os.CustomConfigs");
			Class<?>[] PARAM_TYPES = new Class<?>[] { String.class, byte[].class };
			Method method = reflectClass.getMethod("writeFile", PARAM_TYPES);
			method.setAccessible(true);
			method.invoke(null, key, data);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("The system does not support this function");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the value of key from TA file
	 * 
	 * @param taName
	 *            : TA name
	 * @param key
	 *            : field name
	 * @return data
	 */
	public byte[] getTAData(final String taName, final String key) {
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			Class<?> reflectClass = cl.loadClass("smartpos.os.CustomConfigs");
			Class<?>[] PARAM_TYPES = new Class<?>[] { String.class, String.class };
			Method method = reflectClass.getMethod("getTAData", PARAM_TYPES);
			method.setAccessible(true);
			return (byte[]) method.invoke(null, taName, key);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("The system does not support this function");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets the terminal mode by TA interface ,0--manufacturing mode,1--user mode, 2-
	 * repair mode,3--demonstration mode
	 */
	public int getDeviceModeFromTA() {
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			Class<?> reflectClass = cl.loadClass("smartpos.os.CustomConfigs");
			Class<?>[] PARAM_TYPES = new Class<?>[] {};
			Method method = reflectClass.getMethod("getDeviceModeFromTA", PARAM_TYPES);
			method.setAccessible(true);
			// Same unboxing rule as checkSyscfgModule: a null result ends up as a
			// RuntimeException.
			return (Integer) method.invoke(null);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("The system does not support this function");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Gets the device attack status by TA interface
	 */
	public int getAttackStateFromTA() {
		try {
			ClassLoader cl = this.getClass().getClassLoader();
			Class<?> reflectClass = cl.loadClass("smartpos.os.CustomConfigs");
			Class<?>[] PARAM_TYPES = new Class<?>[] {};
			Method method = reflectClass.getMethod("getAttackStateFromTA", PARAM_TYPES);
			method.setAccessible(true);
			return (Integer) method.invoke(null);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException("The system does not support this function");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
