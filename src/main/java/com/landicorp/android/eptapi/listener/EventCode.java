/*
 * Turns the event ids that the device service sends into readable names for logs. Any id it does
 * not know comes back in hex form.
 */
package com.landicorp.android.eptapi.listener;

/**
 * Names of the event ids that the device service sends, for logs.
 */
public final class EventCode {
	/**
	 * Only a holder of the static lookup, so no instances are made.
	 */
	private EventCode() {
	}

	public static String getDescription(int eventId) {
		switch (eventId) {
			case 0: return "MIFARE";
			case 0x201: return "PRINTER";
			case 0x301: return "RF_SEARCH_CARD";
			case 0x302: return "RF_ACTIVATE_CARD";
			case 0x303: return "RF_CPU_EXCHANGE_APDU";
			case 0x305: return "RF_SEARCH_CARD_EX";
			case 0x307: return "RF_IOCTL";
			case 0x401: return "INSERTCARD_SEARCH_CARD";
			case 0x402: return "INSERTCARD_CPU_EXCHANGE_APDU";
			case 0x403: return "INSERTCARD_POWER_UP";
			case 0x501: return "SCANNER";
			case 0x601: return "EMV_QPBOC";
			case 0x602: return "EMV_PROCESS";
			case 0x603: return "EMVL2";
			case 0x701: return "IDCARD";
			case 0x801: return "NFC";
			case 0xA03: return "FELICA";
			// An unlisted id such as 0x604 comes back as "0x604".
			default: return "0x" + Integer.toHexString(eventId);
		}
	}
}
