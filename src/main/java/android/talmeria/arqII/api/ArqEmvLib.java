package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * The EMV transaction: start, stop and data of a transaction, and the answers to the notices the
 * terminal sends while it runs (dialogs, PIN entry, the result).
 */
public class ArqEmvLib extends ArqServerFunction {

	/**
	 * Type byte of the EMV commands and of their notices.
	 */
	private static final byte CMD_TYPE_EMV = (byte) 0x09;

	// command code
	private static final byte CMD_START_EMV = (byte) 0x01;
	private static final byte CMD_STOP_EMV = (byte) 0x02;
	private static final byte CMD_GET_EMV_DATA = (byte) 0x03;
	private static final byte CMD_PIN_INPUT_DONE = (byte) 0x04;
	// notice code, answered with the same type and id
	private static final byte NOTICE_PROMPT = (byte) 0x81;
	private static final byte NOTICE_CONFIRM = (byte) 0x82;
	private static final byte NOTICE_ACCTYPE_SEL = (byte) 0x83;
	private static final byte NOTICE_ISSREF = (byte) 0x84;
	private static final byte NOTICE_CANDIDATE_SEL = (byte) 0x85;
	private static final byte NOTICE_CERT_CONFIRM = (byte) 0x86;
	private static final byte NOTICE_PIN_INPUT = (byte) 0x87;
	private static final byte NOTICE_EMV_RETURN = (byte) 0x89;
	private static final byte NOTICE_PIN_INPUT_COUNT = (byte) 0x8A;
	private static final byte NOTICE_PIN_FINISH = (byte) 0x8B;

	// respond status
	private static final short EMV_SUCCESS = (short) 0x0000;
	private static final short EMV_NO_TRANS = (short) 0x0901;
	private static final short EMV_INVALID_PARAM = (short) 0x0902;

	/**
	 * The forms of the answer to the PIN-input notice; the first byte of the answer.
	 */
	private static final byte PIN_ANSWER_MAXLEN = 1;
	private static final byte PIN_ANSWER_AID = 2;
	private static final byte PIN_ANSWER_PARAM = 3;

	// 用户确认结果
	public enum ConfirmRes {
		CONFIRM_YES,
		CONFIRM_NO
	}

	// 交易结束原因
	public enum TransRes {
		TRAN_OTHER
	}

	/**
	 * @param listener registered for the EMV notices; null registers none
	 */
	public ArqEmvLib(Context ctx, ArqService arqService, ArqReceiverListener listener) {
		super(ctx, arqService);
		if (listener != null) {
			registerListener(listener, CMD_TYPE_EMV);
		}
	}

	/**
	 * 开始/继续EMV流程
	 * 
	 * (start or go on with a transaction; the result comes as a notice)
	 * 
	 * @return 0 when the terminal has taken it
	 */
	public int startEmv(EmvParam param) {
		final String TAG = "ArqEmvLib.startEmv";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (param == null) {
			Log.e(TAG, "Bad args: param == null.");
			return -2;
		}
		byte[] buf = new byte[FRAME_DATALEN_MAX];
		int len = param.outParam(buf, 0);
		trans.setArqTimeOut();
		trans.appendParameter(buf, len);
		return sendCommand(TAG, CMD_START_EMV, trans);
	}

	/**
	 * 结束EMV流程
	 * 
	 * (end the transaction of that mode)
	 */
	public int stopEmv(EmvParam.TransMode mode, TransRes res) {
		final String TAG = "ArqEmvLib.stopEmv";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (mode == null || res == null) {
			Log.e(TAG, "Bad args.");
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) mode.ordinal());
		trans.appendParameter((byte) res.ordinal());
		return sendCommand(TAG, CMD_STOP_EMV, trans);
	}

	/**
	 * 获取EMV数据
	 * 
	 * (the TLV of each tag the transaction holds, one after another; a tag it lacks is left out)
	 * 
	 * @return the byte count written to out, negative on failure
	 */
	public int getEmvData(int count, int[] tags, byte[] out, int timeout) {
		final String TAG = "ArqEmvLib.getEmvData";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (tags == null || count <= 0 || count > tags.length || out == null) {
			Log.e(TAG, "Bad args.");
			return -2;
		}
		trans.setArqTimeOut(timeout);
		trans.appendParameter((byte) count);
		for (int i = 0; i < count; i++) {
			trans.appendParameter((byte) (tags[i] >> 8));
			trans.appendParameter((byte) tags[i]);
		}
		int ret = sendCommand(TAG, CMD_GET_EMV_DATA, trans);
		if (ret < 0) {
			return ret;
		}
		return trans.getFrameData(out, 0, trans.getFrameDataLen());
	}

	/**
	 * 结束EMV密码输入
	 * 
	 * (end the PIN entry: CONFIRM_YES takes the digits typed, CONFIRM_NO cancels)
	 */
	public int reqPinInputDone(ConfirmRes res) {
		final String TAG = "ArqEmvLib.reqPinInputDone";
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
	 * Answers the PIN-input notice: enter the PIN of that type, at most maxLen digits.
	 */
	public int respPinInputNotice(int type, int maxLen) {
		return answer(NOTICE_PIN_INPUT, new byte[] { PIN_ANSWER_MAXLEN, (byte) type, (byte) maxLen });
	}

	/**
	 * Answers the PIN-input notice for the application aid; size is the PIN length allowed.
	 */
	public int respPinInputNotice(int size, int type, String aid) {
		byte[] aidbuf = aid == null ? new byte[0] : aid.getBytes();
		byte[] data = new byte[4 + aidbuf.length];
		data[0] = PIN_ANSWER_AID;
		data[1] = (byte) size;
		data[2] = (byte) type;
		data[3] = (byte) aidbuf.length;
		System.arraycopy(aidbuf, 0, data, 4, aidbuf.length);
		return answer(NOTICE_PIN_INPUT, data);
	}

	/**
	 * Answers the PIN-input notice with the type and a parameter block.
	 */
	public int respPinInputNotice(int type, byte[] param) {
		int len = param == null ? 0 : param.length;
		byte[] data = new byte[3 + len];
		data[0] = PIN_ANSWER_PARAM;
		data[1] = (byte) type;
		data[2] = (byte) len;
		if (len > 0) {
			System.arraycopy(param, 0, data, 3, len);
		}
		return answer(NOTICE_PIN_INPUT, data);
	}

	public int respNumOfPinNotice() {
		return answer(NOTICE_PIN_INPUT_COUNT, null);
	}

	public int respPinInputDoneNotice() {
		return answer(NOTICE_PIN_FINISH, null);
	}

	/**
	 * Acknowledges the result notice.
	 */
	public int respEmvReturn() {
		return answer(NOTICE_EMV_RETURN, null);
	}

	// 提示框已确认
	public int respPromptDialog() {
		return answer(NOTICE_PROMPT, null);
	}

	// 确认框结果
	public int respConfirmDialog(ConfirmRes res) {
		return answer(NOTICE_CONFIRM, new byte[] { (byte) res.ordinal() });
	}

	/**
	 * @param accType account type as EMV tag 5F57: 0x00 default, 0x10 savings, 0x20 cheque,
	 *            0x30 credit
	 */
	public int respAcctypeSel(int accType) {
		return answer(NOTICE_ACCTYPE_SEL, new byte[] { (byte) accType });
	}

	// 发卡行参考结果: CONFIRM_YES 批准
	public int respIssRef(ConfirmRes res) {
		return answer(NOTICE_ISSREF, new byte[] { (byte) res.ordinal() });
	}

	/**
	 * @param index the application chosen, from 0; 0xFF cancels
	 */
	public int respCandidateSel(int index) {
		return answer(NOTICE_CANDIDATE_SEL, new byte[] { (byte) index });
	}

	// 持卡人证件确认结果
	public int respCertConfirm(ConfirmRes res) {
		return answer(NOTICE_CERT_CONFIRM, new byte[] { (byte) res.ordinal() });
	}

	private int answer(byte noticeId, byte[] data) {
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (data != null) {
			trans.appendParameter(data, data.length);
		}
		return sendMessage(CMD_TYPE_EMV, noticeId, trans);
	}

	private int sendCommand(String TAG, byte cmdId, ArqSimpleTransceiver trans) {
		// 发送
		int ret = sendRecvMessage(CMD_TYPE_EMV, cmdId, trans);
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
		} else if (respond == EMV_NO_TRANS) {
			Log.e(TAG, "no transaction.");
			return -3;
		} else if (respond == EMV_INVALID_PARAM) {
			Log.e(TAG, "invalid parameter.");
			return -4;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -5;
	}
}
