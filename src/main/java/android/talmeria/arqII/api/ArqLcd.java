package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

import java.nio.charset.Charset;

/**
 * The terminal's screen.
 */
public class ArqLcd extends ArqServerFunction {

	private static final byte CMD_TYPE_LCD = (byte) 0x03;

	// command code
	private static final byte CMD_SHOW_DIALOG = (byte) 0x01;
	private static final byte CMD_SHOW_DESK = (byte) 0x02;

	// respond status
	private static final short LCD_SUCCESS = (short) 0x0000;
	private static final short LCD_INVALID_PARAM = (short) 0x0301;
	private static final short LCD_USER_CANCEL = (short) 0x0302;
	private static final short LCD_TIMEOUT = (short) 0x0303;

	/**
	 * The most text bytes (GBK) a dialog can carry.
	 */
	private static final int TEXT_LEN_MAX = 255;

	public ArqLcd(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 显示对话框
	 * 
	 * (show a dialog)
	 * 
	 * @return 0 when shown, -15 for a bad parameter, -20 timeout, -21 cancelled by the user,
	 *         -10000 a receiving error, -7001~-8000 a communication error
	 */
	public int lcdShowDialog(MposDialogContent content) {
		final String TAG = "ArqLcd.lcdShowDialog";
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (content == null || content.getText() == null || content.getText().length() == 0) {
			Log.e(TAG, "Bad args: no text.");
			return -15;
		}
		byte[] text = content.getText().getBytes(Charset.forName("GBK"));
		if (text.length > TEXT_LEN_MAX || content.getDelay() < 0 || content.getDelay() > 255) {
			Log.e(TAG, "Bad args: text length = " + text.length + "; delay = " + content.getDelay());
			return -15;
		}
		// The terminal may answer only once the dialog has been shown for its delay.
		trans.setArqTimeOut(ArqTransceiver.DEFAULT_TIMEOUT + content.getDelay() * 1000);
		trans.appendParameter((byte) content.getDelay());
		trans.appendParameter((byte) text.length);
		trans.appendParameter(text, text.length);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_SHOW_DIALOG, trans);
		if (ret == -3) {
			Log.e(TAG, "time out.");
			return -20;
		} else if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -10000;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == LCD_SUCCESS) {
			return 0;
		} else if (respond == LCD_INVALID_PARAM) {
			Log.e(TAG, "invalid parameter.");
			return -15;
		} else if (respond == LCD_TIMEOUT) {
			Log.e(TAG, "time out.");
			return -20;
		} else if (respond == LCD_USER_CANCEL) {
			Log.e(TAG, "cancelled by the user.");
			return -21;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -10000;
	}

	/**
	 * 返回主界面
	 * 
	 * (go back to the home screen)
	 * 
	 * @return 0 on success
	 */
	public int lcdShowDesk() {
		final String TAG = "ArqLcd.lcdShowDesk";
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();

		// 发送
		ret = sendRecvMessage(CMD_TYPE_LCD, CMD_SHOW_DESK, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		if (trans.getFrameRespond() != LCD_SUCCESS) {
			Log.e(TAG, "unknown error: respond = " + trans.getFrameRespond());
			return -2;
		}
		return 0;
	}
}
