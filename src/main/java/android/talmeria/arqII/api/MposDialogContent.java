package android.talmeria.arqII.api;

/**
 * A dialog for the terminal's screen: its text and how long it stays, in seconds.
 */
public class MposDialogContent {
	private String mText;
	private int mDelay;

	public MposDialogContent(String text, int delay) {
		mText = text;
		mDelay = delay;
	}

	public String getText() {
		return mText;
	}

	public int getDelay() {
		return mDelay;
	}
}
