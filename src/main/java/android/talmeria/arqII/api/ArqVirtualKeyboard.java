package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * The virtual keyboard: the terminal lays its ten digit keys out in a secret random order, sends
 * each key's picture, and maps the positions the user tapped back to digits for the PIN block.
 */
public class ArqVirtualKeyboard extends ArqServerFunction {

	private static final byte CMD_TYPE_VK = (byte) 0x06;

	// command code
	private static final byte CMD_RANDOM_LAYOUT = (byte) 0x01;
	private static final byte CMD_KEY_BITMAP = (byte) 0x02;
	private static final byte CMD_GET_PIN = (byte) 0x03;
	private static final byte CMD_GET_PIN_RANDOM = (byte) 0x04;

	// respond status
	private static final short VK_SUCCESS = (short) 0x0000;
	private static final short VK_LAYOUT_NOT_SET = (short) 0x0601;
	private static final short VK_INVALID_KEY = (short) 0x0602;
	private static final short VK_KEY_NOT_EXIST = (short) 0x0603;
	private static final short VK_INVALID_PIN = (short) 0x0604;

	public ArqVirtualKeyboard(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 随机键盘布局
	 * 
	 * (lay the keys out in a new random order)
	 * 
	 * @return 0 on success
	 */
	public int vkRandomLayout() {
		final String TAG = "ArqVirtualKeyboard.vkRandomLayout";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		return sendCommand(TAG, CMD_RANDOM_LAYOUT, trans);
	}

	/**
	 * 获取按键图片
	 * 
	 * (one part of the picture of the key at a position)
	 * 
	 * @param key position 0..9
	 * @param part part index, from 0
	 * @param data receives the key, the count of parts, the part index and the part's bytes
	 * @return 0 on success
	 */
	public int vkRequestKeyBitmap(int key, int part, RequestKeyBitmapData data) {
		final String TAG = "ArqVirtualKeyboard.vkRequestKeyBitmap";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (data == null) {
			Log.e(TAG, "Bad args: data == null.");
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) key);
		trans.appendParameter((byte) part);
		int ret = sendCommand(TAG, CMD_KEY_BITMAP, trans);
		if (ret < 0) {
			return ret;
		}
		byte[] buf = new byte[trans.getFrameDataLen()];
		if (buf.length < 3 || trans.getFrameData(buf, 0, buf.length) != buf.length) {
			Log.e(TAG, "Got frame data length = " + buf.length);
			return -7;
		}
		data.setId(ArqConverts.Uint8(buf[0]));
		data.setCount(ArqConverts.Uint8(buf[1]));
		data.setIndex(ArqConverts.Uint8(buf[2]));
		data.setOutStream(buf, 3, buf.length - 3);
		return 0;
	}

	/**
	 * 虚拟键盘PIN
	 * 
	 * (PIN block of the tapped positions and the PAN under the PIN key)
	 * 
	 * @param keyTable the positions tapped, one digit each
	 * @return 0 on success
	 */
	public int getPin(String keyTable, int alg, String pan, byte[] out) {
		final String TAG = "ArqVirtualKeyboard.getPin";

		if (pan == null) {
			Log.e(TAG, "Bad args: pan == null.");
			return -2;
		}
		byte[] panbuf = new byte[pan.length() + 1];
		panbuf[0] = (byte) pan.length();
		System.arraycopy(pan.getBytes(), 0, panbuf, 1, pan.length());
		return getPin(TAG, CMD_GET_PIN, keyTable, alg, panbuf, out);
	}

	/**
	 * 虚拟键盘PIN（随机密钥）
	 * 
	 * (the same under a random key)
	 * 
	 * @param randomPan random key length, random key, PAN length, PAN
	 * @return 0 on success
	 */
	public int getPin(String keyTable, int alg, byte[] randomPan, byte[] out) {
		return getPin("ArqVirtualKeyboard.getPin", CMD_GET_PIN_RANDOM, keyTable, alg, randomPan, out);
	}

	private int getPin(String TAG, byte cmdId, String keyTable, int alg, byte[] tail, byte[] out) {
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (keyTable == null || tail == null || out == null || out.length < 8) {
			Log.e(TAG, "Bad args.");
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) alg);
		trans.appendParameter((byte) keyTable.length());
		trans.appendParameter(keyTable.getBytes(), keyTable.length());
		trans.appendParameter(tail, tail.length);
		int ret = sendCommand(TAG, cmdId, trans);
		if (ret < 0) {
			return ret;
		}
		return trans.getFrameData(out, 0, 8) == 8 ? 0 : -7;
	}

	private int sendCommand(String TAG, byte cmdId, ArqSimpleTransceiver trans) {
		// 发送
		int ret = sendRecvMessage(CMD_TYPE_VK, cmdId, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == VK_SUCCESS) {
			return 0;
		} else if (respond == VK_LAYOUT_NOT_SET) {
			Log.e(TAG, "layout not set.");
			return -3;
		} else if (respond == VK_INVALID_KEY) {
			Log.e(TAG, "invalid key.");
			return -4;
		} else if (respond == VK_KEY_NOT_EXIST) {
			Log.e(TAG, "pin key not exist.");
			return -5;
		} else if (respond == VK_INVALID_PIN) {
			Log.e(TAG, "invalid pin.");
			return -6;
		}
		Log.e(TAG, String.format("unknown error: respond = %04x", respond));
		return -7;
	}
}
