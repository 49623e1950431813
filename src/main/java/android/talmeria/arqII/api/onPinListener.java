package android.talmeria.arqII.api;

/**
 * Result of a PIN entry on the terminal's keypad.
 */
public interface onPinListener {
	public enum ERR_STATE {
		STATE_PIN_BYPASS,
		STATE_PIN_QUIT,
		STATE_PIN_TIMEOUT,
		STATE_PIN_FAIL
	}

	void onError(ERR_STATE state, String errorMessage, int errcode);

	void onGetPinData(byte[] pin);
}
