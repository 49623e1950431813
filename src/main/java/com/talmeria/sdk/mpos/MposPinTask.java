package com.talmeria.sdk.mpos;

import android.talmeria.arqII.api.ArqPinLib;
import android.talmeria.arqII.api.onPinListener;

/**
 * Starts PIN entry on the device. Nothing is posted to a Handler; the listener goes straight to
 * the library, which delivers the result.
 */
public class MposPinTask implements Runnable {
	onPinListener mListener;
	// COM API
	ArqPinLib mArqPinLib;
	// COM API param
	int apiMode = 0; // 0 standard pin input, 1 pin input with random
	int algType = 0;
	String random;
	int ret;
	String pan;
	byte[] out;
	int x, y, mLimitLen;

	/**
	 * Standard pin input
	 * 
	 * @param listener
	 *            Callback
	 * @param arqPinLib
	 *            The ARQ library instance
	 * @param x
	 *            x position
	 * @param y
	 *            y position
	 * @param limitLen
	 *            pin length limit
	 * @param algType
	 *            the algorithm type
	 * @param pan
	 *            the card number
	 */
	public MposPinTask(onPinListener listener, ArqPinLib arqPinLib, int x,
			int y, int limitLen, int algType, String pan) {
		super();
		this.mListener = listener;
		this.mArqPinLib = arqPinLib;
		this.pan = pan;
		// The algType argument is not used by this constructor; standard input always uses type 1.
		this.algType = 1;
		this.apiMode = 0;
		this.x = x;
		this.y = y;
		this.mLimitLen = limitLen;
	}

	/**
	 * Pin input in MPOS mode
	 * 
	 * @param listener
	 *            Callback
	 * @param arqPinLib
	 *            The ARQ library instance
	 * @param x
	 *            x position
	 * @param y
	 *            y position
	 * @param limitLen
	 *            pin length limit
	 * @param algType
	 *            the algorithm type
	 * @param random
	 *            the random number of hex string
	 * @param pan
	 *            the card number
	 */
	public MposPinTask(onPinListener listener, ArqPinLib arqPinLib, int x,
			int y, int limitLen, int algType, String random, String pan) {
		super();
		this.mListener = listener;
		this.mArqPinLib = arqPinLib;
		this.pan = pan;
		this.algType = algType;
		this.random = random;
		this.apiMode = 1;
		this.x = x;
		this.y = y;
		this.mLimitLen = limitLen;
	}

	/**
	 * ARQ API and callback implementation
	 */
	@Override
	public void run() {
		// Class-level lock serialises the start of PIN entry across instances.
		synchronized (MposPinTask.class) {
			if (apiMode == 0) {
				mArqPinLib.mposStandPinInputExe(x, y, mLimitLen, algType, pan,
						mListener);
			} else if (apiMode == 1) {
				// The random hex string is converted to bytes and passed as the extra parameter,
				// with a fixed 0 before the card number.
				byte[] tmp = utils.hexStr2HexByte(random);
				mArqPinLib.mposUnStandPinInputExe(x, y, mLimitLen, algType, 0,
						pan, tmp, mListener);
			}
		}
	}
}
