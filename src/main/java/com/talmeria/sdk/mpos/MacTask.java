package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqEncryption;

/**
 * This is a task of mac calculation.
 * 
 */
public class MacTask implements Runnable {
	WtCallback.WtMacCallback mListener;
	Handler mHandler;
	// COM API
	ArqEncryption arqEncryption;
	// COM API param
	int apiMode = 0; // 0 macCalculate, 1 commMac with random
	int algType = 0;
	String random;
	int ret;
	byte[] mac;
	byte[] data;

	/**
	 * Calculate mac
	 * 
	 * @param listener
	 *            Callback
	 * @param handler
	 *            Handler
	 * @param arqEncryption
	 *            The ARQ library instance
	 * @param algType
	 *            the algorithm type
	 * @param data
	 *            source data
	 */
	public MacTask(WtCallback.WtMacCallback listener, Handler handler,
			ArqEncryption arqEncryption, int algType, byte[] data) {
		super();
		this.mListener = listener;
		this.mHandler = handler;
		this.arqEncryption = arqEncryption;
		this.data = data;
		this.algType = algType;
	}

	/**
	 * Calculate mac in MPOS mode
	 * 
	 * @param listener
	 *            Callback
	 * @param handler
	 *            Handler
	 * @param arqEncryption
	 *            The ARQ library instance
	 * @param algType
	 *            the algorithm type
	 * @param data
	 *            source data
	 * @param random
	 *            the random number of hex string
	 */
	public MacTask(WtCallback.WtMacCallback listener, Handler handler,
			ArqEncryption arqEncryption, int algType, byte[] data, String random) {
		this.apiMode = 1;
		this.mListener = listener;
		this.mHandler = handler;
		this.arqEncryption = arqEncryption;
		this.data = data;
		this.algType = algType;
		this.random = random;
	}

	/**
	 * ARQ API and callback implementation
	 */
	@Override
	public void run() {
		synchronized (MacTask.class) {
			// A fresh 8-byte buffer each run. It is handed to the callback on failure too.
			mac = new byte[8];
			if (apiMode == 0) {
				// data.length is read, so data must not be null. The plain mode passes no extra
				// parameter (null, 0).
				ret = arqEncryption.macCalculate(algType, data, data.length,
						null, 0, mac);

			}
			else if (apiMode == 1) {
				// parabuf.length is read, so random must convert to a non-null array.
				byte[] parabuf = utils.hexStr2HexByte(random);
				ret = arqEncryption.commMac(algType, data, data.length, parabuf,
						parabuf.length, mac);
			}
			// ret and mac are fields, read on the Handler's thread after this method has set them.
			mHandler.post(new Runnable() {
				public void run() {
					// Only 0 counts as success here, not every non-negative value.
					if (ret == 0) {
						mListener.onGetMacResult(WtCallback.WtResult.WT_SUCC, ret, mac);
					} else {
						mListener.onGetMacResult(WtCallback.WtResult.WT_FAIL, ret, mac);

					}

				}
			});
		}
	}
}
