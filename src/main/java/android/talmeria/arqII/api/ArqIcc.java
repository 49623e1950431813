package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * The IC card module.
 */
public class ArqIcc extends ArqServerFunction {

	private static final byte CMD_TYPE_ICC = (byte) 0x01;

	// command code
	private static final byte CMD_ICC_PRESENT = (byte) 0x01;

	// respond status
	private static final short ICC_SUCCESS = (short) 0x0000;

	public ArqIcc(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 检测卡片是否在位
	 * 
	 * (check which cards are present)
	 * 
	 * @param status 5 bytes: byte 0 bit 0 a contact card, byte 4 bit 0 a contactless card
	 * @return 0 on success
	 */
	public int iccPresent(byte[] status) {
		final String TAG = "ArqIcc.iccPresent";
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if ((status == null) || (status.length < 5)) {
			Log.e(TAG, "Bad args: status must hold 5 bytes.");
			return -2;
		}
		trans.setArqTimeOut();

		// 发送
		ret = sendRecvMessage(CMD_TYPE_ICC, CMD_ICC_PRESENT, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == ICC_SUCCESS && trans.getFrameData(status, 0, 5) == 5) {
			return 0;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -3;
	}
}
