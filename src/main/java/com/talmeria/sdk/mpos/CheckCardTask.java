package com.talmeria.sdk.mpos;

import android.os.AsyncTask;
import android.talmeria.arqII.api.ArqConverts;
import android.talmeria.arqII.api.ArqMagc;
import android.util.Log;

import com.talmeria.sdk.mpos.WtCallback.WtCardCheckCallback;
import com.talmeria.sdk.mpos.WtCallback.WtCardCheckErrResult;

/**
 * Waits for a card to be swiped, inserted or tapped, then reports it on the main thread. A
 * swiped card's tracks come encrypted by desMode (0 3DES, 1 SM4) under the track key, or under
 * desRandom in the extend form.
 */
public class CheckCardTask extends AsyncTask<Void, Void, Integer> {
	private static final String TAG = "CheckCardTask";
	// 轮询间隔 (ms)
	private static final int POLL_INTERVAL = 100;
	/**
	 * The newest check; an older one that is still waiting stops as cancelled.
	 */
	private static volatile int sNewest;
	private final int mGeneration = ++sNewest;

	WtDevContrl mDevContrl;
	ArqMagc arqMagc;
	WtCardCheckCallback mListener;
	boolean isCheckRf;
	int desMode;
	String desRandom;
	// 超时时间 (s)
	int tmout;
	// result
	WtCardCheckErrResult errResult;
	String[] tracks = new String[3];
	String[] panKsn = new String[2];
	boolean pinPad;

	public CheckCardTask(WtDevContrl devContrl, ArqMagc arqMagc, boolean isCheckRf, int desMode,
			int tmout, WtCardCheckCallback listener) {
		this.mDevContrl = devContrl;
		this.arqMagc = arqMagc;
		this.isCheckRf = isCheckRf;
		this.desMode = desMode;
		this.tmout = tmout;
		this.mListener = listener;
	}

	public CheckCardTask(WtDevContrl devContrl, ArqMagc arqMagc, int desMode, String desRandom,
			boolean isCheckRf, int tmout, WtCardCheckCallback listener) {
		this(devContrl, arqMagc, isCheckRf, desMode, tmout, listener);
		this.desRandom = desRandom;
	}

	/**
	 * @return the card seen, or a negative code with errResult set
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		long end = System.currentTimeMillis() + tmout * 1000L;
		byte[] status = new byte[1];
		while (true) {
			int ret = arqMagc.checkCard(isCheckRf, status);
			// checked after the poll, so a card seen by a check already cancelled is not reported
			if (mDevContrl.getCancelFlag() || mGeneration != sNewest) {
				errResult = WtCardCheckErrResult.ERR_ESC;
				return -1;
			}
			if (ret < 0) {
				errResult = WtCardCheckErrResult.ERR_IO;
				return ret;
			}
			if (status[0] != ArqMagc.CARD_NONE) {
				break;
			}
			if (System.currentTimeMillis() >= end) {
				errResult = WtCardCheckErrResult.ERR_TIME_OUT;
				return -1;
			}
			ArqConverts.ProgramSleep(POLL_INTERVAL);
		}
		if (status[0] == ArqMagc.CARD_SWIPED) {
			return readTracks();
		}
		return (int) status[0];
	}

	private int readTracks() {
		byte[] para = utils.hexStr2HexByte(desRandom);
		byte[] buf = new byte[1024];
		int len = arqMagc.readTracks(desMode, para, para == null ? 0 : para.length, buf);
		if (len < 0) {
			Log.e(TAG, "read tracks failed: " + len);
			errResult = len == -4 ? WtCardCheckErrResult.ERR_MAG_DATA_ENCRYPT_FAIL
					: WtCardCheckErrResult.ERR_GET_MAG_DATA_FAIL;
			return len;
		}
		// pinPad flag, then track 1, 2, 3, PAN and KSN, each a length byte and its bytes
		pinPad = buf[0] != 0;
		String[] fields = new String[5];
		int pos = 1;
		for (int i = 0; i < fields.length && pos < len; i++) {
			int n = Math.min(ArqConverts.Uint8(buf[pos++]), len - pos);
			if (n > 0) {
				fields[i] = i == 3 ? new String(buf, pos, n) : utils.hexByte2HexStr(buf, pos, n);
			}
			pos += n;
		}
		System.arraycopy(fields, 0, tracks, 0, 3);
		panKsn[0] = fields[3];
		panKsn[1] = fields[4];
		return ArqMagc.CARD_SWIPED;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result < 0) {
			mListener.onCardCheckErr(errResult, result);
		} else if (result == ArqMagc.CARD_SWIPED) {
			// tracks 2, 3, 1
			mListener.onTrackExistence(tracks[1], tracks[2], tracks[0], panKsn, pinPad);
		} else if (result == ArqMagc.CARD_ICC) {
			mListener.onIccExistence();
		} else if (result == ArqMagc.CARD_RF) {
			mListener.onRfExistence();
		} else {
			mListener.onCardCheckErr(WtCardCheckErrResult.ERR_IO, result);
		}
	}
}
