/*
 * Example: plays an app of the SDK. Robolectric is its Android host, and the terminal stand-in of
 * stubs/ is both its link and its terminal. Run it with:
 *   mvn -B -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package example;

import android.app.Activity;
import android.os.Looper;

import com.talmeria.sdk.mpos.WtCallback;
import com.talmeria.sdk.mpos.WtDevContrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import terminal.Terminal;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
	private boolean answered;

	@Test
	public void run() throws InterruptedException {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WtDevContrl dev = WtDevContrl.getInstance();
		dev.initDev(activity, new Terminal());

		System.out.println("isConnected: " + dev.isConnected());
		dev.getDevInfo(new WtCallback.WtGetDevInfoCallback() {
			@Override
			public void onGetDevInfo(String model, String serial, String boardVer) {
				System.out.println("getDevInfo: model " + model + ", serial " + serial + ", version " + boardVer);
				answered = true;
			}

			@Override
			public void onGetDevInfoErr() {
				System.out.println("getDevInfo: error");
				answered = true;
			}
		});
		// the callback comes on the main thread
		while (!answered) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		System.out.println("setDevTime(" + now + "): " + dev.setDevTime(now));
		System.out.println("getDevTime: " + dev.getDevTime());
		System.out.println("getRng: " + dev.getRng());
		dev.destroy();
	}
}
