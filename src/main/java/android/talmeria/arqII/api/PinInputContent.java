/*
 * Carries a PIN dialog's timeout in seconds and its PIN type, filled from two raw bytes and passed
 * between processes as a Parcelable.
 */
package android.talmeria.arqII.api;

import android.os.Parcel;
import android.os.Parcelable;

/*************************************************************
 *  输入密码对话框信息
 *  
 **************************************************************/
public class PinInputContent implements Parcelable {
	
	// 超时时间 单位:秒(s)
	private int mTimeOuts = 0;
	
	// 密码类型
	private int mType = 0x00;

	public PinInputContent() {
		
	}
	
	/**
	 * Reads the fields in the same order writeToParcel writes them.
	 */
	public PinInputContent(Parcel source) {
		mTimeOuts = source.readInt();
		mType = source.readInt();
	}
	
	public static final Parcelable.Creator<PinInputContent> CREATOR = new Parcelable.Creator<PinInputContent>() {
		@Override
		public PinInputContent createFromParcel(Parcel source) {
			return new PinInputContent(source);
		}

		@Override
		public PinInputContent[] newArray(int size) {
			return new PinInputContent[size];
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
	}

	/**
	 * Reads two unsigned bytes, so 0xB4 becomes 180 rather than -76. The caller must supply at
	 * least offset+2 bytes.
	 */
	protected void setDialogContent(byte[] in, int offset) {
		mTimeOuts = (0xFF&in[offset++]);
		mType = (0xFF&in[offset++]); 
	}
	
	// 获取对话框类型
	public int getType() {
		return mType;
	}
	
	// 获取超时时间
	public int getTimeouts() {
		return mTimeOuts;
	}
	
	// 显示类型字符串
	public String getTypeString(int type) {
		String pinType = null;
		
		switch (type) {
		// 脱机密码
		case 1:
			pinType = "脱机密码";
			break;
        // 最后一次脱机密码
		case 2:
			pinType = "最后一次脱机密码";
			break;
        // 联机密码
		case 3:
			pinType = "联机密码";
			break;
		case 4:
			pinType = "转账密码";
			break;
		default:
			break;
		}
		
		return pinType;
	}
}
