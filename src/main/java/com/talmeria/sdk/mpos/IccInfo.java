package com.talmeria.sdk.mpos;

/**
 * This class is used to store PBOC parameters
 * 
 */
public class IccInfo {
	/**
	 * The getters return the stored arrays and strings without copying them. Fields are
	 * package-private and set within this package.
	 */
	public byte[] getPin() {
		return pin;
	}

	byte[] pin;// TAG PBOC

	public byte[] getTrack2() {
		return track2;
	}

	byte[] track2;// TAG PBOC

	public String getPan() {
		return pan;
	}

	public String getAppExpireDate() {
		return appExpireDate;
	}

	public String getCardExpireDate() {
		return cardExpireDate;
	}

	public String getCardSn() {
		return cardSn;
	}

	String pan;
	String appExpireDate;
	String cardExpireDate;
	String cardSn;
}
