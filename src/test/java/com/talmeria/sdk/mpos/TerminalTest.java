package com.talmeria.sdk.mpos;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import terminal.Terminal;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * An app's set-up: WtDevContrl on an Activity, linked to the terminal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TerminalTest {
	protected Activity activity;
	protected Terminal terminal = new Terminal();
	protected WtDevContrl dev = WtDevContrl.getInstance();

	@Before
	public void linkUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dev.initDev(activity, terminal);
	}

	@After
	public void unlink() {
		dev.destroy();
	}

	/** Runs the main looper until the condition holds, for 10 s at most. */
	protected static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the value a callback puts in ref. */
	protected static <T> T await(AtomicReference<T> ref) {
		await(() -> ref.get() != null);
		return ref.get();
	}

	protected static byte[] hex(String s) {
		return utils.hexStr2HexByte(s);
	}

	/** 3DES (DES for an 8-byte key) ECB, zero-padded, as the test's own computation. */
	protected static byte[] des(byte[] key, byte[] data, int mode) throws Exception {
		String alg = key.length == 8 ? "DES" : "DESede";
		byte[] k = key.length == 16 ? Arrays.copyOf(key, 24) : key;
		if (key.length == 16) {
			System.arraycopy(key, 0, k, 16, 8);
		}
		Cipher c = Cipher.getInstance(alg + "/ECB/NoPadding");
		c.init(mode, new SecretKeySpec(k, alg));
		return c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
	}

	/** ISO 9564 format 0, computed here. */
	protected static byte[] pinBlock(byte[] key, String pin, String pan) throws Exception {
		String p = utils.rightPad("0" + pin.length() + pin, 16, 'F');
		String a = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		byte[] block = hex(p);
		byte[] panField = hex(a);
		for (int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		return des(key, block, Cipher.ENCRYPT_MODE);
	}
}
