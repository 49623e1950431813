/*
 * Carries the timeout and card number for an issuer referral prompt. setDialogContent decodes them
 * from a byte record, and the Parcelable methods copy them, timeout then PAN. EmvIssRef shows
 * getPan() to the user.
 */
package android.talmeria.arqII.api;

import android.os.Parcel;
import android.os.Parcelable;

/*************************************************************
 *  发卡行参考对话框信息
 *  
 **************************************************************/
public class IssRefContent implements Parcelable {

	// 超时时间 单位:秒(s)
	private int mTimeOuts = 0;

	// 卡号
	private String mPan = "";

	public IssRefContent() {

	}

	public IssRefContent(Parcel source) {
		// Must read in writeToParcel's order.
		mTimeOuts = source.readInt();
		mPan = source.readString();
	}

	public static final Parcelable.Creator<IssRefContent> CREATOR = new Parcelable.Creator<IssRefContent>() {
		@Override
		public IssRefContent createFromParcel(Parcel source) {
			return new IssRefContent(source);
		}

		@Override
		public IssRefContent[] newArray(int size) {
			return new IssRefContent[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mTimeOuts);
		dest.writeString(mPan);
	}

	/**
	 * Reads the timeout, the PAN length and the PAN (ASCII) from offset.
	 */
	protected void setDialogContent(byte[] in, int offset) {
		mTimeOuts = (0xFF & in[offset++]);
		int len = (0xFF & in[offset++]);
		// Built with the platform default charset from exactly len bytes after the length byte; a
		// length of 0 gives an empty PAN.
		mPan = new String(in, offset, len);
	}

	// 获取卡号
	public String getPan() {
		return mPan;
	}

	// 获取超时时间
	public int getTimeouts() {
		return mTimeOuts;
	}
}
