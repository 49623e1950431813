package android.talmeria.arqII.api;

import android.util.Log;

import java.io.ByteArrayOutputStream;

/**
 * One ArqII exchange: the parameters a module appends, the core-frame buffer that is sent, and the
 * reply that ArqService writes back into that same buffer (type, id, BCD length, then the data:
 * a 2-byte big-endian status followed by the payload).
 */
public abstract class ArqTransceiver {
	private static final String TAG = "ArqTransceiver";
	/**
	 * Default time to wait for a reply, in milliseconds.
	 */
	public static final int DEFAULT_TIMEOUT = 3000;
	private final byte[] mBuffer = new byte[ArqServerFunction.FRAME_DATALEN_MAX + 4];
	private final ByteArrayOutputStream mParams = new ByteArrayOutputStream();
	private int mTimeOut = DEFAULT_TIMEOUT;
	private boolean mReceived = false;

	/**
	 * Builds the core frame (type, id, BCD length, data) to send, or null when it cannot.
	 */
	public abstract byte[] buildSendPackage(byte cmdType, byte cmdId);

	public byte[] getTransceiverBuffer() {
		return mBuffer;
	}

	/**
	 * @return the parameters appended so far, or null when there are none
	 */
	public byte[] toByteArray() {
		if (mParams.size() == 0) {
			return null;
		}
		return mParams.toByteArray();
	}

	public void appendParameter(byte b) {
		mParams.write(b);
	}

	/**
	 * Appends the first len bytes of buf; zeros stand for the bytes buf lacks.
	 */
	public void appendParameter(byte[] buf, int len) {
		int n = buf == null ? 0 : Math.max(0, Math.min(len, buf.length));
		if (n > 0) {
			mParams.write(buf, 0, n);
		}
		for (int i = n; i < len; i++) {
			mParams.write(0);
		}
	}

	public void setArqTimeOut() {
		mTimeOut = DEFAULT_TIMEOUT;
	}

	public void setArqTimeOut(int ms) {
		mTimeOut = ms;
	}

	public int getArqTimeOut() {
		return mTimeOut;
	}

	public void setReceiveFlag(boolean flag) {
		mReceived = flag;
	}

	/**
	 * Length of the reply data (status included), or -1 when no valid reply is held.
	 */
	private int replyDataLen() {
		if (!mReceived) {
			return -1;
		}
		int len = (int) ArqConverts.bcd2Dec(mBuffer, 2, 2);
		if (len < 2 || len > ArqServerFunction.FRAME_DATALEN_MAX) {
			return -1;
		}
		return len;
	}

	/**
	 * @return the reply status (0x0000 success), or -1 when no reply was received
	 */
	public short getFrameRespond() {
		if (replyDataLen() < 0) {
			return -1;
		}
		return (short) ((ArqConverts.Uint8(mBuffer[4]) << 8) | ArqConverts.Uint8(mBuffer[5]));
	}

	/**
	 * @return the length of the reply payload that follows the status
	 */
	public int getFrameDataLen() {
		int len = replyDataLen();
		return len < 0 ? 0 : len - 2;
	}

	/**
	 * Copies len payload bytes into buf from index ofs.
	 * @return the count copied, fewer when the payload or buf is shorter, -1 without a reply
	 */
	public int getFrameData(byte[] buf, int ofs, int len) {
		if (buf == null || ofs < 0 || len < 0 || replyDataLen() < 0) {
			Log.e(TAG, "getFrameData: no reply or bad args");
			return -1;
		}
		int n = Math.min(len, Math.min(getFrameDataLen(), buf.length - ofs));
		if (n < 0) {
			return -1;
		}
		System.arraycopy(mBuffer, 6, buf, ofs, n);
		return n;
	}

	/**
	 * A status of class 0x83 is a general error of the terminal (unknown command, bad frame).
	 * @return 0 for any other status, else -(7000 + low byte), a communication error
	 */
	public int check83TypeRespond() {
		short respond = getFrameRespond();
		if (replyDataLen() >= 0 && ((respond >> 8) & 0xFF) == 0x83) {
			Log.e(TAG, String.format("general error: respond = %04x", respond));
			return -(7000 + (respond & 0xFF));
		}
		return 0;
	}
}
