package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * The card check: which card the terminal sees (swiped, inserted or tapped), and the tracks of a
 * swiped card, encrypted under the track key or a random key.
 */
public class ArqMagc extends ArqServerFunction {

	private static final byte CMD_TYPE_MAGC = (byte) 0x02;

	// command code
	private static final byte CMD_CHECK_CARD = (byte) 0x01;
	private static final byte CMD_READ_TRACKS = (byte) 0x02;

	// respond status
	private static final short MAGC_SUCCESS = (short) 0x0000;
	private static final short MAGC_NO_TRACK_DATA = (short) 0x0201;
	private static final short MAGC_ENCRYPT_FAIL = (short) 0x0202;

	/**
	 * What checkCard reports.
	 */
	public static final int CARD_NONE = 0;
	public static final int CARD_SWIPED = 1;
	public static final int CARD_ICC = 2;
	public static final int CARD_RF = 3;

	public ArqMagc(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 检卡
	 * 
	 * (which card the terminal sees now)
	 * 
	 * @param checkRf whether a contactless card counts
	 * @param status receives CARD_NONE, CARD_SWIPED, CARD_ICC or CARD_RF
	 * @return 0 on success
	 */
	public int checkCard(boolean checkRf, byte[] status) {
		final String TAG = "ArqMagc.checkCard";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (status == null || status.length < 1) {
			Log.e(TAG, "Bad args: status.");
			return -2;
		}
		// Polled often, so a silent terminal is noticed soon.
		trans.setArqTimeOut(500);
		trans.appendParameter((byte) (checkRf ? 1 : 0));
		int ret = sendCommand(TAG, CMD_CHECK_CARD, trans);
		if (ret < 0) {
			return ret;
		}
		return trans.getFrameData(status, 0, 1) == 1 ? 0 : -5;
	}

	/**
	 * 读磁道
	 * 
	 * (the tracks of the card swiped)
	 * 
	 * @param alg 0 3DES, 1 SM4
	 * @param para the random key, or null for the track key
	 * @param out receives: pinPad flag, then track 1, 2 and 3, PAN and KSN, each as a length
	 *            byte and its bytes; the tracks encrypted, PAN in ASCII
	 * @return the byte count written to out, -3 when the tracks cannot be read, -4 when they
	 *         cannot be encrypted
	 */
	public int readTracks(int alg, byte[] para, int paraLen, byte[] out) {
		final String TAG = "ArqMagc.readTracks";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (out == null || (para == null && paraLen > 0)) {
			Log.e(TAG, "Bad args.");
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) alg);
		trans.appendParameter((byte) paraLen);
		trans.appendParameter(para, paraLen);
		int ret = sendCommand(TAG, CMD_READ_TRACKS, trans);
		if (ret < 0) {
			return ret;
		}
		return trans.getFrameData(out, 0, trans.getFrameDataLen());
	}

	private int sendCommand(String TAG, byte cmdId, ArqSimpleTransceiver trans) {
		// 发送
		int ret = sendRecvMessage(CMD_TYPE_MAGC, cmdId, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == MAGC_SUCCESS) {
			return 0;
		} else if (respond == MAGC_NO_TRACK_DATA) {
			Log.e(TAG, "no track data.");
			return -3;
		} else if (respond == MAGC_ENCRYPT_FAIL) {
			Log.e(TAG, "track encrypt fail.");
			return -4;
		}
		Log.e(TAG, String.format("unknown error: respond = %04x", respond));
		return -5;
	}
}
