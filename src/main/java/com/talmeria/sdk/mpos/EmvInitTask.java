/*
 * Initialises the EMV kernel on a worker thread and reports the resulting state to a
 * WtEmvInitCallback through the given Handler. run holds a lock on the class, so only one
 * initialisation runs at a time across all instances, and it posts the state only after emvInit
 * has finished. When emvInit returns -3, -4 or -5, emvConfigInit loads part of the configuration
 * through EmvConfigInit, and emvInit is tried once more.
 */
package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqEmvCommon;

public class EmvInitTask implements Runnable {

	WtCallback.WtEmvInitCallback mListener;
	WtCallback.EmvInitState mState;
	int id;
	Handler mHandler;
	ArqEmvCommon arqEmvCommon;
	EmvConfigInit emvConfigInit;

	public EmvInitTask(final WtCallback.WtEmvInitCallback listener, int id,
			Handler handler, ArqEmvCommon arqEmvCommon,
			EmvConfigInit emvConfigInit) {
		this.id = id;
		mListener = listener;
		this.mHandler = handler;
		this.arqEmvCommon = arqEmvCommon;
		this.emvConfigInit = emvConfigInit;
	}

	@Override
	public void run() {
		synchronized (EmvInitTask.class) {
			mState = emvInit();
			// mState is set before the post, so the posted Runnable reads the state of this run on
			// the handler's thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mListener.onGetEmvInitState(mState);
				}
			});
		}
	}

	private WtCallback.EmvInitState emvInit() {
		WtCallback.EmvInitState state = WtCallback.EmvInitState.EMVINIT_SUCC;
		// Codes not listed below, positive ones included, give EMVINIT_OTHER_ERR.
		int ret = arqEmvCommon.emvInit(id);

		switch (ret) {
		case -1:
			state = WtCallback.EmvInitState.EMVINIT_IO_ERR;
			break;
		case -2:
			state = WtCallback.EmvInitState.EMVLIB_LOAD_ERR;
			break;
		// Loads the missing configuration and initialises again. A second emvInit that still
		// fails gives EMVFILE_LOAD_ERR, as a failed load does.
		case -3:
		case -4:
		case -5:
			boolean flag = emvConfigInit(ret);
			if (flag) {
				if (arqEmvCommon.emvInit(id) != 0)
					state = WtCallback.EmvInitState.EMVFILE_LOAD_ERR;
			} else {
				state = WtCallback.EmvInitState.EMVFILE_LOAD_ERR;
			}
			break;
		case 0:
			state = WtCallback.EmvInitState.EMVINIT_SUCC;
			break;
		default:
			state = WtCallback.EmvInitState.EMVINIT_OTHER_ERR;
			break;
		}
		return state;
	}

	/**
	 * -3 loads CAPK only, -4 loads config and then AID, and any other value, here -5, loads all
	 * three; the first negative setter result returns false at once.
	 */
	private boolean emvConfigInit(int ret) {
		boolean flag = false;

		if (ret == -3) {
			if (emvConfigInit.setEmvCapk() < 0)
				return false;
			else
				flag = true;
		} else if (ret == -4) {
			if (emvConfigInit.setEmvConfig() < 0)
				return false;
			else
				flag = true;
			if (emvConfigInit.setEmvAid() < 0) {
				return false;
			} else {
				flag = true;
			}
		} else {
			if (emvConfigInit.setEmvCapk() < 0)
				return false;
			else
				flag = true;
			if (emvConfigInit.setEmvConfig() < 0)
				return false;
			else
				flag = true;
			if (emvConfigInit.setEmvAid() < 0) {
				return false;
			} else {
				flag = true;
			}
		}
		return flag;
	}

}
