/*
 * Tests PIN entry on the terminal's keypad and on the virtual keyboard. Keystrokes are queued with
 * terminal.type before the SDK call starts entry. In these strings E ends entry, C cancels and T
 * times out, as the expected results show. Each expected block is computed locally by pinBlock in
 * ISO 9564 format 0, under the group's PIN key or under RANDOM_KEY.
 */
package com.talmeria.sdk.mpos;

import android.graphics.Bitmap;
import android.os.Looper;
import android.talmeria.arqII.api.ArqEmvLib;
import android.talmeria.arqII.api.ArqPinLib;
import android.talmeria.arqII.api.onPinListener;
import android.talmeria.arqII.api.onPinProcessListener;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * PIN entry on the terminal's keypad, and the virtual keyboard.
 */
public class PinEntryTest extends TerminalTest {
	/**
	 * pinBlock takes the 12 PAN digits before the last digit.
	 */
	private static final String PAN = "6228480402564890018";
	/**
	 * The Extend calls encrypt under this key instead of the group's PIN key.
	 */
	private static final String RANDOM_KEY = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";

	private String keypadPin(String keys, String random) {
		// Typing happens first so the keys are already waiting when entry begins.
		terminal.type(keys);
		AtomicReference<String> result = new AtomicReference<String>();
		onPinListener listener = new onPinListener() {
			@Override
			public void onError(ERR_STATE state, String errorMessage, int errcode) {
				result.set(state + " " + errcode);
			}

			@Override
			public void onGetPinData(byte[] pin) {
				result.set(utils.hexByte2HexStr(pin));
			}
		};
		if (random == null) {
			dev.pinCalculate(0, 20, 12, 1, PAN, listener);
		} else {
			dev.pinCalculateExtend(0, 20, 12, 0, random, PAN, listener);
		}
		return await(result);
	}

	@Test
	public void pinTypedOnTheKeypadGivesItsPinBlock() throws Exception {
		loadKeys(1);
		assertEquals(utils.hexByte2HexStr(pinBlock(PIN_KEY, "123456", PAN)), keypadPin("123456E", null));
	}

	@Test
	public void cancelBypassAndTimeoutAreErrors() throws Exception {
		loadKeys(1);
		// Each case ends in an onError call whose state and code are joined into one string.
		assertEquals("STATE_PIN_QUIT -3049", keypadPin("12C", null));
		// E with no digits counts as a bypass, not as an empty PIN.
		assertEquals("STATE_PIN_BYPASS -3046", keypadPin("E", null));
		assertEquals("STATE_PIN_TIMEOUT -3048", keypadPin("1T", null));
	}

	@Test
	public void pinExtendIsTakenUnderTheRandomKey() throws Exception {
		// No loadKeys call is needed here, because the block is under RANDOM_KEY alone.
		assertEquals(utils.hexByte2HexStr(pinBlock(hex(RANDOM_KEY), "9876", PAN)), keypadPin("9876E", RANDOM_KEY));
	}

	@Test
	public void pinProcessReportsEachKeyAndTheEndOnTheMainThread() throws Exception {
		loadKeys(1);
		ArqPinLib pinLib = new ArqPinLib(activity, ownService());
		List<String> events = new ArrayList<String>();
		onPinProcessListener listener = new onPinProcessListener() {
			@Override
			public void onPinInputReturn(int count) {
				// Both data callbacks assert they run on the main looper.
				assertEquals(Looper.getMainLooper(), Looper.myLooper());
				events.add("" + count);
			}

			@Override
			public void onGetPinData(byte[] pin) {
				assertEquals(Looper.getMainLooper(), Looper.myLooper());
				events.add(utils.hexByte2HexStr(pin));
			}

			@Override
			public void onError(onPinListener.ERR_STATE state, String errorMessage) {
				events.add(state.toString());
			}
		};
		pinLib.pinProcessExe(1, PAN, 6, new byte[] { 4, 6 }, 30, listener);
		// The E after five digits does not end entry: six counts arrive, and the final block
		// covers all six digits.
		terminal.type("12345E6");
		await(() -> events.size() == 6);
		// The block comes only after pinProcessEnd, as the seventh event, so index 6 holds it.
		pinLib.pinProcessEnd(ArqEmvLib.ConfirmRes.CONFIRM_YES);
		await(() -> events.size() == 7);
		assertEquals(utils.hexByte2HexStr(pinBlock(PIN_KEY, "123456", PAN)), events.remove(6));
		// The counts are sorted, so the check does not depend on the order they arrive in.
		Collections.sort(events);
		assertEquals("[1, 2, 3, 4, 5, 6]", events.toString());

		events.clear();
		pinLib.pinProcessExe(1, PAN, 6, new byte[] { 4, 6 }, 30, listener);
		terminal.type("1C");
		await(() -> events.size() == 2);
		assertEquals("[1, STATE_PIN_QUIT]", events.toString());
	}

	private String vkLayout() {
		AtomicReference<String> result = new AtomicReference<String>();
		dev.getVkLayout(new WtCallback.WtGetVkLayoutCallback() {
			@Override
			public void onGetBitMap(Bitmap[] models) {
				int decoded = 0;
				for (Bitmap b : models) {
					// Only bitmaps that are present and 40 pixels wide count, so "10 10" means all
					// ten arrived and decoded.
					decoded += b != null && b.getWidth() == 40 ? 1 : 0;
				}
				result.set(models.length + " " + decoded);
			}

			@Override
			public void onErr() {
				result.set("err");
			}
		});
		return await(result);
	}

	@Test
	public void vkLayoutGivesTenKeyPictures() {
		assertEquals("10 10", vkLayout());
		assertTrue(terminal.keypad().layout().chars().distinct().count() == 10);
		// After the terminal refuses, onErr is called instead of onGetBitMap.
		terminal.refuse(0x06, 0x02);
		assertEquals("err", vkLayout());
	}

	@Test
	public void tappedPositionsMapThroughTheSecretLayout() throws Exception {
		loadKeys(1);
		// The layout is fetched first, before the terminal's layout string is read.
		vkLayout();
		String layout = terminal.keypad().layout();
		StringBuilder table = new StringBuilder();
		for (char digit : "2580".toCharArray()) {
			// Each digit becomes its tapped position; for a layout "9876543210", the PIN 2580
			// gives the table "7419".
			table.append(layout.indexOf(digit));
		}
		AtomicReference<String> result = new AtomicReference<String>();
		WtCallback.WtPinCallback callback = (wtResult, err, pinBlock) -> result.set(wtResult + " "
				+ utils.hexByte2HexStr(pinBlock));
		dev.vkPinCalculate(table.toString(), PAN, callback);
		assertEquals("WT_SUCC " + utils.hexByte2HexStr(pinBlock(PIN_KEY, "2580", PAN)), await(result));

		// The reference is reset so await waits for the Extend result, which must be under
		// RANDOM_KEY.
		result.set(null);
		dev.vkPinCalculateExtend(0, table.toString(), PAN, RANDOM_KEY, callback);
		assertEquals("WT_SUCC " + utils.hexByte2HexStr(pinBlock(hex(RANDOM_KEY), "2580", PAN)), await(result));
	}
}
