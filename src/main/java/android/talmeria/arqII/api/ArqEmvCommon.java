package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * Initialisation of the terminal's EMV kernel.
 */
public class ArqEmvCommon extends ArqServerFunction {

	private static final byte CMD_TYPE_EMV_COMMON = (byte) 0x07;

	// command code
	private static final byte CMD_EMV_INIT = (byte) 0x01;

	// respond status
	private static final short EMV_SUCCESS = (short) 0x0000;
	private static final short EMV_KERNEL_NOT_LOADED = (short) 0x0701;
	private static final short EMV_CAPK_MISSING = (short) 0x0702;
	private static final short EMV_CONFIG_MISSING = (short) 0x0703;
	private static final short EMV_ALL_MISSING = (short) 0x0704;

	// 日志类型
	public enum LogType {
		LOAD_LOG,
		TRANS_LOG
	}

	public ArqEmvCommon(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * EMV初始化
	 * 
	 * (initialise the EMV kernel)
	 * 
	 * @param languageId 0 Chinese, 1 English
	 * @return 0 on success, -1 I/O error, -2 kernel not loaded, -3 CAPK missing, -4 terminal
	 *         configuration or AID missing, -5 all missing
	 */
	public int emvInit(int languageId) {
		final String TAG = "ArqEmvCommon.emvInit";
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		trans.appendParameter((byte) languageId);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_EMV_COMMON, CMD_EMV_INIT, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == EMV_SUCCESS) {
			return 0;
		} else if (respond == EMV_KERNEL_NOT_LOADED) {
			Log.e(TAG, "emv kernel not loaded.");
			return -2;
		} else if (respond == EMV_CAPK_MISSING) {
			Log.e(TAG, "capk missing.");
			return -3;
		} else if (respond == EMV_CONFIG_MISSING) {
			Log.e(TAG, "terminal config or aid missing.");
			return -4;
		} else if (respond == EMV_ALL_MISSING) {
			Log.e(TAG, "all emv parameters missing.");
			return -5;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -6;
	}
}
