package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqKeyRel;

/**
 * Injects a public key given as modulus and exponent hex strings, and reports the bytes the device
 * returns as a hex string.
 */
public class InjectPublicKeyTask implements Runnable {

	WtCallback.WtInjectPublicKey mListener;
	Handler mHandler;
	ArqKeyRel arqKeyRel;
	int ret;
	byte[] modulus;
	byte[] exponent;
	/**
	 * The device writes its reply here, up to 256 bytes. A non-negative ret is the count used.
	 */
	byte[] out = new byte[256];

	/**
	 * Inject a public key
	 * @param modulus
	 *            modulus of hex string
	 * @param exponent
	 *            exponent of hex string
	 * @param arqKeyRel
	 *            ARQ API
	 * @param listener
	 *            the result of callback
	 * @param handler
	 *            Handler
	 */
	public InjectPublicKeyTask(String modulus, String exponent,
			ArqKeyRel arqKeyRel, final WtCallback.WtInjectPublicKey listener,
			Handler handler) {
		super();
		this.mListener = listener;
		this.mHandler = handler;
		this.arqKeyRel = arqKeyRel;
		this.modulus = utils.hexStr2HexByte(modulus);
		// Pad an odd-length exponent to whole bytes
		if ((exponent != null) && ((exponent.length() & 1) == 1)) {
			// Example: "10001" becomes "010001", which converts to three whole bytes.
			exponent = String.format("0%s", exponent);
		}
		this.exponent = utils.hexStr2HexByte(exponent);
	}

	@Override
	public void run() {
		synchronized (InjectPublicKeyTask.class) {
			ret = arqKeyRel.injectPublicKey(modulus, exponent, out);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					
					// ret is both the length of out to hex-encode and, when negative, the code
					// passed to onErr unchanged.
					if (ret >= 0) {
						String randomKey = utils.hexByte2HexStr(out, 0, ret);
						mListener.onSucc(randomKey);
					}else {
						mListener.onErr(ret);
					}
					
				}
			});
		}
	}
}
