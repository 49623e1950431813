package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqPinLib;
import android.talmeria.arqII.api.onPinListener;

/**
 * This is a task of pin calculation.
 * 
 */
public class PinTask implements Runnable {
	WtCallback.WtPinCallback mListener;
	Handler mHandler;
	// COM API
	ArqPinLib mArqPinLib;
	// COM API param
	int apiMode = 0; // 0 soft encryption, 1 MPOS mode with random
	int algType = 0;
	String random;
	int ret;
	String password;
	String pan;
	byte[] out;

	/**
	 * Soft calculate pin
	 * 
	 * @param listener
	 *            Callback
	 * @param handler
	 *            Handler
	 * @param arqPinLib
	 *            The ARQ library instance
	 * @param pan
	 *            the card number
	 * @param password
	 *            the pin number of source data
	 */
	public PinTask(WtCallback.WtPinCallback listener, Handler handler,
			ArqPinLib arqPinLib, String pan, String password) {
		super();
		this.mListener = listener;
		this.mHandler = handler;
		this.mArqPinLib = arqPinLib;
		this.password = password;
		this.pan = pan;
		// The soft mode fixes the algorithm type at 1.
		this.algType = 1;
		this.apiMode = 0;
	}

	/**
	 * Calculate pin in MPOS mode
	 * 
	 * @param listener
	 *            Callback
	 * @param handler
	 *            Handler
	 * @param arqPinLib
	 *            The ARQ library instance
	 * @param algType
	 *            the algorithm type
	 * @param random
	 *            the random number of hex string
	 * @param pan
	 *            the card number
	 * @param password
	 *            the pin number of source data
	 */
	public PinTask(WtCallback.WtPinCallback listener, Handler handler,
			ArqPinLib arqPinLib, int algType, String random, String pan,
			String password) {
		super();
		this.mListener = listener;
		this.mHandler = handler;
		this.mArqPinLib = arqPinLib;
		this.password = password;
		this.pan = pan;
		this.algType = algType;
		this.random = random;
		this.apiMode = 1;
	}

	/**
	 * ARQ API and callback implementation
	 */
	@Override
	public void run() {
		synchronized (PinTask.class) {
			// 8-byte output buffer. On every Handler-posted result it is passed back, filled or
			// not.
			out = new byte[8];
			if (apiMode == 0) {
				ret = mArqPinLib.encryptPinData(algType, password, pan, out);
			
			} else if (apiMode == 1) {
				// Type 0x40 uses the same encryptPinData call as the soft mode, even in MPOS mode.
				if (algType == 0x40) {
					ret = mArqPinLib.encryptPinData(algType, password, pan, out);
				} else {
					byte[] tmp = utils.hexStr2HexByte(random);
					int len1 = 0;
					int len2 = 0;
					if (tmp != null) {
						len1 = tmp.length;
					}
					if (password != null) {
						len2 = password.length();
					}
					// Layout: [len1][random][len2][password]
					byte[] param = new byte[len1 + len2 + 2];
					// Both lengths are stored as single bytes, so each must be under 256. Example:
					// 8 random bytes and "123456" give a 16-byte param: 8, the 8 bytes, 6, then
					// the 6 characters.
					param[0] = (byte) len1;
					if (len1 != 0) {
						System.arraycopy(tmp, 0, param, 1, len1);
					}
					param[len1 + 1] = (byte) len2;
					if (len2 != 0) {
						// len2 counts characters but getBytes uses the platform charset. The copy
						// lines up only when each character is one byte, as digits are.
						System.arraycopy(password.getBytes(), 0, param,
								len1 + 2, len2);
					}
					// Fixed position 0,0 and length limit 6. Results come from the library's
					// listener, not the Handler, and this path returns before the post below.
					mArqPinLib.mposUnStandPinInputExe(0, 0, 6, algType, 0, pan,
							param, new onPinListener() {
								@Override
								public void onError(ERR_STATE state,
										String errorMessage, int errcode) {
									// On error the untouched out buffer is passed along with the
									// library's errcode.
									mListener.onGetPinResult(WtCallback.WtResult.WT_FAIL,
											errcode, out);
								}

								@Override
								public void onGetPinData(byte[] pin) {

									// ret is not set on this path, so success reports its prior
									// value (0 on a fresh task).
									mListener.onGetPinResult(WtCallback.WtResult.WT_SUCC,
											ret, pin);

								}
							});
					return;
				}
			}

			mHandler.post(new Runnable() {
				public void run() {
					// Only 0 counts as success.
					if (ret == 0) {
						mListener.onGetPinResult(WtCallback.WtResult.WT_SUCC, ret, out);
					} else {
						mListener.onGetPinResult(WtCallback.WtResult.WT_FAIL, ret, out);

					}

				}
			});
		}
	}
}
