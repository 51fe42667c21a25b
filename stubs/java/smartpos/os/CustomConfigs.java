package smartpos.os;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for the terminal firmware's configuration API, which CustomConfigsUtil reaches through
 * reflection. It keeps everything in memory: the module configurations, the read-only key file and
 * the TA data are what the run puts in the public maps. It has no getAttackStateFromTA, like a
 * firmware without that function.
 */
public class CustomConfigs {
	/** module name to its configuration */
	public static final Map<String, String> SYSCFG = new HashMap<>();
	/** the read-only configuration file */
	public static final Map<String, String> READONLY = new HashMap<>();
	/** TA fields by "taName/key" */
	public static final Map<String, byte[]> TA = new HashMap<>();
	public static int deviceMode;
	private static final Map<String, String> custom = new HashMap<>();
	private static final Map<String, byte[]> files = new HashMap<>();

	public static String getSyscfgBase(String name) {
		return SYSCFG.get(name);
	}

	public static boolean checkSyscfgModule(String name) {
		return SYSCFG.containsKey(name);
	}

	public static String getKeyvalue(String key) {
		return READONLY.get(key);
	}

	public static String loadKeyvalue(String key) {
		return custom.get(key);
	}

	/**
	 * A null value deletes the key.
	 */
	public static void setKeyvalue(String key, String value) {
		if (value == null) custom.remove(key);
		else custom.put(key, value);
	}

	public static byte[] loadFile(String key) {
		return files.get(key);
	}

	public static void writeFile(String key, byte[] data) {
		files.put(key, data.clone());
	}

	public static byte[] getTAData(String taName, String key) {
		return TA.get(taName + "/" + key);
	}

	public static int getDeviceModeFromTA() {
		return deviceMode;
	}
}
