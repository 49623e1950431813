/*
 * Holds the outcome of an EMV flow. It records the transaction result, whether an online PIN was
 * entered along with its 8-byte block, whether a signature is needed, and the issuer script
 * results. setEmvReturn decodes these from a byte record; the Parcelable methods copy them in that
 * same order.
 */
package android.talmeria.arqII.api;

import android.os.Parcel;
import android.os.Parcelable;

/*************************************************************
 *  EMV流程返回结果
 *  
 **************************************************************/
public class EmvReturn implements Parcelable {

	// 交易结果
	private int mTransRet = -1;

	// 是否输入了联机PIN及其密文
	private boolean mPinExist = false;
	/**
	 * Allocated at 8 bytes because setEmvReturn copies into this array rather than replacing it.
	 * After unparcelling, it is whatever array was written.
	 */
	private byte[] mPin = new byte[8];

	// 是否需要签名
	private boolean mSignatureReq = false;

	// 发卡行脚本结果
	private byte[] mIssSresRes = new byte[0];

	public EmvReturn() {

	}

	public EmvReturn(Parcel source) {
		mTransRet = source.readInt();
		// Booleans travel as ints, with nonzero meaning true, matching writeToParcel.
		mPinExist = source.readInt() != 0;
		mPin = source.createByteArray();
		mSignatureReq = source.readInt() != 0;
		mIssSresRes = source.createByteArray();
	}

	public static final Parcelable.Creator<EmvReturn> CREATOR = new Parcelable.Creator<EmvReturn>() {
		@Override
		public EmvReturn createFromParcel(Parcel source) {
			return new EmvReturn(source);
		}

		@Override
		public EmvReturn[] newArray(int size) {
			return new EmvReturn[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mTransRet);
		dest.writeInt(mPinExist ? 1 : 0);
		dest.writeByteArray(mPin);
		dest.writeInt(mSignatureReq ? 1 : 0);
		dest.writeByteArray(mIssSresRes);
	}

	/**
	 * Reads the result (a signed byte), the PIN flag, the 8-byte PIN block, the signature flag,
	 * then the script results with a length byte.
	 */
	protected void setEmvReturn(byte[] in, int offset) {
		// There is no 0xFF mask, so the byte keeps its sign: 0xFE gives -2. The field starts at -1
		// before any decode.
		mTransRet = in[offset++];
		mPinExist = in[offset++] != 0;
		System.arraycopy(in, offset, mPin, 0, 8);
		offset += 8;
		mSignatureReq = in[offset++] != 0;
		// The masked length byte sizes a new array, and exactly that many bytes are copied into
		// it. A length of 0 gives an empty array, never null.
		mIssSresRes = new byte[0xFF & in[offset++]];
		System.arraycopy(in, offset, mIssSresRes, 0, mIssSresRes.length);
	}

	public int getTransRet() {
		return mTransRet;
	}

	public boolean isPinExist() {
		return mPinExist;
	}

	public byte[] getPin() {
		// Returns the field array itself, not a copy.
		return mPin;
	}

	public boolean isSignatureReq() {
		return mSignatureReq;
	}

	public int getIssSresLen() {
		return mIssSresRes.length;
	}

	public byte[] getIssSresRes() {
		return mIssSresRes;
	}
}
