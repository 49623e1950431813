package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * PIN entry on the terminal's keypad: a blocking entry, or one that reports each key by a count
 * notice and its end by a finish notice.
 */
public class ArqInput extends ArqServerFunction {

	/**
	 * Type byte of the input commands and of their notices.
	 */
	private static final byte CMD_TYPE_INPUT = (byte) 0x04;

	// command code
	private static final byte CMD_PIN_INPUT = (byte) 0x01;
	private static final byte CMD_START_PIN_INPUT = (byte) 0x02;
	private static final byte CMD_PIN_INPUT_DONE = (byte) 0x03;
	// notice code, answered with the same type and id
	private static final byte NOTICE_PIN_INPUT_COUNT = (byte) 0x81;
	private static final byte NOTICE_PIN_FINISH = (byte) 0x82;

	/**
	 * Respond status of a PIN command: the high byte is the type of its module (0x04 here, 0x05
	 * for ArqEncryption), the low byte one of these.
	 */
	private static final int PIN_INVALID_PARAM = 0x01;
	private static final int PIN_KEY_NOT_EXIST = 0x02;
	private static final int PIN_INPUT_CANCEL = 0x10;
	private static final int PIN_INPUT_BYPASS = 0x11;
	private static final int PIN_INPUT_TIMEOUT = 0x12;

	/**
	 * Result of a PIN entry as the finish notice reports it; the notice carries the ordinal.
	 */
	public enum PinInputRes {
		PIN_ENTER,
		PIN_BYPASS,
		PIN_CANCEL,
		PIN_TIMEOUT,
		PIN_ENCRYPT_FAIL,
		PIN_ENCRYPT_KEY_FAIL,
		PIN_ENCRYPT_TIMES_EXCEED,
		PIN_GET_FAIL,
		PIN_KEY_NOT_SET
	}

	public ArqInput(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * Registers cb for the count and finish notices.
	 */
	public void registerListener(ArqReceiverListener cb) {
		registerListener(cb, CMD_TYPE_INPUT);
	}

	/**
	 * 密码输入
	 * 
	 * (PIN entry; blocks until it ends)
	 * 
	 * @param pin receives the 8-byte PIN block
	 * @return 0 on success, -3046 bypass, -3048 timeout, -3049 cancel, other negative codes
	 */
	public int pinInput(PinInput_II pinInput, byte[] pin) {
		final String TAG = "ArqInput.pinInput";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (pinInput == null || pin == null || pin.length < 8) {
			Log.e(TAG, "Bad args.");
			return -2;
		}
		byte[] buf = new byte[FRAME_DATALEN_MAX];
		int len = pinInput.outParam(buf, 0);
		trans.setArqTimeOut(ArqTransceiver.DEFAULT_TIMEOUT + pinInput.getTimeOutS() * 1000);
		trans.appendParameter(buf, len);
		int ret = sendCommand(TAG, CMD_PIN_INPUT, trans);
		if (ret < 0) {
			return ret;
		}
		return trans.getFrameData(pin, 0, 8) == 8 ? 0 : -5;
	}

	/**
	 * 启动密码输入
	 * 
	 * (start a PIN entry that reports by notices)
	 * 
	 * @param avaPinLen the PIN lengths allowed
	 * @return 0 when the entry has started
	 */
	public int startPinInput(PinInput pinInput, byte[] avaPinLen) {
		final String TAG = "ArqInput.startPinInput";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (pinInput == null) {
			Log.e(TAG, "Bad args: pinInput == null.");
			return -2;
		}
		byte[] buf = new byte[FRAME_DATALEN_MAX];
		int len = pinInput.outParam(buf, 0);
		trans.setArqTimeOut();
		trans.appendParameter(buf, len);
		if (avaPinLen == null) {
			trans.appendParameter((byte) 0);
		} else {
			trans.appendParameter((byte) avaPinLen.length);
			trans.appendParameter(avaPinLen, avaPinLen.length);
		}
		return sendCommand(TAG, CMD_START_PIN_INPUT, trans);
	}

	/**
	 * 结束密码输入
	 * 
	 * (end the entry: CONFIRM_YES takes the digits typed, CONFIRM_NO cancels)
	 * 
	 * @return 0 on success
	 */
	public int reqPinInputDone(ArqEmvLib.ConfirmRes res) {
		final String TAG = "ArqInput.reqPinInputDone";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (res == null) {
			Log.e(TAG, "Bad args: res == null.");
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) res.ordinal());
		return sendCommand(TAG, CMD_PIN_INPUT_DONE, trans);
	}

	/**
	 * Acknowledges a count notice.
	 */
	public int respNumOfPinNotice() {
		return sendMessage(CMD_TYPE_INPUT, NOTICE_PIN_INPUT_COUNT, new ArqSimpleTransceiver());
	}

	/**
	 * Acknowledges a finish notice.
	 */
	public int respPinInputDoneNotice() {
		return sendMessage(CMD_TYPE_INPUT, NOTICE_PIN_FINISH, new ArqSimpleTransceiver());
	}

	private int sendCommand(String TAG, byte cmdId, ArqSimpleTransceiver trans) {
		return sendPinCommand(this, TAG, CMD_TYPE_INPUT, cmdId, trans);
	}

	/**
	 * Sends a PIN command of module and maps its status.
	 * 
	 * @return 0 on success, -3 invalid parameter, -4 key not exist, -3046 bypass, -3048 timeout,
	 *         -3049 cancel, -5 other
	 */
	static int sendPinCommand(ArqServerFunction module, String TAG, byte cmdType, byte cmdId,
			ArqSimpleTransceiver trans) {
		// 发送
		int ret = module.sendRecvMessage(cmdType, cmdId, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == 0) {
			return 0;
		}
		if (((respond >> 8) & 0xFF) != cmdType) {
			Log.e(TAG, String.format("unknown error: respond = %04x", respond));
			return -5;
		}
		switch (respond & 0xFF) {
		case PIN_INVALID_PARAM:
			Log.e(TAG, "invalid parameter.");
			return -3;
		case PIN_KEY_NOT_EXIST:
			Log.e(TAG, "key not exist.");
			return -4;
		case PIN_INPUT_BYPASS:
			Log.e(TAG, "pin input bypassed.");
			return -3046;
		case PIN_INPUT_TIMEOUT:
			Log.e(TAG, "pin input time out.");
			return -3048;
		case PIN_INPUT_CANCEL:
			Log.e(TAG, "pin input cancelled.");
			return -3049;
		default:
			Log.e(TAG, String.format("unknown error: respond = %04x", respond));
			return -5;
		}
	}
}
