/*
 * Holds the timeout and application names for an application choice. setDialogContent fills them
 * from a byte record, and the Parcelable methods copy them between components, timeout first, then
 * names. EmvCandidateSel lists getNames() for the user.
 */
package android.talmeria.arqII.api;

import android.os.Parcel;
import android.os.Parcelable;

import java.nio.charset.Charset;

/*************************************************************
 *  候选应用列表
 *  
 **************************************************************/
public class CandidateList implements Parcelable {

	// 超时时间 单位:秒(s)
	private int mTimeOuts = 0;

	// 应用名称
	private String[] mNames = new String[0];

	/**
	 * Leaves the timeout at 0 and the names as an empty array, so getNames() returns an array even
	 * before any decode.
	 */
	public CandidateList() {

	}

	public CandidateList(Parcel source) {
		// Reads in the same order writeToParcel writes; swapping the two reads would misalign the
		// parcel.
		mTimeOuts = source.readInt();
		mNames = source.createStringArray();
	}

	public static final Parcelable.Creator<CandidateList> CREATOR = new Parcelable.Creator<CandidateList>() {
		@Override
		public CandidateList createFromParcel(Parcel source) {
			return new CandidateList(source);
		}

		@Override
		public CandidateList[] newArray(int size) {
			return new CandidateList[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mTimeOuts);
		dest.writeStringArray(mNames);
	}

	/**
	 * Reads the timeout, the count of applications, then each name as a length byte and its
	 * bytes (GBK).
	 */
	protected void setDialogContent(byte[] in, int offset) {
		// The 0xFF mask turns the signed byte into 0 to 255, so a byte of 0x96 gives 150 seconds
		// rather than -106.
		mTimeOuts = (0xFF & in[offset++]);
		mNames = new String[0xFF & in[offset++]];
		for (int i = 0; i < mNames.length; i++) {
			int len = (0xFF & in[offset++]);
			// For two names of 4 and 6 bytes, the count sits at offset+1, the first name at
			// offset+3 to offset+6, the next length at offset+7 and the second name at offset+8.
			mNames[i] = new String(in, offset, len, Charset.forName("GBK"));
			offset += len;
		}
	}

	// 获取应用名称列表
	public String[] getNames() {
		// Returns the field array itself, so the caller's changes show in this object.
		return mNames;
	}

	// 获取超时时间
	public int getTimeouts() {
		return mTimeOuts;
	}
}
