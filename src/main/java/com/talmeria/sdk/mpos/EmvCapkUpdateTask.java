package com.talmeria.sdk.mpos;

import android.os.Handler;
import android.talmeria.arqII.api.ArqEmvFile;

/**
 * Writes CAPK records to the terminal, as EmvAidUpdateTask does AIDs. A record must carry the
 * RID (9F06), the index (9F22), the modulus (DF02) and the exponent (DF04).
 */
public class EmvCapkUpdateTask extends EmvAidUpdateTask {

	public EmvCapkUpdateTask(WtCallback.WtEmvParamUpdate listener, ArqEmvFile arqEmvFile,
			String[] bufArray, Handler handler) {
		super(listener, arqEmvFile, bufArray, handler);
	}

	@Override
	protected int[] mustTags() {
		return new int[] { 0x9F06, 0x9F22, 0xDF02, 0xDF04 };
	}

	@Override
	protected int writeRecord(byte[] record) {
		return arqEmvFile.setCapk(record, record.length);
	}
}
