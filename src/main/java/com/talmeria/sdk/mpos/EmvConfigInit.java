package com.talmeria.sdk.mpos;

import android.content.Context;
import android.talmeria.arqII.api.ArqEmvFile;
import android.talmeria.arqII.api.ArqService;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Loads the default EMV parameters (emv_default.txt beside this class) into the terminal.
 */
public class EmvConfigInit {
	private static final String TAG = "EmvConfigInit";
	private static final String DEFAULT_FILE = "emv_default.txt";

	private ArqEmvFile arqEmvFile;

	public EmvConfigInit(Context context, ArqService arqService) {
		arqEmvFile = new ArqEmvFile(context, arqService);
	}

	/**
	 * @return 0 when every default CAPK is written, negative otherwise
	 */
	public int setEmvCapk() {
		return load("CAPK");
	}

	/**
	 * @return 0 when the default terminal configuration is written, negative otherwise
	 */
	public int setEmvConfig() {
		return load("CONFIG");
	}

	/**
	 * @return 0 when every default AID is written, negative otherwise
	 */
	public int setEmvAid() {
		return load("AID");
	}

	/**
	 * Writes each record of that kind; the first failure stops and is returned.
	 */
	private int load(String kind) {
		InputStream in = EmvConfigInit.class.getResourceAsStream(DEFAULT_FILE);
		if (in == null) {
			Log.e(TAG, "no " + DEFAULT_FILE);
			return -10;
		}
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "US-ASCII"));
			String line;
			while ((line = reader.readLine()) != null) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length != 2 || !fields[0].equals(kind)) {
					continue;
				}
				byte[] record = utils.hexStr2HexByte(fields[1]);
				int ret = -11;
				if (record != null) {
					ret = kind.equals("CAPK") ? arqEmvFile.setCapk(record, record.length)
							: kind.equals("AID") ? arqEmvFile.setAid(record, record.length)
							: arqEmvFile.setTermConfig(record, record.length);
				}
				if (ret < 0) {
					Log.e(TAG, "load " + kind + " failed: " + ret);
					return ret;
				}
			}
			return 0;
		} catch (IOException e) {
			Log.e(TAG, "read " + DEFAULT_FILE + " failed", e);
			return -10;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
