package com.talmeria.sdk.mpos;

import android.app.Activity;
import android.os.Looper;
import android.talmeria.arqII.api.ArqService;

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
	protected static final byte[] MASTER = hex("0123456789ABCDEFFEDCBA9876543210");
	protected static final byte[] PIN_KEY = hex("11111111111111112222222222222222");
	protected static final byte[] MAC_KEY = hex("3333333333333333444444444444444F");
	protected static final byte[] TRACK_KEY = hex("5555555555555555666666666666666F");
	protected Activity activity;
	protected Terminal terminal = new Terminal();
	protected WtDevContrl dev = WtDevContrl.getInstance();
	private ArqService ownService;

	@Before
	public void linkUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		dev.initDev(activity, terminal);
	}

	@After
	public void unlink() {
		dev.destroy();
		if (ownService != null) {
			ownService.OnFinishService();
		}
	}

	/** An ArqService of the test's own on the link, for calls to the library's modules. */
	protected ArqService ownService() {
		dev.destroy();
		ownService = new ArqService(terminal);
		return ownService;
	}

	/** The first four bytes of the key's encryption of eight zero bytes, in hex. */
	protected static String checkValue(byte[] key) throws Exception {
		return utils.hexByte2HexStr(des(key, new byte[8], Cipher.ENCRYPT_MODE), 0, 4);
	}

	/** Loads the master key and, under it, the PIN, MAC and track keys into group; it becomes current. */
	protected WtCallback.WtResult loadKeys(int group) throws Exception {
		AtomicReference<WtCallback.WtResult> result = new AtomicReference<WtCallback.WtResult>();
		dev.loadMainKey(group, utils.hexByte2HexStr(MASTER), checkValue(MASTER), "20251231",
				(keyType, workKeyType, wtResult, err) -> result.set(wtResult));
		await(result);
		String[] keys = new String[3], checks = new String[3];
		byte[][] plain = { PIN_KEY, MAC_KEY, TRACK_KEY };
		for (int i = 0; i < 3; i++) {
			keys[i] = utils.hexByte2HexStr(des(MASTER, plain[i], Cipher.ENCRYPT_MODE));
			checks[i] = checkValue(plain[i]);
		}
		result.set(null);
		dev.loadWorkKey(group, keys, checks, new String[] { "20251231", "20251231", "20251231" },
				(keyType, workKeyType, wtResult, err) -> result.set(wtResult));
		return await(result);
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
		String p = utils.rightPad("0" + Integer.toHexString(pin.length()) + pin, 16, 'F');
		String a = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
		byte[] block = hex(p);
		byte[] panField = hex(a);
		for (int i = 0; i < 8; i++) {
			block[i] ^= panField[i];
		}
		return des(key, block, Cipher.ENCRYPT_MODE);
	}
}
