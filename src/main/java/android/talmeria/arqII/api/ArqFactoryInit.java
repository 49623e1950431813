package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * Factory initialisation of the security module.
 */
public class ArqFactoryInit extends ArqServerFunction {

	private static final byte CMD_TYPE_FACTORY = (byte) 0x0B;

	// command code
	private static final byte CMD_PED_INIT = (byte) 0x01;
	private static final byte CMD_SET_MASTER_KEK = (byte) 0x02;

	// respond status
	private static final short FACTORY_SUCCESS = (short) 0x0000;
	private static final short FACTORY_CHECK_VALUE_ERR = (short) 0x0B01;
	private static final short FACTORY_INVALID_KEY_LENGTH = (short) 0x0B02;

	public ArqFactoryInit(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 初始化安全模块
	 * 
	 * (initialise the security module; the terminal clears its keys)
	 * 
	 * @return 0 on success
	 */
	public int ped() {
		final String TAG = "ArqFactoryInit.ped";
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut(15000);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_FACTORY, CMD_PED_INIT, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == FACTORY_SUCCESS) {
			Log.i(TAG, "ped init success.");
			return 0;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -2;
	}

	/**
	 * 设置主密钥加密密钥
	 * 
	 * (set the master KEK)
	 * 
	 * @param key hex string of the key
	 * @param checkValue hex string of the check value
	 * @return 0 on success, -3 when the check value does not match, -4 for a bad key length
	 */
	public int setMasterKek(String key, String checkValue) {
		final String TAG = "ArqFactoryInit.setMasterKek";
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		byte[] keybuf = ArqConverts.hexStr2HexByte(key);
		byte[] checkbuf = ArqConverts.hexStr2HexByte(checkValue);
		if (keybuf == null || checkbuf == null || checkbuf.length == 0) {
			Log.e(TAG, "Bad args: key = " + key + "; checkValue = " + checkValue);
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) keybuf.length);
		trans.appendParameter(keybuf, keybuf.length);
		trans.appendParameter((byte) checkbuf.length);
		trans.appendParameter(checkbuf, checkbuf.length);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_FACTORY, CMD_SET_MASTER_KEK, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == FACTORY_SUCCESS) {
			return 0;
		} else if (respond == FACTORY_CHECK_VALUE_ERR) {
			Log.e(TAG, "check value error.");
			return -3;
		} else if (respond == FACTORY_INVALID_KEY_LENGTH) {
			Log.e(TAG, "invalid key length.");
			return -4;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -5;
	}
}
