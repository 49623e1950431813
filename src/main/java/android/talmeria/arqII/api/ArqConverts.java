package android.talmeria.arqII.api;

/**
 * Conversions used by the ArqII frames: BCD, hex strings and unsigned bytes.
 */
public class ArqConverts {

	public static void ProgramSleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static int Uint8(byte b) {
		return b & 0xFF;
	}

	public static long bcd2Dec(byte[] b, int len) {
		return bcd2Dec(b, 0, len);
	}

	/**
	 * @return the value of len BCD bytes from ofs, or -1 when a digit is not 0..9
	 */
	public static long bcd2Dec(byte[] b, int ofs, int len) {
		long value = 0;
		for (int i = ofs; i < ofs + len; i++) {
			int hi = (b[i] >> 4) & 0x0F;
			int lo = b[i] & 0x0F;
			if (hi > 9 || lo > 9) {
				return -1;
			}
			value = value * 100 + hi * 10 + lo;
		}
		return value;
	}

	/**
	 * Writes value as len BCD bytes, most significant first.
	 */
	public static void dec2Bcd(int value, byte[] out, int len) {
		for (int i = len - 1; i >= 0; i--) {
			int lo = value % 10;
			value /= 10;
			int hi = value % 10;
			value /= 10;
			out[i] = (byte) ((hi << 4) | lo);
		}
	}

	public static String bytesToHexString(byte[] b, int ofs, int len) {
		StringBuilder sb = new StringBuilder();
		for (int i = ofs; i < ofs + len; i++) {
			sb.append(String.format("%02X", b[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * @return the bytes of a hex string, or null for null, an odd length or a non-hex digit
	 */
	public static byte[] hexStr2HexByte(String s) {
		if (s == null || (s.length() & 1) != 0) {
			return null;
		}
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) {
				return null;
			}
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}
}
