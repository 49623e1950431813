/*
 * Drives one card transaction through the Arq EMV library and turns its asynchronous events into
 * calls on a WtEmvExecCallback. mLisetener receives each event from the service, copies its
 * payload into a Bundle and posts it to a Handler on the main looper. There, prompts, selections
 * and confirmations open dialog classes, and the final EmvReturn goes to EmvReturnDeal. The
 * expected order is startEmv, then continueEmv after a 0 result or emvComplete after a go-online
 * result. Card data is read and encrypted into mIccInfo at most once per transaction, and later
 * callbacks reuse it.
 */
package com.talmeria.sdk.mpos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.talmeria.arqII.api.ArqEmvLib;
import android.talmeria.arqII.api.ArqEncryption;
import android.talmeria.arqII.api.ArqMessage;
import android.talmeria.arqII.api.ArqPinLib;
import android.talmeria.arqII.api.ArqReceiverListener;
import android.talmeria.arqII.api.ArqService;
import android.talmeria.arqII.api.CandidateList;
import android.talmeria.arqII.api.CertConfirmContent;
import android.talmeria.arqII.api.DialogContent;
import android.talmeria.arqII.api.EmvParam;
import android.talmeria.arqII.api.EmvReturn;
import android.talmeria.arqII.api.IssRefContent;
import android.talmeria.arqII.api.PinInputContent;

import com.talmeria.sdk.emvAlertDialog.EmvAcctypeSel;
import com.talmeria.sdk.emvAlertDialog.EmvAffirmDialog;
import com.talmeria.sdk.emvAlertDialog.EmvCandidateSel;
import com.talmeria.sdk.emvAlertDialog.EmvCertConfirm;
import com.talmeria.sdk.emvAlertDialog.EmvIssRef;
import com.talmeria.sdk.emvAlertDialog.EmvNotification;

public class EmvExecTask {
	private String TAG = "EmvExecTask";
	/**
	 * Gates only the Log.d calls in IccDataReturn; the Log.i in EmvReturnDeal always runs.
	 */
	private boolean D = true;
	private Context mContext;

	private EmvParam mEmvParam;
	private ArqEmvLib mArqEmvLib;
	private ArqEncryption arqEncryption;
	/**
	 * Set by startEmv and emvComplete, and cleared on the main thread when an EMV return message
	 * arrives; while it is set, both of those calls return without doing anything.
	 */
	private boolean mIsEmvProcessing = false;
	/**
	 * Replaced by each startEmv and emvComplete call; results, errors and the PAN of the running
	 * transaction go to the listener stored last.
	 */
	private WtCallback.WtEmvExecCallback mListener;
	/**
	 * Message what codes for the main-thread Handler, one for each event type that mLisetener
	 * posts.
	 */
	private static final int MESS_NOTIFICATION = 1;
	private static final int MESS_AFFIRM = 2;
	private static final int MESS_AcctypeSel = 3;
	private static final int MESS_IssRef = 4;
	private static final int MESS_CandidateSel = 5;
	private static final int MESS_CertConfirm = 6;
	private static final int MESS_PIN_INPUT = 7;
	private static final int MESS_RETURN = 8;

	/**
	 * Compared with EmvReturn.getTransRet() in EmvReturnDeal; the result 0, which reports the PAN,
	 * has no constant.
	 */
	public static final int EMV_TRANS_FALLBACK = -14;
	public static final int EMV_TRANS_TERMINATE = -1;
	public static final int EMV_TRANS_ACCEPT = 1;
	public static final int EMV_TRANS_DENIAL = 2;
	public static final int EMV_TRANS_GOONLINE = 3;
	public static final int EMV_TRANS_QPBOC_ACCEPT = 13;
	public static final int EMV_TRANS_QPBOC_DENIAL = 14;
	public static final int EMV_TRANS_QPBOC_GOONLINE = 15;
	public static final int EMV_TRANS_RF_ACTIVECARD = 18;

	/**
	 * Card data of the current transaction, filled by IccDataReturn and passed to the
	 * online-request callback.
	 */
	public IccInfo mIccInfo;

	private Handler mHandler;
	private ArqService mArqService;

	public EmvExecTask(Context context, ArqService arqService,
			ArqEncryption arqEncryption) {
		mContext = context;
		mEmvParam = new EmvParam();
		this.arqEncryption = arqEncryption;
		mArqService = arqService;
		mArqEmvLib = new ArqEmvLib(context, arqService, mLisetener);
		mIccInfo = new IccInfo();

		// Bound to the main looper, so the dialogs and EmvReturnDeal run on the main thread and
		// not on the thread that calls mLisetener.
		mHandler = new Handler(mContext.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				switch (msg.what) {
				case MESS_NOTIFICATION: {
					new EmvNotification(mContext,
							(DialogContent) b.getParcelable("object"),
							mArqService);

				}
					break;
				case MESS_AFFIRM: {

					new EmvAffirmDialog(mContext,
							(DialogContent) b.getParcelable("object"),
							mArqService);
				}
					break;
				case MESS_AcctypeSel: {

					new EmvAcctypeSel(mContext, b.getInt("object"), mArqService);
				}
					break;
				case MESS_IssRef: {

					new EmvIssRef(mContext,
							(IssRefContent) b.getParcelable("object"),
							mArqService);
				}
					break;
				case MESS_CandidateSel: {

					new EmvCandidateSel(mContext,
							(CandidateList) b.getParcelable("object"),
							mArqService);
				}
					break;
				case MESS_CertConfirm: {

					new EmvCertConfirm(mContext,
							(CertConfirmContent) b.getParcelable("object"),
							mArqService);
				}
					break;
				case MESS_PIN_INPUT: {

					// Starts PIN entry through ArqPinLib with a new 8-byte buffer.
					ArqPinLib arqPinLib = new ArqPinLib(mContext, mArqService);
					byte[] pinBuffer = new byte[8];
					arqPinLib.emvPinProcessExe(0, pinBuffer);
				}
					break;
				case MESS_RETURN: {

					// Cleared before EmvReturnDeal runs, so a start or completion made from inside
					// the listener callbacks is not blocked by the busy flag.
					mIsEmvProcessing = false;
					EmvReturn emvReturn = (EmvReturn) b
							.getParcelable("EmvReturn");

					EmvReturnDeal(emvReturn);

				}
					break;

				default:
					break;
				}
			}
		};

	}

	/**
	 * Ends any session in the given mode with result TRAN_OTHER; startEmv calls this first so each
	 * new transaction begins from a stopped session.
	 */
	public void stopEmv(EmvParam.TransMode transMode) {

		mArqEmvLib.stopEmv(transMode, ArqEmvLib.TransRes.TRAN_OTHER);

	}

	/**
	 * apiMode selects the encryption path in IccDataReturn: each overload of startEmv sets its own
	 * value, 0 or 1. random keeps the hex string given to the second overload, for
	 * commTrackEncrypt.
	 */
	int apiMode = 0;
	int algType = 0;
	String random;

	/**
	 * 异步EMV处理接口
	 * 
	 * @note EMV处理结果在mLisetener里面异步
	 * @param listener
	 *            EMV处理结果回调
	 */
	public void startEmv(int algType, double cash, EmvParam.TransMode transMode,
			EmvParam.TransType transType, boolean isForceOnline, boolean isPboc,
			WtCallback.WtEmvExecCallback listener) {
		// A call made while a transaction is running is dropped silently, and the new listener is
		// never called.
		if (mIsEmvProcessing) {
			return;
		}
		// Forces card data to be read again, and allows the fallback retry, for the new transaction.
		iccDataRead = false;
		repeat = true;
		apiMode = 0;
		mListener = listener;
		mIsEmvProcessing = true;

		stopEmv(transMode);

		mEmvParam = new EmvParam();

		mEmvParam.setTransMode(transMode);
		mEmvParam.setCash(cash);
		mEmvParam.setTransReqAmt(EmvParam.TransReqAmt.EMV_TRANS_REQAMT_BFTRANS);
		mEmvParam.setTransType(transType);
		// continueEmv later switches this sequence to EMV_PROC_CONTINUE and resubmits the same
		// parameters.
		mEmvParam.setTransEmvSeq(EmvParam.TransEmvSeq.EMV_PROC_TO_OFFLINEAUTH);
		mEmvParam.setForceOnline(isForceOnline); // 强制联机
		mEmvParam.setAccounSel(false);// false
		if (isPboc) {
			mEmvParam.setRfTransId(EmvParam.RfTransId.ONLY_PBOC);
		}
		mArqEmvLib.startEmv(mEmvParam);
		// Stored after the start call; IccDataReturn reads it when the return message is handled
		// and may rewrite 2 to 1.
		this.algType = algType;
	}

	public void startEmv(int algType, String random, double cash,
			EmvParam.TransMode transMode, EmvParam.TransType transType, boolean isForceOnline,
			boolean isPboc, WtCallback.WtEmvExecCallback listener) {
		if (mIsEmvProcessing) {
			return;
		}

		iccDataRead = false;
		repeat = true;
		// Same setup as the other overload, but apiMode 1 makes IccDataReturn use commTrackEncrypt
		// with random.
		apiMode = 1;
		mListener = listener;
		mIsEmvProcessing = true;
		mArqEmvLib.stopEmv(transMode, ArqEmvLib.TransRes.TRAN_OTHER);
		mEmvParam = new EmvParam();
		mEmvParam.setTransMode(transMode);
		mEmvParam.setCash(cash);
		mEmvParam.setTransReqAmt(EmvParam.TransReqAmt.EMV_TRANS_REQAMT_BFTRANS);
		mEmvParam.setTransType(transType);
		mEmvParam.setTransEmvSeq(EmvParam.TransEmvSeq.EMV_PROC_TO_OFFLINEAUTH);
		mEmvParam.setForceOnline(isForceOnline); // 强制联机
		mEmvParam.setAccounSel(false);// false
		if (isPboc) {
			mEmvParam.setRfTransId(EmvParam.RfTransId.ONLY_PBOC);
		}
		mArqEmvLib.startEmv(mEmvParam);
		this.algType = algType;
		this.random = random;
	}

	/**
	 * 可继续执行的EMV接口，用于执行完第一次[startEmv]后继续EMV流程
	 * 
	 * @note EMV处理结果在mLisetener里面异步
	 * @param listener
	 *            EMV处理结果回调
	 */
	public void continueEmv(WtCallback.WtEmvExecCallback listener) {
		// Reuses the parameters of the last startEmv, so every setting except the sequence stays
		// as it was started; results go to the stored listener, not to the argument.
		if (mEmvParam == null) {
			mListener.onError(WtCallback.WtEmvExecErrResult.ERR_EXEC_FAIL, -1);
			return;
		}
		mEmvParam.setTransEmvSeq(EmvParam.TransEmvSeq.EMV_PROC_CONTINUE);
		mArqEmvLib.startEmv(mEmvParam);
	}

	/**
	 * 完成脚本后置命令
	 * 
	 * @note EMV处理结果在mLisetener里面异步
	 * @param authRespCode
	 *            发卡方授权返回码
	 * @param field55
	 *            受卡方 ICC数据
	 * @param listener
	 *            EMV处理结果回调
	 */
	public void emvComplete(byte[] authRespCode, byte[] field55,
			WtCallback.WtEmvExecCallback listener) {
		if (mIsEmvProcessing) {
			return;
		}
		mListener = listener;
		mIsEmvProcessing = true;

		EmvParam.TransOnlineResult transOnlineResult;

		// A null code maps to ONLINEFAIL without calling validateAuthRep.
		if (authRespCode == null) {
			transOnlineResult = EmvParam.TransOnlineResult.EMV_TRANS_ONLINEFAIL;
		} else {
			// Example: "00" gives 1 and ACCEPT, "01" gives 2 and ISSREF, "05" (3) and "51" (4)
			// both give DENIAL, and any other code gives -1 and ONLINEFAIL.
			int ret = validateAuthRep(authRespCode);
			if (ret < 0) {
				transOnlineResult = EmvParam.TransOnlineResult.EMV_TRANS_ONLINEFAIL;
			} else if (ret == 0x01) {
				transOnlineResult = EmvParam.TransOnlineResult.EMV_TRANS_ONLINESUCC_ACCEPT;
			} else if (ret == 0x02) {
				transOnlineResult = EmvParam.TransOnlineResult.EMV_TRANS_ONLINESUCC_ISSREF;
			} else {
				transOnlineResult = EmvParam.TransOnlineResult.EMV_TRANS_ONLINESUCC_DENIAL;
			}
		}

		mEmvParam.setAuthRespCode(authRespCode, 0);
		mEmvParam.setTransOnlineResult(transOnlineResult);

		if (field55 != null) {
			mEmvParam.setRecvField55(field55, 0, field55.length);
		}
		// Resubmits the same EmvParam with the online result; the final outcome comes back as an
		// EMV return message.
		mArqEmvLib.startEmv(mEmvParam);
	}

	/**
	 * 验证授权应答返回码
	 * 
	 * @param packet
	 *            授权应答返回码
	 * @return "00"→1, "01"→2, "05"→3, "51"→4, 其他→-1
	 */
	private int validateAuthRep(byte[] packet) {
		// Reads only the first two bytes as ASCII digits, so packet needs at least two bytes, and
		// a longer code is judged by its first two.
		if (packet[0] == '0' && packet[1] == '0') {
			return 0x01;
		} else if (packet[0] == '0' && packet[1] == '1') {
			return 0X02;
		} else if (packet[0] == '0' && packet[1] == '5') {
			return 0X03;
		} else if (packet[0] == '5' && packet[1] == '1') {
			return 0X04;
		} else {
			return -1;
		}
	}

	/**
	 * 打包EMV
	 * 
	 * @return tagname
	 */
	private int[] packetTag() {
		// Twenty tags; a new array is built on each call, and EmvReturnDeal passes its length
		// along with it to getEmvData.
		int[] tagname = { 0x9F26, 0x9F27, 0x9F10, 0x9F37, 0x9F36, 0x95,
				0x9A, 0x9C, 0x9F02, 0x5F2A, 0x82, 0x9F1A, 0x9F03, 0x9F33,
				0x9F34, 0x9F35, 0x9F1E, 0x84, 0x9F09, 0x9F41 };

		return tagname;
	}

	/**
	 * Set once card data is stored, so later EMV returns of the same transaction reuse mIccInfo.
	 */
	boolean iccDataRead = false;

	// 读取IC卡信息
	private boolean IccDataReturn(EmvReturn emvReturn) {
		int ret;
		String track2, cardSer, appExpiryDate, expiryDate, pan;
		byte[] tagData = new byte[512];
		byte[] tagTmp = new byte[36];

		// Card data is read only once per transaction; startEmv resets iccDataRead.
		if (iccDataRead) {
			return true;
		}
		// track2 (tag 57)
		int[] tagname1 = { 0x57 };
		// ret is the byte count getEmvData wrote; the track value follows the first 2 bytes of
		// tagTmp, so track gets ret - 2 bytes.
		ret = mArqEmvLib.getEmvData(1, tagname1, tagTmp, 1000);
		if (ret <= 0) {
			mListener.onError(WtCallback.WtEmvExecErrResult.ERR_GET_DATA_FAIL, 0);
			return false;
		}
		byte track[] = new byte[ret - 2];
		System.arraycopy(tagTmp, 2, track, 0, track.length);
		// For example, "1234567890123456D2512101F" becomes "1234567890123456D2512101" once every F
		// is removed.
		track2 = utils.hexByte2HexStr(tagTmp, 2, ret - 2).replaceAll("F", "");
		if (D)
			Log.d(TAG, "track2 length =" + track2.length());

		// From "1234567890123456D2512101", expiryDate is "2512" and pan is "1234567890123456".
		expiryDate = GetExpiryDate(track2);
		pan = GetIcCardNo(track2);

		// appExpiryDate (tag 5F24)
		int[] tagname2 = { 0x5F24 };
		ret = mArqEmvLib.getEmvData(1, tagname2, tagTmp, 1000);
		if (ret > 0) {
			if (D)
				Log.d(TAG, "appExpiryDate =" + utils.hexByte2HexStr(tagTmp, 0, ret));
			// Skips 3 leading bytes here, where track2 skipped 2.
			appExpiryDate = utils.hexByte2HexStr(tagTmp, 3, ret - 3);
		} else {
			appExpiryDate = null;
		}

		// card serial number (tag 5F34)
		int[] tagname3 = { 0x5F34 };
		ret = mArqEmvLib.getEmvData(1, tagname3, tagTmp, 1000);
		if (ret > 0) {
			if (D)
				Log.d(TAG, "cardSer =" + utils.hexByte2HexStr(tagTmp, 0, ret));
			// A char plus a String concatenates, so a value byte of 0x01 gives "001".
			cardSer = '0' + utils.hexByte2HexStr(tagTmp, 3, 1);
		} else {
			cardSer = null;
		}

		// recbuf starts as the plain track and ret as its length, which stand as the result if
		// neither apiMode branch runs.
		byte[] recbuf = new byte[128];
		System.arraycopy(track, 0, recbuf, 0, track.length);
		ret = track.length;
		if (apiMode == 0) {
			byte trackData[] = track;
			if (algType == 32) {
				// For algType 32 the track is re-encoded as ASCII hex characters with F and f
				// removed, which doubles its length before encryption.
				trackData = utils.hexByte2HexStr(track).replace("F","").replace("f","").getBytes();

			}
			if (algType >= 0) {
				if (algType == 2){
					// Writes the field, so algType stays 1 until the next startEmv sets it again.
					algType = 1;
					String trackStr = utils.hexByte2HexStr(track);
					// l is one less than the length when an F appears after the first character.
					int l = trackStr.indexOf('F')>0?(trackStr.length()-1):trackStr.length();
					// length prefix, then pad with '0' to a multiple of 16
					trackStr = String.format("%02d%s", l, trackStr);
					// Example: 37 digits plus one F make 38 characters; l is 37, "37" plus the 38
					// characters makes 40, 40 & 0xf is 8, so the string is padded to 48
					// characters, which is 24 bytes.
					int xlen = (trackStr.length()&0xf );
					l = trackStr.length();
					if(xlen > 0){
						l+=(16-xlen);
					}
					trackStr = utils.rightPad(trackStr, l, '0');
					trackData = utils.hexStr2HexByte(trackStr);
				}
									
				ret = arqEncryption.trackEncrypt(algType, trackData, trackData.length, null, 0,
						recbuf);

			} else {
				// A negative algType stores the track bytes without encryption.
				ret = trackData.length;
				recbuf = trackData;
			}
		} else if (apiMode == 1) {
			byte parabuf[] = utils.hexStr2HexByte(random);
			String str = utils.hexByte2HexStr(track).replace("F", "");
			// The length argument is 0 when parabuf is null.
			ret = arqEncryption.commTrackEncrypt(algType, str, null, parabuf,
					parabuf == null ? 0 : parabuf.length, recbuf);
		}
		// A negative result from either encrypt call reports an error and leaves iccDataRead false.
		if (ret < 0) {
			mListener.onError(WtCallback.WtEmvExecErrResult.ERR_TRACK_DATA_ENCRYPT_ERR, ret);
			return false;
		}

		mIccInfo.pan = pan;
		mIccInfo.cardSn = cardSer;
		mIccInfo.appExpireDate = appExpiryDate;
		mIccInfo.cardExpireDate = expiryDate;
		// The PIN comes from this return; EmvReturnDeal sets it again for a go-online result.
		mIccInfo.pin = emvReturn.isPinExist() ? emvReturn.getPin() : null;
		// Keeps only the first ret bytes of recbuf, the length that the encrypt call or the plain
		// path gave.
		mIccInfo.track2 = utils.subBytes(recbuf, 0, ret);
		iccDataRead = true;
		return true;
	}
	/**
	 * The card number is all that comes before the first 'D'; without one, indexOf gives -1 and
	 * substring throws.
	 */
	private String GetIcCardNo(String trk2) {
		int index = trk2.indexOf("D");
		return trk2.substring(0, index);
	}

	/**
	 * Takes the four characters after the first 'D', so track2 needs at least four more characters
	 * after it.
	 */
	private String GetExpiryDate(String trk2) {

		int index = trk2.indexOf("D");

		return trk2.substring(index + 1, index + 5);
	}

	/**
	 * Allows one automatic restart on fallback in each transaction.
	 */
	boolean repeat = true;

	/**
	 * Handles one EmvReturn on the main thread according to its transRet code. Non-negative codes
	 * first need card data. Then 0 reports the PAN and GOONLINE asks for authorization, and both
	 * leave the session open. Final codes report onComplete and then stop the session.
	 */
	private void EmvReturnDeal(EmvReturn emvReturn) {

		int iccDataLen;
		byte[] scriptResult;
		byte[] tagData = new byte[512];
		Log.i(TAG, "emvReturn.getTransRet() = " + emvReturn.getTransRet());
		// The same parameters are submitted again, with no stop and no read of card data.
		if (emvReturn.getTransRet() == EMV_TRANS_RF_ACTIVECARD) {
			mArqEmvLib.startEmv(mEmvParam);
			return;
		}
		if (emvReturn.getTransRet() >= 0) {

			// If the read fails, the error has already been reported and the session is not
			// stopped here.
			if (!IccDataReturn(emvReturn))
				return;

		}

		if (emvReturn.getTransRet() == 0) {

			// The session stays open, and the caller goes on with continueEmv.
			mListener.onEmvGetPan(mIccInfo.pan);
			return;

		} else if (emvReturn.getTransRet() == EMV_TRANS_GOONLINE) {

			mIccInfo.pin = emvReturn.isPinExist() ? emvReturn.getPin() : null;

			// iccDataLen is the byte count that getEmvData wrote into the 512-byte tagData for the
			// twenty tags; the caller finishes with emvComplete.
			iccDataLen = mArqEmvLib.getEmvData(packetTag().length, packetTag(),
					tagData, 1000);
			mListener.onEmvRequestOnline(mIccInfo.pan, mIccInfo.appExpireDate,
					mIccInfo.cardSn, mIccInfo.pin, mIccInfo.track2,
					utils.subBytes(tagData, 0, iccDataLen));
			return;
		} else {

			iccDataLen = mArqEmvLib.getEmvData(packetTag().length, packetTag(),
					tagData, 1000);
			// The issuer script result is copied only when the return reports a positive length;
			// otherwise null is passed on.
			scriptResult = null;
			if (emvReturn.getIssSresLen() > 0) {
				scriptResult = new byte[emvReturn.getIssSresLen()];
				System.arraycopy(emvReturn.getIssSresRes(), 0, scriptResult, 0,
						scriptResult.length);
			}
		}
		// A qPBOC online result is reported with tag data but no script result, and it reaches the
		// final stopEmv.
		if (emvReturn.getTransRet() == EMV_TRANS_QPBOC_GOONLINE) {// pboc联机处理

			mListener.onComplete(WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_QPBOC_ONLINE,
					utils.subBytes(tagData, 0, iccDataLen), null,
					emvReturn.isSignatureReq(), emvReturn.getTransRet());

		} else {

			if (emvReturn.getTransRet() == EMV_TRANS_FALLBACK) {
				// The first fallback restarts the same transaction once; the second is reported.
				// startEmv resets repeat for each transaction.
				if (repeat) {
					repeat = false;
					stopEmv(mEmvParam.getTransMode());
					mArqEmvLib.startEmv(mEmvParam);
					// The restarted session stays open.
					return;
				} else {
					repeat = true;
					mListener.onComplete(
							WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_FALLBACK,
							null, null, emvReturn.isSignatureReq(),
							emvReturn.getTransRet());
				}
			} else if (emvReturn.getTransRet() == EMV_TRANS_ACCEPT) {

				mListener.onComplete(
						WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_ACCEPT,
						utils.subBytes(tagData, 0, iccDataLen),
						scriptResult, // TODO:
										// 脚本结果？
						emvReturn.isSignatureReq(), emvReturn.getTransRet());

			} else if (emvReturn.getTransRet() == EMV_TRANS_DENIAL) {

				mListener.onComplete(
						WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_DENIAL,
						utils.subBytes(tagData, 0, iccDataLen),
						scriptResult, // TODO:
										// 脚本结果？
						emvReturn.isSignatureReq(), emvReturn.getTransRet());
			} else if (emvReturn.getTransRet() == EMV_TRANS_QPBOC_ACCEPT) {

				mListener.onComplete(
						WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_QPBOC_ACCEPT,
						utils.subBytes(tagData, 0, iccDataLen),
						scriptResult, // TODO:
										// 脚本结果？
						emvReturn.isSignatureReq(), emvReturn.getTransRet());

			} else if (emvReturn.getTransRet() == EMV_TRANS_QPBOC_DENIAL) {

				mListener.onComplete(
						WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_QPBOC_DENIAL,
						utils.subBytes(tagData, 0, iccDataLen),
						scriptResult, // TODO:
										// 脚本结果？
						emvReturn.isSignatureReq(), emvReturn.getTransRet());

			} else {

				// Any other code, including negative codes other than FALLBACK, is reported as
				// TERMINATE without tag data, and the raw code is passed as the last argument.
				mListener.onComplete(
						WtCallback.WtEmvExecCallback.TRANS_RESULT.EMV_TRANS_TERMINATE,
						null, scriptResult, emvReturn
								.isSignatureReq(), emvReturn.getTransRet());

			}

		}

		// Reached for every result except 0, GOONLINE, RF_ACTIVECARD and a first fallback.
		stopEmv(mEmvParam.getTransMode());
	}

	/**
	 * Called by the service with one action string for each event, and each action maps to one
	 * handler message. The method is synchronized, so two events never write the shared fields at
	 * the same time.
	 */
	public ArqReceiverListener.Stub mLisetener = new ArqReceiverListener.Stub() {
		Bundle bundle;
		DialogContent dialogContent;
		CandidateList candidate;
		CertConfirmContent content;

		@Override
		public synchronized void actionPerformed(ArqMessage msg) {
			// Each event gets its own bundle and content, so a message not yet handled keeps its
			// payload.
			bundle = new Bundle();
			dialogContent = new DialogContent();
			candidate = new CandidateList();
			content = new CertConfirmContent();

			if (msg.getAction().equals("emv.provider.prompt_dialog")) {

				msg.RecvPromptDialog(dialogContent);
				Message mess = mHandler.obtainMessage(MESS_NOTIFICATION);
				bundle.putParcelable("object", dialogContent);
				mess.setData(bundle);
				mHandler.sendMessage(mess);

			} else if (msg.getAction().equals("emv.provider.confirm_dialog")) {
				msg.RecvConfirmDialog(dialogContent);
				Message mess = mHandler.obtainMessage(MESS_AFFIRM);
				bundle.putParcelable("object", dialogContent);
				mess.setData(bundle);
				mHandler.sendMessage(mess);

			} else if (msg.getAction().equals("emv.provider.acctype_Sel_dialog")) {

				int timeOut = msg.RecvAcctypeSel();
				Message mess = mHandler.obtainMessage(MESS_AcctypeSel);
				bundle.putInt("object", timeOut);
				mess.setData(bundle);
				mHandler.sendMessage(mess);
			} else if (msg.getAction().equals("emv.provider.issRef_dialog")) {

				IssRefContent content = new IssRefContent();

				msg.RecvIssrefDialog(content);
				Message mess = mHandler.obtainMessage(MESS_IssRef);
				bundle.putParcelable("object", content);
				mess.setData(bundle);
				mHandler.sendMessage(mess);
			} else if (msg.getAction().equals(
					"emv.provider.candidate_Sel_dialog")) {

				msg.RecvCandidateSelDialog(candidate);

				Message mess = mHandler.obtainMessage(MESS_CandidateSel);
				bundle.putParcelable("object", candidate);
				mess.setData(bundle);
				mHandler.sendMessage(mess);
			} else if (msg.getAction().equals("emv.provider.cert_confirm_dialog")) {

				msg.RecvCertConfirmDialog(content);
				Message mess = mHandler.obtainMessage(MESS_CertConfirm);
				bundle.putParcelable("object", content);
				mess.setData(bundle);
				mHandler.sendMessage(mess);

			} else if (msg.getAction().equals("emv.provider.pin_input_notification")) {

				PinInputContent content = new PinInputContent();

				msg.RecvPinInputNotification(content);
				Message mess = mHandler.obtainMessage(MESS_PIN_INPUT);
				bundle.putParcelable("object", content);
				mess.setData(bundle);
				mHandler.sendMessage(mess);

			} else if (msg.getAction().equals("emv.provider.amt_input_notification")) {
				// amount input notification is ignored
			} else if (msg.getAction().equals("emv.provider.emv_return")) {

				EmvReturn emvReturn = new EmvReturn();

				// The return is filled using mArqEmvLib before it is posted; the handler then
				// clears the busy flag and calls EmvReturnDeal.
				msg.RecvEmvReturn(emvReturn, mArqEmvLib);
				Message mess = mHandler.obtainMessage(MESS_RETURN);
				bundle.putParcelable("EmvReturn", emvReturn);
				mess.setData(bundle);
				mHandler.sendMessage(mess);

			}
		}
	};
}
