package android.talmeria.arqII.api;

/*************************************************************
 * EMV交易参数
 * <p> 用于向终端传递交易的方式、类型、金额与联机结果
 * 
 **************************************************************/
public class EmvParam {

	// 交易方式
	public enum TransMode {
		TRAN_MODE_ICC,
		TRAN_MODE_RF
	}

	/**
	 * Transaction types; the value is that of EMV tag 9C.
	 */
	public enum TransType {
		EMV_TRANS_GOODS(0x00),
		EMV_TRANS_CASH(0x01),
		EMV_TRANS_CASHBACK(0x09),
		EMV_TRANS_REFUND(0x20),
		EMV_TRANS_INQUIRY(0x31),
		EMV_TRANS_TRANSFER(0x40);

		private final int value;

		TransType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	// 金额输入时机
	public enum TransReqAmt {
		EMV_TRANS_REQAMT_BFTRANS
	}

	// 流程执行阶段
	public enum TransEmvSeq {
		EMV_PROC_TO_OFFLINEAUTH,
		EMV_PROC_CONTINUE
	}

	// 非接交易路径
	public enum RfTransId {
		ONLY_PBOC
	}

	// 联机结果
	public enum TransOnlineResult {
		EMV_TRANS_ONLINEFAIL,
		EMV_TRANS_ONLINESUCC_ACCEPT,
		EMV_TRANS_ONLINESUCC_ISSREF,
		EMV_TRANS_ONLINESUCC_DENIAL
	}

	private TransMode mTransMode = TransMode.TRAN_MODE_ICC;
	private TransType mTransType = TransType.EMV_TRANS_GOODS;
	private TransReqAmt mTransReqAmt = TransReqAmt.EMV_TRANS_REQAMT_BFTRANS;
	private TransEmvSeq mTransEmvSeq = TransEmvSeq.EMV_PROC_TO_OFFLINEAUTH;
	private RfTransId mRfTransId = null;
	private TransOnlineResult mTransOnlineResult = null;
	// 金额，单位分
	private int mCash = 0;
	private boolean mForceOnline = false;
	private boolean mAccountSel = false;
	private byte[] mAuthRespCode = null;
	private byte[] mField55 = null;

	public void setTransMode(TransMode mode) {
		mTransMode = mode;
	}

	public TransMode getTransMode() {
		return mTransMode;
	}

	public void setTransType(TransType type) {
		mTransType = type;
	}

	/**
	 * @param cash amount in yuan; it is sent in fen
	 */
	public void setCash(double cash) {
		mCash = (int) Math.round(cash * 100);
	}

	public void setTransReqAmt(TransReqAmt reqAmt) {
		mTransReqAmt = reqAmt;
	}

	public void setTransEmvSeq(TransEmvSeq seq) {
		mTransEmvSeq = seq;
	}

	public void setForceOnline(boolean forceOnline) {
		mForceOnline = forceOnline;
	}

	public void setAccounSel(boolean accountSel) {
		mAccountSel = accountSel;
	}

	public void setRfTransId(RfTransId id) {
		mRfTransId = id;
	}

	/**
	 * @param code the 2-character authorisation response code from ofs, or null for none
	 */
	public void setAuthRespCode(byte[] code, int ofs) {
		mAuthRespCode = null;
		if (code != null && code.length >= ofs + 2) {
			mAuthRespCode = new byte[] { code[ofs], code[ofs + 1] };
		}
	}

	public void setTransOnlineResult(TransOnlineResult result) {
		mTransOnlineResult = result;
	}

	public void setRecvField55(byte[] field55, int ofs, int len) {
		mField55 = new byte[len];
		System.arraycopy(field55, ofs, mField55, 0, len);
	}

	/**
	 * Writes mode, 9C, 6-byte BCD amount, amount timing, stage, force online, account
	 * selection, the RF path (1 PBOC only, 0 qPBOC), the response code (length and bytes), the
	 * online result (0xFF none), then field 55 with a 2-byte length. Returns the count written.
	 */
	protected int outParam(byte[] out, int pos) {
		int ret = pos;

		out[ret++] = (byte) mTransMode.ordinal();
		out[ret++] = (byte) mTransType.getValue();
		byte[] amount = new byte[6];
		ArqConverts.dec2Bcd(mCash, amount, 6);
		System.arraycopy(amount, 0, out, ret, 6);
		ret += 6;
		out[ret++] = (byte) mTransReqAmt.ordinal();
		out[ret++] = (byte) mTransEmvSeq.ordinal();
		out[ret++] = (byte) (mForceOnline ? 1 : 0);
		out[ret++] = (byte) (mAccountSel ? 1 : 0);
		out[ret++] = (byte) (mRfTransId == RfTransId.ONLY_PBOC ? 1 : 0);
		if (mAuthRespCode == null) {
			out[ret++] = 0;
		} else {
			out[ret++] = 2;
			out[ret++] = mAuthRespCode[0];
			out[ret++] = mAuthRespCode[1];
		}
		out[ret++] = (byte) (mTransOnlineResult == null ? 0xFF : mTransOnlineResult.ordinal());
		int len = mField55 == null ? 0 : mField55.length;
		out[ret++] = (byte) (len >> 8);
		out[ret++] = (byte) len;
		if (len > 0) {
			System.arraycopy(mField55, 0, out, ret, len);
			ret += len;
		}
		return ret - pos;
	}
}
