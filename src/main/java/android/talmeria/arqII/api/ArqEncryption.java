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

	// respond status: 0x05 and the low byte of the PIN statuses of ArqInput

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
		return copyOut(TAG, sendCommand(TAG, CMD_TRACK_ENCRYPT, trans), trans, out);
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
		return copyOut(TAG, sendCommand(TAG, CMD_COMM_TRACK_ENCRYPT, trans), trans, out);
	}

	/**
	 * Copies the encrypted data to out; -6 when out cannot hold all of it (the terminal pads the
	 * data to its cipher's block).
	 */
	private int copyOut(String TAG, int ret, ArqSimpleTransceiver trans, byte[] out) {
		if (ret < 0) {
			return ret;
		}
		if (trans.getFrameDataLen() > out.length) {
			Log.e(TAG, "out holds " + out.length + " of " + trans.getFrameDataLen() + " bytes.");
			return -6;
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
		return ArqInput.sendPinCommand(this, TAG, CMD_TYPE_ENCRYPT, cmdId, trans);
	}
}
