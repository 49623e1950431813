package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * Firmware download (OTA) to the terminal.
 */
public class ArqTextOpt extends ArqServerFunction {

	private static final byte CMD_TYPE_TEXT = (byte) 0x0C;

	// command code
	private static final byte CMD_OTA_DOWNLOAD = (byte) 0x01;
	private static final byte CMD_OTA_WRITE = (byte) 0x02;
	private static final byte CMD_OTA_DOWNLOAD_END = (byte) 0x03;

	// respond status
	private static final short TEXT_SUCCESS = (short) 0x0000;

	public ArqTextOpt(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 开始下载
	 * 
	 * (start a firmware download)
	 * 
	 * @return 0 on success, -2 when the terminal refuses it
	 */
	public int OTADownload() {
		final String TAG = "ArqTextOpt.OTADownload";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		return sendCommand(TAG, CMD_OTA_DOWNLOAD, trans);
	}

	/**
	 * 写入一帧
	 * 
	 * (write one frame of the firmware)
	 * 
	 * @param frameNo frame number, from 1
	 * @param data the frame's bytes
	 * @param frameId receives the frame number the terminal acknowledges
	 * @return 0 on success
	 */
	public int OTAWrite(int frameNo, byte[] data, byte[] frameId) {
		final String TAG = "ArqTextOpt.OTAWrite";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (data == null || data.length > FRAME_DATALEN_MAX - 4 || frameId == null || frameId.length < 2) {
			Log.e(TAG, "Bad args.");
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) (frameNo >> 8));
		trans.appendParameter((byte) frameNo);
		trans.appendParameter((byte) (data.length >> 8));
		trans.appendParameter((byte) data.length);
		trans.appendParameter(data, data.length);
		int ret = sendCommand(TAG, CMD_OTA_WRITE, trans);
		if (ret == 0 && trans.getFrameData(frameId, 0, 2) != 2) {
			Log.e(TAG, "no frame id in the reply.");
			return -3;
		}
		return ret;
	}

	/**
	 * 结束下载
	 * 
	 * (end the download)
	 * 
	 * @param frames the count of frames written
	 * @return 0 on success
	 */
	public int OTADownloadEnd(int frames) {
		final String TAG = "ArqTextOpt.OTADownloadEnd";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		trans.appendParameter((byte) (frames >> 8));
		trans.appendParameter((byte) frames);
		return sendCommand(TAG, CMD_OTA_DOWNLOAD_END, trans);
	}

	private int sendCommand(String TAG, byte cmdId, ArqSimpleTransceiver trans) {
		// 发送
		int ret = sendRecvMessage(CMD_TYPE_TEXT, cmdId, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond != TEXT_SUCCESS) {
			Log.e(TAG, String.format("refused: respond = %04x", respond));
			return -2;
		}
		return 0;
	}
}
