package com.talmeria.sdk.mpos;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.talmeria.arqII.api.ArqVirtualKeyboard;
import android.talmeria.arqII.api.RequestKeyBitmapData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * This is the task of the virtual keyboard layout.
 * 
 */
public class VkLayoutTask extends AsyncTask<String, Integer, Integer> {
	// Callback
	WtCallback.WtGetVkLayoutCallback mListener;
	// API
	ArqVirtualKeyboard mArqVirtualKeyboard;
	// API param
	Bitmap[] bitmap;

	/**
	 * The constructor of virtual key board
	 * 
	 * @param arqVirtualKeyboard
	 *            API instance
	 * @param listener
	 *            Callback
	 */
	public VkLayoutTask(ArqVirtualKeyboard arqVirtualKeyboard,
			WtCallback.WtGetVkLayoutCallback listener) {
		super();
		// Initialize img array
		this.bitmap = new Bitmap[10];
		this.mArqVirtualKeyboard = arqVirtualKeyboard;
		this.mListener = listener;
		Log.i("VkLayoutTask", "111111111111");
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	/**
	 * Use to get the picture
	 * 
	 * @param arg
	 *            image data
	 * @return the decoded bitmap, or null for empty data
	 */
	public Bitmap byteConvertToBitmap(byte[] arg) {
		if (arg == null || arg.length == 0) {
			return null;
		}
		// BitmapFactory returns null for data it cannot decode, so a slot can stay null even when
		// the transfer succeeded.
		return BitmapFactory.decodeByteArray(arg, 0, arg.length);
	}

	/**
	 * this is the core of the task,and it used to get the layout of virtual key
	 * board.
	 */
	@Override
	protected Integer doInBackground(String... params) {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		// One request object is reused for every part. Its stream is copied into outStream before
		// the next request.
		RequestKeyBitmapData arg = new RequestKeyBitmapData();
		int ret = mArqVirtualKeyboard.vkRandomLayout();
		if (ret >= 0) {
			try {
				// Each key bitmap may come in several parts
				for (int i = 0; i < 10; i++) {
					// Cleared so each key's bitmap starts from empty bytes.
					outStream.reset();
					// Part 0 comes first, and getCount then gives the number of parts. Example:
					// count 3 fetches parts 0, 1 and 2.
					ret = mArqVirtualKeyboard.vkRequestKeyBitmap(i, 0, arg);
					if (ret < 0) {
						break;
					}
					outStream.write(arg.getOutStream());
					for (int j = 1; j < arg.getCount(); j++) {
						ret = mArqVirtualKeyboard.vkRequestKeyBitmap(i, j, arg);
						if (ret < 0) {
							break;
						}
						outStream.write(arg.getOutStream());
					}
					// A failed part leaves this key's slot unset and stops all later keys. The
					// negative ret reaches onPostExecute.
					if (ret < 0) {
						break;
					}
					bitmap[i] = byteConvertToBitmap(outStream.toByteArray());
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ret;
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Integer result) {
		// Runs on the UI thread. Any negative result from layout or bitmap requests goes to onErr.
		if (result < 0) {
			mListener.onErr();
		} else {
			Log.i("VkLayoutTask", "2222222222");
			// The array may hold null entries for keys whose data did not decode.
			mListener.onGetBitMap(bitmap);
		}
	}

}
