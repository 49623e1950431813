package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * PIN blocks, MACs and track encryption with the keys of the current key group, or with a random
 * (session) key the app gives.
 */
public class ArqEncryption extends ArqServerFunction {

	private static final byte CMD_TYPE_ENCRYPT = (byte) 0x05;

	// command code
	private static final byte CMD_PIN_CIPHER = (byte) 0x01;
	private static final byte CMD_COMM_PIN_INPUT = (byte) 0x02;
	private static final byte CMD_MAC = (byte) 0x03;
	private static final byte CMD_COMM_MAC = (byte) 0x04;
	private static final byte CMD_TRACK_ENCRYPT = (byte) 0x05;
	private static final byte CMD_COMM_TRACK_ENCRYPT = (byte) 0x06;

	// respond status
	private static final short ENCRYPT_SUCCESS = (short) 0x0000;
	private static final short ENCRYPT_INVALID_PARAM = (short) 0x0501;
	private static final short ENCRYPT_KEY_NOT_EXIST = (short) 0x0502;
	private static final short PIN_INPUT_CANCEL = (short) 0x0510;
	private static final short PIN_INPUT_BYPASS = (short) 0x0511;
	private static final short PIN_INPUT_TIMEOUT = (short) 0x0512;

	public ArqEncryption(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 计算PIN密文
	 * 
	 * (PIN block of a PIN and PAN under the PIN key)
	 * 
	 * @return 0 on success, -3 for a PIN or PAN the terminal cannot take, -4 without a PIN key
	 */
	public int pinCipherText(int alg, String pin, String pan, byte[] out) {
		final String TAG = "ArqEncryption.pinCipherText";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (pin == null || pan == null || out == null || out.length < 8) {
			Log.e(TAG, "Bad args.");
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) alg);
		trans.appendParameter((byte) pin.length());
		trans.appendParameter(pin.getBytes(), pin.length());
		trans.appendParameter((byte) pan.length());
		trans.appendParameter(pan.getBytes(), pan.length());
		int ret = sendCommand(TAG, CMD_PIN_CIPHER, trans);
		if (ret < 0) {
			return ret;
		}
		return trans.getFrameData(out, 0, 8) == 8 ? 0 : -5;
	}

	/**
	 * 通用PIN输入
	 * 
	 * (PIN entry on the terminal's keypad, or a PIN given in param, under the random key of
	 * param; blocks until the entry ends)
	 * 
	 * @param index the algorithm
	 * @return 0 on success, -3046 bypass, -3048 timeout, -3049 cancel, other negative codes
	 */
	public int commPinInput(int index, PinInput_II pinInput, int paramLen, byte[] param, byte[] out) {
		final String TAG = "ArqEncryption.commPinInput";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (pinInput == null || out == null || out.length < 8 || (param == null && paramLen > 0)) {
			Log.e(TAG, "Bad args.");
			return -2;
		}
		byte[] buf = new byte[FRAME_DATALEN_MAX];
		int len = pinInput.outParam(buf, 0);
		// The entry may take the whole timeout of the PIN box.
		trans.setArqTimeOut(ArqTransceiver.DEFAULT_TIMEOUT + pinInput.getTimeOutS() * 1000);
		trans.appendParameter((byte) index);
		trans.appendParameter(buf, len);
		trans.appendParameter((byte) paramLen);
		trans.appendParameter(param, paramLen);
		int ret = sendCommand(TAG, CMD_COMM_PIN_INPUT, trans);
		if (ret < 0) {
			return ret;
		}
		return trans.getFrameData(out, 0, 8) == 8 ? 0 : -5;
	}

	/**
	 * 计算MAC
	 * 
	 * (MAC under the MAC key: 0 X9.9, 1 ECB, 2 CBC/ANSI X9.19)
	 * 
	 * @return 0 on success, -4 without a MAC key
	 */
	public int macCalculate(int alg, byte[] data, int len, byte[] para, int paraLen, byte[] mac) {
		return mac("ArqEncryption.macCalculate", CMD_MAC, alg, data, len, para, paraLen, mac);
	}

	/**
	 * 通用MAC计算
	 * 
	 * (MAC under the random key given in para)
	 * 
	 * @return 0 on success
	 */
	public int commMac(int alg, byte[] data, int len, byte[] para, int paraLen, byte[] mac) {
		return mac("ArqEncryption.commMac", CMD_COMM_MAC, alg, data, len, para, paraLen, mac);
	}

	private int mac(String TAG, byte cmdId, int alg, byte[] data, int len, byte[] para, int paraLen,
			byte[] mac) {
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (mac == null || mac.length < 8 || !packData(TAG, trans, alg, data, len, para, paraLen)) {
			return -2;
		}
		int ret = sendCommand(TAG, cmdId, trans);
		if (ret < 0) {
			return ret;
		}
		return trans.getFrameData(mac, 0, 8) == 8 ? 0 : -5;
	}

	/**
	 * 磁道加密
	 * 
	 * (track data encrypted under the track key: 0 3DES, 1 SM4)
	 * 
	 * @return the byte count written to out, negative on failure
	 */
	public int trackEncrypt(int alg, byte[] data, int len, byte[] para, int paraLen, byte[] out) {
		final String TAG = "ArqEncryption.trackEncrypt";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (out == null || !packData(TAG, trans, alg, data, len, para, paraLen)) {
			return -2;
		}
		int ret = sendCommand(TAG, CMD_TRACK_ENCRYPT, trans);
		if (ret < 0) {
			return ret;
		}
		return trans.getFrameData(out, 0, trans.getFrameDataLen());
	}

	/**
	 * 通用磁道加密
	 * 
	 * (track data, and track 3 when given, encrypted under the random key given in para)
	 * 
	 * @return the byte count written to out, negative on failure
	 */
	public int commTrackEncrypt(int alg, String track, String track3, byte[] para, int paraLen, byte[] out) {
		final String TAG = "ArqEncryption.commTrackEncrypt";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (track == null || out == null || (para == null && paraLen > 0)) {
			Log.e(TAG, "Bad args.");
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) alg);
		trans.appendParameter((byte) track.length());
		trans.appendParameter(track.getBytes(), track.length());
		if (track3 == null) {
			trans.appendParameter((byte) 0);
		} else {
			trans.appendParameter((byte) track3.length());
			trans.appendParameter(track3.getBytes(), track3.length());
		}
		trans.appendParameter((byte) paraLen);
		trans.appendParameter(para, paraLen);
		int ret = sendCommand(TAG, CMD_COMM_TRACK_ENCRYPT, trans);
		if (ret < 0) {
			return ret;
		}
		return trans.getFrameData(out, 0, trans.getFrameDataLen());
	}

	/**
	 * Layout: alg, 2-byte data length, data, para length, para.
	 */
	private boolean packData(String TAG, ArqSimpleTransceiver trans, int alg, byte[] data, int len,
			byte[] para, int paraLen) {
		if (data == null || len <= 0 || len > data.length || (para == null && paraLen > 0)) {
			Log.e(TAG, "Bad args.");
			return false;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) alg);
		trans.appendParameter((byte) (len >> 8));
		trans.appendParameter((byte) len);
		trans.appendParameter(data, len);
		trans.appendParameter((byte) paraLen);
		trans.appendParameter(para, paraLen);
		return true;
	}

	private int sendCommand(String TAG, byte cmdId, ArqSimpleTransceiver trans) {
		// 发送
		int ret = sendRecvMessage(CMD_TYPE_ENCRYPT, cmdId, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == ENCRYPT_SUCCESS) {
			return 0;
		} else if (respond == ENCRYPT_INVALID_PARAM) {
			Log.e(TAG, "invalid parameter.");
			return -3;
		} else if (respond == ENCRYPT_KEY_NOT_EXIST) {
			Log.e(TAG, "key not exist.");
			return -4;
		} else if (respond == PIN_INPUT_BYPASS) {
			Log.e(TAG, "pin input bypassed.");
			return -3046;
		} else if (respond == PIN_INPUT_TIMEOUT) {
			Log.e(TAG, "pin input time out.");
			return -3048;
		} else if (respond == PIN_INPUT_CANCEL) {
			Log.e(TAG, "pin input cancelled.");
			return -3049;
		}
		Log.e(TAG, String.format("unknown error: respond = %04x", respond));
		return -5;
	}
}
