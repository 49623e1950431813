package android.talmeria.arqII.api;

/**
 * Progress and result of a PIN entry that reports by notices.
 */
public interface onPinProcessListener {
	/**
	 * @param count the count of digits typed so far
	 */
	void onPinInputReturn(int count);

	void onGetPinData(byte[] pin);

	void onError(onPinListener.ERR_STATE state, String errorMessage);
}
