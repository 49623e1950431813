/*
 * Checks the link and device jobs of WtDevContrl against the simulated terminal. They cover
 * connection state, the tamper broadcast, the clock, random numbers, LEDs, identity, device info,
 * command mode, card presence, dialogs and firmware download. Most tests call dev and then read
 * the terminal's own state or its received command list, where each entry starts with the
 * command's type and id in hex. Failures are provoked on the terminal side by silencing it,
 * cutting the link, refusing one command type and id, or giving a missing firmware file.
 */
package com.talmeria.sdk.mpos;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.talmeria.arqII.api.MposDialogContent;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import terminal.Card;
import terminal.Terminal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * The link and device jobs, through WtDevContrl as an app calls it.
 */
public class DeviceTest extends TerminalTest {

	@Test
	public void linkIsConnectedUntilDestroyed() {
		assertTrue(dev.isConnected());
		dev.destroy();
		assertFalse(dev.isConnected());
	}

	@Test
	public void terminalThatDoesNotAnswerIsNotConnected() {
		// A terminal that stays silent makes isConnected false even though the link was never
		// destroyed.
		terminal.silence();
		assertFalse(dev.isConnected());
	}

	@Test
	public void linkLostFrameDestroysTheLink() {
		terminal.cutLink();
		// The loss is noticed asynchronously, so the test waits for it rather than asserting at
		// once.
		await(() -> !dev.isConnected());
	}

	@Test
	public void tamperNoticeIsBroadcast() {
		AtomicReference<String> action = new AtomicReference<String>();
		activity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				action.set(intent.getAction());
			}
		}, new IntentFilter("android.intent.talmeria.action.safetytrigge"), Context.RECEIVER_NOT_EXPORTED);

		terminal.tamper();

		// The terminal's tamper notice must reach the app as a broadcast with this action.
		assertEquals("android.intent.talmeria.action.safetytrigge", await(action));
	}

	@Test
	public void terminalKeepsTheTimeItWasGiven() {
		// The time is given as 14 digits, from year down to seconds.
		assertEquals(0, dev.setDevTime("20250102030405"));
		// Only the first 12 digits are compared, since seconds may have passed.
		assertTrue(dev.getDevTime().startsWith("202501020304"));
	}

	@Test
	public void malformedDateIsRefused() {
		// A value with separators and one with month 13 are both refused.
		assertTrue(dev.setDevTime("2025-01-02 03:04") < 0);
		assertTrue(dev.setDevTime("20251302030405") < 0);
		// After the refusals the terminal still shows today's date, so neither bad value was
		// applied.
		assertTrue(dev.getDevTime().startsWith(utils.getCurrTime().substring(0, 8)));
	}

	@Test
	public void rngIsEightNewRandomBytes() {
		String first = dev.getRng();
		// 16 upper-case hex digits make eight bytes, and a second call must give a different
		// value.
		assertTrue(first.matches("[0-9A-F]{16}"));
		assertNotEquals(first, dev.getRng());
	}

	@Test
	public void ledFollowsAndUnknownIndexIsRefused() {
		assertEquals(0, dev.Led(2, true));
		assertTrue(terminal.led(2));
		assertEquals(0, dev.Led(2, false));
		assertFalse(terminal.led(2));
		// An index beyond Terminal.LEDS must be refused with a negative result.
		assertTrue(dev.Led(Terminal.LEDS + 1, true) < 0);
	}

	@Test
	public void pinPadIdAndPasswordAreTheTerminals() {
		assertEquals(terminal.pinPadId, dev.getPinPadId());
		assertEquals(terminal.pinPadPw, dev.getPinPadPw());
	}

	@Test
	public void devInfoReportsDriverSerialAndVersion() {
		AtomicReference<String> info = new AtomicReference<String>();
		dev.getDevInfo(new WtCallback.WtGetDevInfoCallback() {
			@Override
			public void onGetDevInfo(String model, String serial, String boardVer) {
				info.set(model + "|" + serial + "|" + boardVer);
			}

			@Override
			public void onGetDevInfoErr() {
				info.set("err");
			}
		});
		assertEquals(terminal.driver + "|" + terminal.serial + "|" + terminal.version, await(info));

		// Refusing type 0x00 id 0x05 on the terminal makes getDevInfo report onGetDevInfoErr
		// instead.
		terminal.refuse(0x00, 0x05);
		info.set(null);
		dev.getDevInfo(new WtCallback.WtGetDevInfoCallback() {
			@Override
			public void onGetDevInfo(String model, String serial, String boardVer) {
				info.set("info");
			}

			@Override
			public void onGetDevInfoErr() {
				info.set("err");
			}
		});
		assertEquals("err", await(info));
	}

	@Test
	public void gotoCmdModeSendsTheCommandModeFrame() {
		AtomicReference<Boolean> exit = new AtomicReference<Boolean>();
		dev.gotoCmdMode(() -> exit.set(true));
		await(exit);
		assertTrue(terminal.inCommandMode());
		// Type 00, id FE and the data 00 00 30: the same command as the CRC sample in
		// ArqServiceTest.
		assertTrue(terminal.received().contains("00FE000030"));
	}

	@Test
	public void cardPresenceFollowsTheReader() {
		assertFalse(dev.isIccExist());
		terminal.insert(Card.of("6212345678901234567", "2512", "A000000333010101"));
		assertTrue(dev.isIccExist());
		assertFalse(dev.isRfExist());
		terminal.tap(Card.of("6212345678901234567", "2512", "A000000333010101"));
		assertTrue(dev.isRfExist());
		terminal.removeCards();
		// Removing the cards clears both contact and contactless presence.
		assertFalse(dev.isIccExist() || dev.isRfExist());
	}

	@Test
	public void dialogIsShownThenHome() {
		// The call returns 0 and the text appears on the terminal's screen; lcdShowHome then
		// returns the screen to HOME.
		assertEquals(0, dev.lcdShowDialog(new MposDialogContent("请插卡或刷卡", 5)));
		assertEquals("请插卡或刷卡", terminal.screen());
		assertEquals(0, dev.lcdShowHome());
		assertEquals("HOME", terminal.screen());
	}

	@Test
	public void badDialogParameterGivesMinus15() {
		// Empty text and a null dialog are rejected with -15, just like the oversized text below.
		assertEquals(-15, dev.lcdShowDialog(new MposDialogContent("", 5)));
		assertEquals(-15, dev.lcdShowDialog(null));
		// too long for the terminal's screen: the terminal refuses it
		assertEquals(-15, dev.lcdShowDialog(new MposDialogContent(utils.rightPad("", 200, 'x'), 5)));
	}

	@Test
	public void firmwareGoesToTheTerminalFrameByFrame() throws Exception {
		byte[] firmware = new byte[3000];
		// A fixed seed makes the 3000 bytes the same on every run.
		new Random(7).nextBytes(firmware);
		File file = File.createTempFile("firmware", ".bin");
		Files.write(file.toPath(), firmware);
		List<Double> progress = new ArrayList<Double>();
		AtomicReference<String> end = new AtomicReference<String>();
		WtCallback.WtUpdateCallback callback = new WtCallback.WtUpdateCallback() {
			@Override
			public void onErr(int err) {
				end.set("err " + err);
			}

			@Override
			public void onFinish() {
				end.set("finish");
			}

			@Override
			public void onProgressBar(double progressPer) {
				progress.add(progressPer);
			}
		};
		dev.UpdateFirmware(file, callback);

		assertEquals("finish", await(end));
		// The download reports six progress values that rise from first to last, and the terminal
		// ends up holding exactly the file's bytes.
		assertEquals(6, progress.size());
		assertTrue(progress.get(0) < progress.get(5));
		assertArrayEquals(firmware, terminal.firmware());
		// Only one command of type 0x0C id 0x03 is sent for the whole download.
		assertEquals(1, terminal.received().stream().filter(c -> c.startsWith("0C03")).count());

		// a file that cannot be opened starts no download
		int commands = terminal.received().size();
		end.set(null);
		dev.UpdateFirmware(new File(file.getPath() + ".gone"), callback);
		assertTrue(await(end).startsWith("err"));
		// The count is unchanged from before the missing file, so no command was sent for it.
		assertEquals(commands, terminal.received().size());

		// With type 0x0C id 0x01 refused, the download ends in onErr.
		terminal.refuse(0x0C, 0x01);
		end.set(null);
		dev.UpdateFirmware(file, callback);
		assertTrue(await(end).startsWith("err"));
	}
}
