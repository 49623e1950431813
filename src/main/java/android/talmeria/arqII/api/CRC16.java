package android.talmeria.arqII.api;

/**
 * CRC-16/ARC of the ArqII frames: polynomial 0x8005 reflected (0xA001), no final xor.
 */
public class CRC16 {
	public static short crc16(short init, byte[] buf, int ofs, int len) {
		int crc = init & 0xFFFF;
		for (int i = ofs; i < ofs + len; i++) {
			crc ^= buf[i] & 0xFF;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0xA001 : crc >>> 1;
			}
		}
		return (short) crc;
	}
}
