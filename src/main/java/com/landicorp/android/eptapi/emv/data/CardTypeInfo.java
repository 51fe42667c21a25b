package com.landicorp.android.eptapi.emv.data;

/**
 * The card that an EMV operation works on: the card's protocol, its card type and the name of
 * the reader device that holds it.
 */
public class CardTypeInfo {
	/**
	 * Plain fields, not a CStruct; set at construction and never changed here.
	 */
	private int protocol;
	private int cardType;
	private String deviceName;

	/**
	 * @param deviceName the reader's name, or null to leave it out of the request
	 */
	public CardTypeInfo(int protocol, int cardType, String deviceName) {
		this.protocol = protocol;
		this.cardType = cardType;
		this.deviceName = deviceName;
	}

	public int getProtocol() {
		return protocol;
	}
	public int getCardType() {
		return cardType;
	}
	public String getDeviceName() {
		return deviceName;
	}
}
