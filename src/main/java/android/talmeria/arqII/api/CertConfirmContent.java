/*
 * Carries a cardholder certificate check: the timeout, the certificate type and the number.
 * setDialogContent decodes them from a byte record, and the Parcelable methods copy them in the
 * order timeout, type, number.
 */
package android.talmeria.arqII.api;

import android.os.Parcel;
import android.os.Parcelable;

/*************************************************************
 *  持卡人证件确认信息
 *  
 **************************************************************/
public class CertConfirmContent implements Parcelable {

	// 超时时间 单位:秒(s)
	private int mTimeOuts = 0;

	// 证件类型
	private int mType = 0;

	// 证件号码
	private String mNumber = "";

	public CertConfirmContent() {

	}

	public CertConfirmContent(Parcel source) {
		// Field order must match writeToParcel exactly, or the values land in the wrong fields.
		mTimeOuts = source.readInt();
		mType = source.readInt();
		mNumber = source.readString();
	}

	public static final Parcelable.Creator<CertConfirmContent> CREATOR = new Parcelable.Creator<CertConfirmContent>() {
		@Override
		public CertConfirmContent createFromParcel(Parcel source) {
			return new CertConfirmContent(source);
		}

		@Override
		public CertConfirmContent[] newArray(int size) {
			return new CertConfirmContent[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mTimeOuts);
		dest.writeInt(mType);
		dest.writeString(mNumber);
	}

	/**
	 * Reads the timeout, the certificate type (EMV tag 9F62), the number's length and the number
	 * (ASCII) from offset.
	 */
	protected void setDialogContent(byte[] in, int offset) {
		mTimeOuts = (0xFF & in[offset++]);
		// The type is one unsigned byte, 0 to 255. EmvCertConfirm shows any value past its list as
		// its last entry.
		mType = (0xFF & in[offset++]);
		int len = (0xFF & in[offset++]);
		// Decoded with the platform default charset, not GBK as in the sibling records. It takes
		// exactly len bytes after the length byte, and nothing beyond them is read.
		mNumber = new String(in, offset, len);
	}

	// 获取证件类型
	public int getType() {
		return mType;
	}

	// 获取证件号码
	public String getNumber() {
		return mNumber;
	}

	// 获取超时时间
	public int getTimeouts() {
		return mTimeOuts;
	}
}
