package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqKeyRel;

/**
 * This is a task of setting the main key or the work keys.
 * 
 */
public class LoadKeyTask implements Runnable {
	WtCallback.WtLoadKeyCallback mListener;

	Handler mHandler;
	// COM API
	ArqKeyRel mArqKeyRel;
	// COM API param
	WtCallback.WtKeyType type;
	/**
	 * Stays null for a main key. For work keys it holds the last type tried, so a failure reports
	 * the key that failed.
	 */
	WtCallback.WtWorkKeyType wtype = null;
	String mkey;
	String mverbuf;
	String mvalbuf;
	String wkey[];
	String wverbuf[];
	String wvalbuf[];
	int index;
	int ret;

	/**
	 * The constructor
	 * 
	 * @param listener
	 *            Callback
	 * @param handler
	 *            Handler
	 * @param arqKeyRel
	 *            The ARQ library instance
	 */
	public LoadKeyTask(WtCallback.WtLoadKeyCallback listener, Handler handler,
			ArqKeyRel arqKeyRel) {
		super();
		this.mListener = listener;
		this.mHandler = handler;
		this.mArqKeyRel = arqKeyRel;
	}

	/**
	 * Set the main key parameters
	 * 
	 * @param index
	 *            key group index
	 * @param key
	 *            key of hex string
	 * @param verbuf
	 *            check value of hex string
	 * @param valbuf
	 *            value of hex string
	 */
	public void loadMainKey(int index, String key, String verbuf, String valbuf) {
		// Sets type, which decides the branch in run. Any type other than TYPE_MAIN_KEY takes the
		// work-key branch.
		type = WtCallback.WtKeyType.TYPE_MAIN_KEY;
		this.index = index;
		mkey = key;
		mverbuf = verbuf;
		mvalbuf = valbuf;
	}

	/**
	 * Set the work key parameters
	 * 
	 * @param index
	 *            key group index
	 * @param key
	 *            keys of hex string
	 * @param verbuf
	 *            check values of hex string
	 * @param valbuf
	 *            values of hex string
	 */
	public void loadWorkKey(int index, String[] key, String[] verbuf,
			String[] valbuf) {
		type = WtCallback.WtKeyType.TYPE_WORK_KEY;
		this.index = index;
		wkey = key;
		wverbuf = verbuf;
		wvalbuf = valbuf;
	}

	/**
	 * ARQ API and callback implementation
	 */
	@Override
	public void run() {
		synchronized (LoadKeyTask.class) {
			byte[] buf = new byte[64];
			if (type == WtCallback.WtKeyType.TYPE_MAIN_KEY) {

				byte[] key = utils.hexStr2HexByte(mkey);
				byte[] verbuf = utils.hexStr2HexByte(mverbuf);
				// A check value that converts to null is passed with length 0.
				int verlen = 0;
				if (verbuf != null) {
					verlen = verbuf.length;
				} else {
					verlen = 0;
				}
				byte[] valbuf = utils.hexStr2HexByte(mvalbuf);

				// key.length is read, so mkey must convert to a non-null array.
				ret = mArqKeyRel.importMainKeyGroup(0, index, key, key.length,
						verbuf, verlen, valbuf);
			} else {
				{
					// 1 = PIN key, 2 = MAC key, 3 = track key
					for (int i = 1; i <= 3; i++) {
						if (i == 1) {
							wtype = WtCallback.WtWorkKeyType.TYPE_PIN_KEY;
						} else if (i == 2) {
							wtype = WtCallback.WtWorkKeyType.TYPE_MAC_KEY;
						} else if (i == 3) {
							wtype = WtCallback.WtWorkKeyType.TYPE_TRACK_KEY;
						}
						// Arrays are indexed by i - 1, so each needs at least three entries, in
						// slot order.
						byte[] key = utils.hexStr2HexByte(wkey[i - 1]);
						byte[] verbuf = utils.hexStr2HexByte(wverbuf[i - 1]);
						int verlen = 0;
						if (verbuf != null) {
							verlen = verbuf.length;
						} else {
							verlen = 0;
						}
						byte[] valbuf = utils.hexStr2HexByte(wvalbuf[i - 1]);
						// A null key skips its slot and leaves ret unchanged. If all three are
						// null, no import runs and ret keeps its prior value (0 on a fresh task),
						// which is reported as success.
						if (key != null) {
							ret = mArqKeyRel.importWorkKeyGroup(0, index, i,
									key, key.length, verbuf, verlen, valbuf);
							// The first failed import stops the loop. Later slots are not loaded.
							if (ret < 0) {
								break;
							}
						}
					}
					// Runs after the loop even when an import failed. Its own result is not
					// checked.
					mArqKeyRel.setCurKeyGroup(0, index);

				}

			}
			mHandler.post(new Runnable() {
				public void run() {
					// Any ret >= 0 counts as success for both main and work keys.
					if (ret >= 0) {
						mListener.onGetLoadKeyState(type, wtype,
								WtCallback.WtResult.WT_SUCC, ret);
					} else {
						mListener.onGetLoadKeyState(type, wtype,
								WtCallback.WtResult.WT_FAIL, ret);
					}

				}
			});
		}

	}

	/**
	 * Always targets key group 0, key number 1. The MAC and track helpers below use numbers 2 and
	 * 3.
	 */
	private int loadPinKey(byte[] key, byte[] verbuf, int verlen, byte[] valbuf) {

		int ret = mArqKeyRel.importWorkKeyGroup(0, 0, 1, key, key.length,
				verbuf, verlen, valbuf);
		return ret;
	}

	private int loadTrackKey(byte[] key, byte[] verbuf, int verlen,
			byte[] valbuf) {

		int ret = mArqKeyRel.importWorkKeyGroup(0, 0, 3, key, key.length,
				verbuf, verlen, valbuf);
		return ret;
	}

	private int loadMacKey(byte[] key, byte[] verbuf, int verlen, byte[] valbuf) {

		int ret = mArqKeyRel.importWorkKeyGroup(0, 0, 2, key, key.length,
				verbuf, verlen, valbuf);
		return ret;
	}
}
