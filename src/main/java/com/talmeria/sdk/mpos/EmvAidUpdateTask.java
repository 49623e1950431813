package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqEmvFile;

import java.util.HashMap;
import java.util.Map;

/**
 * Writes AID records to the terminal. Each record is raw TLV hex and must carry the AID (9F06);
 * the first record that fails stops the update. A record that does not parse or lacks a tag is
 * reported with its index, a write that fails with the terminal's code.
 */
public class EmvAidUpdateTask implements Runnable {
	WtCallback.WtEmvParamUpdate mListener;
	ArqEmvFile arqEmvFile;
	String[] bufArray;
	Handler mHandler;

	public EmvAidUpdateTask(WtCallback.WtEmvParamUpdate listener, ArqEmvFile arqEmvFile,
			String[] bufArray, Handler handler) {
		this.mListener = listener;
		this.arqEmvFile = arqEmvFile;
		this.bufArray = bufArray;
		this.mHandler = handler;
	}

	/**
	 * Tags a record must carry.
	 */
	protected int[] mustTags() {
		return new int[] { 0x9F06 };
	}

	protected int writeRecord(byte[] record) {
		return arqEmvFile.setAid(record, record.length);
	}

	@Override
	public void run() {
		synchronized (EmvAidUpdateTask.class) {
			for (int i = 0; bufArray != null && i < bufArray.length; i++) {
				Map<Integer, byte[]> tlv = parseTlv(bufArray[i]);
				if (tlv == null) {
					postErr(WtCallback.WtEmvParamUpdateErrResult.EMV_PARAM_PARSE_FAIL, i);
					return;
				}
				for (int tag : mustTags()) {
					if (!tlv.containsKey(tag)) {
						postErr(WtCallback.WtEmvParamUpdateErrResult.EMV_MUST_ELEM_MISS, i);
						return;
					}
				}
				int ret = writeRecord(utils.hexStr2HexByte(bufArray[i]));
				if (ret < 0) {
					// -2: the terminal's EMV kernel is not loaded
					postErr(ret == -2 ? WtCallback.WtEmvParamUpdateErrResult.EMV_LIB_LOAD_FAIL
							: WtCallback.WtEmvParamUpdateErrResult.EMV_FILE_OPER_FAIL, ret);
					return;
				}
			}
			mHandler.post(new Runnable() {
				public void run() {
					mListener.onSucc();
				}
			});
		}
	}

	private void postErr(final WtCallback.WtEmvParamUpdateErrResult result, final int err) {
		mHandler.post(new Runnable() {
			public void run() {
				mListener.onErr(result, err);
			}
		});
	}

	/**
	 * Parses BER-TLV hex into tag and value.
	 * 
	 * @return the tags of the record, or null when it is not TLV hex
	 */
	static Map<Integer, byte[]> parseTlv(String hex) {
		byte[] buf = utils.hexStr2HexByte(hex);
		if (buf == null || buf.length == 0) {
			return null;
		}
		Map<Integer, byte[]> tlv = new HashMap<Integer, byte[]>();
		int pos = 0;
		while (pos < buf.length) {
			int tag = buf[pos++] & 0xFF;
			if ((tag & 0x1F) == 0x1F) {
				do {
					if (pos >= buf.length) {
						return null;
					}
					tag = (tag << 8) | (buf[pos] & 0xFF);
				} while ((buf[pos++] & 0x80) != 0);
			}
			if (pos >= buf.length) {
				return null;
			}
			int len = buf[pos++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				if (n > 2 || pos + n > buf.length) {
					return null;
				}
				len = 0;
				while (n-- > 0) {
					len = (len << 8) | (buf[pos++] & 0xFF);
				}
			} else if (len == 0x80) {
				return null;
			}
			if (pos + len > buf.length) {
				return null;
			}
			byte[] value = new byte[len];
			System.arraycopy(buf, pos, value, 0, len);
			tlv.put(tag, value);
			pos += len;
		}
		return tlv;
	}
}
