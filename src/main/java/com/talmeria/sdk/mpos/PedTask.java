package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqFactoryInit;

/**
 * The task of the PED factory initialization
 * 
 */
public class PedTask implements Runnable {

	/**
	 * Runs the PED factory initialisation on a worker thread and posts the result through the
	 * Handler.
	 */
	WtCallback.WtFactoryInit mListener;
	Handler mHandler;
	ArqFactoryInit arqFactoryInit;
	int ret;

	/**
	 * The constructor
	 * 
	 * @param listener
	 *            the result of callback
	 * @param handler
	 *            Handler
	 * @param arqFactoryInit
	 *            ARQ API
	 */
	public PedTask(final WtCallback.WtFactoryInit listener, Handler handler,
			ArqFactoryInit arqFactoryInit) {
		super();
		this.mListener = listener;
		this.mHandler = handler;
		this.arqFactoryInit = arqFactoryInit;
	}

	@Override
	public void run() {
		// Class-level lock: only one PED initialisation runs at a time.
		synchronized (PedTask.class) {
			ret = arqFactoryInit.ped();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					// set the call back
					if (ret == 0) {
						mListener.onSucc();
					} else {
						mListener.onErr(ret);
					}
				}
			});
		}
	}

}
