package com.talmeria.sdk.mpos;

import android.talmeria.arqII.api.ArqConverts;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Helpers of the SDK tasks: hex strings, byte ranges, padding and the host clock.
 */
public class utils {

	/**
	 * @return the bytes of a hex string, or null for null or a string that is not hex
	 */
	public static byte[] hexStr2HexByte(String s) {
		return ArqConverts.hexStr2HexByte(s);
	}

	/**
	 * @return upper-case hex of all of b
	 */
	public static String hexByte2HexStr(byte[] b) {
		return ArqConverts.bytesToHexString(b, 0, b.length);
	}

	/**
	 * @return upper-case hex of len bytes of b from ofs
	 */
	public static String hexByte2HexStr(byte[] b, int ofs, int len) {
		return ArqConverts.bytesToHexString(b, ofs, len);
	}

	/**
	 * @return the host clock as yyyyMMddHHmmss
	 */
	public static String getCurrTime() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	/**
	 * @return s padded on the right with c to len characters
	 */
	public static String rightPad(String s, int len, char c) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < len) {
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * @return a copy of len bytes of b from ofs, or null for a negative length
	 */
	public static byte[] subBytes(byte[] b, int ofs, int len) {
		if (b == null || len < 0) {
			return null;
		}
		return Arrays.copyOfRange(b, ofs, ofs + len);
	}
}
