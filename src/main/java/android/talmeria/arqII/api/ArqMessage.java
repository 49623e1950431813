package android.talmeria.arqII.api;

import android.util.Log;

/**
 * A notice the terminal sent: its code (type * 256 + id) and its core frame (type, id, BCD
 * length, data). getAction names it for the listeners; the Recv* methods read its data.
 */
public class ArqMessage {
	private static final String TAG = "ArqMessage";

	// notice codes: type * 256 + id
	private static final int NOTICE_SAFETY_TRIGGE = 0x0080;
	private static final int NOTICE_INPUT_PIN_COUNT = 0x0481;
	private static final int NOTICE_INPUT_PIN_FINISH = 0x0482;
	private static final int NOTICE_EMV_PROMPT = 0x0981;
	private static final int NOTICE_EMV_CONFIRM = 0x0982;
	private static final int NOTICE_EMV_ACCTYPE_SEL = 0x0983;
	private static final int NOTICE_EMV_ISSREF = 0x0984;
	private static final int NOTICE_EMV_CANDIDATE_SEL = 0x0985;
	private static final int NOTICE_EMV_CERT_CONFIRM = 0x0986;
	private static final int NOTICE_EMV_PIN_INPUT = 0x0987;
	private static final int NOTICE_EMV_AMT_INPUT = 0x0988;
	private static final int NOTICE_EMV_RETURN = 0x0989;
	private static final int NOTICE_EMV_PIN_COUNT = 0x098A;
	private static final int NOTICE_EMV_PIN_FINISH = 0x098B;

	/**
	 * The data of a notice starts after type, id and the 2-byte length.
	 */
	private static final int DATA_OFS = 4;

	private final int mCode;
	private final byte[] mFrame;

	public ArqMessage(int code, byte[] frame) {
		mCode = code;
		mFrame = frame;
	}

	/**
	 * @return the action of this notice, or "" for a code that has none
	 */
	public String getAction() {
		switch (mCode) {
		case NOTICE_SAFETY_TRIGGE:
			return "intent.provider.safety.trigge";
		case NOTICE_INPUT_PIN_COUNT:
			return "input.provider.pin_input_count";
		case NOTICE_INPUT_PIN_FINISH:
			return "input.provider.pin_finish_notification";
		case NOTICE_EMV_PIN_COUNT:
			return "emv.provider.pin_input_count";
		case NOTICE_EMV_PIN_FINISH:
			return "emv.provider.pin_finish_notification";
		case NOTICE_EMV_PROMPT:
			return "emv.provider.prompt_dialog";
		case NOTICE_EMV_CONFIRM:
			return "emv.provider.confirm_dialog";
		case NOTICE_EMV_ACCTYPE_SEL:
			return "emv.provider.acctype_Sel_dialog";
		case NOTICE_EMV_ISSREF:
			return "emv.provider.issRef_dialog";
		case NOTICE_EMV_CANDIDATE_SEL:
			return "emv.provider.candidate_Sel_dialog";
		case NOTICE_EMV_CERT_CONFIRM:
			return "emv.provider.cert_confirm_dialog";
		case NOTICE_EMV_PIN_INPUT:
			return "emv.provider.pin_input_notification";
		case NOTICE_EMV_AMT_INPUT:
			return "emv.provider.amt_input_notification";
		case NOTICE_EMV_RETURN:
			return "emv.provider.emv_return";
		default:
			return "";
		}
	}

	private int data(int i) {
		return ArqConverts.Uint8(mFrame[DATA_OFS + i]);
	}

	/**
	 * @return the count of PIN digits typed so far
	 */
	public int RecvPinInputCnt() {
		return data(0);
	}

	/**
	 * The data is the result (the ordinal of PinInputRes), then the 8-byte PIN block when the
	 * PIN was entered.
	 * 
	 * @param pinBuf receives the PIN block
	 */
	public ArqInput.PinInputRes RecvPinFinishNotification(byte[] pinBuf) {
		ArqInput.PinInputRes[] values = ArqInput.PinInputRes.values();
		int res = data(0);
		if (res >= values.length) {
			Log.e(TAG, "unknown pin result: " + res);
			return ArqInput.PinInputRes.PIN_GET_FAIL;
		}
		if (values[res] == ArqInput.PinInputRes.PIN_ENTER) {
			System.arraycopy(mFrame, DATA_OFS + 1, pinBuf, 0, 8);
		}
		return values[res];
	}

	public void RecvPromptDialog(DialogContent content) {
		content.setDialogContent(mFrame, DATA_OFS);
	}

	public void RecvConfirmDialog(DialogContent content) {
		content.setDialogContent(mFrame, DATA_OFS);
	}

	/**
	 * @return the timeout of the account type selection, in seconds
	 */
	public int RecvAcctypeSel() {
		return data(0);
	}

	public void RecvIssrefDialog(IssRefContent content) {
		content.setDialogContent(mFrame, DATA_OFS);
	}

	public void RecvCandidateSelDialog(CandidateList list) {
		list.setDialogContent(mFrame, DATA_OFS);
	}

	public void RecvCertConfirmDialog(CertConfirmContent content) {
		content.setDialogContent(mFrame, DATA_OFS);
	}

	public void RecvPinInputNotification(PinInputContent content) {
		content.setDialogContent(mFrame, DATA_OFS);
	}

	/**
	 * Fills the result and acknowledges the notice to the terminal through lib.
	 */
	public void RecvEmvReturn(EmvReturn emvReturn, ArqEmvLib lib) {
		emvReturn.setEmvReturn(mFrame, DATA_OFS);
		lib.respEmvReturn();
	}
}
