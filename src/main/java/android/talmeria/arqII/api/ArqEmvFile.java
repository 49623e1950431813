package android.talmeria.arqII.api;

import android.content.Context;
import android.util.Log;

/**
 * Writes the EMV parameter files of the terminal: AIDs, CAPKs and the terminal configuration,
 * each record as its TLV bytes.
 */
public class ArqEmvFile extends ArqServerFunction {

	private static final byte CMD_TYPE_EMV_FILE = (byte) 0x08;

	// command code
	private static final byte CMD_SET_AID = (byte) 0x01;
	private static final byte CMD_SET_CAPK = (byte) 0x02;
	private static final byte CMD_SET_TERM_CONFIG = (byte) 0x03;

	// respond status
	private static final short FILE_SUCCESS = (short) 0x0000;
	private static final short FILE_OPER_FAIL = (short) 0x0801;
	private static final short FILE_INVALID_RECORD = (short) 0x0802;
	private static final short FILE_KERNEL_NOT_LOADED = (short) 0x0803;

	public ArqEmvFile(Context ctx, ArqService arqService) {
		super(ctx, arqService);
	}

	/**
	 * 写入AID
	 * 
	 * (write an AID record)
	 * 
	 * @return 0 on success, -2 kernel not loaded, -3 the write failed, -4 a record the terminal
	 *         cannot take
	 */
	public int setAid(byte[] record, int len) {
		return writeRecord("ArqEmvFile.setAid", CMD_SET_AID, record, len);
	}

	/**
	 * 写入CAPK
	 * 
	 * (write a CAPK record)
	 */
	public int setCapk(byte[] record, int len) {
		return writeRecord("ArqEmvFile.setCapk", CMD_SET_CAPK, record, len);
	}

	/**
	 * 写入终端参数
	 * 
	 * (write the terminal configuration)
	 */
	public int setTermConfig(byte[] record, int len) {
		return writeRecord("ArqEmvFile.setTermConfig", CMD_SET_TERM_CONFIG, record, len);
	}

	private int writeRecord(String TAG, byte cmdId, byte[] record, int len) {
		int ret = 0;
		ArqSimpleTransceiver trans = new ArqSimpleTransceiver();

		if (record == null || len <= 0 || len > record.length || len > FRAME_DATALEN_MAX) {
			Log.e(TAG, "Bad args: len = " + len);
			return -5;
		}
		trans.setArqTimeOut();
		trans.appendParameter(record, len);

		// 发送
		ret = sendRecvMessage(CMD_TYPE_EMV_FILE, cmdId, trans);
		if (ret < 0) {
			Log.e(TAG, "IO Error!");
			return -1;
		}
		ret = trans.check83TypeRespond();
		if (ret != 0) {
			return ret;
		}
		short respond = trans.getFrameRespond();
		if (respond == FILE_SUCCESS) {
			return 0;
		} else if (respond == FILE_KERNEL_NOT_LOADED) {
			Log.e(TAG, "emv kernel not loaded.");
			return -2;
		} else if (respond == FILE_OPER_FAIL) {
			Log.e(TAG, "file operation failed.");
			return -3;
		} else if (respond == FILE_INVALID_RECORD) {
			Log.e(TAG, "invalid record.");
			return -4;
		}
		Log.e(TAG, "unknown error: respond = " + respond);
		return -6;
	}
}
