package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqTextOpt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * This class is used to update firmware
 */
public class UpdateFirmwareTask implements Runnable {
	private ArqTextOpt arqTxt = null;
	private FileInputStream fis;
	private WtCallback.WtUpdateCallback mListener;
	private int ret;
	private Handler mHandler;
	private long fileSize;

	/**
	 * The Constructor
	 * 
	 * @param listener
	 *            Callback to get result
	 * @param handler
	 *            Handler
	 * @param arqTxt
	 *            ARQ instance
	 * @param file
	 *            firmware file
	 */
	public UpdateFirmwareTask(WtCallback.WtUpdateCallback listener, Handler handler,
			ArqTextOpt arqTxt, File file) {
		super();
		this.mListener = listener;
		this.mHandler = handler;
		this.arqTxt = arqTxt;
		// Get firmware file size
		fileSize = file.length();
		try {
			fis = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		synchronized (UpdateFirmwareTask.class) {
			// Start the download, unless the firmware file could not be opened (-2)
			ret = fis == null ? -2 : arqTxt.OTADownload();
			// If OTADownload fails, no file data is sent and its negative ret goes to onErr.
			if (ret >= 0) {
				// Record the frame count
				int frame_cnt = 0;
				// DATA
				byte[] buffer = new byte[512];
				// Record the result of write
				byte[] frame_id = new byte[2];
				int rec_length = 0;
				try {
					while ((rec_length = fis.read(buffer)) > 0) {
						// Get the data of frame and write device
						ret = arqTxt.OTAWrite(++frame_cnt, Arrays.copyOf(buffer, rec_length), frame_id);
						if (ret >= 0) {
							// Calculate the percentage
							double percent = (double) (frame_cnt * buffer.length)
									/ fileSize;
							// Called directly on this worker thread, not through the Handler.
							mListener.onProgressBar(percent);
						} else {
							// A failed write stops sending. The end-of-download step below still
							// runs with the frames counted so far.
							break;
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Finish the download; the error of a failed write is kept
				int endRet = arqTxt.OTADownloadEnd(frame_cnt);
				if (ret >= 0) {
					ret = endRet;
				}
			}
			// The firmware file is closed whatever the result
			try {
				if (fis != null)
					fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Get the callback
			mHandler.post(new Runnable() {
				public void run() {
					if (ret >= 0) {
						mListener.onFinish();
					} else {
						mListener.onErr(ret);
					}
				}
			});
		}

	}
}
