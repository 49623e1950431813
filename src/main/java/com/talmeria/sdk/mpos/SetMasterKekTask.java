package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqFactoryInit;

/**
 * The task of setting the master KEK
 * 
 */
public class SetMasterKekTask implements Runnable {

	/**
	 * Sets the master KEK through the factory-init API and posts the result through the Handler.
	 */
	WtCallback.WtFactoryInit mListener;
	Handler mHandler;
	ArqFactoryInit arqFactoryInit;
	int ret;
	String key;
	String checkVal;

	/**
	 * The constructor
	 * 
	 * @param listener
	 *            the result of callback
	 * @param handler
	 *            Handler
	 * @param arqFactoryInit
	 *            ARQ API
	 * @param key
	 *            the key value
	 * @param checkVal
	 *            the check value
	 */
	public SetMasterKekTask(final WtCallback.WtFactoryInit listener, Handler handler,
			ArqFactoryInit arqFactoryInit,String key,String checkVal) {
		super();
		this.mListener = listener;
		this.mHandler = handler;
		this.arqFactoryInit = arqFactoryInit;
		this.key = key;
		this.checkVal = checkVal;
	}

	@Override
	public void run() {
		// Class-level lock: only one KEK update runs at a time.
		synchronized (SetMasterKekTask.class) {
			// key and checkVal are passed on as the given strings, with no hex conversion here.
			ret = arqFactoryInit.setMasterKek(key,checkVal);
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
