/*
 * Holds the timeout and text of a prompt or confirm dialog. setDialogContent decodes them from a
 * byte record, and the Parcelable methods copy them, timeout first. EmvAffirmDialog and
 * EmvNotification show getText().
 */
package android.talmeria.arqII.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

/*************************************************************
 *  提示/确认对话框信息
 *  
 **************************************************************/
public class DialogContent implements Parcelable {

	// 超时时间 单位:秒(s)
	private int mTimeOuts = 0;

	// 显示内容
	private String mText = "";

	public DialogContent() {

	}

	public DialogContent(Parcel source) {
		// Read order mirrors writeToParcel.
		mTimeOuts = source.readInt();
		mText = source.readString();
	}

	public static final Parcelable.Creator<DialogContent> CREATOR = new Parcelable.Creator<DialogContent>() {
		@Override
		public DialogContent createFromParcel(Parcel source) {
			return new DialogContent(source);
		}

		@Override
		public DialogContent[] newArray(int size) {
			return new DialogContent[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mTimeOuts);
		dest.writeString(mText);
	}

	/**
	 * Reads the timeout, the text length and the text (GBK) from offset.
	 */
	protected void setDialogContent(byte[] in, int offset) {
		mTimeOuts = (0xFF & in[offset++]);
		// The length is one unsigned byte, so the text is at most 255 bytes. In GBK, where a
		// Chinese character takes two bytes, that can be as few as 127 characters.
		int len = (0xFF & in[offset++]);
		mText = new String(in, offset, len, Charset.forName("GBK"));
	}

	// 获取显示内容
	public String getText() {
		return mText;
	}

	// 获取超时时间
	public int getTimeouts() {
		return mTimeOuts;
	}
}
