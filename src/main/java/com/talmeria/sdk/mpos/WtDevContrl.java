package com.talmeria.sdk.mpos;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.talmeria.arqII.api.ArqEmvCommon;
import android.talmeria.arqII.api.ArqEmvFile;
import android.talmeria.arqII.api.ArqEncryption;
import android.talmeria.arqII.api.ArqFactoryInit;
import android.talmeria.arqII.api.ArqIcc;
import android.talmeria.arqII.api.ArqKeyRel;
import android.talmeria.arqII.api.ArqLcd;
import android.talmeria.arqII.api.ArqMagc;
import android.talmeria.arqII.api.ArqMisc;
import android.talmeria.arqII.api.ArqPinLib;
import android.talmeria.arqII.api.ArqService;
import android.talmeria.arqII.api.ArqTextOpt;
import android.talmeria.arqII.api.ArqVirtualKeyboard;
import android.talmeria.arqII.api.ConnectionLostListener;
import android.talmeria.arqII.api.DataTransmit;
import android.talmeria.arqII.api.EmvParam.TransMode;
import android.talmeria.arqII.api.EmvParam.TransType;
import android.talmeria.arqII.api.MposDialogContent;
import android.talmeria.arqII.api.SafetyTrigge;
import android.talmeria.arqII.api.onPinListener;

import com.talmeria.sdk.mpos.WtCallback.WtCardCheckCallback;
import com.talmeria.sdk.mpos.WtCallback.WtEmvExecCallback;
import com.talmeria.sdk.mpos.WtCallback.WtEmvInitCallback;
import com.talmeria.sdk.mpos.WtCallback.WtEmvParamUpdate;
import com.talmeria.sdk.mpos.WtCallback.WtFactoryInit;
import com.talmeria.sdk.mpos.WtCallback.WtGetDevInfoCallback;
import com.talmeria.sdk.mpos.WtCallback.WtGetVkLayoutCallback;
import com.talmeria.sdk.mpos.WtCallback.WtGotoCmdModeCallback;
import com.talmeria.sdk.mpos.WtCallback.WtInjectPublicKey;
import com.talmeria.sdk.mpos.WtCallback.WtLoadKeyCallback;
import com.talmeria.sdk.mpos.WtCallback.WtMacCallback;
import com.talmeria.sdk.mpos.WtCallback.WtPinCallback;
import com.talmeria.sdk.mpos.WtCallback.WtUpdateCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Device control class, including communication establishment, destruction,
 * magnetic track operation, key management, PIN and MAC calculation, EMV
 * processing, file parameter update
 * 
 */
public class WtDevContrl {
	private static final String TAG = "WtDevContrl";

	private static final boolean D = true;

	private Context con = null;
	/**
	 * Set by cancel() and destroy() and cleared when a card check starts. CheckCardTask receives
	 * this object, and the flag is readable through getCancelFlag().
	 */
	private volatile boolean cancelFlag = false;

	private ArqEncryption arqEncryption;

	private ArqMagc arqMagc;

	private ArqMisc arqMisc;
	private ArqKeyRel arqKeyRel = null;
	private ArqPinLib mArqPinLib;
	private ArqService mArqService = null;

	private ArqEmvCommon mArqEmvCommon;
	private ArqVirtualKeyboard mArqVirtualKeyboard;
	private ArqEmvFile mArqEmvFile;
	private ArqFactoryInit mArqFactoryInit;
	private ArqLcd mArqLcd;
	private ArqIcc mArqIcc;
	private ArqTextOpt arqTxt;
	private EmvExecTask mEmvExecTask;

	private SafetyTrigge mSafetyTrigge;
	/**
	 * Action of the broadcast sent on a safety trigger. Receivers must register for exactly this
	 * string.
	 */
	private String BROADCAST_SAFETY_TRIGGE_ACTION = "android.intent.talmeria.action.safetytrigge";

	/**
	 * Created eagerly during class initialisation, so the Handler field is built on whichever
	 * thread first touches this class. That thread needs a Looper.
	 */
	private static WtDevContrl instance = new WtDevContrl();

	/**
	 * Get the instance of WtDevContrl
	 * 
	 * @return WtDevContrl instance
	 */
	public static WtDevContrl getInstance() {
		return instance;
	}

	/**
	 * Reports a missing service only by printing a stack trace. It never throws, so every caller
	 * always continues to the helper call after it.
	 */
	private void checkDevInit() {
		if (mArqService == null) {
			try {
				throw new Exception("Device initialization failed or not initialized");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Same pattern: the exception is caught here, so a null listener is only logged, and the
	 * method goes on to start its task with that null listener.
	 */
	private void throwNullPointException(String objectName) {
		try {
			throw new Exception(objectName + " is null point");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Host clock as 14 digits, year down to second, in the host's default time zone. This matches
	 * the YYYYMMDDhhmmss format that setDevTime documents.
	 */
	private String getCurrTime() {
		SimpleDateFormat sDateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		return sDateFormat.format(new Date());
	}

	/**
	 * new Handler() binds to the Looper of the thread running the constructor and throws if that
	 * thread has none. Tasks started below get this handler, and anything posted to it runs on
	 * that thread.
	 */
	Handler handler = new Handler();

	/**
	 * Initialize the device, communication connection is established, after
	 * execution can be operated
	 * 
	 * @param context
	 * @param dataTransmit
	 *            Data communication interface
	 */
	public void initDev(Context context, DataTransmit dataTransmit) {
		con = context;

		// Re-initialising tears down the previous link first. destroy() also sets the cancel flag,
		// so a check still running sees it.
		if (mArqService != null) {
			destroy();
		}

		if (dataTransmit != null) {
			// A lost connection runs destroy(), which leaves mArqService null until initDev is
			// called again.
			mArqService = new ArqService(dataTransmit, new ConnectionLostListener() {

				@Override
				public void onConnectionLost() {
					destroy();
				}
			});
		} else {
			// With no transport, mArqService is null at this point, and every helper below is
			// constructed around that null.
			checkDevInit();
		}

		// Every helper is rebuilt on each call, so none keeps the service from an earlier initDev.
		arqMagc = new ArqMagc(con, mArqService);
		arqMisc = new ArqMisc(con, mArqService);
		arqEncryption = new ArqEncryption(con, mArqService);
		arqKeyRel = new ArqKeyRel(con, mArqService);

		mArqEmvCommon = new ArqEmvCommon(con, mArqService);
		mArqPinLib = new ArqPinLib(con, mArqService);
		mArqVirtualKeyboard = new ArqVirtualKeyboard(con, mArqService);
		// Must come after arqEncryption is created, because EmvExecTask receives it. Moving this
		// line up would pass the previous instance, or null on the first call.
		mEmvExecTask = new EmvExecTask(con, mArqService, arqEncryption);
		mArqEmvFile = new ArqEmvFile(con, mArqService);
		mArqLcd = new ArqLcd(con, mArqService);
		mArqIcc = new ArqIcc(con, mArqService);
		mArqFactoryInit = new ArqFactoryInit(con, mArqService);
		arqTxt = new ArqTextOpt(con, mArqService);

		mSafetyTrigge = new SafetyTrigge(con, mArqService,
				new SafetyTrigge.SafetyTriggeCallback() {

					@Override
					public void onSafetyTrigge() {
						Intent intent = new Intent();  
				        intent.setAction(BROADCAST_SAFETY_TRIGGE_ACTION);  
				        // Broadcasts through the context stored by the latest initDev call.
				        con.sendBroadcast(intent); 
					}
				});

		// Registered last, after every helper exists. destroy() unregisters it.
		mSafetyTrigge.register();
	}

	/**
	 * Check the status of the communication link
	 * @return true: communication link normal, false: communication link abnormal
	 */
	public synchronized boolean isConnected() {
		checkDevInit();

		// Echo that needs no permission, given a limit of 300. A return of 0 is the only value
		// counted as a live link.
		int ret = arqMisc.echoWithOutPermission(300);
		if (ret == 0)
			return true;
		else
			return false;
	}

	/**
	 * Check IC card
	 * @return true: there is an IC card; false: there is not IC card
	 */
	public synchronized boolean isIccExist() {
		checkDevInit();

		byte statusBuf[] = new byte[5];
		int ret = mArqIcc.iccPresent(statusBuf);
		// Bit 0 of the first status byte marks a contact card. For example, statusBuf[0] = 0x03
		// gives true and 0x02 gives false.
		if (ret == 0x00 && (statusBuf[0] & 0x01) > 0)
			return true;
		else
			return false;
	}

	/**
	 * Check non-contact card
	 * @return true: there is a non-contact card; false: there is not non-contact card
	 */
	public synchronized boolean isRfExist() {
		checkDevInit();

		byte statusBuf[] = new byte[5];
		int ret = mArqIcc.iccPresent(statusBuf);
		// Same reply as isIccExist, but the contactless flag is bit 0 of the fifth byte. For
		// example, statusBuf[4] = 0x01 gives true.
		if (ret == 0x00 && (statusBuf[4] & 0x01) > 0)
			return true;
		else
			return false;
	}

	/**
	 * Display dialog
	 * @param mMposDialogContent Dialogs to display, including text and delay
	 * @return Execution status, -9001~0: the delay time; <br/>
	 *         -15: parameter setting error; <br/>
	 *         -20: timeout; <br/>
	 *         -21: current operation of the user cancel; <br/>
	 *         -10000: serial receiving error; <br/>
	 *         -7001~-8000: communication error
	 */
	public synchronized int lcdShowDialog(MposDialogContent mMposDialogContent) {
		checkDevInit();

		return mArqLcd.lcdShowDialog(mMposDialogContent);
	}

	/**
	 * Return to main interface
	 * @return 0: success; other: the interface returns failure
	 */
	public synchronized int lcdShowHome() {
		checkDevInit();

		return mArqLcd.lcdShowDesk();
	}

	/**
	 * Select the current key group
	 * 
	 * @param keyGroupIndex
	 *            Key group index
	 * @return Execution status
	 */
	public synchronized int setCurrKey(int keyGroupIndex) {
		checkDevInit();

		return arqKeyRel.setCurKeyGroup(0, keyGroupIndex);
	}

	/**
	 * Get the current key group
	 * 
	 * @return Key group index, or a negative error code
	 */
	public synchronized int getCurrKey() {
		checkDevInit();

		byte[] retbuf = new byte[2];
		int ret = arqKeyRel.getCurKeyGroup(retbuf);
		// On success the group index is the second reply byte. A negative ret is passed back
		// unchanged as the error.
		if (ret >= 0) {
			ret = retbuf[1];
		}
		return ret;
	}

	/**
	 * Clear the given key group
	 * 
	 * @param keyGroupIndex
	 *            Key group index
	 * @return Execution status
	 */
	public synchronized int clearKeyGroup(int keyGroupIndex) {
		checkDevInit();

		return arqKeyRel.clearSpeKeyGroup(0, keyGroupIndex);
	}

	/**
	 * Initialize the EMV module
	 * 
	 * @param defaultLanguageMode
	 *            0: Chinese, 1: English; modify defaultLanguageMode, should
	 *            consider the time of callback
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void initEmv(int defaultLanguageMode, WtEmvInitCallback listener) {
		if (listener == null)
			throwNullPointException(WtEmvInitCallback.class.getName());
		checkDevInit();

		// The device clock is set from the host before EMV init. The return code of setDate is not
		// examined.
		arqMisc.setDate(getCurrTime());
		// The EMV init runs on its own thread. The method lock is released once the thread starts,
		// so the work inside the task is not covered by it.
		new Thread(new EmvInitTask(listener, defaultLanguageMode,
				handler, mArqEmvCommon, new EmvConfigInit(con, mArqService))).start();
	}

	/**
	 * Enter Command mode
	 * 
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void gotoCmdMode(WtGotoCmdModeCallback listener) {
		if (listener == null)
			throwNullPointException(WtGotoCmdModeCallback.class.getName());
		checkDevInit();
		
		new Thread(new GotoCmdModeTask(listener, handler, arqMisc)).start();
	}

	/**
	 * Get device information
	 * 
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void getDevInfo(WtGetDevInfoCallback listener) {
		if (listener == null)
			throwNullPointException(WtGetDevInfoCallback.class.getName());
		checkDevInit();

		new Thread(new GetDevInfoTask(listener, handler, arqMisc)).start();
	}

	/**
	 * Load the plaintext master key
	 * 
	 * @param keyIndex
	 *            Master key index, range: 1 ... 50
	 * @param keyStr
	 *            Master key component
	 * @param keyVerifyStr
	 *            3DES encryption [20 0] The first six digits, AES encryption [32 0] The first six digits
	 * @param keyTimeStr
	 *            Main key injection time, format: YYYYMMDD
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void loadMainKey(int keyIndex, String keyStr,
			String keyVerifyStr, String keyTimeStr, WtLoadKeyCallback listener) {
		if (listener == null)
			throwNullPointException(WtLoadKeyCallback.class.getName());
		checkDevInit();
		
		// The host time is written to the device before the key-loading task starts.
		arqMisc.setDate(getCurrTime());
		
		LoadKeyTask loadKeyTask = new LoadKeyTask(listener, handler, arqKeyRel);
		// Key material is handed to the task before its thread starts, so the thread sees it from
		// the first step.
		loadKeyTask.loadMainKey(keyIndex, keyStr, keyVerifyStr, keyTimeStr);
		new Thread(loadKeyTask).start();
	}

	/**
	 * Load the work key
	 * <li>Attention:
	 * <li>in china: The master key index corresponding to the five kinds of key arrangement is:
	 * <li>PIN key:1-20  MAC key:21-30 MAGTRK key:31-40 Diversify key:41-50
	 * 
	 * @param masterIndex
	 *            Master key index
	 * @param keyStr
	 *            Work key components, format:[ENC{index}, PIN{index},trk{index}]
	 * @param keyVerifyStr
	 *            3DES encryption [20 0] The first six digits, AES encryption [32 0] The first six digits
	 * @param keyTimeStr
	 *            Work key injection time, format: YYYYMMDD
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void loadWorkKey(int masterIndex, String[] keyStr,
			String[] keyVerifyStr, String[] keyTimeStr,
			WtLoadKeyCallback listener) {
		if (listener == null)
			throwNullPointException(WtLoadKeyCallback.class.getName());
		checkDevInit();

		arqMisc.setDate(getCurrTime());
		
		LoadKeyTask workKeyLoadTask = new LoadKeyTask(listener, handler, arqKeyRel);
		// The work-key arrays are stored in the task before the thread starts.
		workKeyLoadTask.loadWorkKey(masterIndex, keyStr, keyVerifyStr, keyTimeStr);
		new Thread(workKeyLoadTask).start();
	}

	/**
	 * MAC calculation
	 * 
	 * @param enType
	 *            MAC algorithm: 0: X99, 1: ECB/ANSI9.19, 2: CBC/ANSI9.19
	 * @param data
	 *            The data for MAC computation
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void macCalculate(int enType, final byte[] data, final WtMacCallback listener) {
		if (listener == null)
			throwNullPointException(WtMacCallback.class.getName());
		checkDevInit();

		new Thread(new MacTask(listener, handler, arqEncryption, enType, data)).start();
	}

	/**
	 * MAC calculation (extend module)
	 * 
	 * @param enType
	 *            MAC algorithm 0: X99, 1: ECB/ANSI9.19, 2: CBC/ANSI9.19
	 * @param data
	 *            The data for MAC computation
	 * @param randomKey
	 *            Random key for MAC computation (this field is required if three layers of 3DES encryption)
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void macCalculateExtend(int enType, final byte[] data, final String randomKey, final WtMacCallback listener) {
		if (listener == null)
			throwNullPointException(WtMacCallback.class.getName());
		checkDevInit();

		new Thread(new MacTask(listener, handler, arqEncryption, enType, data, randomKey)).start();
	}

	/**
	 * Card-check settings kept between calls. The next IccPbocExec, RfPbocExec or QpbocExec reads
	 * them to choose which startEmv form to use.
	 */
	private int mMgcAlgType = 0;
	private String mMgcRandom;
	private boolean isMgcExtend;

	/**
	 * Check card operation
	 * 
	 * @param isCheckRf
	 *            Check non-contact card or not
	 * @param tmout
	 *            Timeout
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void cardOperateExec(boolean isCheckRf, int tmout,
			WtCardCheckCallback listener) {
		Log.i(TAG, "cardOperateExec ");
		if (listener == null)
			throwNullPointException(WtCardCheckCallback.class.getName());
		checkDevInit();

		// Clears an earlier cancel, so the new check is not stopped as soon as it begins.
		cancelFlag = false;
		isMgcExtend = false;
		// Both the contact and the contactless EMV flows are stopped before a new card check
		// starts.
		mEmvExecTask.stopEmv(TransMode.TRAN_MODE_ICC);
		mEmvExecTask.stopEmv(TransMode.TRAN_MODE_RF);

		// The check gets 0, 3DES, and so does a following EMV start.
		mMgcAlgType = 0;
		new CheckCardTask(this, arqMagc, isCheckRf, 0, tmout, listener).execute();
	}

	/**
	 * Check card operation
	 * 
	 * @param isCheckRf
	 *            Check non-contact card or not
	 * @param desMode
	 *            Track data encryption algorithm: 0: 3DES algorithm, 1: SM4 algorithm
	 * @param tmout
	 *            Timeout
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void cardOperateExec(boolean isCheckRf, int desMode,
			int tmout, WtCardCheckCallback listener) {
		Log.i(TAG, "cardOperateExec ");

		if (listener == null)
			throwNullPointException(WtCardCheckCallback.class.getName());
		checkDevInit();

		cancelFlag = false;
		isMgcExtend = false;
		mMgcAlgType = desMode;

		mEmvExecTask.stopEmv(TransMode.TRAN_MODE_ICC);
		mEmvExecTask.stopEmv(TransMode.TRAN_MODE_RF);

		new CheckCardTask(this, arqMagc, isCheckRf, desMode, tmout, listener).execute();
	}
	/**
	 * Check card operation (extend module)
	 * 
	 * @param isCheckRf
	 *            Check non-contact card or not
	 * @param desMode
	 *            Track data encryption algorithm: 0: 3DES algorithm, 1: SM4 algorithm
	 * @param desRandom
	 *            Close random key (This field can be passed empty only when plain data is selected for transmission)
	 * @param tmout
	 *            Timeout
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void cardOperateExecExtend(boolean isCheckRf,
			int desMode, String desRandom, int tmout, WtCardCheckCallback listener) {
		Log.i(TAG, "cardOperateExec ");
		if (listener == null)
			throwNullPointException(WtCardCheckCallback.class.getName());
		checkDevInit();

		cancelFlag = false;
		mMgcAlgType = desMode;
		mMgcRandom = desRandom;
		// Makes the next EMV start use the form that carries mMgcRandom and mMgcAlgType.
		isMgcExtend = true;
		
		mEmvExecTask.stopEmv(TransMode.TRAN_MODE_ICC);
		mEmvExecTask.stopEmv(TransMode.TRAN_MODE_RF);
		new CheckCardTask(this, arqMagc, desMode, desRandom, isCheckRf, tmout, listener).execute();
	}

	/**
	 * Start ICC EMV
	 * 
	 * @param transType
	 *            Transaction type
	 * @param amount
	 *            Transaction amount(RMB)
	 * @param forceOnline
	 *            Force online or not
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void IccPbocExec(TransType transType, double amount,
			boolean forceOnline, WtEmvExecCallback listener) {
		Log.i(TAG, "IccPbocExec ");
		if (listener == null)
			throwNullPointException(WtEmvExecCallback.class.getName());
		checkDevInit();
		
		// Decided by the most recent cardOperateExec* call. Before any such call, isMgcExtend is
		// false and mMgcAlgType is 0.
		if (isMgcExtend)
			mEmvExecTask.startEmv(mMgcAlgType, mMgcRandom, amount,
					TransMode.TRAN_MODE_ICC, transType, forceOnline, true, listener);
		else
			mEmvExecTask.startEmv(mMgcAlgType, amount,
					TransMode.TRAN_MODE_ICC, transType, forceOnline, true, listener);
	}

	/**
	 * If the terminal scheme modifies the application selection, the reader returns
	 * to the status at this time, information interaction needs to work with the reader, 
	 * including interactive availability application list, and so on. If the confirmation is finished, 
	 * continue to process the process through this interface
	 * 
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void ContinuePbocExec(WtEmvExecCallback listener) {
		Log.i(TAG, "ContinuePbocExec ");
		if (listener == null)
			throwNullPointException(WtEmvExecCallback.class.getName());
		checkDevInit();

		mEmvExecTask.continueEmv(listener);
	}

	/**
	 * Complete online authentication of Pboc, After performing the IC pboc process, 
	 * call this method to perform the subsequent operations of the completion phase
	 * 
	 * @param serverResponseField39
	 *            Return of the server
	 * @param serverResponseField55
	 *            Issuer authentication data, return of the server
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void IccPbocOnlineAuthExec(byte[] serverResponseField39,
			byte[] serverResponseField55, WtEmvExecCallback listener) {
		Log.i(TAG, "IccPbocOnlineAuthExec ");
		if (listener == null)
			throwNullPointException(WtEmvExecCallback.class.getName());
		checkDevInit();
		
		mEmvExecTask.emvComplete(serverResponseField39, serverResponseField55, listener);
	}

	/**
	 * Start PBOC (support non-contact card)
	 * 
	 * @param transType
	 *            Transaction type
	 * @param amount
	 *            Transaction amount
	 * @param forceOnline
	 *            Force online or not
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void RfPbocExec(TransType transType,
			double amount, boolean forceOnline, WtEmvExecCallback listener) {
		Log.i(TAG, "RfPbocExec ");

		if (listener == null)
			throwNullPointException(WtEmvExecCallback.class.getName());
		checkDevInit();
		
		if (isMgcExtend)
			mEmvExecTask.startEmv(mMgcAlgType, mMgcRandom, amount,
					TransMode.TRAN_MODE_RF, transType, forceOnline, true, listener);
		else
			mEmvExecTask.startEmv(mMgcAlgType, amount,
					TransMode.TRAN_MODE_RF, transType, forceOnline, true, listener);
	}

	/**
	 * Start Qpboc
	 * 
	 * @param transType
	 *            Transaction type
	 * @param amount
	 *            Transaction amount
	 * @param forceOnline
	 *            Force online or not
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void QpbocExec(TransType transType,
			double amount, boolean forceOnline, WtEmvExecCallback listener) {
		Log.i(TAG, "QpbocExec ");
		if (listener == null)
			throwNullPointException(WtEmvExecCallback.class.getName());
		checkDevInit();
		
		// Identical to RfPbocExec except that the flag after forceOnline is false.
		if (isMgcExtend)
			mEmvExecTask.startEmv(mMgcAlgType, mMgcRandom, amount,
					TransMode.TRAN_MODE_RF, transType, forceOnline, false, listener);
		else
			mEmvExecTask.startEmv(mMgcAlgType, amount,
					TransMode.TRAN_MODE_RF, transType, forceOnline, false, listener);
	}

	/**
	 * Get card information, must be called after the pboc completed
	 * 
	 * @return IccInfo Card information
	 */
	public IccInfo getIcCardInfo() {
		// Not synchronized. It returns whatever mEmvExecTask holds at that moment, which may come
		// from an earlier transaction.
		return mEmvExecTask.mIccInfo;
	}

	/**
	 * Get a list of keys
	 * 
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void getVkLayout(WtGetVkLayoutCallback listener) {
		Log.i(TAG, "getVkLayout ");
		if (listener == null)
			throwNullPointException(WtGetVkLayoutCallback.class.getName());
		checkDevInit();

		new VkLayoutTask(mArqVirtualKeyboard, listener).execute();
	}

	/**
	 * Calculate PIN (Virtual keyboard input)
	 * 
	 * @param keyTable
	 *            Index of key values
	 * @param cardExpiredDate
	 *            Card number
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void vkPinCalculate(String keyTable, String cardExpiredDate,
			WtPinCallback listener) {
		if (listener == null)
			throwNullPointException(WtPinCallback.class.getName());
		checkDevInit();

		new Thread(new VkPinTask(listener, handler, mArqVirtualKeyboard, keyTable, cardExpiredDate)).start();
	}

	/**
	 * Calculate PIN (extend module)
	 * 
	 * @param desMode
	 *            Closing algorithm
	 * @param keyTable
	 *            Index of key values
	 * @param cardExpiredDate
	 *            Card number
	 * @param randomKey
	 *            Random key
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void vkPinCalculateExtend(int desMode, String keyTable,
			String cardExpiredDate, String randomKey, WtPinCallback listener) {
		if (listener == null)
			throwNullPointException(WtPinCallback.class.getName());
		checkDevInit();

		new Thread(new VkPinTask(
				listener, 
				handler,
				mArqVirtualKeyboard, 
				desMode, 
				keyTable, 
				cardExpiredDate, 
				randomKey)).start();
	}

	/**
	 * Calculate PIN (Full keyboard input)
	 * 
	 * @param cardNo
	 *            card number
	 * @param passw
	 *            Plaintext password
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void pinCalculate(String cardNo, String passw,
			final WtPinCallback listener) {
		if (listener == null)
			throwNullPointException(WtPinCallback.class.getName());
		checkDevInit();

		new Thread(new PinTask(listener, handler, mArqPinLib, cardNo, passw)).start();
	}

	/**
	 * Calculate PIN (Full keyboard input + extend module)
	 * 
	 * @param desMode
	 *            Closing algorithm
	 * @param randomKey
	 *            Random key
	 * @param cardNo
	 *            card number
	 * @param passw
	 *            Plaintext password
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void pinCalculateExtend(int desMode, String randomKey,
			String cardNo, String passw, WtPinCallback listener) {
		if (listener == null)
			throwNullPointException(WtPinCallback.class.getName());
		checkDevInit();

		new Thread(new PinTask(listener, handler, mArqPinLib, desMode, randomKey, cardNo, passw)).start();
	}

	/**
	 * Mpos Calculate PIN
	 * 
	 * @param displayX
	 *            The coordinate where the displays is located when entering the
	 *            PIN is the starting point of the x-axis, value range 0-127
	 * @param displayY
	 *            The coordinate where the displays is located when entering the
	 *            PIN is the starting point of the Y-axis, the value range 0-63
	 * @param width
	 *            The length of the display's pin box
	 * @param enType
	 *            Closing algorithm
	 * @param cardNo
	 *            cardNo
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void pinCalculate(int displayX, int displayY,
			final int width, int enType, final String cardNo, final onPinListener listener) {
		if (listener == null)
			throwNullPointException(onPinListener.class.getName());
		checkDevInit();

		new Thread(new MposPinTask(
				listener, 
				mArqPinLib, 
				displayX, 
				displayY,
				width, 
				enType, 
				cardNo)).start();
	}

	/**
	 * Mpos Calculate PIN (extend module)
	 * 
	 * @param displayX
	 *            The coordinate where the displays is located when entering the
	 *            PIN is the starting point of the x-axis, value range 0-127
	 * @param displayY
	 *            The coordinate where the displays is located when entering the
	 *            PIN is the starting point of the Y-axis, the value range 0-63
	 * @param width
	 *            The length of the display's pin box
	 * @param enType
	 *            Closing algorithm
	 * @param desRandom
	 *            Closing random key
	 * @param creditCardNo
	 *            cardNo
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void pinCalculateExtend(int displayX, int displayY,
			int width, int enType, String desRandom, final String creditCardNo, final onPinListener listener) {
		if (listener == null)
			throwNullPointException(onPinListener.class.getName());
		checkDevInit();

		new Thread(new MposPinTask(
				listener, 
				mArqPinLib, 
				displayX, 
				displayY, 
				width, 
				enType, 
				desRandom,
				creditCardNo)).start();
	}

	/**
	 * Update parameter (AID)
	 * 
	 * @param bufArray
	 *            Raw data parameter collection
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void emvAidUpdateTask(String[] bufArray, WtEmvParamUpdate listener) {
		if (listener == null)
			throwNullPointException(WtEmvParamUpdate.class.getName());
		checkDevInit();

		EmvAidUpdateTask emvAidUpdateTask = new EmvAidUpdateTask(listener, mArqEmvFile, bufArray, handler);
		new Thread(emvAidUpdateTask).start();
	}

	/**
	 *  Update parameter (CAPK)
	 * 
	 * @param bufArray
	 *            Raw data parameter collection
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void emvCapkUpdateTask(String[] bufArray, WtEmvParamUpdate listener) {
		if (listener == null)
			throwNullPointException(WtEmvParamUpdate.class.getName());
		checkDevInit();

		EmvCapkUpdateTask emvCapkUpdateTask = new EmvCapkUpdateTask(listener, mArqEmvFile, bufArray, handler);
		new Thread(emvCapkUpdateTask).start();
	}

	/**
	 * Ped (Initialize the security module)
	 * 
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void ped(WtFactoryInit listener) {
		if (listener == null)
			throwNullPointException(WtFactoryInit.class.getName());
		checkDevInit();

		PedTask pedTask = new PedTask(listener, handler, mArqFactoryInit);
		new Thread(pedTask).start();
	}

	/**
	 * Initialize the master key (Initialize all key modules)
	 * 
	 * @param keyValue
	 *            keyValue, length is 16bytes
	 * @param checkValue
	 *            checkValue, length is 8bytes
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void SetMasterKek(String keyValue, String checkValue,
			WtFactoryInit listener) {
		if (listener == null)
			throwNullPointException(WtFactoryInit.class.getName());
		checkDevInit();

		SetMasterKekTask masterKekTask = new SetMasterKekTask(listener, handler, mArqFactoryInit, keyValue, checkValue);
		new Thread(masterKekTask).start();
	}

	/**
	 * LED control
	 * 
	 * @param indexNum
	 *            LED index to be controlled
	 * @param statusFlag
	 *            Control booleans: true on, false off
	 * @return Execution status: 0 is normal, and other is abnormal
	 */
	public synchronized int Led(int indexNum, boolean statusFlag) {
		checkDevInit();
		
		// true is sent as 1 and false as 0.
		return arqMisc.led(indexNum, statusFlag ? 1 : 0);
	}

	/**
	 * Get device number
	 * 
	 * @return Device number, or null if it could not be read
	 */
	public synchronized String getPinPadId() {
		checkDevInit();

		byte[] retbuff = new byte[40];
		String ret = null;
		// Up to 40 bytes come back. A length of 0 or less yields null, and the bytes are decoded
		// with the platform default charset.
		int retlen = arqMisc.getSystemInfo(0x08, retbuff);

		if (retlen > 0)
			ret = new String(retbuff, 0, retlen);
		
		return ret;
	}

	/**
	 * Get device password
	 * 
	 * @return Device password, or null if it could not be read
	 */
	public synchronized String getPinPadPw() {
		checkDevInit();

		byte[] retbuff = new byte[40];
		String ret = null;
		// Same buffer and rules as getPinPadId; only the requested item differs.
		int retlen = arqMisc.getSystemInfo(0x09, retbuff);

		if (retlen > 0)
			ret = new String(retbuff, 0, retlen);
		return ret;
	}

	/**
	 * Inject public key
	 * 
	 * @param modulus
	 *            Modulus, hex string
	 * @param exponent
	 *            Exponent, hex string
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void injectPublicKey(String modulus, String exponent, WtInjectPublicKey listener) {
		if (listener == null)
			throwNullPointException(WtInjectPublicKey.class.getName());
		checkDevInit();

		InjectPublicKeyTask injectPublicKeyTask = new InjectPublicKeyTask(
				modulus, 
				exponent, 
				arqKeyRel, 
				listener, 
				handler);
		new Thread(injectPublicKeyTask).start();
	}

	/**
	 * Encrypt track data in place
	 * 
	 * @param algType
	 *            Track encryption type: 0: 3DES, 1: SM4
	 * @param inOutData
	 *            track data, replaced by the result
	 * @return Execution status: 0: OK, others: FAILED
	 */
	public synchronized int trackDataEnc(int algType, byte[] inOutData) {
		checkDevInit();
		
		// Input and output share one array, so the caller's track data is overwritten by the
		// result. A null array fails on .length before the device is called. trackEncrypt gives
		// the byte count written, which is success here.
		int ret = arqEncryption.trackEncrypt(algType, inOutData, inOutData.length, null, 0, inOutData);
		return ret < 0 ? ret : 0;
	}

	/**
	 * Set system date
	 * 
	 * @param date
	 *            format: YYYYMMDDhhmmss
	 * @return Execution status: 0 is normal, and other is abnormal
	 */
	public synchronized int setDevTime(String date) {
		checkDevInit();
		return arqMisc.setDate(date);
	}

	/**
	 * Get system date
	 * 
	 * @return Current date, format: YYYYMMDDhhmmss
	 */
	public synchronized String getDevTime() {
		checkDevInit();
		return arqMisc.getDate();
	}

	/**
	 * Update the device firmware from the given file
	 * 
	 * @param firmwareFile
	 *            Firmware file
	 * @param listener
	 *            Event registration interface
	 */
	public synchronized void UpdateFirmware(File firmwareFile, WtUpdateCallback listener) {
		if (listener == null)
			throwNullPointException(WtUpdateCallback.class.getName());

		checkDevInit();
		
		UpdateFirmwareTask updateFirmwareTask = new UpdateFirmwareTask(
				listener, 
				handler, 
				arqTxt, 
				firmwareFile
				);

		new Thread(updateFirmwareTask).start();
	}

	/**
	 * Exit the program, all operations can not be executed as a release of the device
	 */
	public void destroy() {
		// Not synchronized, so the connection-lost callback can run this while another method
		// holds the lock. Order: stop safety-trigger notifications, close the service, then raise
		// the cancel flag.
		if (mSafetyTrigge != null)
			mSafetyTrigge.unRegister();

		if (mArqService != null) {
			Log.i(TAG, "destroy()");
			mArqService.OnFinishService();
			// Cleared so checkDevInit reports the link as missing, and a later initDev does not
			// finish this service a second time.
			mArqService = null;
		}

		// Runs even when there was no service, so a check task given this object always reads a
		// cancel after destroy().
		cancel();
	}

	protected boolean getCancelFlag() {
		return cancelFlag;
	}

	/**
	 * Cancel the check or EMV process
	 */
	public void cancel() {
		// Only sets the flag and sends nothing to the device. Tasks see it through
		// getCancelFlag().
		cancelFlag = true;
	}

	public synchronized String getRng() {
		byte[] retBuf = new byte[8];
		// 8 bytes are requested and returned as a 16-character hex string, or null if they could
		// not be read.
		if (arqMisc.getRng(retBuf, 8) != 8)
			return null;
		return utils.hexByte2HexStr(retBuf);
	}
}
