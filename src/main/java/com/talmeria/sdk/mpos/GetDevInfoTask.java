package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqMisc;

/**
 * This is a task of getting the device information.
 * 
 */
public class GetDevInfoTask implements Runnable {
	WtCallback.WtGetDevInfoCallback mListener;
	Handler mHandler;
	// COM API
	ArqMisc arqMisc;
	// COM API param
	String driveVer;
	String softwareVer;
	String sn;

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
	public GetDevInfoTask(WtCallback.WtGetDevInfoCallback listener, Handler handler,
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
		// Class-level lock: every GetDevInfoTask instance queries the device one at a time, so
		// calls from overlapping tasks never interleave.
		synchronized (GetDevInfoTask.class) {
			byte[] buf = new byte[64];
			// The device clock is set first. If this fails, no query runs and only the error
			// callback is posted.
			int ret = arqMisc.setDate(utils.getCurrTime());
			if (ret >= 0) {
				ret = arqMisc.getRdpVer(buf);
				if (ret >= 0) {
					// A non-negative ret is the byte count written into buf, so only those bytes
					// become the string.
					softwareVer = new String(buf, 0, ret);
					ret = arqMisc.getSystemInfo(1, buf);
					if (ret >= 0) {
						driveVer = new String(buf, 0, ret);
						// buf is reused. Each string reads just the first ret bytes, so bytes left
						// from earlier calls are never included.
						ret = arqMisc.getSystemInfo(2, buf);
						if (ret >= 0) {
							sn = new String(buf, 0, ret);

							mHandler.post(new Runnable() {
								public void run() {
									mListener.onGetDevInfo(driveVer, sn, softwareVer);
								}
							});
							// Returning here skips the error post below.
							return;
						}
					}
				}
			}
			// Any failed step reports an error
			mHandler.post(new Runnable() {
				public void run() {
					mListener.onGetDevInfoErr();
				}
			});
		}
	}
}
