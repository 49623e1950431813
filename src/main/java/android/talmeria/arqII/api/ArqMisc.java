package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * The system module: echo, clock, versions, system information, LEDs, random numbers and the
 * command mode.
 */
public class ArqMisc extends ArqServerFunction {

	/**
	 * Type byte of the system commands. The terminal's safety notice shares it.
	 */
	private static final byte CMD_TYPE_MISC = (byte) 0x00;

	// command code
	private static final byte CMD_ECHO = (byte) 0x01;
	private static final byte CMD_GET_DATE = (byte) 0x02;
	private static final byte CMD_SET_DATE = (byte) 0x03;
	private static final byte CMD_GET_RDP_VER = (byte) 0x04;
	private static final byte CMD_GET_SYSTEM_INFO = (byte) 0x05;
	private static final byte CMD_LED = (byte) 0x06;
	private static final byte CMD_GET_RNG = (byte) 0x07;
	/**
	 * The command of ArqService's gotocmdframe: type 0x00, id 0xFE, data 00 00 30.
	 */
	private static final byte CMD_ENTER_CMD_MODE = (byte) 0xFE;

	// respond status
	private static final short MISC_SUCCESS = (short) 0x0000;
	private static final short MISC_INVALID_PARAM = (short) 0x0001;

	public ArqMisc(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 回显测试
	 * 
	 * (echo test, needs no permission)
	 * 
	 * @param timeoutMs time to wait for each echo
	 * @return 0 when the terminal echoes the data sent
	 */
	public int echoWithOutPermission(int timeoutMs) {
		final String TAG = "ArqMisc.echoWithOutPermission";
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut(timeoutMs);
		byte[] data = new byte[4];
		long now = System.nanoTime();
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (now >> (8 * i));
		}
		trans.appendParameter(data, data.length);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_ECHO, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		if (trans.getFrameRespond() != MISC_SUCCESS) {
			Log.e(TAG, "unknown error: respond = " + trans.getFrameRespond());
			return -2;
		}
		byte[] echo = new byte[data.length];
		if (trans.getFrameDataLen() != data.length
				|| trans.getFrameData(echo, 0, echo.length) != data.length
				|| !java.util.Arrays.equals(echo, data)) {
			Log.e(TAG, "echo data differs.");
			return -3;
		}
		return 0;
	}

	/**
	 * 进入命令模式
	 * 
	 * (enter the command mode)
	 * 
	 * @return 0 on success
	 */
	public int enterCmdMode() {
		final String TAG = "ArqMisc.enterCmdMode";
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		trans.appendParameter((byte) 0x00);
		trans.appendParameter((byte) 0x00);
		trans.appendParameter((byte) 0x30);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_ENTER_CMD_MODE, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		if (trans.getFrameRespond() != MISC_SUCCESS) {
			Log.e(TAG, "unknown error: respond = " + trans.getFrameRespond());
			return -2;
		}
		return 0;
	}

	/**
	 * 获取终端时间
	 * 
	 * (get the terminal's date)
	 * 
	 * @return yyyyMMddHHmmss, or null on failure
	 */
	public String getDate() {
		final String TAG = "ArqMisc.getDate";
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();

		// 发送
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_GET_DATE, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return null;
		}
		// The date comes as 7 BCD bytes, yyyyMMddHHmmss.
		byte[] date = new byte[7];
		if (trans.getFrameRespond() != MISC_SUCCESS || trans.getFrameData(date, 0, 7) != 7) {
			Log.e(TAG, "unknown error: respond = " + trans.getFrameRespond());
			return null;
		}
		return ArqConverts.bytesToHexString(date, 0, 7);
	}

	/**
	 * 设置终端时间
	 * 
	 * (set the terminal's date)
	 * 
	 * @param date yyyyMMddHHmmss
	 * @return 0 on success, -2 for a malformed date, -3 when the terminal refuses it
	 */
	public int setDate(String date) {
		final String TAG = "ArqMisc.setDate";
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (date == null || !date.matches("[0-9]{14}")) {
			Log.e(TAG, "Bad args: date = " + date);
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter(ArqConverts.hexStr2HexByte(date), 7);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_SET_DATE, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == MISC_SUCCESS) {
			return 0;
		} else if (respond == MISC_INVALID_PARAM) {
			Log.e(TAG, "invalid date: " + date);
			return -3;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -4;
	}

	/**
	 * 获取终端版本
	 * 
	 * (get the terminal's version)
	 * 
	 * @return the byte count written to buf, negative on failure
	 */
	public int getRdpVer(byte[] buf) {
		final String TAG = "ArqMisc.getRdpVer";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		return recvData(TAG, CMD_GET_RDP_VER, trans, buf);
	}

	/**
	 * 获取系统信息
	 * 
	 * (get a system information item)
	 * 
	 * @param item 1 driver version, 2 serial number, 8 pinpad id, 9 pinpad password
	 * @return the byte count written to buf, negative on failure
	 */
	public int getSystemInfo(int item, byte[] buf) {
		final String TAG = "ArqMisc.getSystemInfo";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		trans.appendParameter((byte) item);
		return recvData(TAG, CMD_GET_SYSTEM_INFO, trans, buf);
	}

	/**
	 * Sends the command and copies the reply payload into buf.
	 */
	private int recvData(String TAG, byte cmdId, ArqSimpleTransceiver trans, byte[] buf) {
		if (buf == null) {
			Log.e(TAG, "Bad args: buf == null.");
			return -2;
		}
		// 发送
		int ret = sendRecvMessage(CMD_TYPE_MISC, cmdId, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond != MISC_SUCCESS) {
			Log.e(TAG, "unknown error: respond = " + respond);
			return -3;
		}
		return trans.getFrameData(buf, 0, trans.getFrameDataLen());
	}

	/**
	 * LED控制
	 * 
	 * (switch an LED)
	 * 
	 * @param index LED index
	 * @param on 1 on, 0 off
	 * @return 0 on success, -2 for an LED the terminal has not got
	 */
	public int led(int index, int on) {
		final String TAG = "ArqMisc.led";
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		trans.setArqTimeOut();
		trans.appendParameter((byte) index);
		trans.appendParameter((byte) on);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_MISC, CMD_LED, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == MISC_SUCCESS) {
			return 0;
		} else if (respond == MISC_INVALID_PARAM) {
			Log.e(TAG, "invalid led index: " + index);
			return -2;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -3;
	}

	/**
	 * 获取随机数
	 * 
	 * (get random bytes)
	 * 
	 * @return the count written to out, negative on failure
	 */
	public int getRng(byte[] out, int len) {
		final String TAG = "ArqMisc.getRng";
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (out == null || out.length < len) {
			Log.e(TAG, "Bad args: out too short.");
			return -2;
		}
		trans.setArqTimeOut();
		trans.appendParameter((byte) len);
		// 发送
		int ret = sendRecvMessage(CMD_TYPE_MISC, CMD_GET_RNG, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		if (trans.getFrameRespond() != MISC_SUCCESS) {
			Log.e(TAG, "unknown error: respond = " + trans.getFrameRespond());
			return -3;
		}
		return trans.getFrameData(out, 0, len);
	}
}
