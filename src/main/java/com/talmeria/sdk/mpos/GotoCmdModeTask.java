package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqMisc;

/**
 * This is a task of going into command mode.
 * 
 */
public class GotoCmdModeTask implements Runnable {
	WtCallback.WtGotoCmdModeCallback mListener;
	Handler mHandler;
	// COM API
	ArqMisc arqMisc;
	// COM API param
	byte[] mac;
	byte[] data;
	int ret;

	/**
	 * The constructor
	 * 
	 * @param listener
	 *            Callback
	 * @param handler
	 *            Handler
	 * @param arqMisc
	 *            The ARQ library instance
	 */
	public GotoCmdModeTask(WtCallback.WtGotoCmdModeCallback listener, Handler handler,
			ArqMisc arqMisc) {
		super();
		this.mListener = listener;
		this.mHandler = handler;
		this.arqMisc = arqMisc;
	}

	/**
	 * ARQ API and callback implementation
	 */
	@Override
	public void run() {
		// Class-level lock serialises command-mode entry across instances of this task.
		synchronized (GotoCmdModeTask.class) {
			// ret is stored but not checked. onExit is posted whatever enterCmdMode returns.
			ret = arqMisc.enterCmdMode();
			mHandler.post(new Runnable() {
				public void run() {
					mListener.onExit();
				}
			});
		}
	}
}
