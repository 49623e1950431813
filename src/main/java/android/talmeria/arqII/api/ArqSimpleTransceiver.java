/*
 * Fills the transceiver buffer with an ArqII payload: command type, command id, the data length as
 * two BCD bytes, then the data, refusing more than 1024 data bytes.
 */
package android.talmeria.arqII.api;

import android.util.Log;

public class ArqSimpleTransceiver extends ArqTransceiver {
	private static final String TAG = "ArqSimpleTransceiver";
	
	@Override
	public byte[] buildSendPackage(byte cmdType, byte cmdId) {
		byte[] bcd2 = new byte[2];
		byte[] buf = getTransceiverBuffer();
		buf[0] = cmdType;
		buf[1] = cmdId;
		byte[] tmpbuf = toByteArray();
		int dataLen = 0;
		if (tmpbuf == null) {
			dataLen = 0;
		} else {
			dataLen = tmpbuf.length;
		}
		
		if (dataLen > ArqServerFunction.FRAME_DATALEN_MAX) {
			Log.e(TAG, "Send Package Data Length must <= "+ArqServerFunction.FRAME_DATALEN_MAX+"; len = "+dataLen);
			return null;
		}
		int l;
		ArqConverts.dec2Bcd(dataLen, bcd2, 2);
		buf[2] = bcd2[0];
		buf[3] = bcd2[1];
		for(l = 0; l < dataLen; l++) {
			buf[l+4] = tmpbuf[l];
		}
		// The whole buffer is returned, e.g. 5 data bytes sit at indexes 4 to 8; packetframe sends
		// only the part the BCD length covers.
		return buf;
	}
}
